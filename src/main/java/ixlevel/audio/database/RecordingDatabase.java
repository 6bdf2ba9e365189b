package ixlevel.audio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database holding one row per recording.
 */
public final class RecordingDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "recordings.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_RECORDINGS = "recordings";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_SAMPLE_RATE = "sample_rate";

    /**
     * Readers take the columns by index in this order: 0 id, 1 file name, 2 file path, 3 timestamp
     * in ms, 4 length in ms, 5 size in bytes, 6 sample rate.
     */
    public static final String[] DATABASE_COLUMNS = {COLUMN_ID, COLUMN_FILE_NAME, COLUMN_FILE_PATH,
            COLUMN_TIMESTAMP, COLUMN_LENGTH, COLUMN_SIZE, COLUMN_SAMPLE_RATE};

    public RecordingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RECORDINGS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_FILE_NAME + " TEXT, "
                + COLUMN_FILE_PATH + " TEXT NOT NULL, "
                + COLUMN_TIMESTAMP + " INTEGER, "
                + COLUMN_LENGTH + " INTEGER, "
                + COLUMN_SIZE + " INTEGER, "
                + COLUMN_SAMPLE_RATE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far.
    }
}
