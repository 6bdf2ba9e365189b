/*
 * Re-encodes a recording into the requested format and writes it to a temporary share path that
 * Globals derives from the input file. An AudioDispatcher reads the source file and passes its
 * audio to an EncodeProcessor, which writes the output. The result is 101 when the input file is
 * missing, 1 when reading fails or the format is unsupported, and 0 otherwise. Listeners are
 * notified at start and at finish, and are then cleared.
 */
package ixlevel.tasks;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EncodeProcessor;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.utils.assertion.Assertion;

public final class ConvertAsyncTask extends Task
  {
    @NonNull
    private final Context appContext;

    @NonNull
    private final AudioRecordMetadata recordMetadata;

    private final int encodingFormat;

    public ConvertAsyncTask(@NonNull final Context appContext,
                            @NonNull final AudioRecordMetadata recordMetadata,
                            final int encodingFormat)
      {
        // TaskUtils.convertRecording passes getApplicationContext() so that this assertion holds.
        Assertion.assertTrue(appContext instanceof Application);
        this.appContext = appContext;
        this.recordMetadata = Assertion.checkNotNull(recordMetadata);
        this.encodingFormat = encodingFormat;
      }

    @Override
    protected Integer doInBackground(final Void... params)
      {
        final File inputFile = new File(recordMetadata.filePath);

        if (!inputFile.exists())
          {
            // Using 101 instead of 1 lets a listener tell a missing source file apart from a
            // failed conversion.
            return 101;
          }

        final Globals globals = Globals.getInstance(appContext);

        final String outputFilePath = globals.getWhatsappShareTempPath(inputFile);

        final File sourceFile = new File(recordMetadata.filePath);

        try
          {
            final AudioDispatcher dispatcher = AudioDispatcher.fromFile(sourceFile);

            // The encoder has to be attached before run(). It is given the dispatcher's raw input
            // format so it can read the samples it receives.
            dispatcher.addAudioProcessor(new EncodeProcessor(outputFilePath,
                                                             encodingFormat,
                                                             dispatcher.getInputRawAudioFormat()));

            // run() blocks this worker thread until the whole file has been processed.
            dispatcher.run();
          }
        catch (final IOException | UnsupportedFormatException e)
          {
            e.printStackTrace();

            // Both IO and format errors collapse to result 1. Any partly written output file is
            // left in place.
            return 1;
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
