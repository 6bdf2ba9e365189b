/*
 * Records audio to a file inside a foreground service for bound clients. startRecording picks a
 * WAV or media recorder by the configured format, prepares and starts it, shows a notification,
 * posts a progress message every 500 ms and takes a partial wake lock. Each report fills the
 * shared RecordingStatus and passes it to every observer, the notification included. stopRecording
 * ends the reports, logs the recording and stores its metadata through a database executor, then
 * releases the recorder. The wake lock and notification are let go once no database write is
 * pending, which is checked again every 100 ms.
 */
package ixlevel.audio.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.audio.notifications.AudioRecordingNotification;
import ixlevel.audio.notifications.NotificationConstants;
import ixlevel.audio.recorder.AudioMediaRecorder;
import ixlevel.audio.recorder.AudioRecorder;
import ixlevel.audio.recorder.AudioRecorderConfig;
import ixlevel.audio.recorder.WavAudioRecorder;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.Utils;
import ixlevel.utils.log.L;
import ixlevel.utils.ui.ToastManager;

public class AudioRecordingService extends Service implements Handler.Callback {

  private static final int MSG_REPORT_PROGRESS = 1;

  /**
   * Milliseconds between status reports.
   */
  public static final int REPORT_PROGRESS_INTERVAL = 500;

  /**
   * Posted while database writes started by stopRecording are still pending, and posted again
   * every CHECK_STOP_SERVICE_INTERVAL ms until none remain.
   */
  private static final int MSG_DELAY_STOP_SERVICE = 2;

  public static final int CHECK_STOP_SERVICE_INTERVAL = 100;

  /**
   * These three actions are registered in onCreate and handled by broadcastReceiver.
   */
  public static final String BROADCAST_ACTION_STOP = "broadcast_recording_stop";

  public static final String BROADCAST_ACTION_PAUSE = "broadcast_recording_pause";

  public static final String BROADCAST_ACTION_RESUME = "broadcast_recording_resume";

  private final IBinder binder = new LocalBinder();

  private final List<AudioRecordingObserver> clients = new ArrayList<>();

  private Handler handler;

  private AudioRecordingNotification audioRecordingNotification;

  /**
   * Null before startRecording and after stopRecording.
   */
  private AudioRecorder recorder;

  /**
   * Partial wake lock held for the whole recording.
   */
  private PowerManager.WakeLock wakeLock;

  private FAnalytics fAnalytics;

  /**
   * Format of the current recording, kept for the stop analytics event and set to -1 after each
   * stop.
   */
  private int audioFormat;

  /**
   * STOP without a recorder cancels the recording notification by its id. PAUSE and RESUME do
   * nothing without a recorder.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TextUtils.equals(action, BROADCAST_ACTION_STOP)) {
        if (recorder != null) {
          stopRecording();
        } else {
          NotificationManager nm =
              (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
          nm.cancel(NotificationConstants.NOTIFICATION_RECORDING_ID);
        }
      } else if (TextUtils.equals(action, BROADCAST_ACTION_RESUME)) {
        if (recorder != null) {
          resumeRecording();
        }
      } else if (TextUtils.equals(action, BROADCAST_ACTION_PAUSE)) {
        if (recorder != null) {
          pauseRecording();
        }
      }
    }
  };

  /**
   * Number of pending database writes from stopRecording. It is raised before queueing and lowered
   * on the worker thread when the write finishes.
   */
  private final AtomicInteger asyncTasksCount = new AtomicInteger();

  /**
   * Unregistering the notification stops the service if no other observer remains.
   */
  private void removeNotification() {
    unregisterClient(audioRecordingNotification);
    stopForeground(true);
  }

  private void sendProgressUpdateDelayed() {
    handler.sendMessageDelayed(Message.obtain(handler, MSG_REPORT_PROGRESS),
        REPORT_PROGRESS_INTERVAL);
  }

  /**
   * Any earlier notification is unregistered before it is replaced, so only the new one receives
   * reports. Only the file's name is passed to the new notification.
   */
  private void startNofitication(String outFilePath) {
    if (audioRecordingNotification != null) {
      unregisterClient(audioRecordingNotification);
    }

    audioRecordingNotification =
        AudioRecordingNotification.createRecordingNotification(this,
            new File(outFilePath).getName());
    registerClient(audioRecordingNotification);
    startForeground(NotificationConstants.NOTIFICATION_RECORDING_ID,
        audioRecordingNotification.getNotification(RecordingStatus.getInstance()));
  }

