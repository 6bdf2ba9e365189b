package ixlevel.audio.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ixlevel.TestSupport;
import ixlevel.audio.database.BaseRecordingDatabaseProvider;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.audio.recorder.AudioRecorderConfig;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording, live playback and the background queue, driven as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {
    private Application app;
    /** The microphone the recorder opened, and the next sample value it gives. */
    private AudioRecord mic;
    private int nextSample;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetSingletons();
        TestSupport.grantAllPermissions();
        TestSupport.installPlayServices();
        TestSupport.registerMediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The microphone gives the counting samples 0, 1, 2, ...
        ShadowAudioRecord.setSourceProvider(record -> {
            mic = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i + 1 < size; i += 2, nextSample++) {
                        data[offset + i] = (byte) nextSample;
                        data[offset + i + 1] = (byte) (nextSample >> 8);
                    }
                    return size & ~1;
                }
            };
        });
    }

    /** The device's periodic "new position" event of the AudioRecord, handled to the end. */
    private void micPeriod() {
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(mic)), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
        final Handler handler = ReflectionHelpers.getField(mic, "mEventHandler");
        shadowOf(handler.getLooper()).idle();
    }

    private AudioRecordingService startRecording(String path) {
        final AudioRecordingService service = Robolectric.buildService(AudioRecordingService.class).create().get();
        service.startRecording(new AudioRecorderConfig(MediaRecorder.AudioSource.MIC, 44100, 1, 0, 128000,
                app.getResources().getIntArray(R.array.wave_sample_rate_array)), path);
        assertEquals(2, service.getRecordingState());
        return service;
    }

    private Cursor rowOf(String path) throws InterruptedException {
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
        assertEquals(44100, wav.sampleRate);
        assertEquals(1, wav.channels);
        assertEquals(16, wav.bits);
        // The header's sizes match the data written.
        assertEquals(44 + wav.samples.length * 2, file.length());
        return wav.samples;
    }

    @Test
    public void recordsWavPausedAndResumedFromTheNotificationThenSavesRow() throws Exception {
        final String path = new File(Globals.getInstance(app).audioFileDirPath, "rec.wav").getAbsolutePath();
        final AudioRecordingService service = startRecording(path);
        micPeriod();
        micPeriod();
        service.pauseRecording();
        micPeriod(); // dropped while paused
        // The notification, rebuilt on every third status update, offers Resume; its action resumes.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        tapAction(103, 0);
        assertEquals(2, service.getRecordingState());
        micPeriod();
        service.stopRecording();

        final short[] samples = samplesOf(new File(path));
        // The first read only primes the recorder; k samples come with each period.
        final int k = samples[0];
        assertEquals(3 * k, samples.length);
        for (int i = 0; i < 2 * k; i++) {
            assertEquals((short) (k + i), samples[i]);
        }
        for (int i = 0; i < k; i++) {
            assertEquals((short) (4 * k + i), samples[2 * k + i]);
        }
        final Cursor row = rowOf(path);
        assertNotNull(row);
        assertEquals(3 * k * 1000L / 44100, row.getLong(row.getColumnIndex(RecordingDatabase.COLUMN_LENGTH)));
        // The notification goes once the database write has called back.
        for (int i = 0; i < 100 && !shadowOf(service).isForegroundStopped(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aacRecordingCannotPauseAndIsSavedOnStop() throws Exception {
        final String path = new File(Globals.getInstance(app).audioFileDirPath, "rec.mp4").getAbsolutePath();
        final AudioRecordingService service = Robolectric.buildService(AudioRecordingService.class).create().get();
        service.startRecording(new AudioRecorderConfig(MediaRecorder.AudioSource.MIC, 44100, 1, 1, 128000,
                app.getResources().getIntArray(R.array.wave_sample_rate_array)), path);
        assertEquals(2, service.getRecordingState());
        service.pauseRecording();
        assertEquals(app.getString(R.string.error_pause_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(2, service.getRecordingState());
        service.stopRecording();
        assertNotNull(rowOf(path));
    }

    @Test
    public void rewindCutsPausedWavAndRecordingGoesOnFromThere() throws Exception {
        final String path = new File(Globals.getInstance(app).audioFileDirPath, "rewind.wav").getAbsolutePath();
        final AudioRecordingService service = startRecording(path);
        micPeriod();
        micPeriod();
        micPeriod();
        service.pauseRecording();
        service.flush();
        service.rewind(0.05f); // keeps the first 0.05 s: 2205 samples
        assertEquals(50, service.getRecordingDurationMillis());
        service.resumeRecording();
        micPeriod();
        service.stopRecording();

        final short[] samples = samplesOf(new File(path));
        final int k = samples[0];
        assertEquals(2205 + k, samples.length);
        assertEquals((short) (k + 2204), samples[2204]);
        assertEquals((short) (4 * k), samples[2205]);
    }

    private AudioBackgroundProcessingService bound;

    private AudioBackgroundProcessingServiceHelper bindQueue() {
        final AudioBackgroundProcessingService service = bound =
                Robolectric.buildService(AudioBackgroundProcessingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioBackgroundProcessingService.class), service.onBind(new Intent()));
        final AudioBackgroundProcessingServiceHelper helper =
                AudioBackgroundProcessingServiceHelper.audioBackgroundProcessingServiceHelper(app);
        helper.init();
        ShadowLooper.idleMainLooper();
        return helper;
    }

    private boolean queueEmpty() {
        return Globals.getInstance(app).getBackgroundProcessingSet(app).isEmpty();
    }

    private void runQueue() throws InterruptedException {
        for (int i = 0; i < 300 && !queueEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(queueEmpty());
    }

    @Test
    public void mergeQueuedThroughHelperWritesFileAndRow() throws Exception {
        final File dir = app.getExternalFilesDir(null);
        final File a = TestSupport.writeWav(new File(dir, "a.wav"), 44100, 1, 1.0, 440, 0.5);
        final File b = TestSupport.writeWav(new File(dir, "b.wav"), 44100, 1, 0.5, 880, 0.5);
        final String out = new File(Globals.getInstance(app).audioFileDirPath, "merged.wav").getAbsolutePath();
        final AudioBackgroundProcessingServiceHelper helper = bindQueue();

        assertTrue(helper.applyAudioFilter(1, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())), out));
        // The progress notification's actions are the service's cancel-current and stop-all.
        final Notification notification = shadowOf(bound).getLastForegroundNotification();
        assertEquals(AudioBackgroundProcessingService.BROADCAST_ACTION_CANCEL_CURRENT,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(AudioBackgroundProcessingService.BROADCAST_ACTION_STOP,
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        runQueue();
        assertTrue(shadowOf(bound).isForegroundStopped());

        final short[] samples = samplesOf(new File(out));
        assertEquals(44100 + 22050, samples.length);
        final short[] first = TestSupport.readWav(a).samples;
        assertEquals(first[100], samples[100]);
        assertEquals(TestSupport.readWav(b).samples[100], samples[44100 + 100]);
        assertNotNull(rowOf(out));
    }

    @Test
    public void commandWithMissingInputEndsWithoutBlockingTheQueue() throws Exception {
        final File dir = app.getExternalFilesDir(null);
        final File a = TestSupport.writeWav(new File(dir, "a.wav"), 44100, 1, 0.5, 440, 0.5);
        final String audioDir = Globals.getInstance(app).audioFileDirPath;
        final AudioBackgroundProcessingServiceHelper helper = bindQueue();

        // A path that is gone is dropped before it starts; the caller hears it did not start.
        final String lost = new File(audioDir, "lost.wav").getAbsolutePath();
        assertFalse(helper.applyAudioFilter(1,
                new ArrayList<>(Arrays.asList(a.getPath(), new File(dir, "gone.wav").getPath())), lost));
        assertTrue(queueEmpty());
        // A bare name that cannot be opened ends in the read error.
        final String failed = new File(audioDir, "failed.wav").getAbsolutePath();
        assertFalse(helper.applyAudioFilter(14, new ArrayList<>(Arrays.asList("gone.wav")), failed));
        assertEquals(app.getString(R.string.error_io), ShadowToast.getTextOfLatestToast());
        assertTrue(queueEmpty());

        // The next command still runs.
        final String converted = new File(audioDir, "converted.wav").getAbsolutePath();
        assertTrue(helper.applyAudioFilter(14, new ArrayList<>(Arrays.asList(a.getPath())), converted));
        runQueue();
        assertEquals(22050, samplesOf(new File(converted)).length);
        assertFalse(new File(lost).exists());
        assertFalse(new File(failed).exists());
    }

    @Test
    public void recreatedServiceRunsTheSavedCommands() throws Exception {
        final File a = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "a.wav"), 44100, 1, 0.5, 440, 0.5);
        // What an ended process left in the queue.
        final ProcessingCommand command = new ProcessingCommand();
        command.filterType = 14;
        command.inputFilePaths = new ArrayList<>(Arrays.asList(a.getPath()));
        command.outputFilePath = new File(Globals.getInstance(app).audioFileDirPath, "converted.wav").getAbsolutePath();
        command.factors = new float[0];
        Globals.getInstance(app).getBackgroundProcessingSet(app).add(command);

        bindQueue();
        runQueue();
        assertEquals(22050, samplesOf(new File(command.outputFilePath)).length);
        assertNotNull(rowOf(command.outputFilePath));
    }

    /** Taps the notification action at index; its broadcast goes to the service that posted it. */
    private void tapAction(int notificationId, int index) throws Exception {
        final Notification notification =
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId);
        notification.actions[index].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void processingServicePlaysWavReportsPositionAndObeysItsNotification() throws Exception {
        final File wav = TestSupport.writeWav(new File(app.getExternalFilesDir(null), "p.wav"), 44100, 1, 2.0, 440, 0.5);
        final AudioProcessingService service = Robolectric.buildService(AudioProcessingService.class).create().get();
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
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        ShadowLooper.idleMainLooper(); // the first report brings the notification up to date
        tapAction(101, 0); // Pause
        service.startFilter();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.isPaused());
        final int pausedAt = positions.get(positions.size() - 1)[0];
        tapAction(101, 0); // Play
        assertFalse(service.isPaused());
        for (int i = 0; i < 500 && !stopped[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(stopped[0]);
        assertTrue(pausedAt < 2000);
        int previous = 0;
        for (int[] report : positions) {
            assertEquals(2000, report[1]);
            assertTrue(report[0] >= previous);
            previous = report[0];
        }
        assertEquals(2000, previous);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
