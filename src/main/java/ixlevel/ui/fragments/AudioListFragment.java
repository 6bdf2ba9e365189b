/*
 * Shows audio records in a RecyclerView and lets the user multi-select them through a support
 * action mode, with banner ads, a playback bar, a loading spinner and an empty-list panel.
 * Subclasses supply the adapter, the action-mode menu and the refresh step. The parent
 * MainFragment pushes data into onDataUpdated, which swaps the adapter contents and chooses which
 * view is visible. One MultiSelector is shared by the adapter and the action-mode callback. Its
 * selection is saved with the instance state and restored in onActivityCreated, which reopens the
 * action mode. Item taps, popup-menu choices and batch action items are all routed to a
 * ContextMenuHandler.
 */
package ixlevel.ui.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.recyclerview.ModalMultiSelectorCallback;
import ixlevel.commons.recyclerview.MultiSelector;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdViewManager;
import ixlevel.play.ads.BannerAdViewManager;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.adapters.AudioAdapter;
import ixlevel.ui.adapters.AudioItemViewHolder;
import ixlevel.ui.transition.DummyMainActivityTransitionWrapper;
import ixlevel.ui.transition.MainActivityTransitionWrapper;
import ixlevel.ui.transition.MainActivityTransitionWrapperV21;
import ixlevel.ui.views.PlaybackController;
import ixlevel.utils.ActivityUtils;
import ixlevel.utils.Utils;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Besides being a Fragment, it listens for selection changes, billing updates, item clicks and
 * data from the parent MainFragment.
 */
public abstract class AudioListFragment extends Fragment implements MultiSelector.SelectionStatusChangedListener, InAppBillingHelper.Listener, AudioItemViewHolder.Listener, MainFragment.DataListener {

    protected Button emptyListFirstButton;
    protected Button emptyListSecondButton;
    protected TextView emptyListText;
    protected ViewGroup emptyListLayout;
    protected RecyclerView recyclerView;
    /**
     * Built with the fragment object, attached to the view in onCreateView and reset in
     * onDestroyView, so it follows the view's lifetime.
     */
    protected final PlaybackController playbackController = new PlaybackController();
    /**
     * When true, the next onStop leaves the action mode open once and resets the flag. A stop for
     * a rotation keeps the mode as well; every other stop finishes it.
     */
    protected boolean keepActionMode;
    protected ProgressBar loadingSpinner;
    protected AudioAdapter adapter;
    protected TextView emptyListTitle;

    protected MainActivityTransitionWrapper transitionWrapper;

    protected FAnalytics fAnalytics;

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null only while a
     * mode is shown; title updates and long clicks test it.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    private BannerAdViewManager adViewManager;
    private Context context;

    @NonNull
    private final MultiSelector multiSelector = new MultiSelector();
    private ContextMenuHandler contextMenuHandler;

    /**
     * Looks the helper up on each call and needs an attached activity; onStart and onStop use it
     * to add and remove this fragment as a listener.
     */
    private InAppBillingHelper getInAppBillingHelper() {
        Context context = getActivity().getApplicationContext();

        return InAppBillingHelper.getInstance(context, "YOUR_BILLING_PUBLIC_KEY",
                Globals.getInstance(getActivity()).isPlayServicesAvailable(), fAnalytics);
    }

    /**
     * The host must be an AppCompatActivity or the cast fails; actionMode is assigned later, by
     * the callback's onCreateActionMode.
     */
    private void startActionMode() {
        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }

