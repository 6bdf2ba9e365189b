/*
 * Tests AudioProcessingService, AudioPlaybackService and the background queue reached through
 * AudioBackgroundProcessingServiceHelper under Robolectric. Worker threads do the audio work while
 * the test pumps the main looper. setUp clears the app's singletons first, because static fields
 * survive between tests, then grants permissions, installs Play services, registers the media
 * provider and mounts storage. Queue tests go through bindQueue, which creates the background
 * service, registers its binder and lets the helper connect. They then watch the queue through the
 * set Globals keeps, with runQueue polling until that set empties. Device codecs, extractors and
 * players are set up per test through Robolectric's shadows.
 */
package ixlevel.audio.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ixlevel.TestSupport;
import ixlevel.audio.database.BaseRecordingDatabaseProvider;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live playback and the background queue, driven as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {
    /**
     * Set in setUp for each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything calls Globals.getInstance, so each test gets a fresh Globals and
        // with it an empty queue.
        TestSupport.resetSingletons();
        TestSupport.grantAllPermissions();
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Cursor rowOf(String path) throws InterruptedException {
        // The row may appear only some time after the output, so the query is retried up to 100
        // times, 20 ms apart, about 2 s in all; null means it never appeared.
        for (int i = 0; i < 100; i++) {
            final Cursor cursor = app.getContentResolver().query(BaseRecordingDatabaseProvider.CONTENT_URI, null,
                    RecordingDatabase.COLUMN_FILE_PATH + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static short[] samplesOf(File file) throws Exception {
        final TestSupport.Wav wav = TestSupport.readWav(file);
        // The queue tests write and convert to 44.1 kHz mono 16-bit, so any other format means the
        // output was not written as expected.
        assertEquals(44100, wav.sampleRate);
        assertEquals(1, wav.channels);
        assertEquals(16, wav.bits);
        // The header's sizes match the data written.
        assertEquals(44 + wav.samples.length * 2, file.length());
        return wav.samples;
    }

    /**
     * Kept so tests can check the service's own foreground state after the queue has run.
     */
    private AudioBackgroundProcessingService bound;

    private AudioBackgroundProcessingServiceHelper bindQueue() {
        final AudioBackgroundProcessingService service = bound =
                Robolectric.buildService(AudioBackgroundProcessingService.class).create().get();
        // Without this, bindService under Robolectric would not hand the helper this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioBackgroundProcessingService.class), service.onBind(new Intent()));
        final AudioBackgroundProcessingServiceHelper helper =
                AudioBackgroundProcessingServiceHelper.audioBackgroundProcessingServiceHelper(app);
        helper.init();
        // Robolectric delivers the bind's connection on the main looper, so idling it lets the
        // helper connect before commands are sent.
        ShadowLooper.idleMainLooper();
        return helper;
    }

    private boolean queueEmpty() {
        // The queue is the set Globals keeps, so an empty set means no command is waiting or
        // running.
        return Globals.getInstance(app).getBackgroundProcessingSet(app).isEmpty();
    }

    private void runQueue() throws InterruptedException {
        // Up to 300 rounds: the sleep gives the worker threads time, and one second of looper time
        // runs what they posted. If the queue is still not empty after that, the assertion below
        // fails.
        for (int i = 0; i < 300 && !queueEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(queueEmpty());
    }

    @Test
    public void commandWithMissingInputEndsWithoutBlockingTheQueue() throws Exception {
        final File dir = app.getExternalFilesDir(null);
        // 0.5 s at 44100 Hz mono is 22050 samples, the length checked after conversion.
        final File a = TestSupport.writeWav(new File(dir, "a.wav"), 44100, 1, 0.5, 440, 0.5);
        final String audioDir = Globals.getInstance(app).audioFileDirPath;
        final AudioBackgroundProcessingServiceHelper helper = bindQueue();

        // A path that is gone is dropped before it starts; the caller hears it did not start.
        final String lost = new File(audioDir, "lost.wav").getAbsolutePath();
        // The second input names a file that was never written.
        assertFalse(helper.applyAudioFilter(1,
                new ArrayList<>(Arrays.asList(a.getPath(), new File(dir, "gone.wav").getPath())), lost));
        assertTrue(queueEmpty());
        // A bare name that cannot be opened ends in the read error.
        final String failed = new File(audioDir, "failed.wav").getAbsolutePath();
        // Here the input is a bare file name rather than a path.
        assertFalse(helper.applyAudioFilter(14, new ArrayList<>(Arrays.asList("gone.wav")), failed));
        assertEquals(app.getString(R.string.error_io), ShadowToast.getTextOfLatestToast());
        assertTrue(queueEmpty());

        // The next command still runs.
        final String converted = new File(audioDir, "converted.wav").getAbsolutePath();
        // With the failed commands gone, code 14 on an existing file is accepted and runs to the
        // end.
        assertTrue(helper.applyAudioFilter(14, new ArrayList<>(Arrays.asList(a.getPath())), converted));
        runQueue();
        // 22050 samples, the input's 0.5 s, so the conversion kept the full length.
        assertEquals(22050, samplesOf(new File(converted)).length);
        // Neither rejected command left an output file behind.
        assertFalse(new File(lost).exists());
        assertFalse(new File(failed).exists());
    }

    @Test
    public void notificationCancelsTheCurrentCommandThenStopsAll() throws Exception {
        // The host's part: a device decoder that hands the samples over only once the test lets it.
        final CountDownLatch decoder = new CountDownLatch(1);
        // Every decode waits on the latch, so the running command cannot finish and can be
        // cancelled mid-way.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            try {
                decoder.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            out.put(in);
        }));
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw");
        // Every opened file maps to this track of 16000 zero bytes, 1 s at 8000 Hz mono.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("raw"), MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[16000]);
        final File input = new File(app.getExternalFilesDir(null), "in.raw");
        // The input file must exist, but its content is never read, since every descriptor maps to
        // the registered track.
        assertTrue(input.createNewFile());
        final ArrayList<ArrayList<String>> inputs = new ArrayList<>();
        final List<String> outputs = new ArrayList<>();
        // Three commands share one input and differ only in their output names.
        for (String name : new String[]{"one.wav", "two.wav", "three.wav"}) {
            inputs.add(new ArrayList<>(Arrays.asList(input.getPath())));
            outputs.add(new File(Globals.getInstance(app).audioFileDirPath, name).getAbsolutePath());
        }
        final AudioBackgroundProcessingServiceHelper helper = bindQueue();
        assertTrue(helper.applyBatchAudioFilter(14, inputs, outputs));
        final Set<ProcessingCommand> queue = Globals.getInstance(app).getBackgroundProcessingSet(app);
        assertEquals(3, queue.size());

        // Cancel: the newest command goes with its output, and the next one starts on the next poll.
        tapAction(104, 0);
        // One second of looper time lets the queue's next poll start the following command.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, queue.size());
        // outputs.get(2) is three.wav, the newest command and the one that was cancelled.
        assertFalse(new File(outputs.get(2)).exists());
        // All commands share this input, so this shows only that one command is now current.
        assertEquals(Arrays.asList(input.getPath()), helper.getCurrentProcessingPaths());
        // Stop: the queue empties and the notification goes.
        tapAction(104, 1);
        assertTrue(queueEmpty());
        assertTrue(shadowOf(bound).isForegroundStopped());
        // Opens the latch so the blocked decode thread can finish after the test.
        decoder.countDown();
    }

    @Test
    public void recreatedServiceRunsTheSavedCommands() throws Exception {
        final File a = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "a.wav"), 44100, 1, 0.5, 440, 0.5);
        // What an ended process left in the queue.
        final ProcessingCommand command = new ProcessingCommand();
        command.filterType = 14;
        command.inputFilePaths = new ArrayList<>(Arrays.asList(a.getPath()));
        command.outputFilePath = new File(Globals.getInstance(app).audioFileDirPath, "converted.wav").getAbsolutePath();
        // Code 14 takes no factors, so the array is empty.
        command.factors = new float[0];
        // Added straight to the saved queue before any service exists, as a process that ended
        // would leave it.
        Globals.getInstance(app).getBackgroundProcessingSet(app).add(command);

        // Once bound, the new service has to find the saved command and run it without a call from
        // the helper.
        bindQueue();
        runQueue();
        assertEquals(22050, samplesOf(new File(command.outputFilePath)).length);
        // Besides the file, the output got a row in the recordings provider.
        assertNotNull(rowOf(command.outputFilePath));
    }

    /** Taps the notification action at index; its broadcast goes to the service that posted it. */
    private void tapAction(int notificationId, int index) throws Exception {
        final Notification notification =
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId);
        // Sends the action's PendingIntent; the index follows the order in which the actions were
        // added.
        notification.actions[index].actionIntent.send();
        // Delivers the broadcast the action sent and what the service posts in reply.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void processingServicePlaysWavReportsPositionAndObeysItsNotification() throws Exception {
        // A 2 s tone, so every report's duration should be 2000 ms.
        final File wav = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "p.wav"), 44100, 1, 2.0, 440, 0.5);
        final AudioProcessingService service = Robolectric.buildService(AudioProcessingService.class).create().get();
        // Single-element arrays let the anonymous observer write results the test reads.
        final boolean[] stopped = {false};
        final List<int[]> positions = new ArrayList<>();
        service.registerClient(new AudioProcessObserver() {
            @Override
            public void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status) {
                stopped[0] = status.isStopped;
                positions.add(new int[]{status.position, status.duration});
                assertNull(status.exception);
            }

            @Override
            public void onProcessError(int errorCode) {
                throw new AssertionError("error " + errorCode);
            }
        });
        // Prepared with its notification, paused from it, then started, so it waits paused.
        service.prepareFilter(new ArrayList<>(Arrays.asList(wav.getPath())), 0, 0, true, false);
        // Passing true for the notification puts the service in the foreground under id 101.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        ShadowLooper.idleMainLooper(); // the first report brings the notification up to date
        tapAction(101, 0); // Pause
        // Starting after the pause tap, the filter is expected to stay paused rather than play.
        service.startFilter();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.isPaused());
        // The last position reported while paused, checked later to be before the end.
        final int pausedAt = positions.get(positions.size() - 1)[0];
        tapAction(101, 0); // Play
        assertFalse(service.isPaused());
        // Up to 500 rounds of 20 ms sleep plus one second of looper time, so playback of 2 s has
        // room to finish.
        for (int i = 0; i < 500 && !stopped[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(stopped[0]);
        assertTrue(pausedAt < 2000);
        int previous = 0;
        // Every report must carry the 2000 ms duration, positions must never go back, and the last
        // one must reach the end.
        for (int[] report : positions) {
            assertEquals(2000, report[1]);
            assertTrue(report[0] >= previous);
            previous = report[0];
        }
        assertEquals(2000, previous);
        // Once playback ended, the service left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void queueEndingOnACommandThatCannotStartLeavesTheForeground() throws Exception {
        final File a = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "a.wav"), 44100, 1, 0.5, 440, 0.5);
        final String audioDir = Globals.getInstance(app).audioFileDirPath;
        final AudioBackgroundProcessingServiceHelper helper = bindQueue();
        // The newer command runs first; the older one, a bare name that cannot be opened, ends the queue.
        final ArrayList<ArrayList<String>> inputs = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList("gone.wav")), new ArrayList<>(Arrays.asList(a.getPath()))));
        // Both commands are queued, so the helper returns true; the bare name only fails when its
        // turn comes.
        assertTrue(helper.applyBatchAudioFilter(14, inputs, Arrays.asList(new File(audioDir, "failed.wav").getAbsolutePath(),
                new File(audioDir, "converted.wav").getAbsolutePath())));
        runQueue();
        // The failing command, the last in the queue, shows the read error.
        assertEquals(app.getString(R.string.error_io), ShadowToast.getTextOfLatestToast());
        // Even when the queue ends on a command that never started, the service must leave the
        // foreground.
        assertTrue(shadowOf(bound).isForegroundStopped());
    }

    @Test
    public void playbackServicePlaysOneFileAfterAnother() throws Exception {
        final String[] paths = {new File(app.getExternalFilesDir(null), "one.wav").getPath(),
                new File(app.getExternalFilesDir(null), "two.wav").getPath()};
        for (String path : paths) {
            // Each path gets a 1000 ms file with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The device's player throws on a call its state does not allow.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        final AudioPlaybackService service;
        try {
            service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        } finally {
            // Cleared in finally, so later tests get the default player behaviour even if create
            // throws.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
        // Atomic counters, because the waitUntil lambda below needs effectively final holders it
        // can read.
        final AtomicInteger played = new AtomicInteger();
        final AtomicInteger errors = new AtomicInteger();
        service.registerClient(new AudioPlaybackObserver() {
            @Override
            public void onPlaybackError(int errorCode) {
                errors.incrementAndGet();
            }

            @Override
            public void onPlaybackStatusUpdate(AudioPlaybackService.PlaybackStatus status) {
                if (status.isPlaying) {
                    played.incrementAndGet();
                }
            }
        });
        for (int i = 0; i < paths.length; i++) {
            final int count = i + 1;
            service.play(paths[i]);
            // Each play must produce one playing report or one error before the next play starts,
            // so an invalid-state failure on the second file is counted as an error.
            Screens.waitUntil("play " + count, () -> played.get() + errors.get() == count);
        }
        // Neither play may have failed.
        assertEquals(0, errors.get());
    }

    @Test
    public void preparingAnotherFileStopsTheFilterBeforeIt() throws Exception {
        // A 5 s tone, so the first filter is still running when the second start comes.
        final File wav = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "p.wav"), 44100, 1, 5, 440, 0.5);
        final AudioProcessingService service = Robolectric.buildService(AudioProcessingService.class).create().get();
        final List<Integer> errors = new ArrayList<>();
        service.registerClient(new AudioProcessObserver() {
            @Override
            public void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status) {
            }

            @Override
            public void onProcessError(int errorCode) {
                errors.add(errorCode);
            }
        });
        try (AutoCloseable playing = Screens.holdPlayback()) {
            service.startFilter(Arrays.asList(wav.getPath()), 0, 0, false);
            // audioFilter is private, so it is read by reflection to keep the first instance.
            final AudioFilter first = ReflectionHelpers.getField(service, "audioFilter");
            service.startFilter(Arrays.asList(wav.getPath()), 0, 0, false);
            // A second startFilter must stop the filter already running before its own begins.
            assertTrue(first.isStopped());
            // A file that cannot be read, before the report of the one before it.
            service.prepareFilter(Arrays.asList(new File(wav.getParent(), "gone.wav").getPath()), 0, 0, false, false);
            ShadowLooper.idleMainLooper();
            // Exactly one error, code 1, reaches the observer for the unreadable file.
            assertEquals(Arrays.asList(1), errors);
        }
    }

    @Test
    public void destroyedProcessingServiceStopsItsFilterAndGivesUpFocus() throws Exception {
        final File wav = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "p.wav"), 44100, 1, 5, 440, 0.5);
        // The controller is kept so the service can be destroyed the way the system would.
        final ServiceController<AudioProcessingService> controller = Robolectric.buildService(AudioProcessingService.class).create();
        final AudioProcessingService service = controller.get();
        try (AutoCloseable playing = Screens.holdPlayback()) {
            service.startFilter(wav.getPath(), 0);
            controller.destroy();
            // Destroying the service stopped its running filter.
            assertTrue(service.isStopped());
            // The service gave up audio focus with itself as the listener.
            assertEquals(service, shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        }
    }

    @Test
    public void duckedMusicVolumeComesBackAfterALaterLoss() {
        final AudioManager audio = app.getSystemService(AudioManager.class);
        // Sets the starting music volume to 10, the value each check below expects to see
        // restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        final AudioProcessingService service = Robolectric.buildService(AudioProcessingService.class).create().get();
        // Another app ducks the music, then takes focus for a while and gives it back.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the music volume to 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss after ducking, then a gain, brings the volume back to 10.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Another app ducks the music, then takes focus for good.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Even a permanent loss after ducking restores the volume to 10.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
