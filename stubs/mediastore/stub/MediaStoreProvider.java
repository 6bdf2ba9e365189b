/*
 * Rows of the internal and external volumes share one id sequence, since the volume segment is
 * never read. Any URI outside audio/media throws, while MediaStore also serves images, video and
 * files.
 */
package mediastore.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * Holds the audio rows of every volume (content://media/VOLUME/audio/media[/ID]) in one in-memory
 * SQLite table with only the columns the app reads and writes. Query, insert, update and delete
 * work on that table and notify observers of the changed URI. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "audio";

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        database = new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, artist TEXT, _size INTEGER,"
                        + " duration INTEGER, date_added INTEGER, is_ringtone INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static void checkAudio(Uri uri) {
        if (uri.getPathSegments().size() < 3 || !"audio".equals(uri.getPathSegments().get(1))
                || !"media".equals(uri.getPathSegments().get(2))) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        checkAudio(uri);
        return uri.getPathSegments().size() > 3;
    }

    private static String selection(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[count + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = database.query(TABLE, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, while MediaStore gives the audio MIME type of a directory or
        // an item.
        return null;
    }

    /**
     * Like MediaStore, fills the display name from the file and the date added (seconds) when
     * they are not given.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isRow(uri)) {
            throw new IllegalArgumentException("Insert on a row: " + uri);
        }
        final ContentValues row = new ContentValues(values);
        if (!row.containsKey("_display_name") && row.getAsString("_data") != null) {
            row.put("_display_name", new File(row.getAsString("_data")).getName());
        }
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        final long id = database.insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = database.update(TABLE, values, selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = database.delete(TABLE, selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
