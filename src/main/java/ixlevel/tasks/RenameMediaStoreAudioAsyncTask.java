/*
 * Renames a media store audio file on disk and then points its media store row at the new path,
 * display name and title. If the source file is missing or the rename fails, it returns false and
 * leaves the database untouched.
 */
package ixlevel.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import java.io.File;

import ixlevel.audio.database.AudioRecordMetadata;

public final class RenameMediaStoreAudioAsyncTask extends RenameAudioAsyncTask
  {
    public RenameMediaStoreAudioAsyncTask(@NonNull final Context context,
                                          @NonNull final AudioRecordMetadata record,
                                          @NonNull final String newAudioFilePath)
      {
        super(context, record, newAudioFilePath);
      }

    @Override
    boolean renameFile(@NonNull final Context context,
                       @NonNull final AudioRecordMetadata record,
                       @NonNull final String newAudioFilePath)
      {
        final File fileToRename = new File(record.filePath);

        if (fileToRename.exists())
          {
            final File resultFile = new File(newAudioFilePath);

            // renameTo returns false when the file cannot be moved, for example when the target
            // location is not usable, and then no update happens.
            if (fileToRename.renameTo(resultFile))
              {
                final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, record.id);

                // The initial capacity matches the three columns written below.
                final ContentValues values = new ContentValues(3);

                values.put(MediaStore.Audio.Media.DATA, resultFile.getAbsolutePath());
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, resultFile.getName());
                values.put(MediaStore.Audio.Media.TITLE, resultFile.getName());

                // The number of updated rows is ignored, so the method reports success as soon as
                // the file has moved.
                context.getContentResolver().update(uri, values, null, null);
                return true;
              }
          }
        return false;
      }
  }
