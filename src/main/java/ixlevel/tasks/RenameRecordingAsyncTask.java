/*
 * Renames a recording file, updates the caller's metadata object in place, and writes the new row
 * values to the recording provider. It then asks for the media store to be updated for both the
 * old and the new path. If the source file is missing or the rename fails, it returns false.
 */
package ixlevel.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.utils.Utils;

public final class RenameRecordingAsyncTask extends RenameAudioAsyncTask
  {
    public RenameRecordingAsyncTask(@NonNull final Context context,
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
        // The old path is saved before the record changes, because the media store update below
        // still needs it.
        final String oldFilePath = record.filePath;

        final File fileToRename = new File(oldFilePath);

        if (fileToRename.exists())
          {
            final File resultFile = new File(newAudioFilePath);

            if (fileToRename.renameTo(resultFile))
              {
                // Mutating the record means the caller's metadata object already shows the new
                // path and name once the task finishes.
                record.filePath = resultFile.getAbsolutePath();
                record.fileName = resultFile.getName();

                final ContentValues values = record.createContentValues();
                final String where = "_id=" + record.id;

                // createContentValues now holds the new path and name, and the row is chosen by
                // its id, for example "_id=7".
                context.getContentResolver().update(RecordingDatabaseProvider.CONTENT_URI, values, where, null);

                // Passing both paths lets the old entry be dropped and the new one be added.
                Utils.updateMediaStore(context, new String[]{oldFilePath, record.filePath});

                return true;
              }
          }
        return false;
      }
  }
