/*
 * Tracks which RecyclerView items are expanded, keyed by item id, and saves that set to a Bundle
 * and restores it. Taps toggle an id through setExpanded, which tells an optional listener the
 * adapter position so that row can be refreshed. When built with expandable false, taps and
 * setExpanded change nothing, while restoring from a Bundle still fills the map.
 */
package ixlevel.ui.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixlevel.utils.log.L;

public final class MultiExpander {
    private static final String EXPAND_ITEM_IDS = "expand_item_ids";

    /**
     * Holds explicit true or false per id; an absent id reads as collapsed, and only true entries
     * are saved.
     */
    @NonNull private final Map<Long, Boolean> expanded = new HashMap<>();
    private final boolean expandable;
    private ExpandStatusChangedListener listener;

    public MultiExpander(boolean expandable) {
        this.expandable = expandable;
    }

    private List<Long> getExpandedItemIds() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Boolean> e : expanded.entrySet()) {
            if (e.getValue()) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * A null array keeps the current map. Otherwise the map is replaced, so ids not in the array
     * read as collapsed.
     */
    private void restoreExpands(long[] expandedIds) {
        if (expandedIds == null) return;
        expanded.clear();
        for (long id: expandedIds) {
            expanded.put(id, true);
        }
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded(long adapterItemId) {
        // Ids never set or restored count as collapsed.
        return expanded.containsKey(adapterItemId) ? expanded.get(adapterItemId) : false;
    }

    public void removeListener() {
        listener = null;
    }

    public void restoreExpandStates(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        restoreExpands(savedInstanceState.getLongArray(EXPAND_ITEM_IDS));
    }

    public void saveExpandStates(Bundle outState) {
        if (outState == null) {
            L.e("xxx: cannot save state for "+this.getClass().getName());
            return;
        }

        // The Bundle stores a long[], so the expanded ids are copied out. For example, {5:true,
        // 7:false, 9:true} saves 5 and 9, in HashMap order.
        List<Long> ids = getExpandedItemIds();
        long[] expandedIds = new long[ids.size()];
        for (int i = 0, size = ids.size(); i < size; ++i) {
            expandedIds[i] = ids.get(i);
        }
        outState.putLongArray(EXPAND_ITEM_IDS, expandedIds);
    }

    public void setExpanded(int adapterItemPosition, long adapterItemId, boolean expandState) {
        if (!expandable) {
            return;
        }

        expanded.put(adapterItemId, expandState);
        if (listener != null) {
            listener.onExpandUpdated(adapterItemPosition);
        }
    }

    public void setListener(@NonNull ExpandStatusChangedListener listener) {
        this.listener = listener;
    }

    public void tapExpand(int adapterItemPosition, long adapterItemId) {
        if (!expandable) {
            return;
        }

        // Flips the current state, so an unknown id becomes expanded on its first tap.
        setExpanded(adapterItemPosition, adapterItemId, !isExpanded(adapterItemId));
    }

    public void tapExpand(RecyclerView.ViewHolder holder) {
        if (!expandable) {
            return;
        }

        // The holder's item id is the map key, so the adapter must supply stable ids for each item
        // to keep its own state.
        tapExpand(holder.getAdapterPosition(), holder.getItemId());
    }

    public interface ExpandStatusChangedListener {
        void onExpandUpdated(int adapterItemPosition);
    }
}
