/*
 * Lists audio files held by the parent MainFragment, building on AudioListFragment for the shared
 * list, adapter and empty-state views. It updates when the view is created, when a refresh is
 * asked for, or when the parent reports new external audio data. Each update checks read access to
 * external storage and sets either the empty-state text or a permission notice. It then feeds the
 * parent's list and loaded flag to onDataUpdated. The options menu adds a sort choice that is
 * saved only when the adapter accepts it.
 */
package ixlevel.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ixlevel.commons.recyclerview.MultiSelector;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.ui.adapters.AudioAdapter;
import ixlevel.ui.adapters.AudioItemViewHolder;
import ixlevel.ui.adapters.AudioRecordMetadataComparator;
import ixlevel.utils.ui.dialogs.DialogUtils;

public final class AudioFileListFragment extends AudioListFragment {

    /**
     * The first empty-state button sends the parent pager to page 0 and shows a hint snackbar; the
     * second is labelled import but hidden.
     */
    private void updateEmptyViews() {
        emptyListTitle.setText(R.string.empty_audio_title);
        emptyListText.setText(R.string.empty_audio_text);

        emptyListFirstButton.setText(R.string.empty_recording_record);
        emptyListFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainFragment) getParentFragment()).switchToPage(0);
                Snackbar.make(v, R.string.empty_recording_instruction_start_record,
                        Snackbar.LENGTH_LONG).show();
            }
        });

        emptyListSecondButton.setText(R.string.empty_recording_import);
        emptyListSecondButton.setVisibility(View.GONE);
    }

    /**
     * The comparator starts from the saved sort order, so the list opens in the order last chosen
     * in the sort dialog.
     */
    @Override
    @NonNull
    AudioAdapter getAdapter(@NonNull Context context, @NonNull final AudioItemViewHolder.Listener clickListener,
            @NonNull MultiSelector multiSelector, @NonNull AdViewManager adViewManager) {
        final AudioRecordMetadataComparator audioRecordMetadataComparator;
        audioRecordMetadataComparator = new AudioRecordMetadataComparator(P.getFileListSortOrder(getContext()));
        return new AudioAdapter(context, audioRecordMetadataComparator, clickListener,
                multiSelector, R.menu.audio_file_list_popup_menu, adViewManager);
    }

    @Override
    int getContextMenuId() {
        return R.menu.audio_file_list_fragment_context_actions;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // This fragment's items are inflated before the base class adds its own.
        inflater.inflate(R.menu.audio_file_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Fills the list right after the base view exists, so current data shows without waiting
        // for a parent notification.
        onExternalAudioDataUpdated();
        return rootView;
    }

    @Override
    public void onExternalAudioDataUpdated() {
        // Permission is read on each update, so granting it later takes effect at the next
        // refresh.
        boolean fileAccessPermitted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (fileAccessPermitted) {
            updateEmptyViews();
        } else {
            showPermissionNotGranted();
        }

        // The parent must be a MainFragment; it owns the external audio list and its loaded flag.
        MainFragment parentFragment = (MainFragment) getParentFragment();
        onDataUpdated(parentFragment.getExternalAudioList(), parentFragment.isExternalAudioLoaded(),
                fileAccessPermitted);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                // The saved order is preselected. The choice is persisted only when adapter.sort
                // returns true, and the dialog closes either way.
                DialogUtils.showSingleChoiceList(
                        getActivity(), R.string.sort_dialog_title, R.array.sort_order_array,
                        P.getFileListSortOrder(getActivity()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (adapter.sort(which)) {
                                    P.setFileListSortOrder(getActivity(), which);
                                }
                                dialog.dismiss();
                            }
                        });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    void onRefreshData() {
        onExternalAudioDataUpdated();
    }
}
