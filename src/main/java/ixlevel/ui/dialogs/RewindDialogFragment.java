package ixlevel.ui.dialogs;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import ixlevel.analytics.firebase.DialogEvents;
import ixlevel.audio.services.AudioProcessObserver;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.commons.views.rangebar.RangeBar;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.string.StringFormatter;

/**
 * Rewind the audio, by choosing a new end position. The audio after the end position is dropped,
 * similar to undo stuff.
 */
public final class RewindDialogFragment extends DialogFragment implements AudioProcessObserver,
        RangeBar.OnRangeBarChangeListener {

    private static final String TAG = "RewindDialogFragment";

    /* The agreed upon name of the REWIND ACTION for the receiver of the Intent. */
    public static final String REWIND_INTENT_ACTION = "rewind_intent_action";
    /**
     * Receivers of the rewind broadcast register with this filter, which matches only
     * REWIND_INTENT_ACTION.
     */
    static public final IntentFilter REWIND_INTENT_FILTER;
    static {
        REWIND_INTENT_FILTER = new IntentFilter(REWIND_INTENT_ACTION);
    }

    /** The field used to pass end position time. */
    public static final String END_POSITION_TIME_SECS = "end_position_time_secs";

    private static final String AUDIO_PATH = "audio_file_path";
    /**
     * With a 0.1 s interval, 60 s of audio gives about 600 ticks. This is why tick drawing is
     * turned off below.
     */
    private static final float RANGE_BAR_TICK_INTERVAL = 0.1f;
    private static final int PLAY_DURATION_BEFORE_END_SEC = 5;

    private final StringFormatter formatter = new StringFormatter();

    private RangeBar rangeBar;
    private TextView timeText;
    private TextView rewindText;
    private Button playButton;

    private String audioFilePath;

    /** Per audio duration in millis. */
    private long audioDurationMillis;

    /** Per audio end position time in secs. */
    private float endPositionTimeSecs = Float.NaN;

    private AudioProcessingService processingService;

    // indicates bind or unbind
    private boolean isBound;

    private ServiceConnection processingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioProcessingService.LocalBinder binder = (AudioProcessingService.LocalBinder) iBinder;
            processingService = binder.getService();
            isBound = true;

            processingService.registerClient(RewindDialogFragment.this);
            // setup the audio file path.
            processingService.prepareFilter(Arrays.asList(audioFilePath), 0, 0, false, false);
            // After set audio file path, it's able to get the duration.
            audioDurationMillis = processingService.getAudioDurationMillis();

            // The range bar works in seconds, so 4050 ms becomes a tick end of 4.05.
            rangeBar.setTickEnd(audioDurationMillis / 1000f);
            // The listener is attached only after the tick end is set, so no pin change is
            // reported against the default range.
            rangeBar.setOnRangeBarChangeListener(RewindDialogFragment.this);
            // Have to update the end position here, instead of onCreateView, because at that time
            // the processing service is not bound, and reports error here. We also have no idea
            // about the duration (which is used to pre-fill the time info).
            updateEndPositionSecs(Float.isNaN(endPositionTimeSecs) ? audioDurationMillis / 1000f :
                    endPositionTimeSecs);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            processingService = null;
            isBound = false;
        }
    };

    @Override
    public void onProcessError(int what) {
        // ignore errors
    }

    public static void showDialog(@NonNull FragmentActivity activity, @NonNull String audioPath,
            @NonNull String title) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Only one instance per tag is shown, so a repeated call while the dialog exists is
        // ignored.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(AUDIO_PATH, audioPath);

        RewindDialogFragment fragment = new RewindDialogFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.DialogWithTitle);
        fragment.setArguments(args);

        fragment.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore configurations
        if (savedInstanceState != null) {
            // NaN is the default, so a missing saved value keeps the no-end-chosen state.
            endPositionTimeSecs = savedInstanceState.getFloat(END_POSITION_TIME_SECS, Float.NaN);
        }

        audioFilePath = getArguments().getString(AUDIO_PATH);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // persist some of the states.
        bundle.putFloat(END_POSITION_TIME_SECS, endPositionTimeSecs);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        FragmentActivity activity = getActivity();
        /* Make the audio processing service visible to more than one components. */
        Intent intent = new Intent(activity, AudioProcessingService.class);
        // explicitly start the service, so that it's still there after unbinding.
        activity.startService(intent);
        // try to bind the service here.
        bindProcessingService(activity);

        Dialog dialog = getDialog();
        dialog.setTitle(getArguments().getString("title"));

        View view = inflater.inflate(R.layout.recording_rewind_layout, container, false);

        // Using RangeBarView to provide more visual hint than just a plain SeekBar.
        rangeBar = (RangeBar) (view.findViewById(R.id.trim_progress));
        // disable dragging, since more than one end can't be handled well in the audio processing
        // service, in an efficient way.
        rangeBar.setRangeBarEnabled(false);
        // Do not draw ticks, because we will potentially have many. For example, with interval
        // 0.1secs, the user can get hundreds of ticks. That may not be for good and the
        // precision may be lost.
        rangeBar.setDrawTicks(false);
        // set the tick interval. Different intervals will result in different number of ticks.
        rangeBar.setTickInterval(RANGE_BAR_TICK_INTERVAL);
        // sets always from 0.
        rangeBar.setTickStart(0f);

        timeText = (TextView) view.findViewById(R.id.time_info);
        rewindText = (TextView) view.findViewById(R.id.rewind_info);
        rewindText.setText(getResources().getString(R.string.rewind_by_seconds, "0"));

        // The play button should be visible at all the time - to ease the operation. Pre-fill the
        // hints such that it's more meaningful than a static text. Like it's always pointing out
        // the last five seconds.
        playButton = (Button) view.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks are needed: processingService is cleared on disconnect, and isBound
                // is cleared on unbind.
                if ((processingService != null) && isBound) {
                    // must do a prepare, start sequence after bind the service again.
                    Bundle bundle = new Bundle(1);
                    // Order matters. A stopped filter has to be prepared again, which resets its
                    // positions, so the chosen end is applied again before starting. If it is not
                    // stopped and not started, it just starts. Then a paused filter resumes, and
                    // otherwise it is playing and gets paused.
                    if (processingService.isStopped()) {
                        // The filter was stopped, so it needs to be prepared again, then the end
                        // position is re-set.
                        processingService.prepareFilter(Arrays.asList(audioFilePath), 0, 0, false,
                                false);
                        updateEndPositionSecs(Float.isNaN(endPositionTimeSecs) ?
                                audioDurationMillis / 1000f : endPositionTimeSecs);
                        processingService.startFilter();
                        bundle.putString("action", "start");
                    } else if (!processingService.isStarted()) {
                        processingService.startFilter();
                        bundle.putString("action", "start");
                    } else if (processingService.isPaused()) {
                        processingService.resumeFilter(true);
                        bundle.putString("action", "resume");
                    } else {
                        processingService.pauseFilter();
                        bundle.putString("action", "pause");
                    }
                    DialogEvents.logButtonClick(getContext(), "rewind_dialog_play_click", bundle);
                } else {
                    Bundle bundle = new Bundle(1);
                    bundle.putString("error", "processing service not bound");
                    DialogEvents.logButtonClick(getContext(), "rewind_dialog_play_click", bundle);
                }
            }
        });

        Button confirmButton = (Button) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogEvents.logButtonClick(getContext(), "rewind_dialog_rewind_click");
                // send broadcast to the receiver to actually do the rewind.
                confirmRewind();
            }
        });

        return view;
    }

    @Override
    public void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status) {
        // Both stopped and never-started states show the play-last-seconds label, based on the
        // current end position.
        if (status.isStopped || !status.isStarted) {
            playButton.setText(playButton.getContext().getString(R.string
                    .action_play_last_five_seconds, formatter.format("%.1f",
                    getPlaybackDurationSecs(endPositionTimeSecs))));
        } else if (status.isPaused) {
            playButton.setText(R.string.action_resume);
        } else {
            playButton.setText(R.string.action_pause);
        }
    }

    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
            String leftPinValue, String rightPinValue) {

        // Use rightPinIndex, since only one of left/right pin can be dragged.
        float endPositionSecs;
        // The last pin maps to the exact duration rather than index * 0.1. With 4050 ms of audio,
        // the furthest index would otherwise give a multiple of 0.1 s, and a rewind-by-zero could
        // never be chosen.
        if (rightPinIndex == (rangeBar.getTickCount() -1)) {
            // Except for that, the right pin of the range bar can't be easily convert to the
            // timestamp. Because 4.0 is not reachable from 3.9, if user start drag the pin from
            // 4.0. Then (total / ticks) can't be mapped to any tick number right most. Because of
            // that, when right pin index is at the most right, just use the exact duration.
            endPositionSecs = audioDurationMillis / 1000f;
        } else {
            // tick interval is pre-defined as 0.1.
            float diff = rightPinIndex * rangeBar.getTickInterval();
            // Every other index maps to start + index * interval, starting from 0. For example,
            // index 12 gives 0 + 12 * 0.1 = 1.2 s.
            endPositionSecs = rangeBar.getTickStart() + diff;
        }
        // update End position, will trigger start seek as well.
        updateEndPositionSecs(endPositionSecs);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // stop process service.
        if (processingService != null) {
            // The filter is stopped before unbinding, because the started service keeps running
            // afterwards.
            processingService.stopFilter();
            processingService.unregisterClient(this);
        }
        unbindProcessingService(getActivity());
    }

    private void bindProcessingService(Context context) {
        Intent intent = new Intent(context, AudioProcessingService.class);
        isBound = context.bindService(intent, processingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindProcessingService(Context context) {
        // isBound is set once the bind request is accepted, so a dialog closed before the
        // connection arrives still unbinds. Unbinding a connection that was never bound throws,
        // so this guard is required.
        if (isBound) {
            context.unbindService(processingServiceConnection);
            isBound = false;
        }
    }

    /**
     * only allow playing audio with less than {@link #PLAY_DURATION_BEFORE_END_SEC} seconds.
     *
     * @see #PLAY_DURATION_BEFORE_END_SEC
     */
    private float getPlaybackDurationSecs(float endPositionTimeSecs) {
        // The value is in seconds: the end position, capped at 5. An end of 3.2 gives 3.2, and an
        // end of 12 gives 5.
        float duration = endPositionTimeSecs;
        if (endPositionTimeSecs > PLAY_DURATION_BEFORE_END_SEC) {
            duration = PLAY_DURATION_BEFORE_END_SEC;
        }
        return duration;
    }

    /**
     * Calculates the start position in millis for the given end position in millis. Tries to
     * get {@link #PLAY_DURATION_BEFORE_END_SEC} seconds before the end position. However,
     * that may not be possible. If that's beyond the start. Simply set the start position to
     * the beginning of the audio.
     *
     * @see #PLAY_DURATION_BEFORE_END_SEC
     */
    private long getStartPositionMs(long endPositionMs) {
        // The start is 5 s before the end, floored at 0. An end of 12000 ms starts at 7000, and an
        // end of 3000 ms starts at 0.
        long start = endPositionMs - (PLAY_DURATION_BEFORE_END_SEC * 1000);
        if (start < 0) {
            start = 0l;
        }
        return start;
    }

    /**
     * Sets the end position and displays the timestamp text values. The start and end positions
     * of the audio will be re-set, according to the pin value.
     */
    private void updateEndPositionSecs(float endPositionSecs) {
        this.endPositionTimeSecs = endPositionSecs;

        float endPositionMillis = endPositionSecs * 1000;
        float rewindMillis =  audioDurationMillis - endPositionMillis;
        // Anything under 100 ms left to rewind counts as no rewind, and the stored end snaps to
        // the full duration. This also catches an end past the duration, where the value goes
        // negative. With 4050 ms of audio, an end of 3.96 s leaves 90 ms, so the end becomes 4.05
        // s.
        if (rewindMillis < 100) {
            // round up last 0.1 seconds of audio. Manually reset the position.
            rewindMillis = 0f;
            endPositionTimeSecs = audioDurationMillis / 1000f;
            endPositionMillis = audioDurationMillis;
        }

        // Views and the service may not exist yet when this runs, so each is updated only if
        // present. The stored end is applied when the service connects.
        if (rewindText != null) {
            rewindText.setText(rewindText.getContext().getString(R.string.rewind_by_seconds,
                    formatter.format("%.1f", rewindMillis / 1000f)));
        }

        if (timeText != null) {
            timeText.setText(timeText.getContext().getString(R.string.rewind_keep_audio_text,
                    TimeUtils.formatTimeToHHMMSS((int) endPositionSecs)));
        }

        if (playButton != null) {
            playButton.setText(playButton.getContext().getString(R.string
                    .action_play_last_five_seconds, formatter.format("%.1f",
                    getPlaybackDurationSecs(endPositionSecs))));
        }

        // seekFilterToMs and setEndPosition use the end millis after the snap above, truncated to
        // long.
        if (processingService != null) {
            // reset start and end positions.
            processingService.seekFilterToMs(getStartPositionMs((long) endPositionMillis));
            processingService.setEndPosition((long) endPositionMillis);
        }
    }

    private void confirmRewind() {

        Intent intent = new Intent();
        intent.setAction(REWIND_INTENT_ACTION);
        // The extra is float seconds. Receivers registered with REWIND_INTENT_FILTER on the local
        // broadcast manager get it in-process only, and then the dialog closes.
        intent.putExtra(END_POSITION_TIME_SECS, endPositionTimeSecs);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        dismiss();
    }
}
