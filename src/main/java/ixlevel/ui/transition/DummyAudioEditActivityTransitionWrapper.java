/*
 * Edit-screen wrapper with no window transitions: setup and listener registration do nothing, and
 * finishing closes the activity immediately through finish().
 */
package ixlevel.ui.transition;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.transition.Transition;

public class DummyAudioEditActivityTransitionWrapper implements AudioEditActivityTransitionWrapper {
    @NonNull
    private final Activity activity;

    private DummyAudioEditActivityTransitionWrapper(@NonNull final Activity activity) {
        this.activity = activity;
    }

    public static DummyAudioEditActivityTransitionWrapper create(@NonNull final Activity activity) {
        return new DummyAudioEditActivityTransitionWrapper(activity);
    }

    @Override
    public void addSharedElementEnterTransitionListener(@NonNull Transition.TransitionListener listener) {
        // no op
    }

    @Override
    public void finishActivity() {
        activity.finish();
    }

    @Override
    public void setUpTransition() {
        // no op
    }
}
