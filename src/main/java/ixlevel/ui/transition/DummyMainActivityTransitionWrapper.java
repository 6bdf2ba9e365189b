/*
 * List-screen wrapper that starts the edit and trim screens with plain intents and no scene
 * animation; the passed view is ignored and no exit transitions are set.
 */
package ixlevel.ui.transition;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.RingdroidEditActivity;
import ixlevel.utils.assertion.Assertion;

public class DummyMainActivityTransitionWrapper implements MainActivityTransitionWrapper {
    @NonNull
    private final Activity activity;

    private DummyMainActivityTransitionWrapper(@NonNull final Activity activity) {
        // The activity passes through Assertion.checkNotNull before it is stored, unlike the other
        // wrappers.
        this.activity = Assertion.checkNotNull(activity);
    }

    public static DummyMainActivityTransitionWrapper create(@NonNull final Activity activity) {
        return new DummyMainActivityTransitionWrapper(activity);
    }

    @Override
    public void setExitTransitions() {
        // no op
    }

    @Override
    public void startEditActivity(@NonNull final ArrayList<AudioRecordMetadata> metadataArrayList, int position, @NonNull final View view) {
        // No KEY_RUN_TRANSITION extra is added to this intent, unlike in
        // MainActivityTransitionWrapperV21.
        activity.startActivity(AudioEditActivity.createStartIntent(activity, metadataArrayList, position));
    }

    @Override
    public void startTrimActivity(@NonNull final String listItemPath, @NonNull final View view) {
        activity.startActivity(RingdroidEditActivity.createStartIntent(activity, listItemPath));
    }
}