    /**
     * Clears the selection before ending the mode; each step is skipped when its object is null,
     * so this can run before onCreateView or after the mode has ended.
     */
    public void finishActionMode() {
        if (adapter != null) {
            adapter.clearSelection();
        }

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @NonNull
    abstract AudioAdapter getAdapter(@NonNull Context context, @NonNull AudioItemViewHolder.Listener listener, @NonNull MultiSelector multiSelector, @NonNull AdViewManager adViewManager);

    @MenuRes
    abstract int getContextMenuId();

    abstract void onRefreshData();

    protected void maybeUpdateActionModeTitle() {
        if (actionMode != null) {
            // The title shows the live selection size, e.g. three selected records format
            // action_mode_selected with 3.
            int count = adapter.getSelectedItems().size();
            actionMode.setTitle(getResources().getString(R.string.action_mode_selected, count));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Selection is restored before the check below, so a mode that was open when the state was
        // saved is opened again after recreation.
        multiSelector.restoreSelectionStates(savedInstanceState);

        if (multiSelector.isSelectable()) {
            startActionMode();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onPremiumStatusUpdated, which uses this field instead of asking for the
        // activity.
        this.context = context;

        fAnalytics = Globals.getInstance(context).getFAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it already exists when onActivityCreated or a long click starts
        // the mode.
        actionModeCallback = new ActionModeCallback(multiSelector);
        actionModeCallback.setClearOnPrepare(false);

        setHasOptionsMenu(true);

        FragmentActivity activity = getActivity();

        // SDK 21 and above get the V21 transition wrapper; older versions get the dummy one.
        transitionWrapper = Utils.SDK_INT >= 21 ?
                MainActivityTransitionWrapperV21.create(activity) :
                DummyMainActivityTransitionWrapper.create(activity);

        transitionWrapper.setExitTransitions();
    }

    /**
     * Puts the same insets around every item, so the bottom of one row and the top of the next add
     * up to the gap between rows.
     */
    private static final class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpace;
        private final int horizontalSpace;

        public VerticalSpaceItemDecoration(int horizontalSpaceHeight, int verticalSpaceHeight) {
            this.horizontalSpace = horizontalSpaceHeight;
            this.verticalSpace = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            outRect.top = verticalSpace;
            outRect.bottom = verticalSpace;
            outRect.left = horizontalSpace;
            outRect.right = horizontalSpace;
        }
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the adapter needs the ad manager and the selector, and the
        // ContextMenuHandler needs the adapter and the playback controller, so it is built last.
        View root = inflater.inflate(R.layout.fragment_audio_list, container, false);

        emptyListLayout = (ViewGroup) root.findViewById(R.id.empty_list);
        emptyListTitle = (TextView) emptyListLayout.findViewById(ixlevel.play.R.id.title);
        emptyListText = (TextView) emptyListLayout.findViewById(ixlevel.play.R.id.text);
        emptyListFirstButton = (Button) emptyListLayout.findViewById(R.id.start_record);
        emptyListSecondButton = (Button) emptyListLayout.findViewById(R.id.start_import);

        loadingSpinner = (ProgressBar) root.findViewById(R.id.loading_spinner);

        // A new ad manager is made for each view, with ads on or off per P.ifShowAds; it is
        // destroyed in onDestroy or when premium status turns ads off.
        adViewManager = BannerAdViewManager.adViewManager(root.getContext(), P.ifShowAds(getActivity()), getString(R.string.banner_ad_audio_list_id));

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);

        adapter = getAdapter(root.getContext(), this, multiSelector, adViewManager);
        // Stable ids let the RecyclerView keep track of items across swapData and notify calls.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) root.findViewById(R.id.fast_scroller);
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);
        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

        // Lets the scroller's handle follow changes in the adapter's item count.
        adapter.registerAdapterDataObserver(fastScroller.getAdapterDataObserver());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        int horizontalSpace = getContext().getResources().getDimensionPixelSize(R.dimen.standard_space_8dp);
        // Half the horizontal inset, so the gap between items matches the side margin. For
        // example, 16px gives 8px, and 8 + 8 = 16px between rows. An odd value rounds down.
        int verticalSpace = horizontalSpace / 2;
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(horizontalSpace, verticalSpace));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged from a selection update redraws the row in
        // place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        // Register as a data listener for our parent
        MainFragment parentFragment = (MainFragment) getParentFragment();
        parentFragment.addDataListener(this);

        playbackController.init(getActivity(), root.findViewById(R.id.playback_control), null);

        // The host activity must be a MainActivity for this cast.
        this.contextMenuHandler = new ContextMenuHandler((MainActivity) getActivity(), this.adapter, playbackController, root);

