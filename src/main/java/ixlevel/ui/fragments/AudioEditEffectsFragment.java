/*
 * Offers a scrolling list of audio effects inside AudioEditActivity, with two arcs that scale the
 * chosen effect. Choosing an effect runs onClick, which may stop at a purchase check. Otherwise it
 * resets both arcs to a 1.0 scale and hands the position to the activity, whose returned int
 * decides whether the echo length arc appears. Arc positions from 0 to 100 map linearly onto
 * scales from 0.5 to 2.0, and both scales go to AudioEffectsListener whenever either arc moves.
 * Billing registration follows onStart/onStop, and the banner ad follows pause, resume and
 * destroy.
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
import ixlevel.utils.string.StringFormatter;

public final class AudioEditEffectsFragment extends Fragment implements InAppBillingHelper.Listener,
        HorizontalPickerAdapter.OnItemClickListener {

    private static final float MIN_SCALE = 0.5F;
    private static final float MAX_SCALE = 2.0F;
    /**
     * Positions 0 to 10 are free. onClick checks purchase for 11 and above, and the adapter
     * receives 11 when the pro mark is shown.
     */
    private static final int NUM_OF_FREE_EFFECTS = 10;
    /**
     * Inverse of getScaleFromProgress, truncated toward zero: 1.0 gives (int)(100 * 0.5 / 1.5) =
     * 33, 0.5 gives 0 and 2.0 gives 100.
     */
    private static int getProgressFromScalingFactor(float scale) {
        return (int) (100 * (scale - MIN_SCALE) / (MAX_SCALE - MIN_SCALE));
    }
    /**
     * Linear map from arc progress to scale: 0 gives 0.5, 100 gives 2.0, and 33 gives 0.995, which
     * shows as x 1.0 at one decimal.
     */
    private static float getScaleFromProgress(int progress) {
        return MIN_SCALE + (MAX_SCALE - MIN_SCALE) * progress / 100F;
    }
    private AudioEditActivity activity;
    private Context context;
    private AudioEffectsListener listener;
    private FAnalytics fAnalytics;

    // views
    private TextView instructionTextView;
    private View seekControlsLayout;
    private SeekArc seekArcFactor;
    private View seekEchoLengthContainer;
    private SeekArc seekArcEchoLength;

    private AdViewManager adViewManager;

    /**
     * Twenty-one colors passed to the picker adapter alongside the effects_list names; this
     * adapter constructor takes no icon array.
     */
    private final int[] COLOR_RES = new int[]{R.color.primary, R.color.red_500, R.color.pink_500,
            R.color.purple_500, R.color.deep_purple_500, R.color.indigo_500, R.color.blue_500,
            R.color.teal_500, R.color.green_500, R.color.light_green_500, R.color.lime_500,
            R.color.yellow_500, R.color.amber_500, R.color.orange_500, R.color.deep_orange_500,
            R.color.brown_500, R.color.blue_gray_500, R.color.teal_a_700, R.color.lime_a_500,
            ixlevel.commons.R.color.grey_500, R.color.light_blue_900};

    private TextView seekOneProgress;
    private TextView seekTwoProgress;
    /**
     * Formats the scale labels under the two arcs.
     */
    private final StringFormatter stringFormatter = new StringFormatter();

    private InAppBillingHelper getInAppBillingHelper() {
        return InAppBillingHelper.getInstance(getActivity().getApplicationContext(),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                Globals.getInstance(getActivity()).isPlayServicesAvailable(),
                fAnalytics);
    }

    /**
     * Selection values 1009 to 1015 show the echo length arc; every other value hides it.
     */
    private boolean isEchoBasedFilter(int selection) {
        switch (selection) {
            case 1009:
            case 1010:
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 1015:
                return true;
            default:
                return false;
        }
    }

    /**
     * A 0 from the listener shows only the instruction text. Any other value shows the scaling
     * arcs, with the echo length arc limited to the echo-based values.
     */
    private void updateFilterControls(int selection) {
        if (selection == 0) {
            instructionTextView.setVisibility(View.VISIBLE);
            seekControlsLayout.setVisibility(View.GONE);
        } else {
            instructionTextView.setVisibility(View.GONE);
            seekControlsLayout.setVisibility(View.VISIBLE);
            if (isEchoBasedFilter(selection)) {
                seekEchoLengthContainer.setVisibility(View.VISIBLE);
            } else {
                seekEchoLengthContainer.setVisibility(View.GONE);
            }
        }

        // Rebuilds the options menu for the new selection.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        fAnalytics = Globals.getInstance(context).getFAnalytics();
    }

    @Override
    public void onClick(int position) {
        if (position > NUM_OF_FREE_EFFECTS) {
            if (getInAppBillingHelper().maybeBlockByPurchase(getActivity(), P.ifAllowPro(getContext()))) {
                return;
            }
        }
        // Both arcs go back to progress 33, about 1.0x, before the activity learns the new effect.
        // A new effect therefore starts unscaled rather than keeping the previous one's setting.
        seekArcFactor.setProgress(getProgressFromScalingFactor(1.0F));
        seekArcEchoLength.setProgress(getProgressFromScalingFactor(1.0F));
        // A missing listener leaves the controls in the no-selection state.
        updateFilterControls(listener != null
                ? listener.onAudioEffectsSelectionUpdated(position) : 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be AudioEditActivity, which doubles as AudioEffectsListener; the
        // assignment compiles only because it implements that interface.
        activity = (AudioEditActivity) getActivity();
        listener = activity;
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the editor fragment's layout and overwrites the instruction and arc labels below
        // to fit scaling.
        View view = inflater.inflate(R.layout.audio_edit_editor_fragment, container, false);

        final RecyclerView editorList = (RecyclerView) view.findViewById(R.id.editor_list);
        editorList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        editorList.setAdapter(new HorizontalPickerAdapter(activity.getResources().getStringArray(R.array.effects_list),
                COLOR_RES, this, P.ifShowProMark(getContext()) ? NUM_OF_FREE_EFFECTS + 1 : Integer.MAX_VALUE));
        editorList.setHasFixedSize(true);

        instructionTextView = (TextView) view.findViewById(R.id.text_instruction);
        instructionTextView.setText(R.string.audio_effect_instruction);

        // seek control
        seekControlsLayout = view.findViewById(R.id.seek_controls_layout);
        ((TextView) view.findViewById(R.id.seek_one_text)).setText(R.string.factor_scale);
        seekArcFactor = (SeekArc) view.findViewById(R.id.seek_one);
        // Both arcs report both scales together. The label shows the moved arc's scale with the
        // pattern x %.1f, for example progress 100 as x 2.0.
        seekArcFactor.setOnSeekArcChangeListener(new OnSeekArcChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                listener.onAudioEffectsScalingFactorsUpdated(
                        getScaleFromProgress(seekArcFactor.getProgress()),
                        getScaleFromProgress(seekArcEchoLength.getProgress()));
                seekOneProgress.setText(stringFormatter.format("x %.1f",
                        getScaleFromProgress(seekArcFactor.getProgress())));
            }
        });

        seekEchoLengthContainer = view.findViewById(R.id.seek_two_container);
        ((TextView) view.findViewById(R.id.seek_two_text)).setText(R.string.echo_length_scale);
        seekArcEchoLength = (SeekArc) view.findViewById(R.id.seek_two);
        seekArcEchoLength.setOnSeekArcChangeListener(new OnSeekArcChangeListenerAdapter() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                listener.onAudioEffectsScalingFactorsUpdated(
                        getScaleFromProgress(seekArcFactor.getProgress()),
                        getScaleFromProgress(seekArcEchoLength.getProgress()));
                seekTwoProgress.setText(stringFormatter.format("x %.1f",
                        getScaleFromProgress(seekArcEchoLength.getProgress())));
            }
        });

        seekOneProgress = (TextView) view.findViewById(R.id.seek_one_progress);
        seekTwoProgress = (TextView) view.findViewById(R.id.seek_two_progress);

        updateFilterControls(0);

        // Set up only here. onPause and onResume call it without a null check, while onDestroy and
        // onPremiumStatusUpdated guard against null.
        adViewManager = BannerAdViewManager.adViewManager(view.getContext(),
                P.ifShowAds(getActivity()), getString(R.string.banner_edit_ad_unit_id));
        adViewManager.maybeCreateAd((ViewGroup) view.findViewById(R.id.ad_view_frame));
        adViewManager.maybeLoadAd();
        return view;
    }

    @Override
    public void onDestroy() {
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
        // Saves the status and removes the banner when ads are no longer to be shown; nothing here
        // recreates it.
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
        // Paired with removeListener in onStop, so billing callbacks arrive only while the
        // fragment is started.
        this.getInAppBillingHelper().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getInAppBillingHelper().removeListener(this);
    }

    /**
     * Implemented by AudioEditActivity. Scales arrive already mapped into 0.5 to 2.0. The
     * selection callback returns the value updateFilterControls uses, with 0 meaning no active
     * effect.
     */
    public interface AudioEffectsListener {
        void onAudioEffectsScalingFactorsUpdated(float factor, float echoLength);

        int onAudioEffectsSelectionUpdated(int selection);
    }
}