  /**
   * errorResId is stored only when the recorder is in the error state. Otherwise the shared object
   * keeps its previous value.
   */
  private void updateRecordingStatus(int errorResId) {
    RecordingStatus recordingStatus = RecordingStatus.getInstance();
    recordingStatus.amplitude = recorder.getMaxAmplitude();
    recordingStatus.amplitudeChannelTwo = recorder.getMaxAmplitudeChannelTwo();
    recordingStatus.sampleRate = recorder.getSampleRate();
    recordingStatus.recordingFormat = recorder.getRecordingFormat();
    recordingStatus.bitsPerSample = recorder.getBitsPerSample();
    recordingStatus.recordingTime = recorder.getRecordingDurationMillis();
    recordingStatus.recordingBytes = recorder.getRecordingBytes();
    recordingStatus.outputAudioPath = recorder.getOutputFilePath();
    recordingStatus.state = recorder.getState();
    // error state
    if (recordingStatus.state == AudioRecorder.ERROR) {
      recordingStatus.errorMessageResource = errorResId;
    }
    int size = clients.size();
    for (int i = 0; i < size; i++) {
      clients.get(i).onRecordingStatusUpdate(recordingStatus);
    }
  }

  public void flush() {
    // flush, getRecordingDurationMillis, pauseRecording, resumeRecording, rewind and stopRecording
    // all require a recorder from startRecording, which stopRecording releases.
    recorder.flush();
  }

  public long getRecordingDurationMillis() {
    return recorder.getRecordingDurationMillis();
  }

  /**
   * Reports RELEASED when no recorder exists, so callers can ask for the state at any time.
   */
  public int getRecordingState() {
    return recorder == null ? AudioRecorder.RELEASED : recorder.getState();
  }

  @Override public boolean handleMessage(Message msg) {
    if (msg.what == MSG_REPORT_PROGRESS) {
      updateRecordingStatus(0);
      // The error state (6) ends the updates, so its dialog shows once, not every 500 ms.
      if (recorder.getState() != AudioRecorder.ERROR) {
        sendProgressUpdateDelayed();
      }
    } else if (msg.what == MSG_DELAY_STOP_SERVICE) {
      // Stopping finishes only after every pending write: the wake lock and notification are
      // released, and the service stops if no observer remains. Otherwise the check runs again in
      // 100 ms.
      if (asyncTasksCount.get() == 0) {
        if (wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
        }
        removeNotification();
        if (clients.isEmpty()) {
          stopSelf();
        }
      } else {
        handler.sendEmptyMessageDelayed(MSG_DELAY_STOP_SERVICE, CHECK_STOP_SERVICE_INTERVAL);
      }
    }
    return true;
  }

