/*
 * Copies a recording into a public media directory picked by an option code, then adds the copy to
 * the media store with ringtone, alarm or notification flags. The background step returns 0 when
 * the copy and the media store insert both succeed, and 1 otherwise. Listeners are told the task
 * has started in onPreExecute. They get the result code in onPostExecute, after which the listener
 * list is cleared, so each added listener hears about a run at most once.
 */
package ixlevel.tasks;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.task.Task;
import ixlevel.commons.task.TaskListener;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.resource.FileUtils;

public class AddAsAsyncTask extends Task
  {
    private final int option;
    private final String appName;
    private final Context appContext;
    private final AudioRecordMetadata recordMetadata;

    public AddAsAsyncTask(final int option,
                          final String appName,
                          final AudioRecordMetadata recordMetadata,
                          final Context appContext)
      {
        // The context must be the Application itself; TaskUtils.setAudioAs passes
        // getApplicationContext() to meet this check.
        Assertion.assertTrue(appContext instanceof Application);
        this.option = option;
        this.appName = appName;
        this.appContext = appContext;
        this.recordMetadata = recordMetadata;
      }

    @Override
    protected Integer doInBackground(final Void... voids)
      {

        final String sourcePath = recordMetadata.filePath;
        final String directoryType;

        final boolean ringtone;
        final boolean notification;
        final boolean alarm;

        // Option 0 selects ringtone, 1 alarm and 2 notification. Any other value copies to the
        // DCIM directory with all three flags false; for example, option 5 gives DCIM with no
        // flags set.
        switch (option)
          {
            case 0:
              directoryType = Environment.DIRECTORY_RINGTONES;
              ringtone = true;
              notification = false;
              alarm = false;
              break;
            case 1:
              directoryType = Environment.DIRECTORY_ALARMS;
              ringtone = false;
              notification = false;
              alarm = true;
              break;
            case 2:
              directoryType = Environment.DIRECTORY_NOTIFICATIONS;
              ringtone = false;
              notification = true;
              alarm = false;
              break;
            default:
              directoryType = Environment.DIRECTORY_DCIM;
              ringtone = false;
              notification = false;
              alarm = false;
            }

          // A null path means the copy failed, and the task then reports 1 without touching the
          // media store.
          final String copyPath = FileUtils.copyAudioFile(sourcePath, directoryType);

          if (copyPath == null)
            {
              return 1;
            }
        else
          {
            final File newFile = new File(copyPath);

            final ContentValues values = new ContentValues();
            // Size and duration come from the source record's metadata rather than from the copied
            // file, because a copy has the same length and size as its source.
            values.put(MediaStore.MediaColumns.DATA, copyPath);
            values.put(MediaStore.MediaColumns.TITLE, newFile.getName());
            values.put(MediaStore.MediaColumns.SIZE, recordMetadata.fileSizeInBytes);
            // The MIME type is fixed at audio/mpeg whatever the format of the source file.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, appName);
            values.put(MediaStore.Audio.AudioColumns.DURATION, recordMetadata.recordLengthInMillis);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The media store picks the internal or external audio table from the copied file's
            // path.
            final Uri uri = MediaStore.Audio.Media.getContentUriForPath(copyPath);

            // insert returns null when the row could not be added, so control falls through to the
            // final failure return.
            final Uri newUri = appContext.getContentResolver().insert(uri, values);

            if (newUri != null)
              {
                return 0;
              }
        }

        // Reached only when the insert gave no URI.
        return 1;
      }

    @Override
    protected void onProgressUpdate (final Integer... values)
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

        // Clearing the list drops the listener references once the single result has been
        // delivered.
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
