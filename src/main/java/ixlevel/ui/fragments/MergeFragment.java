/*
 * Lists the stored recordings in a drag-sortable, checkable list and merges two or more checked
 * ones into a new .wav file through a background processing helper. onAttach keeps the context and
 * analytics, onCreate prepares the processing helper, and onCreateView inflates the layout, the
 * empty-state buttons and the banner ad. onActivityCreated binds the adapter and starts the cursor
 * loader. onLoadFinished then fills audioList, which the adapter and the drop listener share.
 * onCreateLoader reads views set in onCreateView and listView set in onActivityCreated, so both
 * must run before initLoader.
 */
package ixlevel.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.audio.services.AudioBackgroundProcessingServiceHelper;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.play.ads.BannerAdViewManager;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.adapters.MovableAudioRecordingAdapter;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.EnterFileNameCallback;
import ixlevel.utils.ui.ToastManager;
import ixlevel.utils.ui.dialogs.DialogUtils;

/**
 * Acts as the loader callbacks for the recordings cursor and as a billing listener, registered in
 * onResume and removed in onPause.
 */
public class MergeFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, InAppBillingHelper.Listener {
    private View emptyLayout;
    private ProgressBar loadingSpinner;
    private AdViewManager adViewManager;
    private MovableAudioRecordingAdapter adapter;
    private AudioBackgroundProcessingServiceHelper processingServiceHelper;
    /**
     * Reorders the shared list and carries the check state with the moved row, so a checked
     * recording stays checked after a drag. Because merge order follows list position, dragging
     * also sets the merge order. A drop onto the same position changes nothing.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from , int to) {
            if (from != to) {
                DragSortListView list = (DragSortListView) getListView();
                AudioRecordMetadata item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
                list.moveCheckState(from, to);
            }
        }
    };
    private DragSortListView listView;
    private Context context;
    private FAnalytics fAnalytics;

    /**
     * Backing list handed to the adapter by reference; it is final so that reference stays valid
     * while each load clears and refills it in place.
     */
    private final List<AudioRecordMetadata> audioList = new ArrayList<>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Changes to audioList reach the screen only after notifyDataSetChanged is called.
        adapter = new MovableAudioRecordingAdapter(getActivity(), R.layout.movable_record_list_item, R.id.record_name, audioList);

        listView = (DragSortListView)getListView();
        listView.setAdapter(adapter);
        listView.setDropListener(dropListener);

