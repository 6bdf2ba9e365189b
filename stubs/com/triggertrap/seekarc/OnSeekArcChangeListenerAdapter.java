// Stand-in for OnSeekArcChangeListenerAdapter beside the SeekArc control (com.triggertrap.seekarc),
// which no registry serves. A listener for callers that only need progress changes.
package com.triggertrap.seekarc;

public abstract class OnSeekArcChangeListenerAdapter implements SeekArc.OnSeekArcChangeListener {

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
    }
}
