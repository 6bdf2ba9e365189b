/*
 * Runs the Recordings tab (index 1) and the Audio files tab (index 2) of the main screen under
 * Robolectric, starting from a start with permissions granted. The tests add recordings and device
 * audio, then drive rows, row popup menus, the sort dialog, selection mode and the playback bar.
 * startOn sets the fields controller, activity and main, and each test refreshes them after
 * controller.recreate, because recreate replaces the activity and its fragments. list(tab) looks
 * the fragment up again through main on every call. Loading is asynchronous, so tests wait on row
 * counts or predicates before acting. The row helpers idle and map item indexes to adapter
 * positions, since the adapter can hold rows that are not items.
 */
package ixlevel.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixlevel.TestSupport;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.Screens;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.RingdroidEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Recordings and Audio files tabs, run from the start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Set by startOn; activity and main must be read again from this controller after any
     * recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainFragment main;

    /**
     * Starts with permissions granted and moves the pager to the given tab before any list is
     * used.
     */
    private void startOn(int tab) {
        controller = Screens.startGranted();
        activity = controller.get();
        main = Screens.mainFragment(activity);
        showTab(tab);
    }

    private void showTab(int tab) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        Screens.idle();
    }

    private int tab() {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /**
     * The caller's declared type chooses the fragment class; the cast happens at the assignment,
     * so a wrong type fails there with ClassCastException.
     */
    private <T extends AudioListFragment> T list(int tab) {
        return Screens.tab(main, tab);
    }

    private static void waitRows(AudioListFragment list, int count) {
        // Counts only the adapter's items, not its extra rows, and waits until loading has
        // produced exactly that many.
        Screens.waitUntil(count + " rows", () -> list.adapter.getItems().size() == count);
    }

    /**
     * Names in the rows the list shows, top to bottom.
     */
    private static List<String> shown(AudioListFragment list) {
        // A second of idling lets pending list updates settle before the name views are read. Only
        // rows currently laid out in the RecyclerView are collected.
        Screens.idleFor(1000);
        final List<String> names = new ArrayList<>();
        for (View name : Screens.findAll(list.recyclerView, R.id.name)) {
            names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    /**
     * Finds the item index by file name, or -1. Tests use -1 to wait for a row to disappear.
     */
    private static int indexOf(AudioListFragment list, String name) {
        for (int i = 0; i < list.adapter.getItems().size(); i++) {
            if (list.adapter.getItems().get(i).fileName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static View row(AudioListFragment list, int index) {
        Screens.idleFor(1000);
        // Item indexes and adapter positions differ when the adapter adds rows of its own, so the
        // index is converted before the holder is looked up.
        return list.recyclerView.findViewHolderForAdapterPosition(
                list.adapter.itemIndexToAdapterPosition(index)).itemView;
    }

    /**
     * Opens the row's popup menu with its "more" button and picks the item.
     */
    private static void rowMenu(AudioListFragment list, String name, int itemId) {
        // The row's more button opens the popup, and popupChoose picks the item by id from it.
        row(list, indexOf(list, name)).findViewById(R.id.more).performClick();
        Screens.popupChoose(itemId);
    }

    private AudioRecordMetadata record(String name, double seconds, long timestamp) throws Exception {
        return Screens.addRecording(activity, name, 8000, seconds, timestamp);
    }

    private File deviceAudio(String name) throws Exception {
        // Device audio goes in the Music folder of external storage, outside the app's recording
        // directory.
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        Screens.addDeviceAudio(activity, dir, name, 30);
        return new File(dir, name);
    }

    private String recordingDir() {
        return Globals.getInstance(activity).audioFileDirPath;
    }

    private Intent started() {
        // Consumes the next started intent, so each call sees a later start than the one before.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsLoadInTheSixOrdersAndKeepTheChosenOne() throws Exception {
        startOn(1);
        // The three recordings differ in both length and timestamp: a is 3 s at 2000, b is 1 s at
        // 3000 and c is 2 s at 1000. Each order therefore gives a distinct sequence.
        record("a.wav", 3, 2000);
        record("b.wav", 1, 3000);
        record("c.wav", 2, 1000);
        deviceAudio("song.wav");
        RecordingListFragment recordings = list(1);
        waitRows(recordings, 3);
        waitRows(list(2), 1);

        // orders[i] is the expected list for sort choice i. 0 matches timestamps descending (b, a,
        // c), 1 ascending (c, a, b), 2 lengths descending (a, c, b), 3 ascending (b, c, a), 4
        // names descending and 5 names ascending.
        final String[][] orders = {{"b.wav", "a.wav", "c.wav"}, {"c.wav", "a.wav", "b.wav"},
                {"a.wav", "c.wav", "b.wav"}, {"b.wav", "c.wav", "a.wav"},
                {"c.wav", "b.wav", "a.wav"}, {"a.wav", "b.wav", "c.wav"}};
        // Each pick differs from the one before it, and the loop ends on choice 2, which the check
        // after recreate expects to be restored.
        for (int order : new int[]{5, 4, 3, 0, 1, 2}) {
            shadowOf(activity).clickMenuItem(R.id.action_sort);
            Screens.choose(order);
            assertEquals("order " + order, Arrays.asList(orders[order]), shown(recordings));
            assertEquals(order, P.getRecordingListSortOrder(activity));
        }

        // Recreate replaces the activity and fragments, so the fields and the list reference are
        // refreshed. The last chosen order, 2, must survive, and the audio files tab still shows
        // the one song.
        controller.recreate();
        activity = controller.get();
        main = Screens.mainFragment(activity);
        recordings = list(1);
        waitRows(recordings, 3);
        assertEquals(Arrays.asList(orders[2]), shown(recordings));
        assertEquals(Arrays.asList("song.wav"), shown(list(2)));
    }

    @Test
    public void emptyStatesSwitchToTheirTabs() {
        startOn(1);
        final RecordingListFragment recordings = list(1);
        final AudioFileListFragment files = list(2);
        // With nothing added, both lists load empty and the recordings tab shows its empty title.
        Screens.waitUntil("loaded", () -> main.isRecordingLoaded() && main.isExternalAudioLoaded());
        assertTrue(Screens.texts(recordings.getView()).contains(activity.getString(R.string.empty_recording_title)));

        // The first empty-state button moves to the record tab and shows the start-recording hint
        // in a snackbar; the second moves to the audio files tab.
        recordings.emptyListFirstButton.performClick();
        assertEquals(0, tab());
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.empty_recording_instruction_start_record)));
        showTab(1);
        recordings.emptyListSecondButton.performClick();
        assertEquals(2, tab());
        assertTrue(Screens.texts(files.getView()).contains(activity.getString(R.string.empty_audio_title)));
        // The audio files empty state shows only its first button, which also leads to the record
        // tab.
        assertFalse(files.emptyListSecondButton.isShown());
        files.emptyListFirstButton.performClick();
        assertEquals(0, tab());
    }

    @Test
    public void recordingTapOpensTheEditorAndAudioFileTapPlaysIt() throws Exception {
        startOn(1);
        record("take.wav", 1, 1000);
        final File song = deviceAudio("song.wav");
        final RecordingListFragment recordings = list(1);
        waitRows(recordings, 1);
        // Tapping a recording row opens the editor, while tapping an audio file row plays it in
        // place through the playback bar.
        row(recordings, 0).performClick();
        assertEquals(AudioEditActivity.class.getName(), started().getComponent().getClassName());

        showTab(2);
        final AudioFileListFragment files = list(2);
        waitRows(files, 1);
        row(files, 0).performClick();
        Screens.idle();
        assertTrue(files.playbackController.isVisible());
        assertEquals(song.getAbsolutePath(), files.playbackController.getCurrentAudioFilterPreviewFilePath());
        assertEquals(101, shadowOf(Screens.processing).getLastForegroundNotificationId());
    }

    @Test
    public void rowMenuPlaysOpensAndShowsThePath() throws Exception {
        startOn(1);
        final AudioRecordMetadata take = record("take.wav", 1, 1000);
        final RecordingListFragment recordings = list(1);
        waitRows(recordings, 1);

        // Each pick finds the row again by name through indexOf and opens a new popup, so the
        // picks do not depend on each other's menu.
        rowMenu(recordings, "take.wav", R.id.action_play);
        assertTrue(recordings.playbackController.isVisible());
        assertEquals(take.filePath, recordings.playbackController.getCurrentAudioFilterPreviewFilePath());
        rowMenu(recordings, "take.wav", R.id.action_edit);
        assertEquals(AudioEditActivity.class.getName(), started().getComponent().getClassName());
        rowMenu(recordings, "take.wav", R.id.action_trim);
        assertEquals(RingdroidEditActivity.class.getName(), started().getComponent().getClassName());
        rowMenu(recordings, "take.wav", R.id.action_full_path);
        assertTrue(Screens.snackbarShows(activity, take.filePath));
    }

    @Test
    public void rowMenuConvertsSetsAsAndDeletes() throws Exception {
        startOn(1);
        final AudioRecordMetadata take = record("take.wav", 1, 1000);
        final RecordingListFragment recordings = list(1);
        waitRows(recordings, 1);
        // Back from the edit screen, the list's actions still reach the queue.
        row(recordings, 0).performClick();
        // The editor is built while main is stopped and destroyed only after main has resumed. The
        // menu actions below then check that main still works after that teardown.
        controller.pause().stop();
        final ActivityController<AudioEditActivity> edit = Robolectric.buildActivity(AudioEditActivity.class, started()).setup();
        edit.pause();
        controller.restart().resume();
        edit.stop().destroy();
        Screens.idle();

        rowMenu(recordings, "take.wav", R.id.action_convert_aac);
        // Converting writes take.aac into the recording directory and adds it as a new row, while
        // the source row stays.
        final File converted = new File(recordingDir(), "take.aac");
        Screens.waitUntil("converted row", () -> indexOf(recordings, "take.aac") >= 0);
        assertTrue(converted.length() > 0);

        rowMenu(recordings, "take.wav", R.id.action_set_as_ringtone);
        // Set as ringtone copies the file into the public Ringtones directory under the same name.
        // An equal length marks the copy as done, and the media store must then hold exactly one
        // row for that path flagged IS_RINGTONE.
        final File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "take.wav");
        Screens.waitUntil("ringtone", () -> ringtone.length() == new File(take.filePath).length());
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=? AND " + MediaStore.Audio.Media.IS_RINGTONE + "=1",
                new String[]{ringtone.getAbsolutePath()}, null)) {
            assertEquals(1, row.getCount());
        }

        rowMenu(recordings, "take.wav", R.id.action_delete);
        // Delete waits for the confirm dialog. Afterwards the file is gone and only the converted
        // copy is listed.
        Screens.confirm();
        Screens.waitUntil("deleted", () -> indexOf(recordings, "take.wav") < 0);
        assertFalse(new File(take.filePath).exists());
        assertEquals(Arrays.asList("take.aac"), shown(recordings));
    }

    @Test
    public void renameMovesTheFileAndRefusesATakenName() throws Exception {
        startOn(1);
        final AudioRecordMetadata take = record("take.wav", 1, 1000);
        record("other.wav", 1, 2000);
        final RecordingListFragment recordings = list(1);
        waitRows(recordings, 2);

        rowMenu(recordings, "take.wav", R.id.action_rename);
        AlertDialog dialog = Screens.latestDialog();
        final EditText name = Screens.find(dialog.getWindow().getDecorView(), EditText.class);
        // The name is typed without an extension. other.wav already exists, so the positive button
        // is refused with the file-exists error and the dialog stays open.
        name.setText("other");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(ixlevel.utils.R.string.error_file_exists), name.getError().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.operation_cancel)));

        rowMenu(recordings, "take.wav", R.id.action_rename);
        dialog = Screens.latestDialog();
        Screens.find(dialog.getWindow().getDecorView(), EditText.class).setText("renamed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new name gets the .wav extension. shown idles a second on every poll while the
        // rename completes.
        Screens.waitUntil("renamed row", () -> shown(recordings).contains("renamed.wav"));
        assertFalse(new File(take.filePath).exists());
        assertTrue(new File(recordingDir(), "renamed.wav").exists());
    }

    @Test
    public void shareOffersTheFileAndReportsNoAppAndAMissingFile() throws Exception {
        startOn(1);
        final AudioRecordMetadata take = record("take.wav", 1, 1000);
        final RecordingListFragment recordings = list(1);
        waitRows(recordings, 1);

        rowMenu(recordings, "take.wav", R.id.action_share);
        // choose(1) takes the second entry of the share choice, which starts a chooser whose inner
        // intent carries the file URI as EXTRA_STREAM.
        Screens.choose(1);
        final Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(take.filePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With checkActivities on, Robolectric makes startActivity fail when no activity resolves
        // the intent, so this share takes the no-app path and shows its snackbar.
        shadowOf(activity.getApplication()).checkActivities(true);
        rowMenu(recordings, "take.wav", R.id.action_share);
        Screens.choose(1);
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.audio_share_no_program)));

        // With the file deleted, sharing reports the missing file by name.
        new File(take.filePath).delete();
        rowMenu(recordings, "take.wav", R.id.action_share);
        Screens.choose(0);
        final String missing = activity.getString(R.string.error_file_not_exist_message, "take.wav");
        assertTrue(Screens.snackbarShows(activity, missing));
    }

    @Test
    public void audioFileMenuImportsAndDeletes() throws Exception {
        startOn(2);
        final File song = deviceAudio("song.wav");
        final AudioFileListFragment files = list(2);
        waitRows(files, 1);

        rowMenu(files, "song.wav", R.id.action_import);
        // Import from the menu adds a recording that points at the device file's own path, not at
        // a copy in the recording directory.
        Screens.waitUntil("imported", () -> main.getRecordingList().size() == 1);
        assertEquals(song.getAbsolutePath(), main.getRecordingList().get(0).filePath);

        rowMenu(files, "song.wav", R.id.action_delete);
        Screens.confirm();
        // Deleting from the audio files tab removes the device file itself.
        Screens.waitUntil("deleted", () -> files.adapter.getItems().isEmpty());
        assertFalse(song.exists());
    }

    @Test
    public void selectionCountsTogglesSurvivesRotationAndRunsTheBatch() throws Exception {
        startOn(1);
        record("a.wav", 1, 1000);
        record("b.wav", 1, 2000);
        record("c.wav", 1, 3000);
        RecordingListFragment recordings = list(1);
        waitRows(recordings, 3);

        // A long click starts selection with row 0. Clicks on rows 1 and 2 add them and a second
        // click on row 0 removes it, leaving two selected, which the action mode title counts.
        row(recordings, 0).performLongClick();
        Screens.idle();
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.action_mode_selected, 1)));
        row(recordings, 1).performClick();
        row(recordings, 2).performClick();
        row(recordings, 0).performClick();
        Screens.idle();
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.action_mode_selected, 2)));
        final List<AudioRecordMetadata> selected = recordings.adapter.getSelectedItems();

        // Selection and the action mode title are expected to survive recreate, with the refreshed
        // fragment holding the same selected items.
        controller.recreate();
        activity = controller.get();
        main = Screens.mainFragment(activity);
        recordings = list(1);
        waitRows(recordings, 3);
        assertEquals(selected, recordings.adapter.getSelectedItems());
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.action_mode_selected, 2)));

        Screens.actionModeChoose(activity, R.id.action_delete);
        Screens.confirm();
        // The lambda needs an effectively final variable, and recordings was reassigned, so it is
        // copied first.
        final RecordingListFragment list = recordings;
        // Deleting two of the three leaves one item, and each selected file must be gone from
        // disk.
        Screens.waitUntil("batch delete", () -> list.adapter.getItems().size() == 1);
        for (AudioRecordMetadata gone : selected) {
            assertFalse(new File(gone.filePath).exists());
        }
        final ActionBarContextView bar = Screens.find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        // Once the batch finishes, the action mode bar is either absent or hidden.
        assertTrue(bar == null || !bar.isShown());
    }

    @Test
    public void batchConvertRunsEverySelectedRecording() throws Exception {
        startOn(1);
        record("a.wav", 1, 1000);
        record("b.wav", 1, 2000);
        final RecordingListFragment recordings = list(1);
        waitRows(recordings, 2);

        // Both rows are selected and one convert action is applied to them. The wait ends only
        // when both .aac rows appear.
        row(recordings, 0).performLongClick();
        row(recordings, 1).performClick();
        Screens.actionModeChoose(activity, R.id.action_convert_aac);
        Screens.waitUntil("two converted rows", () -> indexOf(recordings, "a.aac") >= 0 && indexOf(recordings, "b.aac") >= 0);
    }

    @Test
    public void playbackBarPlaysPausesStepsCollapsesAndImports() throws Exception {
        startOn(2);
        final File one = deviceAudio("one.wav");
        final File two = deviceAudio("two.wav");
        final AudioFileListFragment files = list(2);
        waitRows(files, 2);
        final View bar = files.getView().findViewById(R.id.playback_control);
        // items gives the two loaded entries in row order, which is the order next and previous
        // step through.
        final List<AudioRecordMetadata> items = files.adapter.getItems();

        // The hold is closed when the block ends, before the import steps below.
        try (AutoCloseable playing = Screens.holdPlayback()) {
            row(files, 0).performClick();
            assertEquals(items.get(0).filePath, files.playbackController.getCurrentAudioFilterPreviewFilePath());
            // Play/pause pauses the service. Next moves to item 1 and is expected to play again,
            // and previous returns to item 0.
            bar.findViewById(R.id.play_pause).performClick();
            assertTrue(Screens.processing.isPaused());
            bar.findViewById(R.id.next).performClick();
            assertEquals(items.get(1).filePath, files.playbackController.getCurrentAudioFilterPreviewFilePath());
            assertFalse(Screens.processing.isPaused());
            bar.findViewById(R.id.previous).performClick();
            assertEquals(items.get(0).filePath, files.playbackController.getCurrentAudioFilterPreviewFilePath());

            // Collapse stops playback and hides the bar; a second of idling lets the hide finish.
            bar.findViewById(R.id.collapse).performClick();
            Screens.idleFor(1000);
            assertTrue(Screens.processing.isStopped());
            assertFalse(bar.isShown());
        }

        // Playing row 1 shows the bar again. Its import button copies that file into the recording
        // directory under the same name, unlike the menu import, which keeps the device path.
        row(files, 1).performClick();
        bar.findViewById(R.id.import_audio).performClick();
        final String name = items.get(1).fileName;
        Screens.waitUntil("imported copy", () -> {
            for (AudioRecordMetadata recording : main.getRecordingList()) {
                if (recording.filePath.startsWith(new File(recordingDir()).getAbsolutePath()) && recording.fileName.equals(name)) {
                    return true;
                }
            }
            return false;
        });
        // The imported copy reads back as a mono WAV, and both device files stay in place.
        assertEquals(1, TestSupport.readWav(new File(recordingDir(), name)).channels);
        assertTrue(one.exists() && two.exists());
    }

    @Test
    public void adRowComesWithTheFirstRecordingAndGoesWithTheLast() throws Exception {
        startOn(1);
        final RecordingListFragment recordings = list(1);
        // Waits for the first, empty load so the observer starts from a settled count.
        Screens.waitUntil("loaded", () -> main.isRecordingLoaded());
        // The row count the list's view is told of, beside the adapter's own.
        final int[] told = {recordings.adapter.getItemCount()};
        // The observer tracks what the RecyclerView is told: onChanged resets to the adapter's
        // count and range events add or subtract. A missing or wrong notification makes told
        // differ from the adapter.
        recordings.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = recordings.adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });

        record("take.wav", 1, 1000);
        waitRows(recordings, 1);
        // One recording gives an adapter count of 2, one row beyond the single item, and both rows
        // were announced to the list.
        assertEquals(2, recordings.adapter.getItemCount());
        assertEquals(2, told[0]);
        rowMenu(recordings, "take.wav", R.id.action_delete);
        Screens.confirm();
        waitRows(recordings, 0);
        // Removing the last recording must announce the removal of both rows, bringing told back
        // to 0.
        assertEquals(0, told[0]);
    }
}
