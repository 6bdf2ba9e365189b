package ixlevel.audio.database;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One recording: a row of the recordings table, or a MediaStore audio row whose id is the
 * MediaStore _ID. Two items are equal when they have the same row id and the same file, so
 * hashCode stays the same over reloads and serves as the list's stable id.
 */
public final class AudioRecordMetadata implements Parcelable {
    public long id;
    public String fileName;
    public String filePath;
    public long recordTimestampMillis;
    public long recordLengthInMillis;
    public long fileSizeInBytes;
    public int recordSampleRate;

    public AudioRecordMetadata() {
    }

    private AudioRecordMetadata(Parcel in) {
        id = in.readLong();
        fileName = in.readString();
        filePath = in.readString();
        recordTimestampMillis = in.readLong();
        recordLengthInMillis = in.readLong();
        fileSizeInBytes = in.readLong();
        recordSampleRate = in.readInt();
    }

    /**
     * The values of a recordings-table row. The id is left out, so an insert gets a new one and an
     * imported MediaStore item never collides with an existing recording.
     */
    public ContentValues createContentValues() {
        ContentValues values = new ContentValues(6);
        values.put(RecordingDatabase.COLUMN_FILE_NAME, fileName);
        values.put(RecordingDatabase.COLUMN_FILE_PATH, filePath);
        values.put(RecordingDatabase.COLUMN_TIMESTAMP, recordTimestampMillis);
        values.put(RecordingDatabase.COLUMN_LENGTH, recordLengthInMillis);
        values.put(RecordingDatabase.COLUMN_SIZE, fileSizeInBytes);
        values.put(RecordingDatabase.COLUMN_SAMPLE_RATE, recordSampleRate);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioRecordMetadata)) {
            return false;
        }
        AudioRecordMetadata other = (AudioRecordMetadata) o;
        return id == other.id && TextUtils.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        return 31 * (int) (id ^ (id >>> 32)) + (filePath == null ? 0 : filePath.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(recordTimestampMillis);
        dest.writeLong(recordLengthInMillis);
        dest.writeLong(fileSizeInBytes);
        dest.writeInt(recordSampleRate);
    }

    public static final Parcelable.Creator<AudioRecordMetadata> CREATOR
            = new Parcelable.Creator<AudioRecordMetadata>() {
        @Override
        public AudioRecordMetadata createFromParcel(Parcel in) {
            return new AudioRecordMetadata(in);
        }

        @Override
        public AudioRecordMetadata[] newArray(int size) {
            return new AudioRecordMetadata[size];
        }
    };
}
