/*
 * Lists background audio choices in two-line activated list rows, with a name on the first line
 * and the sample rate on the second. Each entry is a BackgroundAudio value, which is Parcelable so
 * it can travel in a Parcel.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

public class BackgroundAudioAdapter extends ArrayAdapter<BackgroundAudioAdapter.BackgroundAudio> {
  private LayoutInflater inflator;

  class ViewHolder {
    TextView textName;
    TextView textSampleRate;
  }

  public BackgroundAudioAdapter(Context ctx, int textViewResourceId) {
    super(ctx, textViewResourceId);
    inflator = LayoutInflater.from(ctx);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder vh;
    if (convertView == null) {
      convertView = inflator.inflate(android.R.layout.simple_list_item_activated_2, null);
      // hold the view objects in an object,
      // that way they don't need to be found again
      vh = new ViewHolder();
      vh.textName = convertView.findViewById(android.R.id.text1);
      vh.textSampleRate = convertView.findViewById(android.R.id.text2);
      convertView.setTag(vh);
    } else {
      // view already defined, retrieve view holder
      vh = (ViewHolder) convertView.getTag();
    }

    BackgroundAudio item = getItem(position);
    // Source 0 shows filePath unchanged; any other source shows only the last path segment, so
    // dir/clip.wav appears as clip.wav.
    if (item.source == 0) {
      vh.textName.setText(item.filePath);
    } else {
      File f = new File(item.filePath);
      vh.textName.setText(f.getName());
    }

    // For example, a rate of 44100 reads 44100Hz.
    vh.textSampleRate.setText(item.sampleRate + "Hz");
    return convertView;
  }


  /**
   * Immutable value holding a file path, a source code and a sample rate.
   */
  public static class BackgroundAudio implements Parcelable {

    public static final Parcelable.Creator<BackgroundAudio> CREATOR
        = new Parcelable.Creator<BackgroundAudio>() {
      public BackgroundAudio createFromParcel(Parcel in) {
        return new BackgroundAudio(in);
      }

      public BackgroundAudio[] newArray(int size) {
        return new BackgroundAudio[size];
      }
    };

    private final String filePath;
    private final int source;
    private final int sampleRate;

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other would swap values between fields.
     */
    private BackgroundAudio(Parcel in) {
      filePath = in.readString();
      source = in.readInt();
      sampleRate = in.readInt();
    }

    public BackgroundAudio(String filePath, int source, int sampleRate) {
      this.filePath = filePath;
      this.source = source;
      this.sampleRate = sampleRate;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public String getFilePath() {
      return filePath;
    }

    public int getSampleRate() {
      return sampleRate;
    }

    public int getSource() {
      return source;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(filePath);
      parcel.writeInt(source);
      parcel.writeInt(sampleRate);
    }
  }
}
