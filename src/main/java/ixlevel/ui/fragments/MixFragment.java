/*
 * Lets the user pick two audio files and mix them: a left list shows saved recordings, a right
 * list shows either built-in preset assets or the same recordings, and each pick goes to a
 * PlaybackController that previews the pair and later writes the mix to a WAV file. A CursorLoader
 * started in onActivityCreated fills one shared recording list that both child list fragments are
 * built on. onSourceSelected swaps the right-hand fragment and clears the right pick.
 * selectedAudioPaths holds left at index 0 and right at index 1, and saving is refused until both
 * are set. The ad banner and a billing listener follow resume, pause and destroy.
 */
package ixlevel.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.play.ads.BannerAdViewManager;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.adapters.BackgroundAudioAdapter;
import ixlevel.ui.views.PlaybackController;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.EnterFileNameCallback;
import ixlevel.utils.ui.ToastManager;
import ixlevel.utils.ui.dialogs.DialogUtils;

public class MixFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, InAppBillingHelper.Listener {

    // presets
    private static final String[] ASSETS= new String[]{
            "embraced.aac",
            "herewithyou.aac",
            "naturalbeauty.aac",
            "nightwalk.aac",
            "repeat.aac",
            "lovingyou.aac"
    };

    /**
     * Recordings found by the loader. The same list object is handed to the left fragment and, in
     * recordings mode, to the right one, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final ArrayList<BackgroundAudioAdapter.BackgroundAudio> audioRecordingList;
    /**
     * Built once in the constructor with one entry per ASSETS name, so the preset list has exactly
     * as many rows as that array.
     */
    private final ArrayList<BackgroundAudioAdapter.BackgroundAudio> presetAudioList;
    /**
     * Two slots: index 0 is the left pick and index 1 the right pick, with null meaning nothing is
     * chosen on that side. The whole list is passed to the playback controller.
     */
    private final ArrayList<String> selectedAudioPaths;
    /**
     * Created with the fragment, initialised against the view in onCreateView and reset in
     * onDestroyView, so one controller object serves each view the fragment creates.
     */
    private final PlaybackController playbackController;

    private ViewGroup rootView;
    private FragmentManager childFragmentManager;
    private BackgroundAudioFragment leftFragment;
    private BackgroundAudioFragment rightAudioFragment;

    /**
     * Right-hand source last applied by onSourceSelected: 0 builds the right list from presets and
     * 1 from recordings. onLoadFinished refreshes the right list only when this is 1.
     */
    private int currentChoice;
    /**
     * Source of the right-hand pick, updated on every right pick.
     */
    private int backgroundAudioSource;

    private AdViewManager adViewManager;

    private Context context;
    private FAnalytics fAnalytics;

    /**
     * Both slots are pre-filled with null because the capacity of 2 alone leaves the list empty,
     * and set(0) or set(1) in onAudioSelected would then throw IndexOutOfBoundsException.
     */
    public MixFragment() {
        audioRecordingList = new ArrayList<>();
        selectedAudioPaths = new ArrayList<>(2);
        selectedAudioPaths.add(null);
        selectedAudioPaths.add(null);

        presetAudioList = new ArrayList<>();
        playbackController = new PlaybackController();

        for (int i = 0; i < ASSETS.length; i++) {
            // Presets get source 0 and a fixed 44100 sample rate, while recordings from the loader
            // get source 1 and the rate stored in their row; onAudioSelected branches on that
            // source value.
            presetAudioList.add(new BackgroundAudioAdapter.BackgroundAudio(ASSETS[i], 0, 44100));
        }
    }

    /**
     * Looked up on every call rather than cached. onResume adds and onPause removes this fragment
     * through separate calls, so the removal only matches if getInstance returns the same helper
     * each time.
     */
    private InAppBillingHelper getInAppBillingHelper() {
        return InAppBillingHelper.getInstance(getActivity().getApplicationContext(), "YOUR_PLAY_LICENSE_KEY",
                Globals.getInstance(getActivity()).isPlayServicesAvailable(), fAnalytics);
    }

    /**
     * Sets error to none, so successful and failed save clicks share one event name and both carry
     * an error field.
     */
    private void logMixMenuClickProceed(boolean usingCustomName) {
        Bundle extra = new Bundle(2);
        extra.putString("error", "none");
        extra.putBoolean("is_using_custom_name", usingCustomName);
        fAnalytics.logEvent("mix_save_menu_item_click", extra);
    }

