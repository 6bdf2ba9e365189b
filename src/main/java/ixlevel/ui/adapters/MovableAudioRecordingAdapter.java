/*
 * Shows AudioRecordMetadata entries as list rows with file name, formatted duration, sample rate
 * and formatted file size. getView reuses recycled rows and keeps their four TextViews in a
 * ViewHolder stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.string.TextFormatter;

public class MovableAudioRecordingAdapter extends ArrayAdapter<AudioRecordMetadata> {
    private LayoutInflater inflater;

    public MovableAudioRecordingAdapter(Context context, int resource, int textViewResourceId, List<AudioRecordMetadata> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no recycled row, so one is inflated and its holder is
        // built and attached.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.movable_record_list_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.textRecordName = (TextView) convertView.findViewById(R.id.record_name);
            viewHolder.textRecordDuration = (TextView) convertView.findViewById(R.id.record_duration);
            viewHolder.textRecordTime = (TextView) convertView.findViewById(R.id.record_time);
            viewHolder.textRecordSize = (TextView) convertView.findViewById(R.id.record_size);

            convertView.setTag(viewHolder);
        } else {
            // Recycled rows were inflated by this method, so their tag already holds a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AudioRecordMetadata audioRecordMetadata = getItem(position);
        viewHolder.textRecordName.setText(audioRecordMetadata.fileName);
        viewHolder.textRecordDuration.setText(TimeUtils.getTimeDuration(audioRecordMetadata.recordLengthInMillis));
        // The record_time view shows the sample rate, for example 44100 becomes "44100 Hz".
        viewHolder.textRecordTime.setText(audioRecordMetadata.recordSampleRate + " Hz");
        viewHolder.textRecordSize.setText(TextFormatter.formatSize(audioRecordMetadata.fileSizeInBytes));

        return convertView;
    }

    class ViewHolder{
        TextView textRecordName;
        TextView textRecordDuration;
        TextView textRecordTime;
        TextView textRecordSize;
    }
}