  public boolean isRecording() {
    return recorder != null && recorder.getState() == AudioRecorder.RECORDING;
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Reports and stop checks run on the main thread.
    handler = new Handler(Looper.getMainLooper(), this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(BROADCAST_ACTION_STOP);
    filter.addAction(BROADCAST_ACTION_PAUSE);
    filter.addAction(BROADCAST_ACTION_RESUME);
    registerReceiver(broadcastReceiver, filter);

    fAnalytics = Globals.getInstance(getApplicationContext()).getFAnalytics();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    L.d("recording service onDestroy");
    // Releases the wake lock if a recording is still holding it.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    clients.clear();

    unregisterReceiver(broadcastReceiver);
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    L.d("recording service onTaskRemoved");
  }

  /**
   * Logs the result under the pause action name. If the recorder returns false, a toast is shown.
   */
  public void pauseRecording() {
    Bundle bundle = new Bundle(1);
    if (recorder.pause()) {
      bundle.putBoolean("bool_status", true);
    } else {
      bundle.putBoolean("bool_status", false);
      ToastManager.getInstance().showLongToast(this, R.string.error_pause_not_supported);
    }
    fAnalytics.logEvent(BROADCAST_ACTION_PAUSE, bundle);
  }

  public void registerClient(AudioRecordingObserver client) {
    clients.add(client);
  }

  /**
   * Logs the result under the resume action name and shows the same not-supported toast when the
   * recorder returns false.
   */
  public void resumeRecording() {
    Bundle bundle = new Bundle(1);
    if (recorder.resume()) {
      bundle.putBoolean("bool_status", true);
    } else {
      bundle.putBoolean("bool_status", false);
      ToastManager.getInstance().showLongToast(this, R.string.error_pause_not_supported);
    }
    fAnalytics.logEvent(BROADCAST_ACTION_RESUME, bundle);
  }

  public void rewind(float offset) {
    // The offset is passed to the recorder unchanged.
    recorder.rewind(offset);
  }

  public void startRecording(AudioRecorderConfig config, String outFilePath) {
    // format 0 is recorded as WAV
    if (config.getRecorderAudioFormat() == AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV) {
      recorder = WavAudioRecorder.getInstanse(config, fAnalytics);
    } else {
      recorder = AudioMediaRecorder.getInstance(config);
    }
    // This failure is reported to observers with the init error message. The failure after prepare
    // only shows a toast. Neither path starts the notification, the reports or the wake lock.
    if (recorder.getState() == AudioRecorder.ERROR) {
      updateRecordingStatus(R.string.error_record_init);
      return;
    }

    recorder.setOutputFilePath(outFilePath);
    recorder.prepare();
    if (recorder.getState() == AudioRecorder.ERROR) {
      ToastManager.getInstance().showLongToast(this, R.string.error_record_init);
      return;
    }

    recorder.start();

    Bundle bundle = new Bundle(2);
    // Uptime since boot, not wall-clock time.
    bundle.putLong("time", SystemClock.uptimeMillis());
    audioFormat = config.getRecorderAudioFormat();
    bundle.putInt("audio_format", audioFormat);
    fAnalytics.logEvent("recorder_start_state", bundle);

    startNofitication(outFilePath);
    sendProgressUpdateDelayed();
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    // Acquired last and without a timeout, only after recording has started. It is released by
    // stop handling or onDestroy. One still held from before is released first.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "for recording");
    wakeLock.acquire();
  }

  public void stopRecording() {
    // Reports are removed first, so none reads the recorder after release. The single report after
    // stop gives observers the final state.
    handler.removeMessages(MSG_REPORT_PROGRESS);
    recorder.stop();
    updateRecordingStatus(0);

    final AudioRecordMetadata record = new AudioRecordMetadata();
    // Size and name are read from the file on disk after the recorder has stopped.
    File file = new File(recorder.getOutputFilePath());
    record.filePath = file.getAbsolutePath();
    record.fileName = file.getName();
    record.fileSizeInBytes = file.length();
    record.recordLengthInMillis = recorder.getRecordingDurationMillis();
    record.recordTimestampMillis = System.currentTimeMillis();
    record.recordSampleRate = recorder.getSampleRate();
    Bundle bundle = new Bundle(5);
    bundle.putLong("time", SystemClock.uptimeMillis());
    bundle.putLong("duration", record.recordLengthInMillis);
    bundle.putLong("size", record.fileSizeInBytes);
    bundle.putLong("audio_sample_rate", record.recordSampleRate);
    bundle.putInt("audio_format", audioFormat);
    audioFormat = -1;
    fAnalytics.logEvent("recorder_stop_state", bundle);

    // Raised before queueing, so the check below sees the write as pending unless it has already
    // finished.
    asyncTasksCount.incrementAndGet();
    DatabaseExecutor.getInstance(getApplicationContext())
        .addRecord(record, new DatabaseExecutor.DatabaseUpdatedListener() {
          @Override @WorkerThread public void onUpdated() {
            // Runs on a worker thread after the row is stored: the file is passed to the media
            // store, the pending count drops, then the recording count is incremented.
            Utils.updateMediaStore(getApplicationContext(), new String[] { record.filePath });
            asyncTasksCount.decrementAndGet();
            P.incrementRecordingCount(getApplicationContext());
          }
        });

    recorder.release();
    // A released recorder is not used again; a later stop or pause finds none.
    recorder = null;
    // If the write already finished, cleanup happens now. Otherwise MSG_DELAY_STOP_SERVICE polls
    // until the count reaches zero.
    if (asyncTasksCount.get() == 0) {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
      removeNotification();
    } else {
      handler.sendEmptyMessageDelayed(MSG_DELAY_STOP_SERVICE, CHECK_STOP_SERVICE_INTERVAL);
    }
  }

  /**
   * Removing the last observer stops the service.
   */
  public void unregisterClient(AudioRecordingObserver client) {
    clients.remove(client);
    if (clients.isEmpty()) {
      stopSelf();
    }
  }

  /**
   * One shared status object, created on first use. updateRecordingStatus overwrites its fields on
   * each report.
   */
  public static class RecordingStatus {
    private static RecordingStatus instance;

    public int amplitude, amplitudeChannelTwo, bitsPerSample;

    public int errorMessageResource;

    public String outputAudioPath;

    public long recordingBytes, recordingTime;

    public int recordingFormat, sampleRate, state;

    private RecordingStatus() {
    }

    public static RecordingStatus getInstance() {
      if (instance == null) {
        instance = new RecordingStatus();
      }
      return instance;
    }
  }

  /**
   * Returned from onBind, so local clients can call the service's methods directly.
   */
  public class LocalBinder extends Binder {
    public AudioRecordingService getService() {
      return AudioRecordingService.this;
    }
  }
}
