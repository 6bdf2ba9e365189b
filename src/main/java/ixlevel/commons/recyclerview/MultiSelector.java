package ixlevel.commons.recyclerview;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps selection state per adapter item id, not per position, so a selection follows its item
 * when items move. Selection only changes by tap while selectable. The listener is told the
 * adapter position of a changed row, or -1 when any row may have changed.
 */
public final class MultiSelector {
    private static final String SELECTION_ITEM_IDS = "selection_item_ids";
    private static final String SELECTABLE = "selectable";

    @NonNull private final Set<Long> selectedIds = new HashSet<>();
    private boolean selectable;
    private SelectionStatusChangedListener listener;

    private void notifySelectionUpdated(int adapterPosition) {
        if (listener != null) {
            listener.onSelectionUpdated(adapterPosition);
        }
    }

    public void clearSelections() {
        selectedIds.clear();
        notifySelectionUpdated(-1);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected(long adapterItemId) {
        return selectedIds.contains(adapterItemId);
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * A null Bundle, as on a first start, keeps the current state.
     */
    public void restoreSelectionStates(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        long[] ids = savedInstanceState.getLongArray(SELECTION_ITEM_IDS);
        if (ids != null) {
            selectedIds.clear();
            for (long id : ids) {
                selectedIds.add(id);
            }
        }
        setSelectable(savedInstanceState.getBoolean(SELECTABLE, selectable));
    }

    public void saveSelectionStates(@NonNull Bundle outState) {
        long[] ids = new long[selectedIds.size()];
        int i = 0;
        for (long id : selectedIds) {
            ids[i++] = id;
        }
        outState.putLongArray(SELECTION_ITEM_IDS, ids);
        outState.putBoolean(SELECTABLE, selectable);
    }

    public void setListener(@NonNull SelectionStatusChangedListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifySelectionUpdated(-1);
    }

    public void setSelected(int adapterItemPosition, long adapterItemId, boolean selected) {
        if (selected) {
            selectedIds.add(adapterItemId);
        } else {
            selectedIds.remove(adapterItemId);
        }
        notifySelectionUpdated(adapterItemPosition);
    }

    /**
     * Toggles the holder's item while selectable and returns true. Otherwise it changes nothing
     * and returns false, so the caller handles the tap as a normal click.
     */
    public boolean tapSelection(@NonNull RecyclerView.ViewHolder holder) {
        if (!selectable) {
            return false;
        }
        // getItemId is the adapter's stable id, the same id isSelected is asked with.
        long id = holder.getItemId();
        setSelected(holder.getAdapterPosition(), id, !isSelected(id));
        return true;
    }

    public interface SelectionStatusChangedListener {
        void onSelectionUpdated(int adapterPosition);
    }
}