        // Loader id 0 with this fragment as callbacks; the first call leads to onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.fAnalytics = Globals.getInstance(context).getFAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and initialised once per fragment instance, then reset in onDestroy.
        processingServiceHelper = AudioBackgroundProcessingServiceHelper.audioBackgroundProcessingServiceHelper(getActivity());
        processingServiceHelper.init();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows only the spinner while the query runs; onLoadFinished decides between list and
        // empty layout.
        loadingSpinner.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        // Null selection, arguments and sort order query every row of the provider in its default
        // order.
        return new CursorLoader(getActivity(),
                RecordingDatabaseProvider.CONTENT_URI,
                RecordingDatabase.DATABASE_COLUMNS,
                null,
                null,
                null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.merge_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View root = inflater.inflate(R.layout.movable_audio_recording_list, container, false);
        final MainActivity activity = (MainActivity)getActivity();

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        activity.setUpActionBar(toolbar, R.string.side_drawer_merge);

        emptyLayout = root.findViewById(R.id.empty_layout);
        loadingSpinner = root.findViewById(R.id.loading_spinner);

        Button startRecord = root.findViewById(R.id.start_record);
        startRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(R.id.drawer_item_record, 0);
                Snackbar.make(root, R.string.empty_recording_instruction_start_record, Snackbar.LENGTH_LONG).show();
            }
        });

        Button startImport = root.findViewById(R.id.start_import);
        startImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(R.id.drawer_item_record, 2);
                Snackbar.make(root, R.string.empty_recording_instruction_start_import, Snackbar.LENGTH_LONG).show();
            }
        });

        // The banner manager is only assigned here, which is why onDestroy checks it for null.
        adViewManager = BannerAdViewManager.adViewManager(root.getContext(), P.ifShowAds(getActivity()), getString(R.string.banner_ad_unit_id));
        adViewManager.maybeCreateAd((ViewGroup) root.findViewById(R.id.ad_view_frame));
        adViewManager.maybeLoadAd();

        return root;
    }

    @Override
    public void onDestroy() {
        // Guards the case where the view was never created.
        if (adViewManager != null) {
            adViewManager.destroy();
        }

        super.onDestroy();
        processingServiceHelper.reset();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Clearing first keeps a reload from duplicating rows already in the list.
        audioList.clear();

        if (data.moveToFirst()) {
            do {
                AudioRecordMetadata audioRecord = new AudioRecordMetadata();

                // Columns are read by index, so they depend on the order of DATABASE_COLUMNS: 0
                // id, 1 name, 2 path, 3 timestamp, 4 length, 5 size, 6 sample rate.
                audioRecord.id = data.getInt(0);
                audioRecord.fileName = data.getString(1);
                audioRecord.filePath = data.getString(2);
                audioRecord.recordSampleRate = data.getInt(6);

                // Rows whose file no longer exists on disk are skipped but stay in the database;
                // with five rows and one deleted file, four items are shown.
                File file = new File(audioRecord.filePath);
                if (file.exists()) {
                    audioRecord.recordTimestampMillis = data.getLong(3);
                    audioRecord.recordLengthInMillis = data.getLong(4);
                    audioRecord.fileSizeInBytes = data.getLong(5);

                    audioList.add(audioRecord);
                }
            } while (data.moveToNext());
        }

        adapter.notifyDataSetChanged();
        // Positions may now refer to different recordings, so old checks are cleared instead of
        // being carried over.
        listView.clearChoices();

        loadingSpinner.setVisibility(View.GONE);
        if (audioList.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the rows built from the old cursor so the list holds nothing from it.
        audioList.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.audio_merge:
                final SparseBooleanArray booleanArray = listView.getCheckedItemPositions();
                // With fewer than two checked rows nothing is merged; the event is still consumed
                // and logged as an error.
                if (listView.getCheckedItemCount() < 2) {
                    Snackbar.make(listView, R.string.no_audio_to_merge, Snackbar.LENGTH_LONG).show();
                    logMergeMenuClickWithError(context.getString(R.string.no_audio_to_merge));
                    return true;
                }

                // Walks positions in on-screen order, so audioPaths follows the dragged order. A
                // sampleRate of 0 means not yet set and is taken from the first checked row. With
                // rates 44100, 44100, 22050 the third row stops the merge and nothing is sent.
                int totalItemCount = listView.getCount();
                int sampleRate = 0;
                final ArrayList<String> audioPaths = new ArrayList<>();
                for (int i = 0; i < totalItemCount; ++i) {
                    if (booleanArray.get(i)) {
                        AudioRecordMetadata metadata = (AudioRecordMetadata)listView.getItemAtPosition(i);
                        // All selected recordings must share the same sample rate
                        if (sampleRate == 0) {
                            sampleRate = metadata.recordSampleRate;
                        } else if (sampleRate != metadata.recordSampleRate){
                            Snackbar.make(listView, R.string.error_different_sample_rate, Snackbar.LENGTH_LONG).show();
                            logMergeMenuClickWithError(context.getString(R.string.error_different_sample_rate));
                            return true;
                        }

                        audioPaths.add(metadata.filePath);
                    }
                }

                // Output files go to the directory held in audioFileDirPath.
                final Globals globalContext = Globals.getInstance(getActivity());
                if (P.getIfEnterName(getActivity())) {
                    // Dialog branch: the chosen path is passed on only when a name is entered, and
                    // here the snackbar is shown without checking applyAudioFilter's result.
                    DialogUtils.enterNameDialog(getActivity(), globalContext.audioFileDirPath, ".wav", new EnterFileNameCallback() {
                        @Override
                        public void onNameCancalled() {
                            ToastManager.getInstance().showShortToast(getActivity(), R.string.operation_cancel);
                            logMergeMenuClickWithError(context.getString(R.string.operation_cancel));
                        }

                        @Override
                        public void onNameEntered(String outputFilePath, String outputFileName) {
                            processingServiceHelper.applyAudioFilter(1, audioPaths, outputFilePath);
                            Snackbar.make(listView, R.string.procesing_started_in_bg, Snackbar.LENGTH_LONG).show();
                            logMergeMenuClickProceed(true);
                        }
                    });
                } else {
                    // Builds a unique .wav path from the current time string; the snackbar and log
                    // happen only when applyAudioFilter returns true.
                    String outputPath = FileUtils.getUniqueFilePath(globalContext.audioFileDirPath, TimeUtils.getCurrentTimeStringForFileName(), ".wav");
                    boolean ret = processingServiceHelper.applyAudioFilter(1, audioPaths, outputPath);
                    if (ret) {
                        Snackbar.make(listView, R.string.procesing_started_in_bg, Snackbar.LENGTH_LONG).show();
                        logMergeMenuClickProceed(false);
                    }
                }
                return true;
            default:
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Assumes onCreateView already assigned adViewManager.
        adViewManager.onPause();
        super.onPause();
        // Pairs with addListener in onResume so premium updates reach this fragment only while it
        // is resumed.
        getInAppBillingHelper().removeListener(this);
    }

    @Override
    public void onPremiumStatusUpdated(boolean premiumStatus) {
        // Stores the new status, then destroys the banner once P.ifShowAds returns false for the
        // stored state.
        P.setPremiumStatus(context, premiumStatus);
        if (adViewManager != null && P.ifShowAds(context) == false) {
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
        // Registering on every resume keeps the billing listener active only between onResume and
        // onPause.
        getInAppBillingHelper().addListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so returning to the screen counts again.
        fAnalytics.logEvent("screen_impression_merge");
    }

    /**
     * Fetches the shared billing helper with the application context, the license key, Play
     * services availability and the analytics instance.
     */
    private InAppBillingHelper getInAppBillingHelper() {
        return InAppBillingHelper.getInstance(
                getActivity().getApplicationContext(),
                "YOUR_PLAY_LICENSE_KEY",
                Globals.getInstance(getActivity()).isPlayServicesAvailable(),
                fAnalytics);
    }

    /**
     * Uses the same event name as the error path, with "none" under "error" marking success and a
     * flag for whether a typed name was used.
     */
    private void logMergeMenuClickProceed(boolean customName) {
        Bundle bundle = new Bundle(2);
        bundle.putString("error", "none");
        bundle.putBoolean("is_using_custom_name", customName);
        fAnalytics.logEvent("merge_menu_item_click", bundle);
    }

    /**
     * The error text is the localized message string, so its value depends on the device language.
     */
    private void logMergeMenuClickWithError(String error) {
        Bundle bundle = new Bundle(1);
        bundle.putString("error", error);
        fAnalytics.logEvent("merge_menu_item_click", bundle);
    }
}
