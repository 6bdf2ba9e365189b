package ixlevel.database;

import android.net.Uri;

import ixlevel.audio.database.BaseRecordingDatabaseProvider;
import ixlevel.audio.database.RecordingDatabase;

/**
 * The app's recordings provider, registered in the manifest under AUTHORITY. It shares CONTENT_URI
 * with its base, so both names address the same table.
 */
public final class RecordingDatabaseProvider extends BaseRecordingDatabaseProvider {
    public static final String AUTHORITY = "ixlevel.media.audiorecorder.provider";

    /**
     * Points CONTENT_URI at this app's authority. Globals calls it once at start.
     */
    public static void init() {
        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + RecordingDatabase.TABLE_RECORDINGS);
    }
}
