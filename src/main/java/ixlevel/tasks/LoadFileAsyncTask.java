/*
 * Reads a sound file through CheapSoundFile on a worker thread. The reader calls reportProgress
 * back during ReadFile. Those callbacks are throttled to at most one publish per 100 ms, turned
 * into a percentage, and delivered to listeners on the main thread. Once the task is cancelled,
 * reportProgress returns false so the reader can stop. The result is 0 on success and 1 when
 * reading throws an IOException.
 */
package ixlevel.tasks;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;
import java.io.IOException;

import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.utils.assertion.Assertion;

public final class LoadFileAsyncTask extends Task implements CheapSoundFile.ProgressListener
  {
    /**
     * The minimum gap, in milliseconds, between two published progress values.
     */
    private static final int REPORT_INTERVAL_MIN_MS = 100;

    /**
     * Written only on the worker thread, by doInBackground and reportProgress.
     */
    private long lastUpdateTime;

    @NonNull
    private final CheapSoundFile soundFile;

    @NonNull
    private final File inputFile;

    public LoadFileAsyncTask(@NonNull final CheapSoundFile soundFile, @NonNull final File inputFile)
      {
        this.soundFile = Assertion.checkNotNull(soundFile);
        // This task registers itself as the reader's progress listener here, so the callbacks
        // during ReadFile reach this instance.
        soundFile.setProgressListener(this);
        this.inputFile = Assertion.checkNotNull(inputFile);
      }

    @Override
    @WorkerThread
    protected Integer doInBackground(final Void... unused)
      {
        // Resetting the timestamp at the start means the first progress value appears only after
        // more than 100 ms of reading.
        lastUpdateTime = System.currentTimeMillis();

        try
          {
            soundFile.ReadFile(inputFile);
          }
        catch (final IOException exception)
          {
            exception.printStackTrace();

            return 1;
          }

        return 0;
      }

    @Override
    @MainThread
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

    @Override
    @MainThread
    protected void onProgressUpdate(final Integer... progress)
      {
        for (final TaskListener listener : listeners)
          {
            // Each publish carries a single value, so only the first element is read.
            listener.onTaskProgress(progress[0]);
          }
      }

    @Override
    @WorkerThread
    public boolean reportProgress(final double fractionComplete)
      {
        final long now = System.currentTimeMillis();
        // The comparison is strict. For example, with a start at 0 ms, a callback at 100 ms is
        // skipped and one at 101 ms publishes.
        if (now - lastUpdateTime > REPORT_INTERVAL_MIN_MS)
          {
            lastUpdateTime = now;

            // The fraction is truncated to a whole percent. For example, 0.456 becomes 45.
            final int progress = (int) (fractionComplete * 100);

            publishProgress(progress);
          }

        // Cancellation is checked on every callback, including the throttled ones that publish
        // nothing.
        return !isCancelled();
      }
  }
