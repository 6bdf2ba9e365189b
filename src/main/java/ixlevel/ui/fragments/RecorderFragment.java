/*
 * Runs the recorder screen: it turns button taps into calls on a bound recording service and draws
 * that service's status callbacks as elapsed time, per-channel level meters and button states.
 * Format, channel count and sample rate are read through P, shown on three buttons that open
 * choice dialogs, and refreshed when shared preferences change. A second bound processing service
 * is consulted only to offer stopping playback before a recording starts. Rewind answers come back
 * from the rewind dialog as a local broadcast. After a stop, the next data update from the parent
 * MainFragment fills and expands a card for the last recording, which offers edit, rename, share
 * and delete.
 */
package ixlevel.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.recorder.AudioRecorder;
import ixlevel.audio.recorder.AudioRecorderConfig;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.audio.services.AudioRecordingObserver;
import ixlevel.audio.services.AudioRecordingService;
import ixlevel.commons.task.TaskListener;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.play.ads.BannerAdViewManager;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.remoteconfig.RemoteConfig;
import ixlevel.tasks.TaskUtils;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.activities.MainActivityUtils;
import ixlevel.ui.activities.SettingsActivity;
import ixlevel.ui.dialogs.ChannelChoiceDialogFragment;
import ixlevel.ui.dialogs.QualityChoiceDialogFragment;
import ixlevel.ui.dialogs.RewindDialogFragment;
import ixlevel.ui.dialogs.SampleRateDialogFragment;
import ixlevel.ui.views.CircularButton;
import ixlevel.ui.views.DashLineProgressBar;
import ixlevel.ui.views.SettingsButton;
import ixlevel.utils.Utils;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.DrawableUtils;
import ixlevel.utils.ui.MyAnimationUtils;
import ixlevel.utils.ui.dialogs.DialogUtils;

/**
 * Acts as four listeners, each tied to its own lifecycle span: shared preferences and billing
 * between onResume and onPause, recording status from onServiceConnected to onDestroy, and parent
 * data updates from onCreateView to onDestroyView.
 */
public final class RecorderFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        AudioRecordingObserver, InAppBillingHelper.Listener, MainFragment.DataListener {
  /**
   * Shortest recording, in milliseconds, for which the rewind dialog opens.
   */
  private static final int MIN_REWIND_MS = 200;
  /**
   * Indexed by the format index from P: index 0 gives ".wav", and getFileExt maps every other
   * index to ".mp4".
   */
  private static final String[] FILE_EXTS = {".wav", ".mp4"};
  /**
   * Scale applied to a raw amplitude in getSpl: 2500 / 10^4.5 ≈ 0.0791, so an amplitude of about
   * 31623 (10^4.5) becomes 2500, and 20·log10(2500) ≈ 68 dB.
   */
  private static final double GAIN = 2500 / Math.pow(10, 4.5);

  /**
   * Set in onAttach and used to start activities and to store premium status from the billing
   * callback.
   */
  private Context context;
  private FAnalytics fAnalytics;
  private RemoteConfig remoteConfig;

  /**
   * Path of the current recording: a fresh timestamped path is built when a recording starts, and
   * it is replaced by the service's reported output path on status updates; the rewind dialog
   * opens this file.
   */
  private String recordingFilePath;
  private DashLineProgressBar channelOneVisualizer;
  private DashLineProgressBar channelTwoVisualizer;
  private CircularButton rewindButton;
  private CircularButton startPauseResumeButton;
  private CircularButton stopButton;
  private TextView timeText;
  private SettingsButton qualityButton;
  private SettingsButton channelButton;
  private SettingsButton sampleRateButton;
  private View lastRecordingLayout;
  private TextView lastRecordingNameText;
  private ImageView dismissButton;
  private ImageView moreButton;

  /**
   * Either the device output sample rate or 44100, passed to P as the fallback wherever the chosen
   * sample rate is read.
   */
  private int defaultRecordingSampleRate;
  /**
   * Filled from resources in onCreate: the quality and bitrate arrays are indexed by the format
   * index, and the channel array by 0 for mono and 1 for any other count.
   */
  private int[] recordingBitrateArray;
  private String[] recordingQualityArray;
  private String[] recordingChannelArray;

