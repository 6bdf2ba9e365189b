/*
 * Runs a collapsible panel that previews audio filters through a bound AudioProcessingService and
 * queues background conversion jobs through AudioBackgroundProcessingServiceHelper. The public
 * init finds the views, starts and binds the service, and creates the helper, so it must be called
 * before anything else. Once the binding arrives, this class registers as the service's observer,
 * and onAudioProcessUpdate keeps the play/pause icon and seek bar in step with the service.
 * playAudioFilter with a list stores the file list, index and filter type, which the buttons and
 * apply methods then share. reset unbinds and unregisters when the host is done.
 */
package ixlevel.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.processing.C;
import ixlevel.audio.services.AudioBackgroundProcessingServiceHelper;
import ixlevel.audio.services.AudioProcessObserver;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.SeekBarOnProgressChangedAdapter;
import ixlevel.ui.Utils;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.MyAnimationUtils;
import ixlevel.utils.ui.ToastManager;
import ixlevel.utils.ui.dialogs.DialogUtils;

public class PlaybackController implements AudioProcessObserver {

    /**
     * Set in init and used as the context for drawables, dialogs and the options menu refresh.
     */
    private Activity activity;
    private View layout;

    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView collapseButton;
    private ImageView importButton;
    private  SeekBar seekBar;

    private Listener listener;
    private SeekBar audioFilterSeekBarOne;
    private TextView audioFilterTextOne;
    private View audioFilterControlLineOne;

    /**
     * Set by the public playAudioFilter and set back to 0 by collapseControls, then passed to both
     * the service and the helper.
     */
    private int filterType;
    /**
     * Holds a copy of the caller's list, so later changes to that list do not shift the index.
     */
    private ArrayList<String> audioFilePaths;
    /**
     * The next and previous buttons keep it in range by wrapping, but the starting value from the
     * caller is not checked, so getCurrentAudioFilterPreviewFilePath checks bounds before reading.
     */
    private int audioFilePathIndex;

    /**
     * Becomes true only when the connection delivers the binder, so a reset before that point
     * skips unbindService.
     */
    private boolean isBound;

    /**
     * Starts background processing jobs.
     */
    private AudioBackgroundProcessingServiceHelper processingServiceHelper;

