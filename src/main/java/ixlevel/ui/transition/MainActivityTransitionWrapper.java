/*
 * Contract a list screen uses to set its exit transitions and to start the edit or trim screen
 * from a tapped view that implementations may use as the shared element.
 */
package ixlevel.ui.transition;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;

import ixlevel.audio.database.AudioRecordMetadata;

public interface MainActivityTransitionWrapper {
	void setExitTransitions();

	void startEditActivity(@NonNull final ArrayList<AudioRecordMetadata> metadataArrayList, int position,
						   @NonNull final View view);

	void startTrimActivity(@NonNull final String listItemPath, @NonNull final View view);
}
