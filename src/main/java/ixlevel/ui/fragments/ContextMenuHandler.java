/*
 * Turns menu choices from the recordings and audio file lists into actions. handleChoice serves
 * one row: it wraps the row in a one-item list, logs the event with the row's index and runs the
 * action. handleBatchChoice serves the action-mode selection: it supports only convert, import and
 * delete, logs without an index and closes the action mode afterwards. Both share the convert,
 * delete and importAudio helpers. Playback and conversion go to the PlaybackController, while
 * import, delete and set-as run as tasks in the activity's taskFragment.
 */
package ixlevel.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ixlevel.analytics.firebase.AudioActionLoggingConstants;
import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.processing.C;
import ixlevel.commons.task.TaskListener;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.tasks.ImportAudioAsyncTask;
import ixlevel.tasks.TaskUtils;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.MainActivityUtils;
import ixlevel.ui.adapters.AudioAdapter;
import ixlevel.ui.transition.MainActivityTransitionWrapper;
import ixlevel.ui.views.PlaybackController;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.dialogs.DialogUtils;

/**
 * Runs the row popup and action-mode items of both lists. The list's kind (recordings or audio
 * files) decides which task deletes, and the tasks' changes come back through the loaders.
 */
public final class ContextMenuHandler {
    @NonNull
    private final MainActivity activity;
    @NonNull
    private final AudioAdapter adapter;
    /**
     * Plays items and runs the single and batch conversions.
     */
    @NonNull
    private final PlaybackController playbackController;
    /**
     * Anchor of every snackbar shown here.
     */
    @NonNull
    private final View rootView;
    /**
     * Taken once from Globals, and used for every event logged here.
     */
    @NonNull
    private final FAnalytics fAnalytics;

    public ContextMenuHandler(@NonNull MainActivity activity, @NonNull AudioAdapter adapter,
                              @NonNull PlaybackController playbackController, @NonNull View rootView) {
        this.activity = activity;
        this.adapter = adapter;
        this.playbackController = playbackController;
        this.rootView = rootView;
        this.fAnalytics = Globals.getInstance(activity).getFAnalytics();
    }

    /**
     * Each single-row event carries one int parameter, the row's index in the adapter.
     */
    private void logAction(String event, int itemIndex) {
        Bundle params = new Bundle(1);
        params.putInt(AudioActionLoggingConstants.PARAM_AUDIO_ITEM_INDEX, itemIndex);
        fAnalytics.logEvent(event, params);
    }

    /**
     * Filter code of a convert item, or -1 for any other item.
     */
    private static int getConvertType(@IdRes int menuItemId) {
        // These codes are passed on to PlaybackController unchanged; convert also uses them to
        // pick the file extension.
        switch (menuItemId) {
            case R.id.action_convert_wav:
                return 9;
            case R.id.action_convert_m4a:
                return 10;
            case R.id.action_convert_aac:
                return 13;
            default:
                return -1;
        }
    }

    /**
     * Each output goes to the recordings folder under the input's base name, made unique there.
     */
    private void convert(@NonNull List<AudioRecordMetadata> items, int convertType) {
        // 9 picks WAV and 10 picks M4A; any other code, 13 included, falls through to AAC.
        String ext = convertType == 9 ? C.WAV_EXT : (convertType == 10 ? C.M4A_EXT : C.AAC_EXT);
        String dir = Globals.getInstance(activity).audioFileDirPath;

        // The two lists line up by index: filesOut.get(i) is the output for filesIn.get(i).
        List<String> filesIn = new ArrayList<>(items.size());
        List<String> filesOut = new ArrayList<>(items.size());
        for (AudioRecordMetadata item : items) {
            filesIn.add(item.filePath);
            filesOut.add(FileUtils.getUniqueFilePath(dir,
                    FileUtils.getFileNameWithoutExt(new File(item.filePath).getName()), ext));
        }

        // One item goes to applyConvert and anything else goes to applyBatchConvert, so an empty
        // list ends up on the batch path with two empty lists.
        if (items.size() == 1) {
            playbackController.applyConvert(filesIn.get(0), filesOut.get(0), convertType);
        } else {
            playbackController.applyBatchConvert(filesIn, filesOut, convertType);
        }
    }

