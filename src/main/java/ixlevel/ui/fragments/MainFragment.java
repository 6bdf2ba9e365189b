/*
 * Hosts the recorder, recordings and audio files tabs in one ViewPager, and loads the data for
 * both lists itself. Two CursorLoaders run once the read storage permission is granted: one reads
 * the recordings provider and the other reads the audio table in MediaStore. Each result refills a
 * list this fragment keeps, sets that list's loaded flag and calls every registered DataListener;
 * the tabs then read the lists through the getters. A loader reset empties its list and clears the
 * flag, and leaves the listeners uncalled. Changing tabs ends the action mode of every list except
 * the one now shown.
 */
package ixlevel.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.adapters.FragmentsAdpter;

/**
 * Record screen: the recorder, recordings and audio files tabs in one pager. It owns the loaders
 * of both lists and pushes every result to its registered DataListeners.
 */
public final class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the tab to show first, read only when the view is first built.
     */
    private static final String EXTRAS_FLAG = "extras_flag";

    /**
     * Loader ids; onCreateLoader, onLoadFinished and onLoaderReset treat any id other than
     * RECORDING_LOADER as the external audio loader.
     */
    private static final int RECORDING_LOADER = 0;
    private static final int EXTERNAL_AUDIO_LOADER = 1;

    /**
     * Read by index in onLoadFinished, so the order matters.
     */
    private static final String[] EXTERNAL_AUDIO_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE
    };

    /**
     * Told about every loader result. The tabs add themselves when their views are built.
     */
    public interface DataListener {
        void onRecordingDataUpdated();

        void onExternalAudioDataUpdated();
    }

    /**
     * A set, so a listener added twice is called only once for each result.
     */
    private final Set<DataListener> dataListeners = new HashSet<>();

    /**
     * Both lists are kept for the fragment's whole life and cleared and refilled on each result;
     * the getters return these lists themselves, so callers see every refill.
     */
    @NonNull
    private final List<AudioRecordMetadata> recordingList = new ArrayList<>();
    @NonNull
    private final List<AudioRecordMetadata> externalAudioList = new ArrayList<>();
    /**
     * Set on the first result and cleared on a reset; they tell an empty result apart from no
     * result yet.
     */
    private boolean recordingLoaded;
    private boolean externalAudioLoaded;

    private ViewPager viewPager;
    private FragmentsAdpter adapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; use
     * mainFragment to pass the first tab.
     */
    public MainFragment() {
    }

    /**
     * extrasFlag is the tab shown first: 0 recorder, 1 recordings, 2 audio files.
     */
    public static MainFragment mainFragment(int extrasFlag) {
        MainFragment fragment = new MainFragment();

        // Stored as arguments so the value survives recreation of the fragment.
        Bundle args = new Bundle(1);
        args.putInt(EXTRAS_FLAG, extrasFlag);
        fragment.setArguments(args);

        return fragment;
    }

    public void addDataListener(@NonNull DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(@NonNull DataListener listener) {
        dataListeners.remove(listener);
    }

    @NonNull
    public List<AudioRecordMetadata> getRecordingList() {
        return recordingList;
    }

    public boolean isRecordingLoaded() {
        return recordingLoaded;
    }

    @NonNull
    public List<AudioRecordMetadata> getExternalAudioList() {
        return externalAudioList;
    }

    public boolean isExternalAudioLoaded() {
        return externalAudioLoaded;
    }

    /**
     * The newest recording by its timestamp, or null while there is none.
     */
    @Nullable
    public AudioRecordMetadata getLastRecording() {
        // One pass over the list; because the test is a strict greater-than, a tie keeps the entry
        // found first.
        AudioRecordMetadata last = null;
        for (AudioRecordMetadata metadata : recordingList) {
            if (last == null || metadata.recordTimestampMillis > last.recordTimestampMillis) {
                last = metadata;
            }
        }
        return last;
    }

    /**
     * Both lists read the storage, so nothing starts before read access is granted. A loader that
     * already runs is kept as it is.
     */
    public void maybeStartLoaders() {
        // Without the permission this returns quietly; calling it again once access is granted
        // starts the loaders.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(RECORDING_LOADER, null, this);
        loaderManager.initLoader(EXTERNAL_AUDIO_LOADER, null, this);
    }

    public void switchToPage(int page) {
        // viewPager is set in onCreateView, so this works only after the view exists.
        viewPager.setCurrentItem(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        ((MainActivity) getActivity()).setUpActionBar((Toolbar) root.findViewById(R.id.toolbar),
                R.string.app_name);

        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        // Uses the child fragment manager, so the tab fragments belong to this fragment.
        adapter = new FragmentsAdpter(getContext(), getChildFragmentManager(), viewPager.getId());
        viewPager.setAdapter(adapter);
        // All three tabs stay alive, so every list keeps its listener and selection while hidden.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A selection made on one list must not follow the user to another tab.
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A tab that has not been built yet can come back null, and the instanceof
                    // test skips it.
                    Fragment fragment = adapter.getFragment(getChildFragmentManager(), i);
                    if (i != position && fragment instanceof AudioListFragment) {
                        ((AudioListFragment) fragment).finishActionMode();
                    }
                }
            }
        });

        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Only on first creation; a restored pager keeps the page it was on.
        if (savedInstanceState == null && getArguments() != null) {
            viewPager.setCurrentItem(getArguments().getInt(EXTRAS_FLAG, 0));
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, and starts the loaders if access is already granted.
        maybeStartLoaders();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The recordings come from the app's own provider, and everything else from the external
        // MediaStore audio table with no selection, so every audio row there is listed.
        if (id == RECORDING_LOADER) {
            return new CursorLoader(getActivity(),
                    RecordingDatabaseProvider.CONTENT_URI,
                    RecordingDatabase.DATABASE_COLUMNS,
                    null, null, null);
        } else {
            return new CursorLoader(getActivity(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    EXTERNAL_AUDIO_COLUMNS,
                    null, null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == RECORDING_LOADER) {
            recordingList.clear();
            // With a null or empty cursor the list stays empty, but the flag is still set and the
            // listeners are still called.
            if (data != null && data.moveToFirst()) {
                do {
                    // Same column order as RecordingDatabase.DATABASE_COLUMNS.
                    AudioRecordMetadata audioRecord = new AudioRecordMetadata();
                    audioRecord.id = data.getInt(0);
                    audioRecord.fileName = data.getString(1);
                    audioRecord.filePath = data.getString(2);
                    audioRecord.recordTimestampMillis = data.getLong(3);
                    audioRecord.recordLengthInMillis = data.getLong(4);
                    audioRecord.fileSizeInBytes = data.getLong(5);
                    audioRecord.recordSampleRate = data.getInt(6);

                    // Rows whose file is gone are left out, as on the merge and mix screens.
                    if (new File(audioRecord.filePath).exists()) {
                        recordingList.add(audioRecord);
                    }
                } while (data.moveToNext());
            }
            recordingLoaded = true;

            // Loops over a copy, so a listener can add or remove itself during the callback
            // without breaking the loop.
            for (DataListener listener : new ArrayList<>(dataListeners)) {
                listener.onRecordingDataUpdated();
            }
        } else {
            externalAudioList.clear();
            if (data != null && data.moveToFirst()) {
                do {
                    AudioRecordMetadata audio = new AudioRecordMetadata();
                    audio.id = data.getInt(0);
                    audio.fileName = data.getString(1);
                    audio.filePath = data.getString(2);
                    // MediaStore keeps the date in seconds.
                    audio.recordTimestampMillis = data.getLong(3) * 1000;
                    audio.recordLengthInMillis = data.getLong(4);
                    audio.fileSizeInBytes = data.getLong(5);

                    // Unlike recordings, these rows are added without checking that the file
                    // exists, and their sample rate is left unset.
                    externalAudioList.add(audio);
                } while (data.moveToNext());
            }
            externalAudioLoaded = true;

            for (DataListener listener : new ArrayList<>(dataListeners)) {
                listener.onExternalAudioDataUpdated();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the list and the flag; the listeners are not called here, so they find out at the
        // next result.
        if (loader.getId() == RECORDING_LOADER) {
            recordingList.clear();
            recordingLoaded = false;
        } else {
            externalAudioList.clear();
            externalAudioLoaded = false;
        }
    }
}
