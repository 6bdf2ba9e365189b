/*
 * Static helpers for renaming and sharing a recording from MainActivity's screens. Renaming asks
 * for a new name in a dialog and then runs a rename task on the activity's retained TaskFragment,
 * choosing a media store rename or a recording rename from the calling fragment's type. Sharing
 * offers two choices: one converts the recording to AAC-LC in ADTS and sends the converted copy to
 * a single fixed app package, the other sends the original file through the system chooser.
 * Failures and cancellations appear as snackbars on the given anchor view.
 */
package ixlevel.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.view.View;

import java.io.File;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.processing.C;
import ixlevel.commons.task.TaskFragment;
import ixlevel.commons.task.TaskListener;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.tasks.TaskUtils;
import ixlevel.ui.fragments.AudioFileListFragment;
import ixlevel.ui.fragments.RecorderFragment;
import ixlevel.ui.fragments.RecordingListFragment;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.EnterFileNameCallback;
import ixlevel.utils.ui.dialogs.DialogUtils;

public final class MainActivityUtils {
  /**
   * The dialog is prefilled with the current folder, extension and bare name. Only filePath is
   * forwarded as the target; fileName is not used.
   */
  public static void onRename(final MainActivity activity, final View snackbarAnchorView,
                              @NonNull final Fragment fragment, final AudioRecordMetadata item,
                              @Nullable final TaskListener listener) {
    // For a path such as /sdcard/Rec/a.m4a, getParent gives /sdcard/Rec, which becomes the
    // dialog's folder.
    File from = new File(item.filePath);
    final String fromParentDir = from.getParent();
    final String fileExt = FileUtils.getFileExtensionWithDot(from.getName());
    final String fileNameWithoutExt = FileUtils.getFileNameWithoutExt(from.getName());

    EnterFileNameCallback enterNameCallback = new EnterFileNameCallback() {
      @Override
      public void onNameEntered(String filePath, String fileName) {
        renameToPath(activity, snackbarAnchorView, fragment, item, filePath, listener);
      }

      @Override
      public void onNameCancalled() {
        // Cancelling shows a short snackbar and starts no task.
        Snackbar.make(snackbarAnchorView, R.string.operation_cancel, Snackbar.LENGTH_SHORT)
                .show();
      }
    };

    DialogUtils.enterNameDialog(activity, fromParentDir, fileExt, fileNameWithoutExt,
            enterNameCallback);
  }

  /**
   * Shows a single-choice list of share options; index 0 goes to the converted share, any other
   * index to the chooser, and the dialog is dismissed after either one.
   */
  public static void onShare(final MainActivity activity, final View snackbarAnchorView,
                             final AudioRecordMetadata item) {
    DialogUtils.showSingleChoiceList(
            activity,
            R.string.audio_share_title,
            R.array.recording_list_menu_share_options, 1,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                  shareToWhatsapp(activity,
                          snackbarAnchorView,
                          item);
                } else{
                  shareToOthers(activity,
                          snackbarAnchorView,
                          item);
                }
                dialog.dismiss();
              }
            });
  }

  /**
   * With no listener passed, a default one reports any nonzero result as a failed rename; a passed
   * listener replaces it and must handle failures itself. For a fragment of any type other than
   * the three checked, no task starts and the listener is never called.
   */
  private static void renameToPath(final MainActivity activity, final View snackbarAnchorView,
                                   @NonNull Fragment fragment,
                                   @NonNull AudioRecordMetadata metadata,
                                   @NonNull String toPath,
                                   @Nullable TaskListener listener) {
    if (listener == null) {
      listener = new TaskListener.TaskListenerAdapter() {
        @Override
        public void onTaskFinished(int result) {
          // 0 means success
          if (result != 0) {
            Snackbar.make(snackbarAnchorView,
                    R.string.error_rename_failed, Snackbar.LENGTH_LONG)
                    .show();
          }
        }
      };
    }

    // Items from AudioFileListFragment are renamed as media store files; items from
    // RecordingListFragment or RecorderFragment are renamed as recordings.
    if (fragment instanceof AudioFileListFragment) {
      TaskUtils.renameMediaStoreFile(activity, activity.taskFragment,
              metadata, toPath, listener);
    } else if (fragment instanceof RecordingListFragment || fragment instanceof RecorderFragment) {
      TaskUtils.renameRecording(activity, activity.taskFragment,
              metadata, toPath, listener);
    }
  }

  private static void shareToOthers(Activity activity, View snackbarAnchorView,
                                    @NonNull AudioRecordMetadata item) {
    Intent shareIntent;
    // The stream is a file URI built straight from the stored path.
    Uri uri = Uri.fromFile(new File(item.filePath));
    shareIntent = ShareCompat.IntentBuilder.from(activity)
            .setStream(uri)
            .setType("audio/*")
            .setChooserTitle(activity.getString(R.string.audio_share_title))
            .createChooserIntent();
    // When no app can take the chooser intent, a snackbar is shown instead of the exception
    // escaping.
    try {
      activity.startActivity(shareIntent);
    } catch (ActivityNotFoundException e) {
      Snackbar.make(snackbarAnchorView,
              R.string.audio_share_no_program, Snackbar.LENGTH_LONG
      ).show();
    }
  }

  /**
   * The conversion runs first as a task; only result 0 builds the share intent, and it points at
   * the temporary path Globals derives from the original file rather than at the original. Result
   * 101 reports the missing file by name, and any other nonzero result shows the generic share
   * error.
   */
  private static void shareToWhatsapp(final MainActivity activity,
                                      final View snackbarAnchorView,
                                      @NonNull final AudioRecordMetadata item) {
    TaskFragment taskFragment = activity.taskFragment;
    TaskListener.TaskListenerAdapter taskListener = new TaskListener
            .TaskListenerAdapter() {
      @Override
      public void onTaskFinished(int result) {
        super.onTaskFinished(result);

        switch (result) {
          case 0:
            // success
            String shareFileDestPath = Globals.getInstance(activity)
                    .getWhatsappShareTempPath(new File(item.filePath));
            Uri uri = Uri.fromFile(new File(shareFileDestPath));

            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setStream(uri)
                    .setType("audio/aac")
                    .getIntent();
            // With the intent limited to one package, startActivity throws
            // ActivityNotFoundException when that app is not installed, which leads to the
            // no-program snackbar.
            shareIntent.setPackage("com.whatsapp");
            try {
              activity.startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
              Snackbar.make(snackbarAnchorView,
                      R.string.audio_share_no_program, Snackbar.LENGTH_LONG)
                      .show();
            }
            break;
          case 101:
            // fail: file doesn't exist
            Snackbar.make(snackbarAnchorView,
                    activity.getResources()
                            .getString(R.string.error_file_not_exist_message, item.fileName),
                    Snackbar.LENGTH_LONG)
                    .show();
            break;
          default:
            // fail: general
            Snackbar.make(snackbarAnchorView,
                    activity.getResources().getString(R.string.error_share_generic),
                    Snackbar.LENGTH_LONG)
                    .show();
            break;
        }
      }
    };
    TaskUtils.convertRecording(activity, taskFragment, item,
            C.EncodingFormats.ENCODING_FORMAT_AAC_LC_ADTS, taskListener);
  }
}
