/*
 * Adds a row to the recording provider for each listed item whose file exists on disk, and skips
 * the others. The result is always 0, so neither skipped files nor failed inserts reach the
 * listeners. Listeners are notified at start and at finish, and are then cleared.
 */
package ixlevel.tasks;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.BaseRecordingDatabaseProvider;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.utils.assertion.Assertion;

public class ImportAudioAsyncTask extends Task
  {
    private final Context appContext;
    private final List<AudioRecordMetadata> items;

    public ImportAudioAsyncTask(final Context appContext, final List<AudioRecordMetadata> items)
      {
        Assertion.assertTrue(appContext instanceof Application);
        this.appContext = appContext;
        this.items = items;
      }

    @Override
    protected Integer doInBackground(final Void... params)
      {
        for (final AudioRecordMetadata recordMetadata : items)
          {
            final File file = new File(recordMetadata.filePath);

            if (!file.exists())
              {
                // Missing files are passed over silently, with no row and no change to the result.
                continue;
              }
            // The row's columns are built by the metadata object itself. The insert's returned URI
            // is not checked.
            appContext.getContentResolver().insert(BaseRecordingDatabaseProvider.CONTENT_URI, recordMetadata.createContentValues());
          }
        return 0;
      }

    @Override
    protected void onPostExecute(final Integer result)
      {
        super.onPostExecute(result);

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
