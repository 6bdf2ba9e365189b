/*
 * Adapts the shared audio list screen to recordings: it supplies an adapter ordered by the saved
 * sort order, its own menus and a sort dialog, and empty-state buttons that open the record and
 * import pages of the parent. Its data comes from the parent MainFragment through
 * onRecordingDataUpdated, which runs when the view is created and on each refresh, so this
 * fragment must be nested in a MainFragment.
 */
package ixlevel.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public final class RecordingListFragment extends AudioListFragment {
    @Override
    @NonNull
    AudioAdapter getAdapter(
            @NonNull Context context,
            @NonNull AudioItemViewHolder.Listener audioItemViewHolderListener,
            @NonNull MultiSelector multiSelector,
            @NonNull AdViewManager adViewManager) {
        // The comparator starts from the saved sort order, so the list opens in the order last
        // chosen in the sort dialog.
        AudioRecordMetadataComparator comparator =
                new AudioRecordMetadataComparator(P.getRecordingListSortOrder(getContext()));

        return new AudioAdapter(context,
                comparator,
                audioItemViewHolderListener,
                multiSelector,
                R.menu.recording_list_popup_menu,
                adViewManager);
    }

    @Override
    int getContextMenuId() {
        return R.menu.recording_list_fragment_context_actions;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recording_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @NonNull
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Data is pulled only after the base view exists, because onRecordingDataUpdated writes
        // into the empty-state views and the adapter that the base class sets up.
        onRecordingDataUpdated();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            DialogUtils.showSingleChoiceList(getActivity(),
                    R.string.sort_dialog_title,
                    R.array.sort_order_array,
                    P.getRecordingListSortOrder(getActivity()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The choice is saved only when adapter.sort reports success, so a
                            // failed sort leaves the stored order unchanged.
                            if (adapter.sort(which)) {
                                P.setRecordingListSortOrder(getActivity(), which);
                            }
                            dialog.dismiss();
                        }
                    });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRecordingDataUpdated() {
        // Permission is checked on every update, so granting it later turns the permission message
        // into the normal empty state on the next refresh.
        boolean permissionGranted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (permissionGranted) {
            updateEmptyViews();
        } else {
            showPermissionNotGranted();
        }

        // The cast needs the parent to be a MainFragment; that fragment holds the recording list
        // and its loaded flag.
        MainFragment mainFragment = (MainFragment) getParentFragment();

        // The base class gets the list, whether loading has finished and the permission result,
        // and uses them to choose between the list and an empty view.
        onDataUpdated(mainFragment.getRecordingList(), mainFragment.isRecordingLoaded(),
                permissionGranted);
    }

    @Override
    void onRefreshData() {
        onRecordingDataUpdated();
    }

    /**
     * Fills the shared empty-state title, text and two buttons with recording-specific content; it
     * is called only when read permission is granted.
     */
    private void updateEmptyViews() {
        emptyListTitle.setText(R.string.empty_recording_title);
        emptyListText.setText(R.string.empty_recording_message_with_actions);

        emptyListFirstButton.setText(R.string.empty_recording_record);
        emptyListFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // page 0 is the record page
                ((MainFragment) getParentFragment()).switchToPage(0);
                Snackbar.make(view, R.string.empty_recording_instruction_start_record,
                        Snackbar.LENGTH_LONG).show();
                // Logged after the page switch and snackbar, so the event records the button press
                // itself.
                fAnalytics.logEvent("go_to_record_button_click");
            }
        });

        emptyListSecondButton.setText(R.string.empty_recording_import);
        emptyListSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // page 2 is the import page
                ((MainFragment) getParentFragment()).switchToPage(2);
                Snackbar.make(view, R.string.empty_recording_instruction_start_import,
                        Snackbar.LENGTH_LONG).show();
                fAnalytics.logEvent("go_to_import_button_click");
            }
        });
    }
}
