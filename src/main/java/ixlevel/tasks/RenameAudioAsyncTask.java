/*
 * Template for renaming an audio file. A subclass supplies renameFile, which runs on the worker
 * thread, and its true or false becomes result 0 or 1. Listeners are told the task has started,
 * then get the result and are cleared.
 */
package ixlevel.tasks;

import android.content.Context;
import android.support.annotation.NonNull;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.utils.assertion.Assertion;

public abstract class RenameAudioAsyncTask extends Task
  {
    /**
     * Unlike the other tasks, this one does not assert an application context. TaskUtils passes
     * the caller's context through unchanged.
     */
    @NonNull
    private final Context context;

    @NonNull
    private final AudioRecordMetadata record;

    @NonNull
    private final String newAudioFilePath;

    public RenameAudioAsyncTask(@NonNull final Context context,
                                @NonNull final AudioRecordMetadata record,
                                @NonNull final String newAudioFilePath)
      {
        this.context = Assertion.checkNotNull(context);
        this.record = Assertion.checkNotNull(record);
        this.newAudioFilePath = Assertion.checkNotNull(newAudioFilePath);
      }

    /**
     * Runs on the worker thread. Its return value alone decides whether listeners see 0 or 1.
     */
    abstract boolean renameFile(@NonNull final Context context,
                                @NonNull final AudioRecordMetadata record,
                                @NonNull final String newAudioFilePath);

    @Override
    protected Integer doInBackground(final Void... params)
      {
        return renameFile(context, record, newAudioFilePath) ? 0 : 1;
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
