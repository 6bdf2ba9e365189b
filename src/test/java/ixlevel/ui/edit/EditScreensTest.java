/*
 * Runs the audio edit screen and the trim screen end to end under Robolectric. Recordings are
 * written as WAV files, registered through the recording content provider, and opened with each
 * screen's own start intent. setUp mounts storage, grants permissions, starts services and binds
 * processing before each test. Saving from either screen adds a provider row. newRecording
 * compares the provider's paths with a snapshot taken just before the save and reads back the
 * samples of the one new file. The tests then measure those samples against the source.
 */
package ixlevel.ui.edit;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ixlevel.TestSupport;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.commons.transition.TransitionUtils;
import ixlevel.commons.views.rangebar.RangeBar;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.Screens;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.RingdroidEditActivity;
import ixlevel.ui.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen (tools, effects, premium gate) and the trim screen, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {
    /**
     * Application context used for file paths, the content resolver and start intents.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetSingletons();
        // External storage is reported as mounted so the app's audio directory can be written in
        // the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        TestSupport.grantAllPermissions();
        TestSupport.startServices();
        Screens.bindProcessing();
    }

    /**
     * Writes a WAV file into the app's recording directory and inserts matching metadata through
     * the provider, so the app lists it as a recording. The length is seconds times 1000: a 1 s
     * file gives 1000 ms, which the edit screen later reports as its duration.
     */
    private AudioRecordMetadata addRecording(String name, double seconds) throws Exception {
        final File file = new File(Globals.getInstance(app).audioFileDirPath, name);
        TestSupport.writeWav(file, 44100, 1, seconds, 440, 0.25);
        final AudioRecordMetadata record = new AudioRecordMetadata();
        record.fileName = name;
        record.filePath = file.getAbsolutePath();
        record.recordLengthInMillis = (long) (seconds * 1000);
        record.fileSizeInBytes = file.length();
        record.recordSampleRate = 44100;
        record.recordTimestampMillis = System.currentTimeMillis();
        app.getContentResolver().insert(RecordingDatabaseProvider.CONTENT_URI, record.createContentValues());
        return record;
    }

    private List<String> recordingPaths() {
        final List<String> paths = new ArrayList<>();
        // ContentResolver.query may return null, hence the null check in the loop;
        // try-with-resources skips a null resource and closes a real cursor.
        try (Cursor cursor = app.getContentResolver().query(RecordingDatabaseProvider.CONTENT_URI, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndexOrThrow(RecordingDatabase.COLUMN_FILE_PATH)));
            }
        }
        return paths;
    }

    /** Waits for the one new recording the app adds, and reads its samples. */
    private short[] newRecording(List<String> before) throws Exception {
        final List<String> added = new ArrayList<>();
        // The diff is rebuilt on every poll, so the list is cleared first. It must hold exactly
        // one new path whose file is longer than 44 bytes, the size of a plain WAV header, so a
        // file that so far holds only its header is not read yet.
        Screens.waitUntil("a new recording", () -> {
            added.clear();
            added.addAll(recordingPaths());
            added.removeAll(before);
            return added.size() == 1 && new File(added.get(0)).length() > 44;
        });
        return TestSupport.readWav(new File(added.get(0))).samples;
    }

    private AudioEditActivity openEditor(AudioRecordMetadata record) {
        // createStartIntent takes a list and an index, so the one record goes in a single-element
        // list at index 0. The splash activity is only built, not set up, and serves as the
        // context.
        final ArrayList<AudioRecordMetadata> list = new ArrayList<>(Collections.singletonList(record));
        final Intent intent = AudioEditActivity.createStartIntent(Robolectric.buildActivity(SplashActivity.class).get(), list, 0);
        final AudioEditActivity activity = Robolectric.buildActivity(AudioEditActivity.class, intent).setup().get();
        // Idling runs posted work, such as the pager's fragment transactions, before tests look up
        // tabs.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The picker row of a tab, laid out far enough to show the item. */
    private static View pickerItem(AudioEditActivity activity, int tab, int position) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        // Pager fragments are found by the tag FragmentPagerAdapter gives them,
        // android:switcher:<pager id>:<position>.
        final ViewGroup page = (ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab).getView();
        final RecyclerView picker = page.findViewById(R.id.editor_list);
        picker.scrollToPosition(position);
        // Robolectric does not lay out views by itself, so the list is measured and laid out at
        // 1080 by 400 after scrolling. Without that, findViewHolderForAdapterPosition finds no
        // holder and reading itemView fails.
        picker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 1080, 400);
        return picker.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pick(AudioEditActivity activity, int tab, int position) {
        // The click goes to the row's menu_item view rather than the row, then idling lets the
        // pick take effect.
        pickerItem(activity, tab, position).findViewById(R.id.menu_item).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static SeekArc arc(AudioEditActivity activity, int tab) {
        // The arc is read from the tab fragment's view through the same switcher tag.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab)
                .getView().findViewById(R.id.seek_one);
    }

    private static boolean saveShown(AudioEditActivity activity) {
        // Idling first lets a pending menu refresh run, so visibility reflects the latest pick.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).isVisible();
    }

    @Test
    public void tapOnRecordingOpensEditScreenWithSharedElement() throws Exception {
        final AudioRecordMetadata record = addRecording("talk.wav", 1);
        // The splash activity is set up and the intent it starts builds MainActivity, so the main
        // screen opens as it does from launch.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity()).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        final View[] row = new View[1];
        // Rows appear after async loading, so the view tree is searched on every poll. The parent
        // check makes sure the match is a list row and not a bare text view.
        Screens.waitUntil("the recording row", () -> {
            row[0] = findRowWithText(main.getWindow().getDecorView(), "talk.wav");
            return row[0] != null && row[0].getParent() instanceof RecyclerView;
        });
        row[0].performClick();

        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEditActivity.class.getName(), intent.getComponent().getClassName());
        final AudioEditActivity edit = Robolectric.buildActivity(AudioEditActivity.class, intent).setup().get();
        assertEquals("talk.wav", ((TextView) edit.findViewById(R.id.record_name)).getText().toString());
        assertEquals(1000, edit.getAudioDurationMillis());
        // The list asked for the scene animation, so the frame takes the tapped row's name.
        assertEquals(TransitionUtils.encodeTransitionName(edit, R.string.transition_name_audio_item, record.filePath),
                edit.findViewById(R.id.audio_list_item_frame).getTransitionName());
        // Editor and Effects tabs; nothing to save before a tool is picked.
        assertEquals("Effects", ((ViewPager) edit.findViewById(R.id.viewpager)).getAdapter().getPageTitle(1).toString());
        assertFalse(saveShown(edit));
    }

    /** The list row (a child of a RecyclerView) that shows the text. */
    private static View findRowWithText(View view, String text) {
        // Depth-first search. When the match lies under a RecyclerView, that RecyclerView returns
        // its direct child holding it, which is the row. Outside any RecyclerView the matching
        // TextView itself is returned, and null when nothing matches. With nested RecyclerViews
        // the outermost one's child is returned, since it replaces the result last.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View child = ((ViewGroup) view).getChildAt(i);
                final View found = findRowWithText(child, text);
                if (found != null) {
                    return view instanceof RecyclerView ? child : found;
                }
            }
        }
        return null;
    }

    @Test
    public void toolAndEffectPreviewThenSaveNewRecordings() throws Exception {
        final AudioRecordMetadata record = addRecording("voice.wav", 1);
        // The source samples are read before any editing, so both saved outputs are compared with
        // the untouched original.
        final short[] source = TestSupport.readWav(new File(record.filePath)).samples;
        final AudioEditActivity activity = openEditor(record);

        // Volume (code 8) is a pro tool, open during the trial. Its arc at 20 doubles the gain.
        pick(activity, 0, 5);
        // Picking a tool starts a preview through the processing service, and only then is the
        // save action expected to show.
        Screens.waitUntil("preview", () -> Screens.processing.isStarted());
        assertTrue(saveShown(activity));
        arc(activity, 0).setProgress(20);
        // The provider paths are captured just before each save, so newRecording sees only that
        // save's file.
        List<String> before = recordingPaths();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        final short[] louder = newRecording(before);
        assertEquals(source.length, louder.length);
        // The same sample count with twice the RMS, within 0.02, shows a gain change with no
        // change in length.
        assertEquals(2 * TestSupport.rms(source, 0, source.length), TestSupport.rms(louder, 0, louder.length), 0.02);

        // The first effect (code 1001) changes the rate, so the length changes.
        pick(activity, 1, 1);
        Screens.waitUntil("preview", () -> Screens.processing.isStarted());
        before = recordingPaths();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        final short[] rated = newRecording(before);
        // Either direction passes: a 44100-sample source saved as 88200 samples gives 2.0, and
        // saved as 22050 samples gives 0.5.
        final double ratio = (double) rated.length / source.length;
        assertTrue("length ratio " + ratio, ratio > 1.5 || ratio < 0.67);
    }

    @Test
    public void trimSavesTheChosenPartAsNewRecording() throws Exception {
        final AudioRecordMetadata record = addRecording("long.wav", 3);
        final short[] source = TestSupport.readWav(new File(record.filePath)).samples;
        final RingdroidEditActivity activity = Robolectric.buildActivity(RingdroidEditActivity.class,
                RingdroidEditActivity.createStartIntent(app, record.filePath)).setup().get();
        final TextView length = activity.findViewById(R.id.record_duration);
        // The length text stays empty until the file has loaded in the background, so the test
        // polls for any text.
        Screens.waitUntil("the file to load", () -> length.getText().length() > 0);
        assertEquals("Length: 00:00:03", length.getText().toString());

        // The pins at 0.5 s and 2.0 s.
        final RangeBar rangeBar = activity.findViewById(R.id.trim_range);
        // The listener is called directly with pin indexes 5 and 20 and their labels 0.5 and 2.0,
        // as the range bar would report them.
        activity.onRangeChangeListener(rangeBar, 5, 20, "0.5", "2.0");
        final List<String> before = recordingPaths();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        final short[] cut = newRecording(before);
        // Cut on whole frames of 1024 samples: 0.5 s starts at frame 21, 2.0 s ends at frame 86.
        assertEquals(65 * 1024, cut.length);
        for (int i = 0; i < cut.length; i += 997) {
            // Every 997th sample is compared: 66560 samples give 67 checks, i from 0 to 65802,
            // each against the source shifted by 21 × 1024 = 21504.
            assertEquals(source[21 * 1024 + i], cut[i]);
        }
        // Saving also closes the trim screen.
        assertTrue(activity.isFinishing());
    }
}