    /**
     * Nothing is deleted before the user confirms.
     */
    private void delete(@NonNull final AudioListFragment fragment,
                        @NonNull final List<AudioRecordMetadata> items) {
        DialogUtils.askConfirm(activity, R.string.confirm_delete_title, R.string.confirm_delete_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The audio files list shows MediaStore entries, which are deleted through
                        // MediaStore; every other list shows recordings, which go through
                        // deleteRecordings.
                        if (fragment instanceof AudioFileListFragment) {
                            TaskUtils.deleteMediaStoreFiles(activity, activity.taskFragment, items);
                        } else {
                            TaskUtils.deleteRecordings(activity, activity.taskFragment, items,
                                    new TaskListener.TaskListenerAdapter());
                        }
                    }
                });
    }

    private void importAudio(@NonNull List<AudioRecordMetadata> items) {
        // The import runs as a task in taskFragment; the lists learn about its changes through
        // their loaders, not from here.
        activity.taskFragment.startTask(
                new ImportAudioAsyncTask(activity.getApplicationContext(), items));
    }

    /**
     * Returns false for an item it does not run, such as the parent of a submenu, so the menu goes
     * on to open the submenu.
     */
    public boolean handleChoice(@NonNull MainActivityTransitionWrapper transitionWrapper,
                                @NonNull View itemView, @NonNull AudioListFragment fragment,
                                @IdRes int menuItemId, int itemIndex) {
        // The row is wrapped in a one-item list so it can go through the same helpers as a batch
        // selection.
        final AudioRecordMetadata item = adapter.getItem(itemIndex);
        final ArrayList<AudioRecordMetadata> items = new ArrayList<>(1);
        items.add(item);

        switch (menuItemId) {
            case R.id.action_play:
                logAction(AudioActionLoggingConstants.EVENT_PLAY_BUTTON_CLICK, itemIndex);
                // The whole list is given, so next and previous walk through it.
                playbackController.setVisible(true);
                // The whole path list and the row's index are passed in, so playback starts at
                // this row.
                playbackController.playAudioFilter(adapter.getAllAudioPaths(), itemIndex, 0);
                return true;
            case R.id.action_edit:
                logAction(AudioActionLoggingConstants.EVENT_EDIT_BUTTON_CLICK, itemIndex);
                // The selection is still there when the user comes back.
                fragment.keepActionMode = true;
                transitionWrapper.startEditActivity(adapter.getItems(), itemIndex, itemView);
                return true;
            case R.id.action_trim:
                logAction(AudioActionLoggingConstants.EVENT_TRIM_BUTTON_CLICK, itemIndex);
                // As with edit, the selection is kept while the trim screen is open.
                fragment.keepActionMode = true;
                transitionWrapper.startTrimActivity(item.filePath, itemView);
                return true;
            case R.id.action_rename:
                logAction(AudioActionLoggingConstants.EVENT_RENAME_BUTTON_CLICK, itemIndex);
                // Rename does not set keepActionMode, unlike edit, trim and share.
                MainActivityUtils.onRename(activity, rootView, fragment, item, null);
                return true;
            case R.id.action_share:
                logAction(AudioActionLoggingConstants.EVENT_SHARE_BUTTON_CLICK, itemIndex);
                // Share keeps the selection too, since it opens a chooser over this screen.
                fragment.keepActionMode = true;
                MainActivityUtils.onShare(activity, rootView, item);
                return true;
            case R.id.action_convert_wav:
            case R.id.action_convert_m4a:
            case R.id.action_convert_aac:
                logAction(AudioActionLoggingConstants.EVENT_CONVERT_BUTTON_CLICK, itemIndex);
                convert(items, getConvertType(menuItemId));
                return true;
            case R.id.action_set_as_ringtone:
            case R.id.action_set_as_alarm:
            case R.id.action_set_as_notification:
                logAction(AudioActionLoggingConstants.EVENT_SET_AS_BUTTON_CLICK, itemIndex);
                // 0 ringtone, 1 alarm, 2 notification, as AddAsAsyncTask reads them.
                int option = menuItemId == R.id.action_set_as_ringtone ? 0
                        : (menuItemId == R.id.action_set_as_alarm ? 1 : 2);
                TaskUtils.setAudioAs(activity, activity.taskFragment, item, option,
                        new TaskListener.TaskListenerAdapter());
                return true;
            case R.id.action_full_path:
                logAction(AudioActionLoggingConstants.EVENT_FULL_PATH_BUTTON_CLICK, itemIndex);
                // Shows the full path in a long snackbar on the root view.
                Snackbar.make(rootView, item.filePath, Snackbar.LENGTH_LONG).show();
                return true;
            case R.id.action_import:
                logAction(AudioActionLoggingConstants.EVENT_IMPORT_BUTTON_CLICK, itemIndex);
                importAudio(items);
                return true;
            case R.id.action_delete:
                logAction(AudioActionLoggingConstants.EVENT_DELETE_BUTTON_CLICK, itemIndex);
                delete(fragment, items);
                return true;
            // Any other id, such as the parent item of a submenu, is left to the menu.
            default:
                return false;
        }
    }

    /**
     * Runs one action on every selected item, then closes the action mode.
     */
    public boolean handleBatchChoice(@NonNull AudioListFragment fragment, @IdRes int menuItemId,
                                     @NonNull ArrayList<AudioRecordMetadata> selected) {
        // A batch has no single row index, so these events are logged without parameters.
        switch (menuItemId) {
            case R.id.action_convert_wav:
            case R.id.action_convert_m4a:
            case R.id.action_convert_aac:
                fAnalytics.logEvent(AudioActionLoggingConstants.EVENT_CONVERT_BUTTON_CLICK);
                convert(selected, getConvertType(menuItemId));
                break;
            case R.id.action_import:
                fAnalytics.logEvent(AudioActionLoggingConstants.EVENT_IMPORT_BUTTON_CLICK);
                importAudio(selected);
                break;
            case R.id.action_delete:
                fAnalytics.logEvent(AudioActionLoggingConstants.EVENT_DELETE_BUTTON_CLICK);
                delete(fragment, selected);
                break;
            default:
                // An unsupported item returns false here, before the action mode is closed.
                return false;
        }
        // The action mode closes as soon as the action starts; for delete that is while the
        // confirm dialog is still open, and the dialog keeps its own list of the selected items.
        fragment.finishActionMode();
        return true;
    }
}