  private AdViewManager adViewManager;
  private View rootView;
  private View recorderLayout;
  /**
   * Non-null only between onServiceConnected and onServiceDisconnected; isRecordingBound can
   * already be true once bindService succeeds, so isRecordingServiceBound checks both before any
   * call on the service.
   */
  private AudioRecordingService recordingService;
  private boolean isRecordingBound = false;

  /**
   * One-shot flag set after a stop or a successful rename and cleared by the next
   * onRecordingDataUpdated, so only the update that follows one of those actions fills and shows
   * the last-recording card.
   */
  private boolean enableLastRecording = false;

  public RecorderFragment() {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;

    Globals globals = Globals.getInstance(context);
    this.fAnalytics = globals.getFAnalytics();
    this.remoteConfig = RemoteConfig.getInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // Computed before any view exists because the sample-rate button label and dialog both need it
    // as the fallback.
    defaultRecordingSampleRate = getDefaultRecordingSampleRate(getActivity());
    Resources res = getContext().getResources();
    recordingQualityArray = res.getStringArray(R.array.recording_quality_button_array);
    recordingChannelArray = res.getStringArray(R.array.recording_channel_button_array);
    recordingBitrateArray = res.getIntArray(R.array.recording_bitrate_array);

    // Registered here and unregistered in onDestroy, so rewind answers from the dialog reach the
    // fragment for its whole lifetime.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastMessageReceiver,
            RewindDialogFragment.REWIND_INTENT_FILTER);

    // This only requests the binding; isBound stays false until the connection callback arrives.
    bindProcessingService(getActivity());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.recorder_fragment, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // Logs the source screen with the event and then opens settings; any other item falls
      // through to the superclass.
      case R.id.action_settings: {
        Bundle params = new Bundle(1);
        params.putString("screen", "recorder_fragment");
        fAnalytics.logEvent("settings_menu_item_click", params);
        SettingsActivity.startActivity(context);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_recorder, container, false);
    recorderLayout = rootView.findViewById(R.id.recorder_layout);
    channelOneVisualizer = (DashLineProgressBar) rootView.findViewById(R.id.visualizerViewChannelOne);
    channelTwoVisualizer = (DashLineProgressBar) rootView.findViewById(R.id.visualizerViewChannelTwo);
    timeText = (TextView) rootView.findViewById(R.id.time_text);
    rewindButton = (CircularButton) rootView.findViewById(R.id.recorder_rewind);
    startPauseResumeButton = (CircularButton) rootView.findViewById(R.id.recorder_record_pause);
    stopButton = (CircularButton) rootView.findViewById(R.id.recorder_stop);
    qualityButton = (SettingsButton) rootView.findViewById(R.id.button_quality);
    channelButton = (SettingsButton) rootView.findViewById(R.id.button_channel);
    sampleRateButton = (SettingsButton) rootView.findViewById(R.id.button_sample_rate);
    lastRecordingLayout = rootView.findViewById(R.id.last_recording);
    lastRecordingNameText = (TextView) rootView.findViewById(ixlevel.play.R.id.text);
    dismissButton = (ImageView) lastRecordingLayout.findViewById(R.id.dimiss);
    moreButton = (ImageView) lastRecordingLayout.findViewById(R.id.more);

    // Both run before the listeners are attached, so the meters and button labels match the stored
    // settings on first display.
    updateMeterBackground();
    updateSettingsButtons();

    startPauseResumeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle params = new Bundle(1);
        // Taps that arrive before the service connection exists are logged as no_op and otherwise
        // ignored.
        if (!isRecordingServiceBound()) {
          params.putString("record_button_click_action", "no_op");
          fAnalytics.logEvent("record_button_click", params);
          return;
        }
        // The service's state picks the action: RECORDING pauses, PAUSED resumes, and any other
        // state goes through maybeStartRecording, which may first ask about playback.
        switch (recordingService.getRecordingState()) {
          case AudioRecorder.RECORDING:
            recordingService.pauseRecording();
            params.putString("record_button_click_action", "pause_record");
            fAnalytics.logEvent("record_button_click", params);
            break;
          case AudioRecorder.PAUSED:
            recordingService.resumeRecording();
            params.putString("record_button_click_action", "resume_record");
            fAnalytics.logEvent("record_button_click", params);
            break;
          default:
            params.putString("record_button_click_action", "start_record");
            fAnalytics.logEvent("record_button_click", params);
            maybeStartRecording();
            break;
        }
        // Redraws right away from the service's state; when starting waits on the playback dialog,
        // this still shows the old state, and a later status update redraws it.
        maybeUpdateUI();
      }
    });

    stopButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Bundle params = new Bundle(1);
        if (!isRecordingServiceBound()) {
          params.putString("stop_button_click_action", "no_op");
          fAnalytics.logEvent("stop_button_click", params);
          return;
        }
        recordingService.stopRecording();
        // Arms the last-recording card so that the parent's next data update shows the file just
        // stopped.
        enableLastRecording = true;
        maybeUpdateUI();
        params.putString("stop_button_click_action", "stop_record");
        fAnalytics.logEvent("stop_button_click", params);
      }
    });

    rewindButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Capacity 2 because the short-recording path adds an error key alongside the action.
        Bundle params = new Bundle(2);
        if (!isRecordingServiceBound()) {
          params.putString("rewind_button_click_action", "no_op");
          fAnalytics.logEvent("rewind_button_click", params);
          return;
        }

        // Flushed before the duration is read. Example: a duration of 150 ms stops here with a
        // snackbar and a no_op event, while 200 ms or more opens the dialog.
        recordingService.flush();
        if (recordingService.getRecordingDurationMillis() < MIN_REWIND_MS) {
          Snackbar.make(recorderLayout, R.string.error_below_min_rewind_duration, Snackbar.LENGTH_LONG).show();
          params.putString("rewind_button_click_action", "no_op");
          params.putString("error", "error_below_min_duration");
          fAnalytics.logEvent("rewind_button_click", params);
          return;
        }

        params.putString("rewind_button_click_action", "show_rewind_ui");
        fAnalytics.logEvent("rewind_button_click", params);
        // The dialog works on recordingFilePath, and its chosen end time comes back through
        // broadcastMessageReceiver.
        RewindDialogFragment.showDialog(getActivity(), recordingFilePath, getString(R.string.rewind));
      }
    });

    qualityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fAnalytics.logEvent("quality_button_click");
        // Passes the current format index so the dialog can preselect it.
        QualityChoiceDialogFragment.showFormatDialog(getActivity(), R.string.preference_recording_quality,
                P.getRecordingFormatAndQuality(getContext()));
      }
    });

    channelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fAnalytics.logEvent("channel_button_click");
        int numberOfChannels = P.getRecordingNumberOfChannels(getContext());
        // One channel selects entry 0; any other count selects entry 1.
        int idx = numberOfChannels == 1 ? 0 : 1;
        ChannelChoiceDialogFragment.showChannelDialog(getActivity(), R.string.audio_channel, idx);
      }
    });

    sampleRateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fAnalytics.logEvent("rate_button_click");
        int currentSampleRate = P.getRecordingSampleRate(getContext(), defaultRecordingSampleRate);
        SampleRateDialogFragment.showSampleRateDialog(getActivity(), R.string.audio_sample_rate, currentSampleRate);
      }
    });

    // Starting the service before binding means Android does not destroy it when this fragment's
    // binding is released in onDestroy.
    Intent intent = new Intent(getActivity(), AudioRecordingService.class);
    getActivity().startService(intent);
    bindRecordingService();
    // The ad is created and loaded only if P.ifShowAds allows it; onPremiumStatusUpdated can
    // destroy it later.
    adViewManager = BannerAdViewManager.adViewManager(rootView.getContext(), P.ifShowAds(getActivity()), getString(R.string.banner_ad_unit_id));
    adViewManager.maybeCreateAd((ViewGroup) rootView.findViewById(R.id.ad_view_frame));
    adViewManager.maybeLoadAd();

    // Registration with the parent is gated by remote config, and the cast requires the parent
    // fragment to be a MainFragment.
    if (remoteConfig.showLastRecording()) {
      ((MainFragment) getParentFragment()).addDataListener(this);
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    // Undoes what onCreate and onCreateView set up; unregisterClient runs before unbinding, so the
    // service drops this client before the connection goes away.
    if (adViewManager != null) {
      adViewManager.destroy();
    }
    super.onDestroy();
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastMessageReceiver);
    if (recordingService != null) {
      recordingService.unregisterClient(this);
    }
    unbindRecordingService();
    unbindProcessingService(getActivity());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ((MainFragment) getParentFragment()).removeDataListener(this);
  }

  @Override
  public void onExternalAudioDataUpdated() {
    //Do Nothing.
  }

  @Override
  public void onRecordingDataUpdated() {
    // The flag is cleared before anything else, so several data updates after one stop fill the
    // card only once; a null last recording leaves the card unchanged.
    if (!enableLastRecording) {
      return;
    }
    enableLastRecording = false;

    final AudioRecordMetadata lastRecording = getLastRecording();
    if (lastRecording == null) {
      return;
    }
    lastRecordingNameText.setText(lastRecording.fileName);
    // A card tap opens the editor on the record captured here, not on whatever the parent holds
    // later.
    lastRecordingLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startEditActivity(lastRecording);
        fAnalytics.logEvent("last_recording_click");
      }
    });

    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MyAnimationUtils.collapse(lastRecordingLayout);
        fAnalytics.logEvent("last_recording_dismiss");
      }
    });

    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPopupMenu(v);
        fAnalytics.logEvent("last_recording_more");
      }
    });

    // The card is expanded only after its text and all three click handlers are set.
    MyAnimationUtils.expand(lastRecordingLayout);
  }

  @Override
  public void onRecordingStatusUpdate(final AudioRecordingService.RecordingStatus status) {
    // Updates are dropped while the fragment is hidden or being removed; the maybeUpdateUI call in
    // onResume later brings the buttons back in line.
    if (!isVisible() || isRemoving()) {
      return;
    }
    // An error shows a dialog with the service's message resource when that id is positive, and
    // the generic message otherwise; both offer a Settings button, and the meters and time are
    // left untouched.
    if (status.state == AudioRecorder.ERROR) {
      DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      };
      DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          SettingsActivity.startActivity(context);
        }
      };
      if (status.errorMessageResource > 0) {
        DialogUtils.displayError(getActivity(), ixlevel.play.R.string.error_title, status.errorMessageResource,
                ixlevel.play.R.string.button_cancel, cancelListener, R.string.settings, settingsListener);
      } else {
        DialogUtils.displayError(getActivity(), ixlevel.play.R.string.error_title, R.string.error_record_generic,
                ixlevel.play.R.string.button_cancel, cancelListener, R.string.settings, settingsListener);
      }
      return;
    }
    timeText.setText(TimeUtils.getTimeDuration(status.recordingTime));
    // A stopped recorder always shows 0; in any other state getSpl converts the raw amplitude.
    float displaySplDbLeftChannel =
            status.state == AudioRecorder.STOPPED ? 0 : getSpl(status.amplitude);
    channelOneVisualizer.setProgressWithAnimation(displaySplDbLeftChannel);
    // The second meter is updated only while visible, and updateMeterBackground makes it visible
    // only for two channels.
    if (channelTwoVisualizer.getVisibility() == View.VISIBLE) {
      float displaySplDbRightChannel =
              status.state == AudioRecorder.STOPPED ? 0 : getSpl(status.amplitudeChannelTwo);
      channelTwoVisualizer.setProgressWithAnimation(displaySplDbRightChannel);
    }
    // Keeps the path in step with the service, so rewind opens the file the service reports.
    if (!TextUtils.equals(recordingFilePath, status.outputAudioPath)) {
      recordingFilePath = status.outputAudioPath;
    }
    maybeUpdateUI();
  }

  @Override
  public void onPause() {
    // The billing and preference listeners live only between onResume and onPause.
    adViewManager.onPause();
    super.onPause();
    Globals.getInstance(getActivity()).inAppBillingHelper.removeListener(this);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPurchaseStarted() {
  }

  @Override
  public void onPremiumStatusUpdated(boolean isPremiumUser) {
    // The status is stored before P.ifShowAds is asked, so the ad check runs against the new
    // value.
    P.setPremiumStatus(context, isPremiumUser);
    if (adViewManager != null && !P.ifShowAds(context)) {
      adViewManager.destroy();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Globals.getInstance(getActivity()).inAppBillingHelper.addListener(this);
    adViewManager.onResume();
    maybeUpdateUI();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    prefs.registerOnSharedPreferenceChangeListener(this);
    // Changes made while paused (e.g. on the Settings screen) never reached the listener.
    updateSettingsButtons();
    updateMeterBackground();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    updateSettingsButtons();
    // Every key refreshes the button labels; only the channel-count key also redraws the meters
    // and, for two channels, warns with a message that differs between format 0 and the other
    // formats.
    if (!TextUtils.equals(key, "list_preference_recording_number_of_channel")) {
      return;
    }
    updateMeterBackground();
    if (P.getRecordingNumberOfChannels(getContext()) == 2) {
      if (P.getRecordingFormatAndQuality(getContext()) == 0) {
        Snackbar.make(recorderLayout, R.string.warning_stereo, Snackbar.LENGTH_LONG).show();
      } else {
        Snackbar.make(recorderLayout, R.string.warning_stereo_aac, Snackbar.LENGTH_LONG).show();
      }
    }
  }

  private boolean isRecordingServiceBound() {
    return isRecordingBound && (recordingService != null);
  }

  /**
   * bindService's return value marks the binding as requested, so unbindRecordingService can
   * release it even if onServiceConnected never ran.
   */
  private void bindRecordingService() {
    if (!isRecordingBound) {
      Intent intent = new Intent(getActivity(), AudioRecordingService.class);
      isRecordingBound = getActivity().bindService(intent, recordingServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private void unbindRecordingService() {
    if (isRecordingBound) {
      getActivity().unbindService(recordingServiceConnection);
      isRecordingBound = false;
    }
  }

  /**
   * On connect, the fragment registers as a status client and redraws for the service's current
   * state; on disconnect the reference is dropped, so later taps are logged as no_op.
   */
  private ServiceConnection recordingServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      AudioRecordingService.LocalBinder binder = (AudioRecordingService.LocalBinder) service;
      recordingService = binder.getService();
      isRecordingBound = true;
      recordingService.registerClient(RecorderFragment.this);
      maybeUpdateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      recordingService = null;
      isRecordingBound = false;
    }
  };

  private boolean isBound;
  private AudioProcessingService processingService;

  /**
   * Only isPlaying reads this service, to decide whether to offer stopping playback before
   * recording.
   */
  private ServiceConnection processingServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      AudioProcessingService.LocalBinder binder = (AudioProcessingService.LocalBinder) service;
      processingService = binder.getService();
      isBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      processingService = null;
      isBound = false;
    }
  };

  /**
   * isBound changes only in the connection callbacks and in unbindProcessingService, not here.
   */
  private void bindProcessingService(@NonNull Activity activity) {
    if (!isBound) {
      Intent intent = new Intent(activity, AudioProcessingService.class);
      activity.bindService(intent, processingServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private void unbindProcessingService(@NonNull Activity activity) {
    if (isBound) {
      activity.unbindService(processingServiceConnection);
      isBound = false;
    }
  }

  /**
   * Only "rewind_intent_action" is handled; a missing end-time extra arrives as NaN, which
   * doRewind ignores.
   */
  private final BroadcastReceiver broadcastMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      switch (action) {
        case "rewind_intent_action":
          doRewind(intent.getFloatExtra("end_position_time_secs", Float.NaN));
          break;
        default:
          break;
      }
    }
  };

  /**
   * True only while the processing service is connected and neither paused nor stopped; with no
   * connection it counts as not playing.
   */
  private boolean isPlaying() {
    return processingService != null && !processingService.isPaused() && !processingService.isStopped();
  }

  private void maybeStartRecording() {
    // Reached only from the record button's branch for states other than RECORDING and PAUSED.
    Assertion.assertTrue(!recordingService.isRecording(), "Calling recording while a recording is in progress");
    if (isPlaying()) {
      // Both answers start recording: "yes" first stops the filter on the processing service,
      // while "no" leaves playback running.
      DialogUtils.askYesNo(this.getActivity(), R.string.stop_playback_dialog_title,
              R.string.stop_playback_dialog_message,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (processingService != null) {
                    processingService.stopFilter();
                  }
                  checkPermissionAndStartRecording();
                }
              }
              , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  checkPermissionAndStartRecording();
                }
              }
      );
    } else {
      checkPermissionAndStartRecording();
    }
  }

  private void checkPermissionAndStartRecording() {
    // audio recording
    MainActivity activity = (MainActivity) getActivity();
    // Nothing starts when checkPermission returns false; the cast requires the host activity to be
    // a MainActivity.
    if (activity.checkPermission()) {
      // A new timestamped path is built before the config, so each recording gets its own file.
      updateRecordingFilePath();
      int formatIdx = P.getRecordingFormatAndQuality(getContext());
      // 0 for the first format entry, 1 for all others
      final int encoder;
      // Format index 0 selects PCM WAV and every other index selects AAC, matching the extension
      // from getFileExt.
      if (formatIdx == 0) {
        encoder = AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV;
      } else {
        encoder = AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A;
      }
      // The bitrate comes from the same format index; for example, index 0 pairs PCM WAV with
      // recordingBitrateArray[0].
      int bitRate = recordingBitrateArray[formatIdx];
      // Sample rate, channels and format are read at start time, so later changes cannot affect a
      // running recording; the settings buttons are disabled during one anyway.
      AudioRecorderConfig config = new AudioRecorderConfig(MediaRecorder.AudioSource.MIC,
              P.getRecordingSampleRate(activity, defaultRecordingSampleRate),
              P.getRecordingNumberOfChannels(activity), encoder, bitRate,
              activity.getResources().getIntArray(R.array.wave_sample_rate_array));
      recordingService.startRecording(config, recordingFilePath);
    }
  }

  private void maybeUpdateUI() {
    // Returns before the service connects and while detached, because the resource lookups below
    // need an attached fragment.
    if (!isRecordingServiceBound()) {
      return;
    }
    if (!isAdded()) {
      return;
    }
    final int state = recordingService.getRecordingState();
    int blue = getResources().getColor(R.color.theme_blue);
    int grey = getResources().getColor(R.color.disabled_button_color);
    Drawable rewindDrawableDisabled = DrawableUtils.getTintedDrawableCompat(getContext(), R.drawable.ic_rewind_black_24dp, grey);
    Drawable stopDrawableDisabled = DrawableUtils.getTintedDrawableCompat(getContext(), R.drawable.ic_stop_30dp, grey);
    Drawable stopDrawableEnabled = DrawableUtils.getTintedDrawableCompat(getContext(), R.drawable.ic_stop_30dp, blue);
    // The record icon for the idle and paused states comes from remote config, choosing between
    // the mic and brightness drawables.
    Drawable micDrawable = AppCompatResources.getDrawable(getContext(),
            remoteConfig.useMicIconForRecording() ? R.drawable.ic_mic_48dp : R.drawable.ic_brightness_48dp);
    switch (state) {
      // While recording, the record button shows pause, only stop is enabled, the settings are
      // locked, and the last-recording card is collapsed.
      case AudioRecorder.RECORDING:
        startPauseResumeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                R.drawable.ic_pause_48dp));
        stopButton.setEnabled(true);
        stopButton.setImageDrawable(stopDrawableEnabled);
        rewindButton.setEnabled(false);
        rewindButton.setImageDrawable(rewindDrawableDisabled);
        toggleSettingsButtons(false);
        MyAnimationUtils.collapse(lastRecordingLayout);
        break;
      // While paused, both stop and rewind are enabled and the settings stay locked.
      case AudioRecorder.PAUSED:
        startPauseResumeButton.setImageDrawable(micDrawable);
        stopButton.setEnabled(true);
        stopButton.setImageDrawable(stopDrawableEnabled);
        rewindButton.setEnabled(true);
        rewindButton.setImageDrawable(DrawableUtils.getTintedDrawableCompat(getContext(), R.drawable.ic_rewind_black_24dp, blue));
        toggleSettingsButtons(false);
        break;
      // Any other state disables stop and rewind, resets the time to zero and unlocks the
      // settings.
      default:
        startPauseResumeButton.setImageDrawable(micDrawable);
        stopButton.setEnabled(false);
        stopButton.setImageDrawable(stopDrawableDisabled);
        rewindButton.setEnabled(false);
        rewindButton.setImageDrawable(rewindDrawableDisabled);
        timeText.setText("00:00:00");
        toggleSettingsButtons(true);
        break;
    }
  }

  private void updateRecordingFilePath() {
    String fileExt = getFileExt();
    // Example: with format index 0 the path is audioFileDirPath, the separator, the current time
    // string and ".wav".
    recordingFilePath = Globals.getInstance(getActivity()).audioFileDirPath + File.separator
            + TimeUtils.getCurrentTimeStringForFileName() + fileExt;
  }

  private void doRewind(float endPositionSecs) {
    L.d("xxx: dorewind " + endPositionSecs);
    // NaN marks a missing end time from the broadcast; nothing happens then, nor while the service
    // is unbound.
    if (Float.isNaN(endPositionSecs) || !isRecordingServiceBound()) {
      return;
    }
    recordingService.rewind(endPositionSecs);
  }

  @NonNull
  private String getFileExt() {
    int formatIdx = P.getRecordingFormatAndQuality(getContext());
    if (formatIdx == 0) {
      return FILE_EXTS[0];
    } else {
      return FILE_EXTS[1];
    }
  }

  private static float getSpl(float amp) {
    // A zero amplitude maps to 0 rather than to log10(0), which is negative infinity.
    if (amp == 0) {
      return 0.0f;
    }
    // For example, amplitude 31623 gives 68 and amplitude 1 gives about -22, so any amplitude
    // below about 12.6 produces a negative value.
    double db = 20 * Math.log10(amp * GAIN);
    return Math.round(db);
  }

  private static int getDefaultRecordingSampleRate(@NonNull Context context) {
    String sampleRateString;
    // AudioManager is asked for the output sample rate only on API 17 and above; older releases
    // and a null or empty answer both fall back to 44100.
    if (Utils.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    } else {
      sampleRateString = null;
    }
    if (TextUtils.isEmpty(sampleRateString)) {
      return 44100;
    }
    return Integer.parseInt(sampleRateString);
  }

  /**
   * Called by maybeUpdateUI: locked while recording or paused, unlocked in every other state.
   */
  private void toggleSettingsButtons(boolean enabled) {
    qualityButton.setEnabled(enabled);
    channelButton.setEnabled(enabled);
    sampleRateButton.setEnabled(enabled);
  }

  private void updateSettingsButtons() {
    Context context = getContext();
    // Returns while detached, since P needs a context.
    if (context == null) {
      return;
    }
    int formatIdx = P.getRecordingFormatAndQuality(context);
    // Rewind is offered only for format 0, and INVISIBLE keeps the button's layout space for the
    // other formats.
    rewindButton.setVisibility(formatIdx == 0 ? View.VISIBLE : View.INVISIBLE);
    qualityButton.setContentText(recordingQualityArray[formatIdx]);
    int numberOfChannels = P.getRecordingNumberOfChannels(context);
    channelButton.setContentText(numberOfChannels == 1 ? recordingChannelArray[0] : recordingChannelArray[1]);
    int sampleRate = P.getRecordingSampleRate(context, defaultRecordingSampleRate);
    sampleRateButton.setContentText(Integer.toString(sampleRate));
  }

  private void updateMeterBackground() {
    Context context = getContext();
    // setting up meter baselines
    int numberOfChannel = P.getRecordingNumberOfChannels(context);
    // Two channels show both meters at the stereo stroke width; any other count hides the second
    // meter with GONE and uses the mono width.
    if (numberOfChannel == 2) {
      channelOneVisualizer.setVisibility(View.VISIBLE);
      channelTwoVisualizer.setVisibility(View.VISIBLE);
      int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.stereo_audio_magnitude_indicator_width);
      channelOneVisualizer.setStrokeWidth(strokeWidth);
      channelOneVisualizer.setBackgroundStrokeWidth(strokeWidth);
      channelTwoVisualizer.setStrokeWidth(strokeWidth);
      channelTwoVisualizer.setBackgroundStrokeWidth(strokeWidth);
    } else {
      channelOneVisualizer.setVisibility(View.VISIBLE);
      channelTwoVisualizer.setVisibility(View.GONE);
      int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.mono_audio_magnitude_indicator_width);
      channelOneVisualizer.setStrokeWidth(strokeWidth);
      channelOneVisualizer.setBackgroundStrokeWidth(strokeWidth);
    }
  }

  /**
   * Read from the parent on every call and may be null; the cast requires a MainFragment parent.
   */
  private AudioRecordMetadata getLastRecording() {
    return ((MainFragment) getParentFragment()).getLastRecording();
  }

  /**
   * Opens the editor with a one-item list positioned at index 0.
   */
  private void startEditActivity(AudioRecordMetadata audioRecordMetadata) {
    ArrayList<AudioRecordMetadata> selected = new ArrayList<>(1);
    selected.add(audioRecordMetadata);
    context.startActivity(AudioEditActivity.createStartIntent(getActivity(), selected, 0));
  }

  private void onDelete(final MainActivity activity, final AudioRecordMetadata audioRecordMetadata) {
    // Deletion runs only after confirmation; a task result of 0 collapses the card, and any other
    // result leaves it shown.
    DialogUtils.askConfirm(activity, R.string.confirm_delete_title, R.string.confirm_delete_message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                TaskUtils.deleteRecording(activity, activity.taskFragment, audioRecordMetadata,
                        new TaskListener.TaskListenerAdapter() {
                          @Override
                          public void onTaskFinished(int result) {
                            super.onTaskFinished(result);
                            if (result == 0) {
                              MyAnimationUtils.collapse(lastRecordingLayout);
                            }
                          }
                        });
              }
            }
    );
  }

  /**
   * Menu actions re-read the parent's last recording at click time, unlike the card tap, which
   * uses the record captured when the card was filled.
   */
  private void showPopupMenu(View view) {
    PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
    MenuInflater menuInfalter = popupMenu.getMenuInflater();
    menuInfalter.inflate(R.menu.last_recording_popup_menu, popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_edit:
            startEditActivity(getLastRecording());
            fAnalytics.logEvent("last_recording_edit");
            break;
          case R.id.action_rename:
            onRename();
            fAnalytics.logEvent("last_recording_rename");
            break;
          case R.id.action_share:
            MainActivityUtils.onShare((MainActivity) getActivity(), rootView, getLastRecording());
            fAnalytics.logEvent("last_recording_share");
            break;
          case R.id.action_delete:
            onDelete((MainActivity) getActivity(), getLastRecording());
            fAnalytics.logEvent("last_recording_delete");
            break;
          default:
            Assertion.shouldNeverReachHere("Unknown menu item on last recording");
        }
        // Every item, including an unknown id after the assertion, reports the click as handled.
        return true;
      }

      // A result of 0 re-arms the flag and refills the card directly; any other result shows a
      // rename-failed snackbar.
      private void onRename() {
        MainActivityUtils.onRename((MainActivity) getActivity(), rootView, RecorderFragment.this,
                getLastRecording(), new TaskListener.TaskListenerAdapter() {
                  @Override
                  public void onTaskFinished(int result) {
                    super.onTaskFinished(result);
                    if (result == 0) {
                      // The reload may have come before this: the card is refilled now, from the
                      // renamed record or the reloaded list, whichever holds it.
                      enableLastRecording = true;
                      onRecordingDataUpdated();
                    } else {
                      Snackbar.make(rootView, R.string.error_rename_failed, Snackbar.LENGTH_LONG).show();
                    }
                  }
                });
      }
    });
    popupMenu.show();
  }
}