    private void logMixMenuClickWithError(String error) {
        Bundle extra = new Bundle(1);
        extra.putString("error", error);
        fAnalytics.logEvent("mix_save_menu_item_click", extra);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 delivers its cursor to onLoadFinished, which writes into leftFragment, so that
        // fragment has to exist by then.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onPremiumStatusUpdated, which arrives through the billing listener rather than
        // a lifecycle call.
        this.context = context;
        fAnalytics = Globals.getInstance(context).getFAnalytics();
    }

    /**
     * Stores the pick in the slot of the side that raised it (anything other than leftFragment
     * counts as right) and restarts the preview. With both slots filled the call passes 0 and then
     * 2 if the right pick has source 0 or 3 otherwise. A lone left pick passes 0, 0. A lone right
     * pick passes 1 and then 100 in presets mode or 0 in recordings mode.
     */
    public void onAudioSelected(@NonNull BackgroundAudioFragment fragment,
                                @NonNull BackgroundAudioAdapter.BackgroundAudio backgroundAudio) {
        if (fragment == leftFragment) {
            selectedAudioPaths.set(0, backgroundAudio.getFilePath());

            if (selectedAudioPaths.get(1) == null) {
                playbackController.playAudioFilter(selectedAudioPaths, 0, 0);
            } else {
                playbackController.playAudioFilter(selectedAudioPaths, 0, backgroundAudioSource == 0 ? 2 : 3);
            }
        } else {
            selectedAudioPaths.set(1, backgroundAudio.getFilePath());
            // Remembered so that a later left pick can choose the mixed-preview argument from the
            // right pick's source.
            backgroundAudioSource = backgroundAudio.getSource();

            if (selectedAudioPaths.get(0) == null) {
                if (currentChoice == 0) {
                    playbackController.playAudioFilter(selectedAudioPaths, 1, 100);
                } else {
                    playbackController.playAudioFilter(selectedAudioPaths, 1, 0);
                }
            } else {
                playbackController.playAudioFilter(selectedAudioPaths, 0, backgroundAudioSource == 0 ? 2 : 3);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every row with no filter or sort order; rows whose files are missing are dropped
        // later in onLoadFinished.
        return new CursorLoader(getActivity(),
                RecordingDatabaseProvider.CONTENT_URI,
                RecordingDatabase.DATABASE_COLUMNS,
                null, null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mix_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called and the source and save actions do
        // not appear.
        setHasOptionsMenu(true);

        // The cast needs the host to be a MainActivity, and the action bar is set up from this
        // fragment's own toolbar.
        MainActivity activity = (MainActivity) getActivity();

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_audio_mix, container, false);
        activity.setUpActionBar((Toolbar) rootView.findViewById(R.id.toolbar), R.string.side_drawer_mix);

        playbackController.init(activity, rootView.findViewById(R.id.playback_control),
                rootView.findViewById(R.id.audio_adjust));
        playbackController.setHideable(false);
        playbackController.setSupportNextPrev(false);
        playbackController.setSupportImport(false);

        // The left pane is recreated on each onCreateView and is always built on
        // audioRecordingList.
        childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        leftFragment = BackgroundAudioFragment.createFragment(audioRecordingList);
        fragmentTransaction.replace(R.id.fragment_container_left, leftFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Builds the right pane from the stored source choice. This call must come after
        // childFragmentManager is assigned, because onSourceSelected begins a transaction on it.
        onSourceSelected(P.getBackgroundAudioSource(getActivity()));

        adViewManager = BannerAdViewManager.adViewManager(rootView.getContext(), P.ifShowAds(getActivity()),
                getString(R.string.banner_ad_unit_id));
        adViewManager.maybeCreateAd((ViewGroup) rootView.findViewById(R.id.ad_view_frame));
        adViewManager.maybeLoadAd();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Null-checked because onDestroy can run for a fragment whose view was never created.
        if (adViewManager != null) {
            adViewManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and clears the controller with the view, so a new onCreateView re-initialises it
        // against fresh views.
        playbackController.reset(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, @Nullable Cursor cursor) {
        // Clearing in place keeps the list object the child fragments hold; a reload that finds no
        // rows leaves it empty.
        audioRecordingList.clear();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                BackgroundAudioAdapter.BackgroundAudio audio;
                // column 2 holds the file path, column 6 the sample rate
                String path = cursor.getString(2);

                // Skips rows whose file no longer exists on disk, so a deleted file never appears
                // as a pick.
                if (new File(path).exists()) {
                    // Source 1 marks a recording, in contrast to the source 0 that presets get.
                    audio = new BackgroundAudioAdapter.BackgroundAudio(path,
                            1,
                            cursor.getInt(6));
                    audioRecordingList.add(audio);
                }

            } while (cursor.moveToNext());
        }

        // The left list is always refreshed. The right list is refreshed only in recordings mode,
        // because in presets mode it shows presetAudioList.
        leftFragment.updateData(audioRecordingList);

        if (currentChoice == 1) {
            rightAudioFragment.updateData(audioRecordingList);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cleared so the lists hold no rows taken from a cursor that is being released.
        audioRecordingList.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_background_source:
                fAnalytics.logEvent("audio_source_menu_item_click");
                // The dialog opens on the current source. A choice stores the new value, rebuilds
                // the right pane and logs the choice; a value other than 0 or 1 logs the event
                // with an empty bundle.
                DialogUtils.showSingleChoiceList(getActivity(),
                        R.string.background_audio_dialog_title,
                        R.array.background_audio_source_array,
                        P.getBackgroundAudioSource(getActivity()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                P.setBackgroundAudioSource(getActivity(), which);
                                onSourceSelected(which);
                                dialog.dismiss();

                                Bundle bundle = new Bundle(1);

                                switch (which) {
                                    case 0:
                                        bundle.putString("mix_audio_source_selection_choice",
                                                "presets");
                                        break;
                                    case 1:
                                        bundle.putString("mix_audio_source_selection_choice",
                                                "recordings");
                                        break;
                                }

                                fAnalytics.logEvent("mix_audio_source_selection", bundle);
                            }
                        });
                return true;
            case R.id.action_save:
                // A mix needs both sides, so a missing pick shows a snackbar and logs the same
                // message as the error instead of saving.
                if (selectedAudioPaths.get(0) == null || selectedAudioPaths.get(1) == null) {
                    Snackbar.make(rootView, R.string.no_audio_to_mix, Snackbar.LENGTH_LONG).show();
                    logMixMenuClickWithError(rootView.getResources().getString(R.string.no_audio_to_mix));
                    return true;
                }

                final Globals globals = Globals.getInstance(getActivity());

                // Either asks the user for a file name in the audio directory or builds a name
                // from the current time; both paths end in applyAudioFilter with a .wav path.
                if (P.getIfEnterName(getActivity())) {
                    DialogUtils.enterNameDialog(getActivity(),
                            globals.audioFileDirPath,
                            ".wav",
                            new EnterFileNameCallback() {
                                @Override
                                public void onNameCancalled() {
                                    ToastManager.getInstance().showShortToast(getActivity(),
                                            R.string.operation_cancel);
                                    logMixMenuClickWithError(rootView.getResources()
                                            .getString(R.string.operation_cancel));
                                }

                                @Override
                                public void onNameEntered(String outputFilePath, String outputFileName) {
                                    // Only this branch writes the mix; cancelling the dialog just
                                    // shows a toast and logs the cancel text as the error.
                                    playbackController.applyAudioFilter(outputFilePath);
                                    logMixMenuClickProceed(true);
                                }
                            });
                } else {
                    // Made unique within the audio directory, so repeated saves in the same second
                    // do not overwrite an earlier file.
                    String outputFilePath = FileUtils.getUniqueFilePath(
                            globals.audioFileDirPath,
                            TimeUtils.getCurrentTimeStringForFileName(),
                            ".wav");
                    playbackController.applyAudioFilter(outputFilePath);
                    logMixMenuClickProceed(false);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Unlike onDestroy, this uses adViewManager without a null check, so it relies on
        // onCreateView having run first.
        adViewManager.onPause();
        super.onPause();
        // Pairs with addListener in onResume, so premium updates reach this fragment only while it
        // is resumed.
        getInAppBillingHelper().removeListener(this);
    }

    @Override
    public void onPurchaseStarted() {}

    @Override
    public void onPremiumStatusUpdated(boolean isPremium) {
        // After storing the new status, the banner is destroyed as soon as ads are no longer to be
        // shown.
        P.setPremiumStatus(context, isPremium);

        if (adViewManager != null && !P.ifShowAds(context)) {
            adViewManager.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adViewManager.onResume();
        getInAppBillingHelper().addListener(this);
    }

    /**
     * Replaces the right pane with a list for the chosen source. Slot 1 is then cleared so a pick
     * from the old list cannot be mixed under the new source, while slot 0 is kept.
     */
    public void onSourceSelected(int source) {
        currentChoice = source;
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        if (currentChoice == 0) {
            rightAudioFragment = BackgroundAudioFragment.createFragment(presetAudioList);
        } else if (currentChoice == 1) {
            rightAudioFragment = BackgroundAudioFragment.createFragment(audioRecordingList);
        }

        fragmentTransaction.replace(R.id.fragment_container_right, rightAudioFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        selectedAudioPaths.set(1, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every onStart, so returning to the screen counts as a new impression.
        fAnalytics.logEvent("screen_impression_mix");
    }
}
