/*
 * Exposes the recordings table through a content provider and maps each request onto one SQLite
 * call. A URI with two or more path segments is handled as a row URI: its last segment becomes an
 * id condition put in front of the caller's selection, and the id becomes the first selection
 * argument. Queries register the cursor for change notification on the URI they were given. Writes
 * notify that same URI only when they have an effect, so observers of the table reload after
 * inserts and changed rows.
 */
package ixlevel.audio.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider over the recordings table. CONTENT_URI addresses the whole table and
 * CONTENT_URI/id one row. Every change is notified, so loaders on the table reload.
 */
public class BaseRecordingDatabaseProvider extends ContentProvider {
    /**
     * Set by the app's provider once its authority is known (RecordingDatabaseProvider.init()).
     */
    public static Uri CONTENT_URI;

    private RecordingDatabase database;

    /**
     * Only builds the open helper; SQLiteOpenHelper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        database = new RecordingDatabase(getContext());
        return true;
    }

    /**
     * A row URI narrows the selection to that row's id, passed as a parameter.
     */
    private static String selection(Uri uri, String selection) {
        // The table URI passes the caller's selection through unchanged, null included.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The id placeholder comes first so it lines up with args[0] from selectionArgs; for
        // example "size>?" on a row URI ending in 5 becomes "_id=? AND (size>?)".
        return RecordingDatabase.COLUMN_ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // Continuing that example, args ["100"] become ["5", "100"]; null args give just ["5"].
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // parseId reads the last path segment and throws NumberFormatException when it is not a
        // number.
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(RecordingDatabase.TABLE_RECORDINGS, projection,
                selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor's observers hear notifyChange calls for this URI, which is how loaders
        // learn to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert(RecordingDatabase.TABLE_RECORDINGS, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written, for example a null
        // file_path against the NOT NULL column; nothing is notified then.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(RecordingDatabase.TABLE_RECORDINGS,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        // A write that matched no rows sends no notification, so loaders do not reload for
        // nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(RecordingDatabase.TABLE_RECORDINGS, values,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