        return root;
    }

    /**
     * The adapter gets the list in every branch, even when the list is hidden. Without permission
     * the empty panel shows. With permission but no data yet, the spinner shows. When data has
     * arrived, an empty list shows the panel and any other list shows the RecyclerView.
     */
    protected void onDataUpdated(@NonNull List<AudioRecordMetadata> metadatas, boolean dataAvailable, boolean permitted) {
        adapter.swapData(metadatas);

        if (!permitted) {
            loadingSpinner.setVisibility(View.GONE);

            emptyListLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            if (!dataAvailable) {
                loadingSpinner.setVisibility(View.VISIBLE);
                emptyListLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                if (metadatas.size() == 0) {
                    loadingSpinner.setVisibility(View.GONE);
                    emptyListLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    loadingSpinner.setVisibility(View.GONE);

                    emptyListLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Swapping data can change the selection count, so the title is updated last.
        maybeUpdateActionModeTitle();
    }

    @Override
    public void onDestroy() {
        // Ads are destroyed before super.onDestroy, and the action mode is finished after it.
        if (adViewManager != null) {
            adViewManager.destroy();
        }

        super.onDestroy();

        finishActionMode();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MainFragment parentFragment = (MainFragment) getParentFragment();
        // Undoes the addDataListener call made in onCreateView, so a destroyed view gets no more
        // data.
        parentFragment.removeDataListener(this);

        playbackController.reset(getActivity());
    }

    @Override
    public void onExternalAudioDataUpdated() {

    }

    @Override
    public void onItemClick(@NonNull View v, int adapterPosition) {
        // Turns the adapter position into an index into adapter.getItems(), which is the list both
        // branches below use.
        int position = adapter.adapterPositionToIndex(adapterPosition);

        // Recording lists open the editor with a transition. File lists run the play action
        // through the context-menu handler. Other subclasses ignore the tap.
        if (this instanceof RecordingListFragment) {
            transitionWrapper.startEditActivity(adapter.getItems(), position, v);
        } else if (this instanceof AudioFileListFragment) {
            contextMenuHandler.handleChoice(transitionWrapper, v, this, R.id.action_play, position);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        if (actionMode == null) {
            startActionMode();

            return true;
        }

        return false;
    }

    @Override
    public boolean onPopupMenuClick(@NonNull View v, @NonNull MenuItem item, int adapterPosition) {
        int position = adapter.adapterPositionToIndex(adapterPosition);

        return contextMenuHandler.handleChoice(transitionWrapper, v, this, item.getItemId(), position);
    }

    @Override
    public void onPremiumStatusUpdated(boolean isPremium) {
        Context context = this.context;
        // Uses the context stored in onAttach.
        P.setPremiumStatus(context, isPremium);

        // Ads are only torn down here when they should stop showing; nothing here creates them
        // again.
        if (adViewManager != null && !P.ifShowAds(context)) {
            adViewManager.destroy();
        }
    }

    @Override
    public void onPurchaseStarted() {

    }

    @Override
    public void onRecordingDataUpdated() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the selection into the bundle so onActivityCreated can restore it.
        multiSelector.saveSelectionStates(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSelectionUpdated(int adapterPosition) {
        maybeUpdateActionModeTitle();

        // -1 is the selector's signal that there is no single changed position.
        if (adapterPosition == -1) {
            // no single position given, so update all items
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemChanged(adapterPosition);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart and removed in onStop, so selection callbacks arrive only while the
        // fragment is started.
        multiSelector.setListener(this);

        getInAppBillingHelper().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        getInAppBillingHelper().removeListener(this);

        multiSelector.removeListener();

        // The flag is consumed by a single stop. A stop for a rotation keeps the mode too, because
        // the state with the selection is saved after onStop.
        if (keepActionMode) {
            keepActionMode = false;
        } else if (!getActivity().isChangingConfigurations()) {
            finishActionMode();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        maybeUpdateActionModeTitle();
    }

    /**
     * Turns the empty panel into a permission prompt. The first button opens the app's system
     * settings. The second restarts the parent's loaders and then asks the subclass to refresh.
     */
    protected void showPermissionNotGranted() {
        emptyListFirstButton.setVisibility(View.VISIBLE);
        emptyListFirstButton.setText(R.string.grant_permission);
        emptyListFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.startInstalledAppDetailsActivity(getActivity());
            }
        });

        emptyListSecondButton.setVisibility(View.VISIBLE);
        emptyListSecondButton.setText(R.string.try_again);
        emptyListSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call start again
                MainFragment fragment = (MainFragment) getParentFragment();
                fragment.maybeStartLoaders();

                // Then refresh data
                onRefreshData();
            }
        });

        emptyListTitle.setText(ixlevel.play.R.string.error_title);
        // The permission names are passed as a format argument to the rationale string.
        emptyListText.setText(getString(R.string.permission_not_granted_rational, "Read External Storage, Write External Storage"));
    }

    /**
     * A non-static inner class, so it reads and writes the fragment's adapter, contextMenuHandler
     * and actionMode directly.
     */
    private final class ActionModeCallback extends ModalMultiSelectorCallback {

        public ActionModeCallback(MultiSelector multiSelector) {
            super(multiSelector);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The whole current selection goes to the batch handler, and its result is returned as
            // whether the click was handled.
            ArrayList<AudioRecordMetadata> metadatas = adapter.getSelectedItems();

            return contextMenuHandler.handleBatchChoice(AudioListFragment.this, item.getItemId(), metadatas);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            // Stores the live mode so the fragment can retitle and finish it.
            actionMode = mode;

            MenuInflater inflater = mode.getMenuInflater();
            // Each subclass chooses which batch actions appear.
            inflater.inflate(getContextMenuId(), menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);

            actionMode = null;
        }
    }

}
