/*
 * Robolectric tests drive the recorder tab of the main screen through its buttons, dialogs and the
 * recording notification, and check the saved files, database rows and cards that result. setUp
 * installs a fake microphone whose reads return a rising count of 16-bit samples, so each saved
 * WAV can be checked sample by sample against how many periods were recorded, dropped or cut.
 * record(n) pushes n microphone periods through the AudioRecord's own event handler and then lets
 * the status updates run. The other helpers read the recorder's private state by reflection and
 * query the recordings provider for rows. The mic field is only set once a record tap creates the
 * AudioRecord, so record() is only usable after that tap.
 */
package ixlevel.ui.recorder;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;

import ixlevel.TestSupport;
import ixlevel.audio.database.BaseRecordingDatabaseProvider;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.audio.services.AudioProcessObserver;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.audio.services.AudioRecordingService;
import ixlevel.commons.views.rangebar.RangeBar;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.Screens;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.SettingsActivity;
import ixlevel.ui.fragments.AudioListFragment;
import ixlevel.ui.fragments.MainFragment;
import ixlevel.ui.fragments.RecorderFragment;
import ixlevel.ui.views.DashLineProgressBar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Recorder tab, tapped from the start of the app; the microphone gives the counting samples 0, 1, 2...
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTabTest {
    private MainActivity activity;
    private MainFragment main;
    private RecorderFragment recorder;
    /**
     * Set by the source provider when the recorder builds its AudioRecord; null before the first
     * record tap.
     */
    private AudioRecord mic;
    /**
     * Next value the fake microphone writes; it keeps counting across pauses, so periods dropped
     * while paused show up as gaps in the saved samples.
     */
    private int nextSample;
    /**
     * Once true, every read fails; deadReads counts those failed reads so a recorder that keeps
     * reading fails the test instead of looping.
     */
    private boolean micDead;
    private int deadReads;

    /**
     * Runs before each test, so each test starts on the Recorder tab (tab 0) with a counting
     * microphone at sample 0.
     */
    @Before
    public void setUp() {
        // Animations off, as in the device's developer options: the meters restart theirs on each status update.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        // Each AudioRecord the recorder creates gets this source; remembering it in mic lets
        // record() post events to the same instance.
        ShadowAudioRecord.setSourceProvider(record -> {
            mic = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    if (micDead) {
                        // The count goes up before the check, so the 100th read after the error
                        // fails the test.
                        assertTrue("read on after an error", ++deadReads < 100);
                        return AudioRecord.ERROR_DEAD_OBJECT;
                    }
                    // Writes sample n as two little-endian bytes, low byte first; for example, n =
                    // 300 gives bytes 44 and 1. The i + 1 < size test skips a trailing odd byte.
                    for (int i = 0; i + 1 < size; i += 2, nextSample++) {
                        data[offset + i] = (byte) nextSample;
                        data[offset + i + 1] = (byte) (nextSample >> 8);
                    }
                    // Clearing the low bit reports only whole 16-bit samples: a size of 7 reports
                    // 6 bytes read.
                    return size & ~1;
                }
            };
        });
        activity = Screens.startGranted().get();
        main = Screens.mainFragment(activity);
        recorder = Screens.tab(main, 0);
    }

    private View view(int id) {
        return recorder.getView().findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        Screens.idle();
    }

    /**
     * Reads the recorder's private service field, whose getRecordingState() these tests compare
     * with state numbers. In these tests a record tap leads to 2 and a pause tap to 3.
     */
    private AudioRecordingService service() {
        return ReflectionHelpers.getField(recorder, "recordingService");
    }

    /** The file being recorded, as the recorder names it: the folder path ends in a separator, and one more is added. */
    private String path() {
        return new File(ReflectionHelpers.<String>getField(recorder, "recordingFilePath")).getPath();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The microphone's periods, each handled to the end, and the status updates that follow. */
    private void record(int periods) {
        for (int i = 0; i < periods; i++) {
            // Posts the record's native event with code 3 through its static entry point, as the
            // platform would on each period. This makes the recorder's listener read the next
            // block from the fake source.
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(mic)), ClassParameter.from(int.class, 3),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, null));
            // Events go to the AudioRecord's own handler, which may run on a looper of its own, so
            // that looper is idled rather than only the main one.
            final Handler handler = ReflectionHelpers.getField(mic, "mEventHandler");
            try {
                shadowOf(handler.getLooper()).idle();
            } catch (IllegalStateException e) {
                assertTrue(micDead); // the recorder ended its thread on the error
            }
            // 60 ms of main-looper time lets the status updates from this period reach the meters
            // and the time text before the next period.
            Screens.idleFor(60);
        }
    }

    private boolean hasRow(String path) {
        try (Cursor cursor = activity.getContentResolver().query(BaseRecordingDatabaseProvider.CONTENT_URI, null,
                RecordingDatabase.COLUMN_FILE_PATH + "=?", new String[]{path}, null)) {
            // A null cursor or an empty result both count as no row.
            return cursor != null && cursor.moveToFirst();
        }
    }

    private void stopAndWaitRow() {
        // The path is read before the tap, since stopping may change what the recorder's field
        // holds.
        final String path = path();
        tap(R.id.recorder_stop);
        // The row is written in the background after the stop, so the test polls for it instead of
        // idling once.
        Screens.waitUntil("row of " + path, () -> hasRow(path));
        // An extra second for the UI updates that follow the save, such as the time reset and the
        // last-recording card.
        Screens.idleFor(1000);
    }

    /**
     * Returns the samples of a 16-bit WAV after checking its rate and channel count. The length
     * check also proves the file is a 44-byte header plus 2 bytes per sample with nothing after
     * it: 100 samples must give 244 bytes.
     */
    private static short[] samples(String path, int rate, int channels) throws Exception {
        final File file = new File(path);
        final TestSupport.Wav wav = TestSupport.readWav(file);
        assertEquals(rate, wav.sampleRate);
        assertEquals(channels, wav.channels);
        assertEquals(44 + wav.samples.length * 2, file.length());
        return wav.samples;
    }

    private static void drag(RangeBar bar, int tick) {
        // The tick's own x position is used, so the touch lands exactly on that tick whatever the
        // bar's width.
        final float x = ReflectionHelpers.callInstanceMethod(bar, "getTickX", ClassParameter.from(int.class, tick));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A press and release at one x with no move in between; 10 is only a y inside the bar.
            bar.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
        }
    }

    private void notificationAction(int index) throws Exception {
        Screens.idleFor(2000); // the notification follows every third status update
        // Notification 103 is the recording notification; in these tests action 0 toggles pause
        // and resume, and action 1 stops.
        shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(103)
                .actions[index].actionIntent.send();
        Screens.idle();
    }

    /**
     * Records, pauses from the button, toggles from the notification, resumes, then checks the
     * saved WAV: the period read while paused must be missing from the file.
     */
    @Test
    public void recordsWavPausesResumesFromNotificationAndStopSavesIt() throws Exception {
        assertEquals("00:00:00", text(R.id.time_text));
        tap(R.id.recorder_record_pause);
        assertEquals(2, service().getRecordingState());
        assertEquals(new File(Globals.getInstance(activity).audioFileDirPath), new File(path()).getParentFile());
        assertTrue(path().endsWith(".wav"));
        record(25);
        assertEquals("00:00:01", text(R.id.time_text));
        assertTrue(((DashLineProgressBar) view(R.id.visualizerViewChannelOne)).getProgress() > 0);
        assertEquals(View.GONE, view(R.id.visualizerViewChannelTwo).getVisibility());

        tap(R.id.recorder_record_pause);
        assertEquals(3, service().getRecordingState());
        record(1); // dropped while paused
        notificationAction(0); // Resume
        assertEquals(2, service().getRecordingState());
        notificationAction(0); // Pause
        assertEquals(3, service().getRecordingState());
        tap(R.id.recorder_record_pause);
        assertEquals(2, service().getRecordingState());
        record(1);
        final String path = path();
        stopAndWaitRow();
        assertEquals("00:00:00", text(R.id.time_text));
        assertFalse(view(R.id.recorder_stop).isEnabled());

        final short[] samples = samples(path, 44100, 1);
        // The first period, samples 0 to k-1, never reaches the file, so the first saved sample
        // equals the period size k.
        final int k = samples[0]; // the first read primes the recorder; k samples a period
        // 25 periods before the pause plus 1 after resuming; the period read while paused is not
        // saved.
        assertEquals(26 * k, samples.length);
        // The last sample of the 25 periods is 26k-1. The cast wraps counts past 32767 the same
        // way the 16-bit file does.
        assertEquals((short) (k + 25 * k - 1), samples[25 * k - 1]);
        // The next saved sample jumps from 26k-1 to 27k because the paused period, 26k to 27k-1,
        // was dropped.
        assertEquals((short) (27 * k), samples[25 * k]);
        // The recording shows in the Recordings tab and in the last-recording card; dismiss hides the card.
        final String name = new File(path).getName();
        final AudioListFragment recordings = Screens.tab(main, 1);
        Screens.waitUntil("row in the list", () -> Screens.findAll(recordings.getView(), R.id.name).size() == 1);
        assertEquals(name, ((TextView) Screens.findAll(recordings.getView(), R.id.name).get(0)).getText().toString());
        Screens.waitUntil("card", () -> view(R.id.last_recording).isShown());
        assertEquals(name, ((TextView) view(R.id.last_recording).findViewById(R.id.text)).getText().toString());
        tap(R.id.dimiss);
        Screens.idleFor(1000);
        assertFalse(view(R.id.last_recording).isShown());
        // Stop from the notification of the next recording.
        tap(R.id.recorder_record_pause);
        record(1);
        final String second = path();
        // Action 1 stops the recording; the test then waits for its row and expects state 5.
        notificationAction(1);
        Screens.waitUntil("row of " + second, () -> hasRow(second));
        assertEquals(5, service().getRecordingState());
    }

    /**
     * Choice 2 of the quality dialog gives AAC in an .mp4 file; there, a pause tap only shows a
     * toast and the state stays at 2.
     */
    @Test
    public void recordsAacAsMp4AndPauseIsNotSupported() throws Exception {
        tap(R.id.button_quality);
        Screens.choose(2);
        assertEquals(2, P.getRecordingFormatAndQuality(activity));
        // With this format the rewind button is not shown, even before recording.
        assertEquals(View.INVISIBLE, view(R.id.recorder_rewind).getVisibility());
        tap(R.id.recorder_record_pause);
        assertEquals(2, service().getRecordingState());
        assertTrue(path().endsWith(".mp4"));
        tap(R.id.recorder_record_pause);
        assertEquals(activity.getString(R.string.error_pause_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(2, service().getRecordingState());
        stopAndWaitRow();
    }

    private String card(int id) {
        return Screens.texts(view(id)).toString();
    }

    /**
     * Shows the settings cards reading the saved preferences, updating on a choice, locking while
     * recording or paused, and a stereo 16000 Hz recording coming out with those settings.
     */
    @Test
    public void settingsCardsSaveChoicesShowThemAndLockWhileRecording() throws Exception {
        assertTrue(card(R.id.button_quality).contains("WAV"));
        assertTrue(card(R.id.button_channel).contains("Mono"));
        assertTrue(card(R.id.button_sample_rate).contains("44100"));
        tap(R.id.button_channel);
        // The dialog opens with the current choice checked: Mono is item 0 here, and item 5 is
        // checked for 44100 below.
        assertEquals(0, Screens.latestDialog().getListView().getCheckedItemPosition());
        Screens.choose(1);
        assertEquals(2, P.getRecordingNumberOfChannels(activity));
        assertTrue(card(R.id.button_channel).contains("Stereo"));
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.warning_stereo)));
        assertEquals(View.VISIBLE, view(R.id.visualizerViewChannelTwo).getVisibility());
        tap(R.id.button_sample_rate);
        assertEquals(5, Screens.latestDialog().getListView().getCheckedItemPosition());
        Screens.choose(2);
        assertEquals(16000, P.getRecordingSampleRate(activity, 0));
        assertTrue(card(R.id.button_sample_rate).contains("16000"));

        // The next recording uses them; the cards are locked meanwhile.
        tap(R.id.recorder_record_pause);
        for (int id : new int[]{R.id.button_quality, R.id.button_channel, R.id.button_sample_rate}) {
            assertFalse(view(id).isEnabled());
        }
        record(2);
        tap(R.id.recorder_record_pause);
        assertFalse(view(R.id.button_quality).isEnabled());
        final String path = path();
        stopAndWaitRow();
        assertTrue(view(R.id.button_quality).isEnabled());
        final short[] samples = samples(path, 16000, 2);
        // Two periods of stereo samples: the first saved value is again the period size in
        // samples, and the file holds twice that.
        assertEquals(2 * samples[0], samples.length);
    }

    /**
     * A recording that is too short can't be rewound; a longer paused WAV opens the dialog,
     * previews parts of itself, and is cut to 0.3 s before recording goes on.
     */
    @Test
    public void rewindDialogPreviewsAndCutsThePausedWavThenRecordingGoesOn() throws Exception {
        tap(R.id.recorder_record_pause);
        record(1);
        tap(R.id.recorder_record_pause);
        tap(R.id.recorder_rewind);
        assertTrue(Screens.snackbarShows(activity, activity.getString(R.string.error_below_min_rewind_duration)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RewindDialogFragment"));

        tap(R.id.recorder_record_pause);
        record(75);
        tap(R.id.recorder_record_pause);
        // Recording is paused, so this period is not saved. It still lets the recorder finish the
        // file so that its header describes the data.
        record(1); // the mic runs on while paused; the file's header follows
        final String path = path();
        final long recorded = service().getRecordingDurationMillis();
        tap(R.id.recorder_rewind);
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RewindDialogFragment");
        final View content = dialog.getView();
        final RangeBar bar = content.findViewById(R.id.trim_progress);
        // One tick each 100 ms plus one for 0, so tick 60 is 6.0 s and tick 3 is 0.3 s.
        assertEquals(recorded / 100 + 1, bar.getTickCount());
        // With the pin at 6.0 s, Play sends the file's frames from 1.0 s to 6.0 s to the track, no more.
        drag(bar, 60);
        final byte[] file = Files.readAllBytes(new File(path).toPath());
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(track);
        content.findViewById(R.id.play).performClick();
        Screens.waitUntil("preview to end", () -> Screens.processing.isStopped());
        ShadowAudioTrack.removeAudioDataListener(track);
        // At 44100 Hz, mono, 16-bit, one second is 88200 bytes, so 1.0 s to 6.0 s is bytes 88200
        // to 529200 after the 44-byte header.
        assertArrayEquals(Arrays.copyOfRange(file, 44 + 88200, 44 + 529200), played.toByteArray());
        // The pin is dragged to 0.3 s.
        drag(bar, 3);
        // Keeping 0.3 s shows as 00:00:00, since the time shows whole seconds only.
        assertEquals(activity.getString(R.string.rewind_keep_audio_text, "00:00:00"),
                ((TextView) content.findViewById(R.id.time_info)).getText().toString());
        assertTrue(((TextView) content.findViewById(R.id.rewind_info)).getText().toString()
                .contains(String.format("%.1f", (recorded - 300) / 1000f)));
        // Play previews the recording up to the end chosen.
        final int[] last = {-1, -1};
        // Keeps the position and duration of the stopped status only, so the wait below ends when
        // the preview ends.
        Screens.processing.registerClient(new AudioProcessObserver() {
            @Override
            public void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status) {
                if (status.isStopped) {
                    last[0] = status.position;
                    last[1] = status.duration;
                }
            }

            @Override
            public void onProcessError(int what) {
            }
        });
        content.findViewById(R.id.play).performClick();
        Screens.waitUntil("preview to end", () -> last[0] >= 0);
        // The preview stops at the 300 ms end chosen, while the duration reported is still the
        // whole recording.
        assertEquals(300, last[0]);
        assertEquals(recorded, last[1]);

        content.findViewById(R.id.confirm).performClick();
        Screens.idle();
        // Confirming cuts the recording to the 300 ms chosen.
        assertEquals(300, service().getRecordingDurationMillis());
        tap(R.id.recorder_record_pause);
        assertEquals(2, service().getRecordingState());
        record(1);
        stopAndWaitRow();
        final short[] samples = samples(path, 44100, 1);
        final int k = samples[0];
        // 0.3 s at 44100 Hz is 13230 samples, and one more period of k follows after resuming.
        assertEquals(13230 + k, samples.length);
        // The kept part runs on without a gap from the first saved value k.
        assertEquals((short) (k + 13229), samples[13229]);
        // Periods so far: 1 before the first pause, 75 after resuming, then 1 dropped while
        // paused, which adds up to 77. So the period read after the cut starts at 78k.
        assertEquals((short) (78 * k), samples[13230]);
    }

    @Test
    public void recordWhilePreviewPlaysAsksFirstAndStopsIt() throws Exception {
        final File wav = TestSupport.writeWav(new File(activity.getExternalFilesDir(null), "p.wav"), 44100, 1, 5, 440, 0.5);
        // The preview is kept playing inside this block; recording is checked once the block has
        // closed it.
        try (AutoCloseable playing = Screens.holdPlayback()) {
            Screens.processing.prepareFilter(Arrays.asList(wav.getPath()), 0, 0, false, false);
            Screens.processing.startFilter();
            tap(R.id.recorder_record_pause);
            final AlertDialog ask = Screens.latestDialog();
            assertEquals(activity.getString(R.string.stop_playback_dialog_message),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            assertEquals(5, service().getRecordingState());
            Screens.confirm();
            assertTrue(Screens.processing.isStopped());
        }
        assertEquals(2, service().getRecordingState());
        stopAndWaitRow();
    }

    @Test
    public void lastRecordingCardEditsSharesRenamesAndDeletes() throws Exception {
        tap(R.id.recorder_record_pause);
        record(2);
        final String path = path();
        stopAndWaitRow();
        Screens.waitUntil("card", () -> view(R.id.last_recording).isShown());

        tap(R.id.more);
        Screens.popupChoose(R.id.action_edit);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEditActivity.class.getName(), started.getComponent().getClassName());

        tap(R.id.more);
        Screens.popupChoose(R.id.action_share);
        Screens.choose(1);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());

        tap(R.id.more);
        Screens.popupChoose(R.id.action_rename);
        final AlertDialog rename = Screens.latestDialog();
        Screens.find(rename.getWindow().getDecorView(), EditText.class).setText("voice");
        Screens.confirm();
        // The rename keeps the folder and the .wav extension, so typing voice gives voice.wav next
        // to the old file.
        final File renamed = new File(new File(path).getParent(), "voice.wav");
        Screens.waitUntil("rename", () -> renamed.exists() && hasRow(renamed.getPath()));
        Screens.waitUntil("card renamed", () -> "voice.wav".equals(
                ((TextView) view(R.id.last_recording).findViewById(R.id.text)).getText().toString()));
        assertFalse(new File(path).exists());

        tap(R.id.more);
        Screens.popupChoose(R.id.action_delete);
        Screens.confirm();
        Screens.waitUntil("delete", () -> !renamed.exists() && !hasRow(renamed.getPath()));
        Screens.idleFor(1000);
        assertFalse(view(R.id.last_recording).isShown());
    }

    @Test
    public void recordingErrorShowsErrorDialogWithSettings() throws Exception {
        tap(R.id.recorder_record_pause);
        record(1);
        micDead = true;
        record(1);
        Screens.idleFor(1000);
        final AlertDialog error = Screens.latestDialog();
        assertEquals(activity.getString(R.string.error_record_generic),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.settings), error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        Screens.confirm();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Two more seconds give a repeated error the time to show again; the dialog must stay
        // closed.
        Screens.idleFor(2000); // it does not come back
        assertFalse(Screens.latestDialog().isShowing());
    }

    @Test
    public void stopTappedAgainOnTheNotificationSavesTheRecordingOnce() throws Exception {
        tap(R.id.recorder_record_pause);
        record(2);
        final String path = path();
        Screens.idleFor(2000); // the notification follows every third status update
        final PendingIntent stop = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(103)
                .actions[1].actionIntent;
        stop.send();
        Screens.waitUntil("row of " + path, () -> hasRow(path));
        // The shade still showed it, and Stop is tapped there once more.
        stop.send();
        // Real time for any background save that the second Stop might start before the looper is
        // idled.
        Thread.sleep(500);
        Screens.idle();
        try (Cursor cursor = activity.getContentResolver().query(BaseRecordingDatabaseProvider.CONTENT_URI, null,
                RecordingDatabase.COLUMN_FILE_PATH + "=?", new String[]{path}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void micThatFailsFromTheStartShowsErrorDialog() throws Exception {
        micDead = true;
        tap(R.id.recorder_record_pause);
        Screens.idleFor(1000);
        assertEquals(6, service().getRecordingState());
        assertEquals(activity.getString(R.string.error_record_generic),
                ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
