/*
 * Contract an edit screen calls to set up its window transitions, listen for the shared-element
 * enter, and finish.
 */
package ixlevel.ui.transition;

import android.support.annotation.NonNull;
import android.transition.Transition;

public interface AudioEditActivityTransitionWrapper {
	void setUpTransition();

	void addSharedElementEnterTransitionListener(@NonNull final Transition.TransitionListener listener);

	void finishActivity();
}
