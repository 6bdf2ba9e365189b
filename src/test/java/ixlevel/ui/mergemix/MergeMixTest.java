/*
 * Drives the Merge and Mix screens of the running activity under Robolectric and checks the
 * recordings they write. Each test starts the app and adds recordings: Screens.addRecording makes
 * each row, and the row's file is then overwritten with a 400 Hz tone of known amplitude. The test
 * opens a screen from the drawer and acts on it through list clicks, touch events, menu items and
 * dialogs. It finds each output by waiting for one more row in the recording provider, then reads
 * that file back as WAV and measures its RMS over time windows. The Mix tests first register a
 * shadow extractor track and decoder, so background audio decodes to known samples.
 */
package ixlevel.ui.mergemix;

import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixlevel.TestSupport;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.Screens;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.fragments.MainFragment;
import ixlevel.utils.string.TextFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Merge and Mix screens, opened from the drawer of the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeMixTest {
    /**
     * Sample rate, in Hz, of most seeded recordings, and the format the shadow decoder reports.
     */
    private static final int RATE = 8000;
    private MainActivity activity;

    private void start() {
        activity = Screens.startGranted().get();
    }

    /**
     * Selects a drawer item through the navigation menu, then idles 400 ms so the new screen is
     * attached before it is queried.
     */
    private void open(int drawerItem) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(drawerItem, 0);
        Screens.idleFor(400);
    }

    /** A recording of a 400 Hz tone at the given level, with its row. */
    private String record(String name, int rate, double seconds, double amplitude) throws Exception {
        // The row is added first and its file is rewritten afterwards, so the tone's length, rate
        // and level, not whatever addRecording wrote, decide what merge and mix read.
        final String path = Screens.addRecording(activity, name, rate, seconds, 1000).filePath;
        TestSupport.writeWav(new File(path), rate, 1, seconds, 400, amplitude);
        return path;
    }

    /**
     * Returns the file path column (index 2) of every provider row, in the provider's own order
     * with no sort given; result relies on a new row coming last.
     */
    private List<String> rows() {
        final List<String> paths = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(RecordingDatabaseProvider.CONTENT_URI,
                RecordingDatabase.DATABASE_COLUMNS, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(2));
            }
        }
        return paths;
    }

    /** Waits for the background job's new recording and reads it. */
    private TestSupport.Wav result(int rowsBefore) throws Exception {
        // The provider is polled because merge and mix run in the background; once it holds
        // exactly one more row, that row is taken to be the output.
        Screens.waitUntil("new recording", () -> rows().size() == rowsBefore + 1);
        final File out = new File(rows().get(rowsBefore));
        // The output must land in the app's current recordings folder, as read from Globals.
        assertEquals(new File(Globals.getInstance(activity).audioFileDirPath).getPath(), out.getParent());
        // The looper is idled another 500 ms after the row appears and before the file is read.
        Screens.idleFor(500);
        return TestSupport.readWav(out);
    }

    private static double level(TestSupport.Wav wav, double from, double to) {
        // Seconds become sample indices, e.g. 0.1 to 0.9 s at 8000 Hz gives samples 800 to 7200. A
        // pure tone of amplitude A has RMS A/√2.
        return TestSupport.rms(wav.samples, (int) (from * wav.sampleRate), (int) (to * wav.sampleRate));
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        Screens.idle();
    }

    private void askForName(boolean ask) {
        // commit writes synchronously, so the screen sees the setting when the next menu action
        // runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("checkbox_preference_enter_name", ask).commit();
    }

    private void enterName(String name) {
        // The newest dialog is the name prompt; its EditText is filled in and confirmed with the
        // positive button.
        final AlertDialog dialog = Screens.latestDialog();
        Screens.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private DragSortListView mergeList(int rows) {
        final DragSortListView list = activity.findViewById(android.R.id.list);
        // Waits until the list holds the expected number of rows and is on screen, since it is
        // filled asynchronously.
        Screens.waitUntil(rows + " rows", () -> list.getCount() == rows && list.isShown());
        Screens.idleFor(100);
        return list;
    }

    private static void check(ListView list, int... positions) {
        for (int position : positions) {
            // The child index is used as the adapter position, which holds only while the list is
            // scrolled to the top. In this multi-choice list each click toggles the row's check.
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        }
        Screens.idle();
    }

    /** Presses the row's drag handle, moves it onto the target row and lets go. */
    private void drag(DragSortListView list, int from, int to) {
        final int[] handle = new int[2];
        final int[] target = new int[2];
        // Touch starts at the centre of the row's drag handle; the drop point is 4 px below the
        // target row's top edge.
        final View grip = list.getChildAt(from).findViewById(R.id.drag_handle);
        grip.getLocationOnScreen(handle);
        list.getChildAt(to).getLocationOnScreen(target);
        final float x = handle[0] + grip.getWidth() / 2f;
        final float y = handle[1] + grip.getHeight() / 2f;
        final float end = target[1] + 4;
        final View window = activity.getWindow().getDecorView();
        final long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves cover the distance in equal tenths, ending exactly on the drop point, all
        // under the same down time.
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                    y + (end - y) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        // The list animates the drop by posting itself until the clock has moved on: one task at a time.
        for (int i = 0; i < 100; i++) {
            // Each sleep advances SystemClock by 10 ms, so 100 steps give the drop up to about a
            // second of clock.
            shadowOf(Looper.getMainLooper()).runOneTask();
            SystemClock.sleep(10);
        }
    }

    private static String name(ListView list, int position) {
        // A row's first text is its file name.
        return Screens.texts(list.getChildAt(position)).get(0);
    }

    @Test
    public void mergeJoinsCheckedRecordingsInTheDraggedOrderUnderTheEnteredName() throws Exception {
        start();
        // Lengths and levels: a 0.5 s at 0.1, b 0.5 s at 0.3, c 0.5 s at 0.5, d 1.0 s at 0.7.
        final String a = record("a.wav", RATE, 0.5, 0.1);
        record("b.wav", RATE, 0.5, 0.3);
        record("c.wav", RATE, 0.5, 0.5);
        record("d.wav", RATE, 1.0, 0.7);
        open(R.id.drawer_item_merge);
        final DragSortListView list = mergeList(4);
        // The first row shows its name, a time text, the rate and the formatted size of the
        // rewritten file.
        assertEquals(Arrays.asList("a.wav", "00:00:00", RATE + " Hz", TextFormatter.formatSize(new File(a).length())),
                Screens.texts(list.getChildAt(0)));

        // Checks b, c and d, then drags d to the top; the checks move with their rows, so a, now
        // at position 1, stays the only unchecked row.
        check(list, 1, 2, 3);
        drag(list, 3, 0);
        assertEquals(Arrays.asList("d.wav", "a.wav", "b.wav", "c.wav"),
                Arrays.asList(name(list, 0), name(list, 1), name(list, 2), name(list, 3)));
        assertEquals(3, list.getCheckedItemCount());
        assertFalse(list.isItemChecked(1));

        askForName(true);
        menu(R.id.audio_merge);
        // Cancelling the name dialog must abort with a toast and write nothing.
        Screens.latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertEquals(activity.getString(R.string.operation_cancel), ShadowToast.getTextOfLatestToast());

        menu(R.id.audio_merge);
        enterName("joined");
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.procesing_started_in_bg)));
        final TestSupport.Wav wav = result(4);
        assertEquals("joined.wav", new File(rows().get(4)).getName());
        // The output holds only the checked rows in list order, d then b then c: 1.0 + 0.5 + 0.5 s
        // = 2 s, i.e. 16000 samples.
        assertEquals(RATE * 2, wav.samples.length);
        // Windows stay clear of the joins: 0.1–0.9 s lies in d (0.7/√2 ≈ 0.495), 1.1–1.4 s in b,
        // and 1.6–1.9 s in c.
        assertEquals(0.7 / Math.sqrt(2), level(wav, 0.1, 0.9), 0.01);
        assertEquals(0.3 / Math.sqrt(2), level(wav, 1.1, 1.4), 0.01);
        assertEquals(0.5 / Math.sqrt(2), level(wav, 1.6, 1.9), 0.01);
        // The merge list then shows the new recording as a fifth row.
        mergeList(5);
    }

    @Test
    public void mergeNeedsTwoOfOneRateAndNamesItselfWhenNotAsked() throws Exception {
        start();
        record("a.wav", RATE, 0.5, 0.3);
        // b is recorded at 44100 Hz, so it cannot be merged with the 8000 Hz a or c.
        record("b.wav", 44100, 0.5, 0.3);
        record("c.wav", RATE, 0.5, 0.3);
        open(R.id.drawer_item_merge);
        final DragSortListView list = mergeList(3);

        // With a single row checked the merge is refused.
        check(list, 0);
        menu(R.id.audio_merge);
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.no_audio_to_merge)));
        // Clicking b adds it to a, giving two rows at different rates; this is refused too, and no
        // row is added.
        check(list, 1);
        menu(R.id.audio_merge);
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.error_different_sample_rate)));
        assertEquals(3, rows().size());

        // Clicking b again unchecks it and clicking c checks it, leaving a and c at 8000 Hz: 0.5 +
        // 0.5 s = 8000 samples.
        check(list, 1, 2);
        menu(R.id.audio_merge);
        final TestSupport.Wav wav = result(3);
        assertEquals(RATE, wav.samples.length);
        // With the name prompt not enabled here, the file gets a generated name of 8 digits, an
        // underscore and 6 digits.
        assertTrue(new File(rows().get(3)).getName().matches("\\d{8}_\\d{6}.*\\.wav"));
    }

    @Test
    public void emptyMergeScreenLeadsToTheRecordTabs() {
        start();
        open(R.id.drawer_item_merge);
        Screens.waitUntil("empty state", () -> activity.findViewById(R.id.empty_layout).isShown());
        // The empty state's import button shows an instruction and moves the main pager to page 2;
        // its record button returns to page 0 of MainFragment.
        activity.findViewById(R.id.start_import).performClick();
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.empty_recording_instruction_start_import)));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        open(R.id.drawer_item_merge);
        Screens.waitUntil("empty state", () -> activity.findViewById(R.id.empty_layout).isShown());
        activity.findViewById(R.id.start_record).performClick();
        Screens.idle();
        assertTrue(Screens.mainFragment(activity) instanceof MainFragment);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    /** The host's part: the device's extractor and decoder give these samples for any file or asset. */
    private static void decoderGives(String mime, String wavPath) throws Exception {
        final byte[] bytes = Files.readAllBytes(new File(wavPath).toPath());
        // Every file descriptor maps to the key "background", so any file or asset the app opens
        // resolves to the one registered track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "background");
        // The first 44 bytes are skipped, the size of a plain PCM WAV header, so the track carries
        // only sample data, mono at RATE.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("background"),
                MediaFormat.createAudioFormat(mime, RATE, 1), Arrays.copyOfRange(bytes, 44, bytes.length));
        // The decoder uses 4096-byte buffers and copies input to output unchanged, so decoding
        // yields the WAV's own samples.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    private ListView pane(int container) {
        // Each pane fragment holds its own list with id R.id.list, looked up inside the given
        // container.
        final ListView list = activity.findViewById(container).findViewById(R.id.list);
        Screens.idleFor(100);
        return list;
    }

    private void pick(int container, int position) {
        final ListView list = pane(container);
        // The position is passed as the item id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        Screens.idleFor(200);
    }

    @Test
    public void mixOfTwoRecordingsPickedRightFirstUsesTheSlider() throws Exception {
        start();
        // The main recording lasts 1 s at 0.2; the background lasts 1.5 s at 0.6 and is also what
        // the decoder returns.
        record("main.wav", RATE, 1, 0.2);
        final String background = record("bg.wav", RATE, 1.5, 0.6);
        decoderGives("audio/raw", background);
        open(R.id.drawer_item_mix);
        menu(R.id.action_background_source);
        // Switching the background source to choice 1 lists recordings on the right instead of
        // presets.
        Screens.choose(1);
        assertEquals(1, P.getBackgroundAudioSource(activity));
        Screens.waitUntil("recordings", () -> pane(R.id.fragment_container_right).getCount() == 2);

        pick(R.id.fragment_container_right, 1);
        Screens.waitUntil("preview", () -> Screens.processing.isStarted());
        pick(R.id.fragment_container_left, 0);
        Screens.waitUntil("preview", () -> Screens.processing.isStarted());
        // Both previews have started and no blocking dialog remains.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        final SeekBar slider = activity.findViewById(R.id.audio_adjust_seekbar1);
        assertEquals(20, slider.getProgress());
        slider.setProgress(50);
        // setProgress alone is not relied on; the listener is called directly with fromUser true,
        // as a drag would report it.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);

        menu(R.id.action_save);
        final TestSupport.Wav wav = result(2);
        // The output takes the main recording's length: 1 s, not the background's 1.5 s.
        assertEquals(RATE, wav.samples.length);
        // Both tones are 400 Hz, so the weights apply to the amplitudes: 0.5·0.2 + 0.5·0.6 = 0.4,
        // RMS ≈ 0.283.
        assertEquals((0.5 * 0.2 + 0.5 * 0.6) / Math.sqrt(2), level(wav, 0, 1), 0.01);
        // The source stays chosen.
        open(R.id.drawer_item_mix);
        // Reopening lists three recordings on the right: main, bg and the new mix.
        Screens.waitUntil("recordings again", () -> pane(R.id.fragment_container_right).getCount() == 3);
    }

    @Test
    public void mixWithAPresetNeedsBothSides() throws Exception {
        start();
        record("main.wav", RATE, 1, 0.2);
        decoderGives("audio/mp4a-latm", TestSupport.writeWav(new File(activity.getCacheDir(), "tone.wav"), RATE, 1, 2, 400, 0.6).getPath());
        open(R.id.drawer_item_mix);
        Screens.waitUntil("recordings", () -> pane(R.id.fragment_container_left).getCount() == 1);
        assertEquals(Arrays.asList("main.wav", RATE + "Hz"), Screens.texts(pane(R.id.fragment_container_left).getChildAt(0)));
        // With the default source the right pane lists six presets, whose rows show a name and a
        // rate.
        assertEquals(6, pane(R.id.fragment_container_right).getCount());
        assertEquals(Arrays.asList("naturalbeauty.aac", "44100Hz"), Screens.texts(pane(R.id.fragment_container_right).getChildAt(2)));

        menu(R.id.action_save);
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.no_audio_to_mix)));
        // After 4 s the snackbar has gone, so the next snackbarShows check sees a new one.
        Screens.idleFor(4000);
        assertTrue(Screens.findAll(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text).isEmpty());
        // A preset alone is still refused; a main recording is needed as well.
        pick(R.id.fragment_container_right, 2);
        Screens.waitUntil("preview", () -> Screens.processing.isStarted());
        menu(R.id.action_save);
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.no_audio_to_mix)));

        pick(R.id.fragment_container_left, 0);
        Screens.waitUntil("preview", () -> Screens.processing.isStarted());
        askForName(true);
        menu(R.id.action_save);
        enterName("with preset");
        final TestSupport.Wav wav = result(1);
        assertEquals("with preset.wav", new File(rows().get(1)).getName());
        // The preset is listed at 44100 Hz, but the shadow decoder reports RATE, and the output
        // keeps the main recording's 1 s.
        assertEquals(RATE, wav.samples.length);
        // With the slider untouched, the expected weights are 0.8 for main and 0.2 for the preset:
        // 0.16 + 0.12 = 0.28, RMS ≈ 0.198.
        assertEquals((0.8 * 0.2 + 0.2 * 0.6) / Math.sqrt(2), level(wav, 0, 1), 0.01);
    }
}
