/*
 * Hosts the audio editor's tool picker and its two arc controls inside AudioEditActivity. Tapping
 * a tool in the horizontal list calls onClick. onClick may stop at a purchase check; otherwise it
 * sets the arc range and default for that tool and reports the position to the activity through
 * AudioEditorListener. The int the activity returns decides which controls are shown, and moving
 * either arc sends both arc values back to the activity. Billing listener registration follows
 * onStart/onStop, and the banner ad follows the fragment's pause, resume and destroy.
 */
package ixlevel.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.triggertrap.seekarc.OnSeekArcChangeListenerAdapter;
import com.triggertrap.seekarc.SeekArc;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.play.ads.BannerAdViewManager;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.adapters.HorizontalPickerAdapter;
import ixlevel.utils.assertion.Assertion;

public final class AudioEditEditorFragment extends Fragment implements InAppBillingHelper.Listener,
        HorizontalPickerAdapter.OnItemClickListener {

    /**
     * Colors and icons are parallel arrays of nine entries each, one per tool position that
     * onClick handles (0 to 8). Both go to HorizontalPickerAdapter together with the editor_list
     * names.
     */
    private static final int[] COLOR_RES = new int[]{
            R.color.primary,
            R.color.darkcyan,
            R.color.cadetblue,
            R.color.deepskyblue,
            R.color.steelblue,
            R.color.deep_purple_500,
            R.color.indigo_500,
            R.color.green_500,
            R.color.amber_500
    };

    private static final int[] ICON_RES = new int[]{0, R.drawable.ic_action_echo,
            R.drawable.ic_action_pitch, R.drawable.ic_action_pace, R.drawable.ic_action_resample,
            R.drawable.ic_action_volume, R.drawable.ic_action_toggle_radio_button_on,
            R.drawable.ic_action_toggle_radio_button_off,
            R.drawable.ic_record_voice_over_white_32dp
    };
    /**
     * Positions 0 to 2 skip the purchase check in onClick; any higher position must first get past
     * maybeBlockByPurchase.
     */
    private static final int NUM_OF_FREE_EDIT_TOOLS = 2;
    private AudioEditActivity activity;
    private Context context;
    /**
     * Last position accepted by onClick, kept so onAudioFileUpdate can reapply that tool's arc
     * defaults.
     */
    private int currentEditorPosition;
    /**
     * Set to the host activity in onCreate. The arc callbacks call it without a null check, while
     * onClick falls back to selection 0 when it is null.
     */
    private AudioEditorListener listener;
    // views
    private TextView instructionTextView;
    private View seekControlsLayout;
    private SeekArc seekArcFactor;
    private View seekEchoLengthContainer;
    private SeekArc seekArcEchoLength;
    private FAnalytics fAnalytics;
    private TextView seekOneProgress;
    private TextView seekTwoProgress;
    private TextView seekOneText;

    private AdViewManager adViewManager;

    /**
     * Fetches the helper through InAppBillingHelper.getInstance on every call rather than holding
     * it in a field. It depends on getActivity() being non-null and on fAnalytics, which onAttach
     * sets.
     */
    private InAppBillingHelper getInAppBillingHelper() {
        return InAppBillingHelper.getInstance(getActivity().getApplicationContext(),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                Globals.getInstance(getActivity()).isPlayServicesAvailable(),
                fAnalytics);
    }

    /**
     * Selection is the value returned by the listener, not the picker position. 0 shows only the
     * instruction text. Any other value shows the arc controls, reveals the second (echo length)
     * arc only for 4, and labels the first arc as a duration for 15 or 16 and as a factor
     * otherwise.
     */
    private void updateFilterControls(int selection) {
        if (selection == 0) {
            instructionTextView.setVisibility(View.VISIBLE);
            seekControlsLayout.setVisibility(View.GONE);
        } else {
            instructionTextView.setVisibility(View.GONE);
            seekControlsLayout.setVisibility(View.VISIBLE);
            if (selection == 4) {
                seekEchoLengthContainer.setVisibility(View.VISIBLE);
            } else {
                seekEchoLengthContainer.setVisibility(View.GONE);
            }
            switch (selection) {
                case 15:
                case 16:
                    seekOneText.setText(R.string.duration);
                    break;
                default:
                    seekOneText.setText(R.string.factor);
                    break;
            }
        }

        // Rebuilds the options menu so it can reflect the new selection.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // fAnalytics must be set before getInAppBillingHelper is used, which onStart does after
        // attach.
        fAnalytics = Globals.getInstance(context).getFAnalytics();
    }

    /**
     * Replays the current tool through onClick, resetting its arc defaults. For cases 6 and 7 this
     * recomputes the range from the current audio duration, and positions above 2 pass the
     * purchase check again.
     */
    public void onAudioFileUpdate() {
        onClick(currentEditorPosition);
    }

    @Override
    public void onClick(int currentEditorPosition) {
        // A blocked purchase returns before currentEditorPosition or the arcs change, so the
        // previous tool stays selected.
        if (currentEditorPosition > NUM_OF_FREE_EDIT_TOOLS) {
            if (getInAppBillingHelper().maybeBlockByPurchase(getActivity(), P.ifAllowPro(getContext()))) {
                return;
            }
        }

        this.currentEditorPosition = currentEditorPosition;
        // Each tool gets a 0 to 100 range with its own default, except 6 and 7, whose range
        // follows the audio length; echo also resets the second arc to 4.
        switch (currentEditorPosition) {
            case 0:
                break;
            case 1: // Echo
                seekArcFactor.setMax(100);
                seekArcFactor.setProgress(50);
                seekArcEchoLength.setProgress(4);
                break;
            case 2: // Pitch
                seekArcFactor.setMax(100);
                seekArcFactor.setProgress(25);
                break;
            case 3: // Pace
                seekArcFactor.setMax(100);
                seekArcFactor.setProgress(10);
                break;
            case 4: // Resample
                seekArcFactor.setMax(100);
                seekArcFactor.setProgress(25);
                break;
            case 5: // Volume
                seekArcFactor.setMax(100);
                seekArcFactor.setProgress(10);
                break;
            case 6:
            case 7:
                // range scaled to the audio duration in tenths of a second
                final long audioDurationMillis = activity.getAudioDurationMillis();
                // One step is 100 ms, capped at 300 steps (30 s), with a default of at most 50
                // steps (5 s). For 12,000 ms the max is 120 and progress 50; for 45,000 ms the max
                // is 300 and progress 50; under 100 ms both are 0. Both values are at most 300, so
                // the int casts cannot overflow.
                final long seekMax = Math.min(300, audioDurationMillis / 100);
                final long seekProgress = Math.min(50, audioDurationMillis / 100);
                seekArcFactor.setMax((int) seekMax);
                seekArcFactor.setProgress((int) seekProgress);
                break;
            case 8:
                seekArcFactor.setMax(100);
                seekArcFactor.setProgress(35);
                break;
            // Positions outside 0 to 8 reach the assertion but still fall through to
            // updateFilterControls below.
            default:
                Assertion.shouldNeverReachHere("clicked invalid position: " + currentEditorPosition);
        }

        // Without a listener the controls fall back to the instruction-only state of selection 0.
        updateFilterControls(listener != null ? listener.onAudioEditorSelectionUpdated(currentEditorPosition) : 0);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be AudioEditActivity, which also serves as the AudioEditorListener; any
        // other host fails this cast.
        activity = (AudioEditActivity) getActivity();
        listener = activity;
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_edit_editor_fragment, container, false);

        RecyclerView editorList;
        editorList = (RecyclerView) view.findViewById(R.id.editor_list);
        editorList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        final HorizontalPickerAdapter adapter;
        // The last argument is 3 when ifShowProMark holds, which is the first position onClick
        // gates behind purchase. Otherwise it is Integer.MAX_VALUE, which no position reaches.
        adapter = new HorizontalPickerAdapter(activity.getResources().getStringArray(R.array.editor_list),
                COLOR_RES, ICON_RES, this,
                P.ifShowProMark(getContext()) ? NUM_OF_FREE_EDIT_TOOLS + 1 : Integer.MAX_VALUE);
        editorList.setAdapter(adapter);
        editorList.setHasFixedSize(true);

        instructionTextView = (TextView) view.findViewById(R.id.text_instruction);

        // seek control
        seekControlsLayout = view.findViewById(R.id.seek_controls_layout);
        seekArcFactor = (SeekArc) view.findViewById(R.id.seek_one);
        // Either arc change sends both current arc values, so the activity always sees the factor
        // and echo length as a pair; only the moved arc's label is updated.
        seekArcFactor.setOnSeekArcChangeListener(new OnSeekArcChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                listener.onAudioEditorFactorsUpdated(
                        seekArcFactor.getProgress(), seekArcEchoLength.getProgress());
                seekOneProgress.setText(String.valueOf(progress));
            }
        });

        seekEchoLengthContainer = view.findViewById(R.id.seek_two_container);
        seekArcEchoLength = (SeekArc) view.findViewById(R.id.seek_two);
        seekArcEchoLength.setOnSeekArcChangeListener(new OnSeekArcChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                listener.onAudioEditorFactorsUpdated(
                        seekArcFactor.getProgress(), seekArcEchoLength.getProgress());
                seekTwoProgress.setText(String.valueOf(progress));
            }
        });

        seekOneProgress = (TextView) view.findViewById(R.id.seek_one_progress);
        seekTwoProgress = (TextView) view.findViewById(R.id.seek_two_progress);
        seekOneText = (TextView) view.findViewById(R.id.seek_one_text);

        // Starts in the no-selection state: instruction shown, arcs hidden.
        updateFilterControls(0);

        // The ad manager is only created here. onPause and onResume use it without a null check,
        // so they rely on the view having been created.
        adViewManager = BannerAdViewManager.adViewManager(getActivity(),
                P.ifShowAds(getActivity()), getString(R.string.banner_edit_ad_unit_id));
        adViewManager.maybeCreateAd((ViewGroup) view.findViewById(R.id.ad_view_frame));
        adViewManager.maybeLoadAd();

        return view;
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onCreateView ran.
        if (adViewManager != null) {
            adViewManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adViewManager.onPause();
        super.onPause();
    }

    @Override
    public void onPremiumStatusUpdated(boolean isPremium) {
        // Stores the new status, then tears the banner down once ads should no longer show;
        // nothing here recreates it when ads turn back on.
        P.setPremiumStatus(context, isPremium);

        if (adViewManager != null && (!P.ifShowAds(context))) {
            adViewManager.destroy();
        }
    }

    @Override
    public void onPurchaseStarted() {

    }

    @Override
    public void onResume() {
        super.onResume();
        adViewManager.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so premium updates reach this fragment
        // only while it is started.
        this.getInAppBillingHelper().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getInAppBillingHelper().removeListener(this);
    }

    /**
     * Implemented by the host activity. Factors receive raw arc progress values widened to float.
     * The selection callback maps a picker position to the value updateFilterControls reads, with
     * 0 meaning no active tool.
     */
    public interface AudioEditorListener {
        void onAudioEditorFactorsUpdated(float factor, float echoLevel);

        int onAudioEditorSelectionUpdated(int selection);
    }

}
