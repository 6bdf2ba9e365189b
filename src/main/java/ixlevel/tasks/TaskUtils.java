/*
 * Static entry points that build each task, attach the caller's listener where one is given, and
 * hand the task to TaskFragment.startTask. Convert, delete and set-as pass the application
 * context, which those tasks assert. The rename tasks receive the caller's context unchanged.
 * setAudioAs is the only method that starts its task with a dialog title and message.
 */
package ixlevel.tasks;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.task.TaskFragment;
import ixlevel.commons.task.TaskListener;
import ixlevel.play.R;

/**
 * Holds only static methods and no state.
 */
public final class TaskUtils
  {
    public static void convertRecording(@NonNull final Context context,
                                        @NonNull final TaskFragment taskFragment,
                                        @NonNull final AudioRecordMetadata recordMetadata,
                                        final int encodingFormat,
                                        @NonNull final TaskListener listener)
      {
        // The application context is required by ConvertAsyncTask's constructor assertion.
        final ConvertAsyncTask task = new ConvertAsyncTask(context.getApplicationContext(),
                                                           recordMetadata,
                                                           encodingFormat);

        task.addListener(listener);

        taskFragment.startTask(task);
      }

    public static void deleteMediaStoreFile(@NonNull final Context context,
                                            @NonNull final TaskFragment taskFragment,
                                            @NonNull final AudioRecordMetadata recordMetadata)
      {
        // Wraps the single record in a list of size one so it can share the batch path below.
        final List<AudioRecordMetadata> items = new ArrayList<>(1);

        items.add(recordMetadata);

        deleteMediaStoreFiles(context, taskFragment, items);
      }

    public static void deleteMediaStoreFiles(@NonNull final Context context,
                                            @NonNull final TaskFragment taskFragment,
                                            @NonNull final List<AudioRecordMetadata> items)
      {
        // No listener is attached here, so nothing is told when the deletion starts or finishes.
        final DeleteMediaStoreAudioAsyncTask task = new DeleteMediaStoreAudioAsyncTask(context.getApplicationContext(), items);

        taskFragment.startTask(task);
      }

    public static void deleteRecording(@NonNull final Context context,
                                       @NonNull final TaskFragment taskFragment,
                                       @NonNull final AudioRecordMetadata recordMetadata,
                                       @NonNull final TaskListener listener)
      {
        // The single record goes through the same batch path as deleteRecordings.
        final List<AudioRecordMetadata> items = new ArrayList<>(1);

        items.add(recordMetadata);

        deleteRecordings(context, taskFragment, items, listener);
      }

    public static void deleteRecordings(@NonNull final Context context,
                                        @NonNull final TaskFragment taskFragment,
                                        @NonNull final List<AudioRecordMetadata> items,
                                        @NonNull final TaskListener listener)
      {
        // Declared as the base type; the recording subclass supplies the provider deletion and the
        // media rescan.
        final DeleteAudioAsyncTask task = new DeleteRecordingAsyncTask(context.getApplicationContext(),
                                                                       items);

        task.addListener(listener);

        taskFragment.startTask(task);
      }

    public static void renameMediaStoreFile(@NonNull final Context context,
                                            @NonNull final TaskFragment taskFragment,
                                            @NonNull final AudioRecordMetadata record,
                                            @NonNull final String newAudioFilePath,
                                            @NonNull final TaskListener listener)
      {
        // The caller's context goes straight to the task, whose constructor checks only that it is
        // not null.
        final RenameMediaStoreAudioAsyncTask task = new RenameMediaStoreAudioAsyncTask(context, record, newAudioFilePath);

        task.addListener(listener);

        taskFragment.startTask(task);
      }

    public static void renameRecording(@NonNull final Context context,
                                       @NonNull final TaskFragment taskFragment,
                                       @NonNull final AudioRecordMetadata record,
                                       @NonNull final String newAudioFilePath,
                                       @NonNull final TaskListener listener)
      {
        // The task mutates the given record in place once the rename succeeds.
        final RenameRecordingAsyncTask task = new RenameRecordingAsyncTask(context, record, newAudioFilePath);

        task.addListener(listener);

        taskFragment.startTask(task);
      }

    /**
     * option is 0 for ringtone, 1 for alarm and 2 for notification, and any other value only
     * copies to DCIM. The app's name resource is written as the artist of the media store entry.
     */
    public static void setAudioAs(@NonNull final Context context,
                                  @NonNull final TaskFragment taskFragment,
                                  @NonNull final AudioRecordMetadata recordMetadata,
                                  final int option,
                                  @NonNull final TaskListener listener)
      {
        final AddAsAsyncTask task = new AddAsAsyncTask(option,
                                                       context.getResources().getString(R.string.app_name),
                                                       recordMetadata,
                                                       context.getApplicationContext());

        task.addListener(listener);

        // This overload also supplies a dialog title and a message, unlike every other method
        // here.
        taskFragment.startTask(task,
                               ixlevel.media.audiorecorder.R.string.set_as_dialog_title,
                               ixlevel.media.audiorecorder.R.string.set_as_progress_dialog_message);
      }
  }