    /**
     * The cast to LocalBinder works only while the service runs in this process. Registering this
     * class as a client is what routes status updates and error codes back to the panel.
     */
    private ServiceConnection processingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioProcessingService.LocalBinder binder = (AudioProcessingService.LocalBinder) service;
            processingService = binder.getService();
            isBound = true;
            processingService.registerClient(PlaybackController.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            processingService = null;
            isBound = false;
        }

    };
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; collapseControls
     * and reset check for null before using it.
     */
    private AudioProcessingService processingService;

    private void bindProcessingService(@NonNull Context context) {
        // Binding is asynchronous: the service arrives later in processingServiceConnection, and
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(new Intent(context, AudioProcessingService.class), processingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindProcessingService(@NonNull Context context) {
        if (isBound) {
            context.unbindService(processingServiceConnection);
            isBound = false;
        }
    }

    /**
     * The seek bar and label come from the optional control line and are null when none was given.
     */
    private void init(Activity activity, final View layout,
                      SeekBar audioFilterSeekBarOne, TextView audioFilterTextOne) {
        this.activity = activity;
        this.audioFilterSeekBarOne = audioFilterSeekBarOne;
        this.audioFilterTextOne = audioFilterTextOne;


        this.layout = layout;
        playPauseButton = (ImageView) layout.findViewById(R.id.play_pause);
        // Picks the action from the service's state: stopped restarts playback from the stored
        // list, paused resumes, and anything else pauses. The icon changes at once, and
        // onAudioProcessUpdate corrects it later.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processingService.isStopped()) {
                    playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_pause_black_24dp));
                    playAudioFilter();

                } else if (processingService.isPaused()) {
                    playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_pause_black_24dp));
                    processingService.resumeFilter(false);

                } else {
                    playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_play_arrow_black_24dp));
                    processingService.pauseFilter();

                }
            }
        });

        nextButton = (ImageView) layout.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioFilePaths != null && !audioFilePaths.isEmpty()) {
                    // Wraps forward, so with three files index 2 becomes 0.
                    audioFilePathIndex = (audioFilePathIndex + 1) % audioFilePaths.size();
                }
                // Runs even when the list is empty, so the user still gets the no-audio toast.
                playAudioFilter();
            }
        });

        previousButton = (ImageView) layout.findViewById(R.id.previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioFilePaths != null && !audioFilePaths.isEmpty()) {
                    audioFilePathIndex--;

                    // Wraps backward, so with three files index 0 becomes 2. With no list the
                    // index is kept and playAudioFilter shows the no-audio toast.
                    if (audioFilePathIndex < 0) {
                        audioFilePathIndex = audioFilePaths.size() - 1;
                    }
                }

                playAudioFilter();
            }
        });

        collapseButton = (ImageView) layout.findViewById(R.id.collapse);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseControls();
            }
        });

        importButton = (ImageView) layout.findViewById(R.id.import_audio);
        // Writes the current preview file to a unique .wav path in the app's audio directory,
        // passing 14 as the file type.
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = getCurrentAudioFilterPreviewFilePath();
                String output = FileUtils.getUniqueFilePath(Globals.getInstance(activity).audioFileDirPath,
                        FileUtils.getFileNameWithoutExt(input), ".wav");
                applyConvert(input, output, 14);
            }
        });

        seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
        // A range of 0 to 100 makes progress a percentage, which matches the calculation in
        // onAudioProcessUpdate.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBarOnProgressChangedAdapter() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean wasFromUser) {
                // onAudioProcessUpdate also calls setProgress, but those calls arrive with
                // wasFromUser false, so only user drags seek and status updates are not fed back
                // to the service.
                if (wasFromUser) {
                    processingService.seekFilter(progress);
                }
            }
        });

        // Starting the service before binding keeps it running independently of this binding, so
        // it is not torn down when reset unbinds.
        Intent intent = new Intent(activity, AudioProcessingService.class);
        activity.startService(intent);
        bindProcessingService(activity);

        // The helper is kept for the apply methods and for reset.
        processingServiceHelper = AudioBackgroundProcessingServiceHelper.audioBackgroundProcessingServiceHelper(activity);
        processingServiceHelper.init();

        //for processing with audio files
        if (audioFilterSeekBarOne != null) {
            // Sends the slider value to the service on every user change, so the preview follows
            // the slider live.
            audioFilterSeekBarOne.setOnSeekBarChangeListener(new SeekBarOnProgressChangedAdapter() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean wasFromUser) {
                    if (wasFromUser) {
                        adjustAudioFilter();
                    }
                }
            });
        }
    }

    /**
     * Stops the current processing first, then restarts it with the whole list, the current index
     * and filterType, and pushes the slider value through adjustAudioFilter. invalidateOptionsMenu
     * makes the activity rebuild its menu.
     */
    private void playAudioFilter() {
        processingService.stopFilter();
        if (audioFilePaths != null && !audioFilePaths.isEmpty()) {

            processingService.startFilter(audioFilePaths, audioFilePathIndex, filterType, true);
            adjustAudioFilter();
            activity.invalidateOptionsMenu();
        } else {
            ToastManager.getInstance().showShortToast(playPauseButton.getContext(), R.string.error_no_audio);
        }
    }

    /**
     * Does nothing without a control line, since its seek bar and label are only non-null when a
     * control line was passed to init.
     */
    private void setInitProgress(int resId, int prog, int profMin, int progMax) {
        if (audioFilterControlLineOne != null) {
            audioFilterTextOne.setText(resId);

            audioFilterSeekBarOne.setProgress(prog);

            MyAnimationUtils.expand(audioFilterControlLineOne);

        }
    }

    /**
     * Adjusts audio filter parameters
     */
    @Deprecated
    public void adjustAudioFilter() {
        processingService.adjustAudioFilter(audioFilterSeekBarOne == null ? 0.0F : audioFilterSeekBarOne.getProgress());
    }

    @Deprecated
    public void applyAudioFilter(String fileOut) {
        ArrayList<String> files;
        // Filter types 2 and 3 receive the whole list; every other type receives only the file at
        // the current index.
        if (filterType == 3 ||
                filterType == 2) {

            files = audioFilePaths;
        } else {
            files = new ArrayList<>(1);
            files.add(audioFilePaths.get(audioFilePathIndex));
        }
        // Sends 0 when there is no control line, as adjustAudioFilter does.
        if (processingServiceHelper.applyAudioFilter(filterType, files, fileOut, audioFilterSeekBarOne == null ? 0.0F : audioFilterSeekBarOne.getProgress())) {
            Snackbar.make(layout, R.string.procesing_started_in_bg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps each input in a one-element list so the helper receives one job per file, paired with
     * filesOut by position. The loop length comes from filesIn.
     */
    public void applyBatchConvert(List<String> filesIn, List<String> filesOut, int fileType) {
        ArrayList<ArrayList<String>> files = new ArrayList<>();
        for (int i = 0, n = filesIn.size(); i < n; i++) {
            ArrayList<String> file = new ArrayList<>(1);
            file.add(filesIn.get(i));
            files.add(file);
        }
        if (processingServiceHelper.applyBatchAudioFilter(fileType, files, filesOut)) {
            Snackbar.make(layout, R.string.procesing_started_in_bg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues one conversion and shows the Snackbar only when the helper returns true.
     */
    public void applyConvert(String input, String output, int fileType) {
        ArrayList<String> files = new ArrayList<>(1);
        files.add(input);
        if (processingServiceHelper.applyAudioFilter(fileType, files, output)) {
            Snackbar.make(layout, R.string.procesing_started_in_bg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops playback, clears the filter type, hides the panel with an animation and collapses the
     * parameter line if one exists.
     */
    public void collapseControls() {
        if (processingService != null) {
            processingService.stopFilter();
        }
        filterType = 0;
        setVisible(false);

        if (audioFilterControlLineOne != null) {
            MyAnimationUtils.collapse(audioFilterControlLineOne);

        }
    }

    @NonNull
    public List<String> getCurrentAudioFilterFilePaths() {
        return processingServiceHelper.getCurrentProcessingPaths();
    }

    @NonNull
    public String getCurrentAudioFilterPreviewFilePath() {
        // Returns the empty string when there is no list or the index is out of range; for
        // example, index 3 with three files fails the last check.
        if (audioFilePathIndex >= 0 && audioFilePaths != null && !audioFilePaths.isEmpty() &&
                audioFilePathIndex < audioFilePaths.size()) {

            return audioFilePaths.get(audioFilePathIndex);
        }
        return "";
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Stores the control line first, because the private init and setInitProgress read it. When no
     * line is given, both parameter views are passed as null.
     */
    public void init(@NonNull Activity activity, @NonNull View layout, @Nullable View audioFilterControlLineOne) {
        this.audioFilterControlLineOne = audioFilterControlLineOne;
        this.init(activity, layout,
                this.audioFilterControlLineOne == null ? null : (SeekBar) audioFilterControlLineOne.findViewById(R.id.audio_adjust_seekbar1),
                this.audioFilterControlLineOne == null ? null : (TextView) audioFilterControlLineOne.findViewById(R.id.audio_adjust_text1));
    }

    public boolean isVisible() {
        // An INVISIBLE or GONE layout both count as not visible.
        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Receives status updates from the {@link AudioProcessingService}.
     */
    @Override
    public void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status) {
        // Passes any exception carried in the status on for display before the views are updated.
        Utils.maybeShowError(status.exception, activity);
        if (status.isStopped) {
            playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_play_arrow_black_24dp));
            seekBar.setProgress(0);
        } else {
            if (status.isPaused) {
                playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_play_arrow_black_24dp));
            } else {
                playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_pause_black_24dp));
            }
            // Guards the division; for example, position 1500 with duration 6000 gives a seek bar
            // progress of 25.
            if (status.duration <= 0) {
                seekBar.setProgress(0);
            } else {
                seekBar.setProgress(status.position * 100 / status.duration);
            }
        }
    }

    @Override
    @MainThread
    public void onProcessError(int error) {
        Assertion.assertMainThread();
        // Shows no dialog once the activity is gone or finishing; error codes without a case are
        // ignored.
        if (activity == null || activity.isFinishing()) return;
        switch (error) {
            case C.Error.IO_ERROR:
                DialogUtils.displayError(activity, ixlevel.play.R.string.error_title, R.string.error_io);
                break;
            case C.Error.FORMAT_NOT_SUPPORTED:
                DialogUtils.displayError(activity, ixlevel.play.R.string.error_title, R.string.error_format_not_supported);
                break;
            case C.Error.NO_AUDIO_FOCUS:
                DialogUtils.displayError(activity, ixlevel.play.R.string.error_title, R.string.error_audio_focus);
                break;
        }
    }

    public void playAudioFilter(ArrayList<String> audioFilePaths, int audioFilePathIndex, int filterType) {
        this.audioFilePaths = new ArrayList<>(audioFilePaths);
        this.audioFilePathIndex = audioFilePathIndex;
        this.filterType = filterType;

        // Configures the parameter line for the filter type: type 0 collapses it, each listed type
        // sets a label and a starting slider value and expands it, and unlisted types leave it as
        // it is. For example, type 4 shows the echo length label with the slider at 4.
        switch (filterType) {
            case 0:
                if (audioFilterControlLineOne != null) {
                    MyAnimationUtils.collapse(audioFilterControlLineOne);
                }
                break;
            case 2:
            case 3:
                setInitProgress(R.string.factor, 20, 0, -1);
                break;
            case 4:
                setInitProgress(R.string.echo_length, 4, R.string.factor, 50);
                break;
            case 5:
                setInitProgress(R.string.factor, 25, 0, -1);
                break;
            case 6:
                setInitProgress(R.string.factor, 10, 0, -1);
                break;
            case 7:
                setInitProgress(R.string.factor, 25, 0, -1);
                break;
            case 8:
                setInitProgress(R.string.factor, 10, 0, -1);
                break;
        }
        // Starts playback, which also sends the new slider value to the service.
        playAudioFilter();
    }

    /**
     * Unbinding does not clear processingService, because onServiceDisconnected is not called for
     * a normal unbind, so the service still receives the unregister call.
     */
    public void reset(Context context) {
        unbindProcessingService(context);
        if (processingService != null) {
            processingService.unregisterClient(this);
        }
        processingServiceHelper.reset();
    }

    public void setHideable(boolean isHideable) {
        // GONE removes the button from the layout rather than leaving an empty gap.
        collapseButton.setVisibility(isHideable ? View.VISIBLE : View.GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSupportImport(boolean supportImport) {
        importButton.setVisibility(supportImport ? View.VISIBLE : View.GONE);
    }

    public void setSupportNextPrev(boolean supportNextPrev) {
        nextButton.setVisibility(supportNextPrev ? View.VISIBLE : View.GONE);
        previousButton.setVisibility(supportNextPrev ? View.VISIBLE : View.GONE);
    }

    public void setVisible(boolean visible) {
        // Returns early when the panel is already in the requested state. A panel that is
        // INVISIBLE matches neither check, so it always animates.
        if ((layout.getVisibility() == View.VISIBLE) && visible ||
                (layout.getVisibility() == View.GONE) && !visible) {
            return;
        }
        if (visible) {
            MyAnimationUtils.expand(layout, new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animator) {
                    if (listener != null) {
                        listener.onControllerShown();
                    }
                }
            });
        } else {
            MyAnimationUtils.collapse(layout, new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animator) {
                    // Setting GONE at the end of the animation lets isVisible report false and
                    // makes a second hide call return early.
                    layout.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onControllerDismissed();
                    }
                }
            });
        }
    }

    /**
     * Both callbacks fire only after the expand or collapse animation ends.
     */
    public interface Listener {
        void onControllerDismissed();

        void onControllerShown();
    }

}
