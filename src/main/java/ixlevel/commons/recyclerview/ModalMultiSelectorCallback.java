package ixlevel.commons.recyclerview;

import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.view.Menu;

/**
 * An action mode that makes the MultiSelector selectable while it shows. Creating the mode keeps
 * any selection made or restored before it, and destroying it clears the selection. Subclasses
 * handle the action items.
 */
public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    @NonNull private final MultiSelector multiSelector;
    private boolean clearOnPrepare = true;

    public ModalMultiSelectorCallback(@NonNull MultiSelector multiSelector) {
        this.multiSelector = multiSelector;
    }

    public void setClearOnPrepare(boolean clearOnPrepare) {
        this.clearOnPrepare = clearOnPrepare;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        multiSelector.setSelectable(true);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (clearOnPrepare) {
            multiSelector.clearSelections();
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        multiSelector.clearSelections();
        multiSelector.setSelectable(false);
    }
}
