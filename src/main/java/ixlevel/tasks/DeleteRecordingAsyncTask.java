/*
 * Once a file has been deleted, removes its row from the app's recording provider and asks the
 * media scanner to rescan the old path, so the media store catches up with the missing file.
 */
package ixlevel.tasks;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.support.annotation.NonNull;

import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.database.RecordingDatabaseProvider;

public final class DeleteRecordingAsyncTask extends DeleteAudioAsyncTask
  {
    public DeleteRecordingAsyncTask(@NonNull final Context context, @NonNull final List<AudioRecordMetadata> items)
      {
        super(context, items);
      }

    @Override
    void deleteDatabaseRecord(@NonNull final AudioRecordMetadata recordMetadata)
      {
        // The id is concatenated directly into the selection. For example, id 7 gives "_id=7".
        final String where = "_id=" + recordMetadata.id;

        appContext.getContentResolver().delete(RecordingDatabaseProvider.CONTENT_URI, where, null);

        try
          {
            // The scan is started from the worker thread. Any exception is only printed, so one
            // failed scan does not stop the loop over the remaining items.
            MediaScannerConnection.scanFile(appContext, new String[]{recordMetadata.filePath}, null, null);
          }
        catch (final Exception exception)
          {
            exception.printStackTrace();
          }
      }

    @Override
    protected Integer doInBackground(final Void... params)
      {
        // Only delegates to the base deletion loop.
        return super.doInBackground(params);
      }
  }
