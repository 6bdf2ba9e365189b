/*
 * Lists background audio entries in a ListView and shows an empty frame when there are none. The
 * initial list comes from the fragment arguments set by createFragment. A tap on an entry is
 * passed to the parent fragment, but only when that parent is a MixFragment. updateData replaces
 * what the adapter shows and refreshes the empty frame, and it needs the view to have been created
 * first.
 */
package ixlevel.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ixlevel.media.audiorecorder.R;
import ixlevel.ui.adapters.BackgroundAudioAdapter;
import ixlevel.utils.log.L;

public class BackgroundAudioFragment extends Fragment {

    /**
     * Bundle key under which createFragment stores the list and onCreateView reads it.
     */
    private static final String BACKGROUND_AUDIO_LIST = "background_audio_list";

    private BackgroundAudioAdapter adapter;
    private View emptyView;

    /**
     * Keeping the list in the arguments means it is available again when the fragment is
     * recreated.
     */
    public static BackgroundAudioFragment createFragment(ArrayList<BackgroundAudioAdapter.BackgroundAudio> backgroundAudios) {
        BackgroundAudioFragment fragment = new BackgroundAudioFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(BACKGROUND_AUDIO_LIST, backgroundAudios);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null list or an empty list both show the empty frame.
     */
    private void updateEmptyViewVisibility(List<BackgroundAudioAdapter.BackgroundAudio> backgroundAudio) {
        if (backgroundAudio == null || backgroundAudio.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_background_audio, container, false);

        ListView list = (ListView) root.findViewById(R.id.list);
        emptyView = root.findViewById(R.id.empty_frame);

        // The view is always built from the arguments, so lists passed to updateData are not kept
        // if the view is created again.
        ArrayList<BackgroundAudioAdapter.BackgroundAudio> backgroundAudios = getArguments().getParcelableArrayList(BACKGROUND_AUDIO_LIST);
        updateEmptyViewVisibility(backgroundAudios);

        adapter = new BackgroundAudioAdapter(getActivity(), android.R.layout.simple_list_item_activated_2);
        adapter.addAll(backgroundAudios);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With any other parent, or no parent, the tap is ignored.
                Fragment fragment = getParentFragment();
                if (fragment instanceof MixFragment) {
                    ((MixFragment) fragment).onAudioSelected(BackgroundAudioFragment.this, adapter.getItem(position));
                }
            }
        });

        return root;
    }

    /**
     * Needs onCreateView to have run, since adapter is only set there; the old entries are cleared
     * before the new ones are added.
     */
    public void updateData(List<BackgroundAudioAdapter.BackgroundAudio> backgroundAudio) {
        adapter.clear();
        adapter.addAll(backgroundAudio);
        adapter.notifyDataSetChanged();

        L.d("xxx: " + adapter.getCount());

        updateEmptyViewVisibility(backgroundAudio);
    }
}
