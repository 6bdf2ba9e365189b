/*
 * Runs one audio filter at a time for bound clients and reports its progress to them.
 * prepareFilter asks for audio focus, stops any earlier filter and builds a new one from the file
 * paths and filter type. It then may show a foreground notification, may start the filter, and
 * posts a progress message on the main looper that repeats every second until the filter reports
 * stopped. Each report fills the shared ProcessStatus object and hands it to every registered
 * observer, the notification among them. Focus changes, the pause/play/stop broadcasts and bound
 * callers all act on the same filter through pauseFilter, resumeFilter and stopFilter.
 */
package ixlevel.audio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.notifications.AudioProcessingNotification;
import ixlevel.audio.notifications.NotificationConstants;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.media.audiorecorder.FilterUtils;

/**
 * The service is its own focus listener and handler callback, so focus events and progress ticks
 * both reach the fields below.
 */
public final class AudioProcessingService extends Service
    implements AudioManager.OnAudioFocusChangeListener, Handler.Callback {

  /**
   * The only message handleMessage acts on. It is removed on stop and before a new filter is
   * built, so only one report loop runs.
   */
  private static final int MSG_REPORT_PROGRESS = 1;

  /**
   * Milliseconds between progress reports, so observers see the position about once a second.
   */
  private static final int REPORT_PROGRESS_INTERVAL = 1000;

  /**
   * These three actions are registered in onCreate and handled by broadcastReceiver.
   */
  public static final String BROADCAST_ACTION_PLAY = "processing_broadcast_play";

  public static final String BROADCAST_ACTION_STOP = "processing_broadcast_stop";

  public static final String BROADCAST_ACTION_PAUSE = "processing_broadcast_pause";

  private final IBinder binder = new LocalBinder();

  /**
   * Observers called on each report in registration order. Once unregisterClient empties the list,
   * the service stops itself.
   */
  private final List<AudioProcessObserver> clients = new ArrayList<>();

  private AudioFilter audioFilter;

  private AudioProcessingNotification audioProcessingNotification;

  private AudioManager audioManager;

  private Handler handler;

  /**
   * Set on a transient focus loss, so that a later gain resumes only if the filter was playing at
   * that moment.
   */
  private boolean wasPlayingWhenTransientLoss;

  /**
   * Music stream volume saved by lowerVolume and written back by restoreVolume.
   */
  private int lastAudioVolumeBeforeDuck;

  /**
   * The previous focus change. The next change reads it to learn whether the volume was ducked or
   * playback was paused.
   */
  private int lastKnownAudioFocusState;

  /**
   * This field and the three below hold the arguments of the last prepareFilter call, so that
   * resumeFilter(true) can rebuild a stopped filter with the same input.
   */
  private List<String> audioFilePaths;

  private int position;

  private int filterType;

  private boolean withNotification;

  /**
   * PLAY passes force as true, so a stopped filter is rebuilt from the stored arguments, and a
   * paused one is simply resumed.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TextUtils.equals(action, BROADCAST_ACTION_PAUSE)) {
        pauseFilter();
      } else if (TextUtils.equals(action, BROADCAST_ACTION_PLAY)) {
        resumeFilter(true);
      } else if (TextUtils.equals(action, BROADCAST_ACTION_STOP)) {
        stopFilter();
      }
    }
  };

  /**
   * True only while the filter has started and is neither paused nor stopped.
   */
  private boolean isPlaying() {
    return audioFilter != null //
        && audioFilter.isStarted() //
        && !audioFilter.isPaused() //
        && !audioFilter.isStopped();
  }

  /**
   * Ducks to a tenth of the current music volume, truncated: 15 gives 1, and any volume below 10
   * gives 0.
   */
  private void lowerVolume() {
    lastAudioVolumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (lastAudioVolumeBeforeDuck * 0.1),
        AudioManager.FLAG_SHOW_UI);
  }

  /**
   * Called by the report loop once it sees the filter stopped. It gives up focus, drops the
   * notification and ends further reports.
   */
  private void onFilterStopped() {
    audioManager.abandonAudioFocus(this);
    if (audioFilter != null) {
      removeNotification();
    }
    handler.removeMessages(MSG_REPORT_PROGRESS);
  }

  /**
   * Unregistering the notification stops the service if it was the last observer. Clearing the
   * field lets startNofitication create a new one later.
   */
  private void removeNotification() {
    unregisterClient(audioProcessingNotification);
    stopForeground(true);
    audioProcessingNotification = null;
  }

  private void restoreVolume() {
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastAudioVolumeBeforeDuck,
        AudioManager.FLAG_SHOW_UI);
  }

  /**
   * A delay of 0 runs the first report on the next pass of the main looper.
   */
  private void sendProgressUpdateDelayed(long delay) {
    handler.sendMessageDelayed(Message.obtain(handler, MSG_REPORT_PROGRESS), delay);
  }

  /**
   * One ProcessStatus object is reused. Observers receive the same reference each time, and the
   * next report overwrites its fields.
   */
  private void updateProcessStatus() {
    if (audioFilter == null) {
      return;
    }
    ProcessStatus processStatus = ProcessStatus.getInstance();
    processStatus.position = audioFilter.getPositionInMillis();
    processStatus.duration = audioFilter.getInputDurationInMillis();
    processStatus.isStarted = audioFilter.isStarted();
    processStatus.isStopped = audioFilter.isStopped();
    processStatus.isPaused = audioFilter.isPaused();
    processStatus.exception = audioFilter.getException();
    int size = clients.size();
    for (int i = 0; i < size; i++) {
      clients.get(i).onAudioProcessUpdate(processStatus);
    }
  }

  /**
   * Passes the values along with the stored filter type, so FilterUtils can apply them to that
   * kind of filter. Does nothing without a filter.
   */
  public void adjustAudioFilter(float... progress) {
    if (audioFilter == null) {
      return;
    }

    FilterUtils.adjustAudioFilter(audioFilter, filterType, progress);
  }

  /**
   * Returns 0 when no filter exists.
   */
  public long getAudioDurationMillis() {
    if (audioFilter == null) {
      return 0;
    }
    return audioFilter.getInputDurationInMillis();
  }

  @Override public boolean handleMessage(Message msg) {
    if (msg.what == MSG_REPORT_PROGRESS) {
      // Read before the report, so that a filter stopping in between is reported once more as
      // stopped.
      final boolean stopped = audioFilter.isStopped();
      updateProcessStatus();
      // A stopped filter ends the loop. Otherwise the next report is scheduled one interval later.
      if (stopped) {
        onFilterStopped();
      } else {
        sendProgressUpdateDelayed(REPORT_PROGRESS_INTERVAL);
      }
    }
    // Every message counts as handled.
    return true;
  }

  /**
   * With no filter, the service counts as paused and stopped but not started.
   */
  public boolean isPaused() {
    return (audioFilter == null) || audioFilter.isPaused();
  }

  public boolean isStarted() {
    return (audioFilter != null) && audioFilter.isStarted();
  }

  public boolean isStopped() {
    return (audioFilter == null) || audioFilter.isStopped();
  }

  @Override public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN://1
        // A gain undoes whatever the previous loss did: after a duck the volume is restored, and
        // after a transient loss playback resumes only if it was running.
        switch (lastKnownAudioFocusState) {
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            restoreVolume();
            break;

          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (wasPlayingWhenTransientLoss) {
              // Force is false, so a filter that stopped in the meantime stays stopped.
              resumeFilter(false);
            }
            break;
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS: //-1
        // A loss right after a duck puts the volume back: a later gain sees this loss, not the duck.
        if (lastKnownAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
          restoreVolume();
        }
        stopFilter();
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: //-3
        lowerVolume();
        break;

      // Undoes a pending duck first, then records whether playback was running before pausing, so
      // the next gain can decide whether to resume.
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: //-2
        if (lastKnownAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
          restoreVolume();
        }
        if (audioFilter != null) {
          wasPlayingWhenTransientLoss = isPlaying();
        }
        pauseFilter();
        break;

      default:
        break;
    }

    // Recorded after every case, unknown ones included, so the next call compares against this
    // change.
    lastKnownAudioFocusState = focusChange;
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public void onCreate() {
    super.onCreate();
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Reports are handled on the main thread, whatever thread calls prepareFilter.
    handler = new Handler(Looper.getMainLooper(), this);

    IntentFilter filter = new IntentFilter();
    filter.addAction(BROADCAST_ACTION_PAUSE);
    filter.addAction(BROADCAST_ACTION_PLAY);
    filter.addAction(BROADCAST_ACTION_STOP);
    registerReceiver(broadcastReceiver, filter);
  }

  /**
   * Ends the filter and its reports, drops observers and unregisters the receiver added in
   * onCreate.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    stopFilter();
    clients.clear();
    unregisterReceiver(broadcastReceiver);
  }

  /**
   * Forwards an error code to every observer.
   */
  public void onProcessError(int err) {
    int size = clients.size();
    for (int i = 0; i < size; i++) {
      clients.get(i).onProcessError(err);
    }
  }

  public void pauseFilter() {
    if (audioFilter != null) {
      audioFilter.pause();
    }
  }

  /**
   * Focus is requested first. If it is refused, nothing else changes: the old filter keeps running
   * and observers get the no-focus error.
   */
  public void prepareFilter(List<String> filePaths,
      int pos,
      int filterType,
      boolean notification,
      boolean play) {
    int ret = audioManager.requestAudioFocus(this,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);

    if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      onProcessError(C.Error.NO_AUDIO_FOCUS);
      return;
    }

    // Stored before the build, so resumeFilter(true) can retry with these arguments even if the
    // build fails.
    audioFilePaths = filePaths;
    position = pos;
    this.filterType = filterType;
    withNotification = notification;
    // The filter before is stopped and its reports end, so only the new one plays and reports.
    if (audioFilter != null) {
      audioFilter.stop();
    }
    handler.removeMessages(MSG_REPORT_PROGRESS);

    try {
      // Type 1 merges every path. Types 3 and 2 mix the first two paths, and type 2 also passes
      // this service as context. Other types, apart from 100, filter only the path at pos.
      if (filterType == 1) {
        audioFilter = FilterUtils.createMergeFilter(filePaths, null);
      } else if (filterType == 3) {
        audioFilter = FilterUtils.createMixFilter(filePaths.get(0), filePaths.get(1), null);
      } else if (filterType == 2) {
        audioFilter = FilterUtils.createMixFilter(this, filePaths.get(0), filePaths.get(1), null);
      } else if (filterType == 100) {
        // input is a bundled asset
        audioFilter = FilterUtils.createAudioFilter(getAssets().openFd(filePaths.get(pos)));
      } else {
        audioFilter = FilterUtils.createAudioFilter(filePaths.get(pos), null, filterType);
      }
    } catch (IOException e) {
      // On either failure the field is cleared and observers get an error code. The method then
      // returns below, with no notification and no report loop.
      e.printStackTrace();
      audioFilter = null;
      onProcessError(C.Error.IO_ERROR);
    } catch (UnsupportedFormatException e) {
      e.printStackTrace();
      audioFilter = null;
      onProcessError(C.Error.FORMAT_NOT_SUPPORTED);
    }

    if (audioFilter == null) {
      return;
    }

    // startNofitication keeps any notification already shown, so a second prepare with the
    // notification flag on does not replace it.
    if (notification) {
      startNofitication(audioFilePaths, pos, audioFilter.isPreview());
    }

    // With play false, the filter is built but stays idle until startFilter() is called. The
    // report loop starts anyway.
    if (play) {
      audioFilter.start(Process.THREAD_PRIORITY_AUDIO);
    }

    sendProgressUpdateDelayed(0);
  }

  public void registerClient(AudioProcessObserver client) {
    clients.add(client);
  }

  /**
   * Resumes a paused filter. With force, a stopped filter is rebuilt through prepareFilter from
   * the stored arguments, which requests focus again. In any other state nothing happens.
   */
  public void resumeFilter(boolean force) {
    if (audioFilter == null) {
      return;
    }
    if (audioFilter.isPaused()) {
      audioFilter.resume();
    } else if (audioFilter.isStopped() && force) {
      startFilter(audioFilePaths, position, filterType, withNotification);
    }
  }

  public void scaleAudioFilter(float start, float end) {
    if (audioFilter == null) {
      return;
    }
    FilterUtils.scaleAudioFilter(audioFilter, filterType, start, end);
  }

  /**
   * The int is passed on unchanged. seekFilterToMs below takes milliseconds.
   */
  public void seekFilter(int position) {
    if (audioFilter == null) {
      return;
    }
    audioFilter.seek(position);
  }

  public void seekFilterToMs(long progressInMs) {
    if (audioFilter == null) {
      return;
    }
    audioFilter.seekToMs(progressInMs);
  }

  public void setEndPosition(long progressInMs) {
    if (audioFilter == null) {
      return;
    }
    audioFilter.setEndPosition(progressInMs);
  }

  /**
   * Starts a filter that was built with play false. Does nothing without a filter.
   */
  public void startFilter() {
    if (audioFilter == null) {
      return;
    }
    audioFilter.start(Process.THREAD_PRIORITY_AUDIO);
  }

  /**
   * Single-file shortcut that always shows a notification and starts playback.
   */
  public void startFilter(@NonNull String path, int filterType) {
    ArrayList<String> paths = new ArrayList<>(1);
    paths.add(path);
    prepareFilter(paths, 0, filterType, true, true);
  }

  /**
   * Always starts playback once the filter is built.
   */
  public void startFilter(List<String> filePaths, int pos, int filterType, boolean notification) {
    prepareFilter(filePaths, pos, filterType, notification, true);
  }

  /**
   * Starts the foreground notification for the given files, unless one is already shown.
   *
   * @param filePaths The input files
   * @param position The position of the current file
   * @param playback Whether to show a playback notification instead of a processing one
   */
  public void startNofitication(List<String> filePaths, int position, boolean playback) {
    if (audioProcessingNotification != null) {
      return;
    }

    // In prepareFilter the flag comes from audioFilter.isPreview(). It selects both the factory
    // method and the notification id.
    if (playback) {
      audioProcessingNotification =
          AudioProcessingNotification.createPlaybackNotification(this, filePaths, position);
      startForeground(NotificationConstants.NOTIFICATION_PLAYBACK_ID,
          audioProcessingNotification.getNotification(ProcessStatus.getInstance()));
    } else {
      audioProcessingNotification =
          AudioProcessingNotification.createProcessingNotification(this, filePaths, position);
      startForeground(NotificationConstants.NOTIFICATION_PROCESSING_ID,
          audioProcessingNotification.getNotification(ProcessStatus.getInstance()));
    }
    // Registered as an observer, so each progress report also updates the notification.
    registerClient(audioProcessingNotification);
  }

  /**
   * Unlike onFilterStopped, this stops the filter itself and sends one last report, so observers
   * see the stopped state before the notification is removed.
   */
  public void stopFilter() {
    audioManager.abandonAudioFocus(this);
    if (audioFilter != null) {
      audioFilter.stop();
      updateProcessStatus();
      removeNotification();
    }
    handler.removeMessages(MSG_REPORT_PROGRESS);
  }

  /**
   * Removing the last observer stops the service. removeNotification can trigger this too.
   */
  public void unregisterClient(AudioProcessObserver client) {
    clients.remove(client);
    if (clients.isEmpty()) {
      stopSelf();
    }
  }

  /**
   * One shared status object, created on first use. updateProcessStatus writes its fields, and
   * observers read them.
   */
  public static class ProcessStatus {
    private static ProcessStatus instance;

    public Exception exception;
    public int duration, position;
    public boolean isPaused, isStarted, isStopped;

    private ProcessStatus() {
    }

    public static ProcessStatus getInstance() {
      if (instance == null) {
        instance = new ProcessStatus();
      }
      return instance;
    }
  }

  /**
   * Returned from onBind, so local clients can call the service's methods directly.
   */
  public class LocalBinder extends Binder {
    public AudioProcessingService getService() {
      return AudioProcessingService.this;
    }
  }
}
