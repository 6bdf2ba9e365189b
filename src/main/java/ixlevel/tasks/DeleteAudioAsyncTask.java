/*
 * Deletes each listed audio file on a worker thread. For every file that is actually removed, it
 * calls the subclass's deleteDatabaseRecord to drop the matching entry. The result is 0 unless
 * some existing file failed to delete. Files that are already missing are skipped: they count
 * neither as a failure nor as a reason to remove their record.
 */
package ixlevel.tasks;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.utils.assertion.Assertion;

public abstract class DeleteAudioAsyncTask extends Task
  {
    /**
     * Package-private so that subclasses can reach the content resolver through it.
     */
    @NonNull
    final Context appContext;
    @NonNull
    private final List<AudioRecordMetadata> items;

    public DeleteAudioAsyncTask(@NonNull final Context appContext, @NonNull final List<AudioRecordMetadata> items)
      {
        Assertion.assertTrue(appContext instanceof Application);
        this.appContext = appContext;
        this.items = items;
      }

    /**
     * Called on the worker thread, and only after the file itself was deleted.
     */
    abstract void deleteDatabaseRecord(@NonNull AudioRecordMetadata recordMetadata);

    @Override
    protected Integer doInBackground(final Void... params)
      {
        int result = 0;

        for (final AudioRecordMetadata recordMetadata : items)
          {
            final File file = new File(recordMetadata.filePath);

            if (file.exists())
              {
                if (file.delete())
                  {
                    deleteDatabaseRecord(recordMetadata);
                  }
                else
                  {
                    // The loop keeps going after a failure, so the remaining files are still
                    // processed and the result stays 1.
                    result = 1;
                  }
              }
          }
        return result;
      }

    @Override
    protected void onProgressUpdate(final Integer... values)
      {
        // Nothing to do here
      }

    @Override
    protected void onPostExecute(final Integer result)
      {
        for (final TaskListener listener : listeners)
          {
            listener.onTaskFinished(result);
          }

        listeners.clear();
      }

    @Override
    protected void onPreExecute()
      {
        super.onPreExecute();

        for (final TaskListener listener : listeners)
          {
            listener.onTaskStarted();
          }
      }
  }
