/*
 * Starts the edit and trim screens from the list with a Lollipop scene transition that pairs the
 * tapped view with the audio item on the started screen. Each start method builds the target
 * intent, then createAnimationBundle flags it with KEY_RUN_TRANSITION, names the view from the
 * file path and returns options for that one shared element. setExitTransitions fades the main
 * content when leaving and when coming back.
 */
package ixlevel.ui.transition;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.transition.Fade;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.commons.transition.TransitionUtils;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.AudioEditActivity;
import ixlevel.ui.activities.RingdroidEditActivity;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class MainActivityTransitionWrapperV21 implements MainActivityTransitionWrapper {
    /**
     * Set to true on the intents of both start methods, because both go through
     * createAnimationBundle.
     */
    public static final String KEY_RUN_TRANSITION = "key_run_transition";

    @NonNull
    private final Activity activity;

    private MainActivityTransitionWrapperV21(@NonNull final Activity activity) {
        this.activity = activity;
    }

    public static MainActivityTransitionWrapperV21 create(@NonNull final Activity activity) {
        return new MainActivityTransitionWrapperV21(activity);
    }

    /**
     * Changes both arguments: the intent gets the flag, and the view's transition name is replaced
     * and stays set after the call.
     */
    private Bundle createAnimationBundle(@NonNull final Intent intent, @NonNull final View view, @NonNull final String path) {
        intent.putExtra(KEY_RUN_TRANSITION, true);
        // Uses the same encoder and string resource as the edit screen's setUpTransition, so the
        // names match for the same path.
        String audioItemTransitionName = TransitionUtils.encodeTransitionName(activity, R.string.transition_name_audio_item, path);
        view.setTransitionName(audioItemTransitionName);
        Pair<View, String> p = Pair.create(view, audioItemTransitionName);
        ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(activity, p);
        return activityOptions.toBundle();
    }

    @Override
    public void setExitTransitions() {
        // A single Fade, aimed only at the main content, serves as both the exit and the reenter
        // transition.
        Fade ft = new Fade();
        ft.addTarget(R.id.main_content);
        activity.getWindow().setExitTransition(ft);
        activity.getWindow().setReenterTransition(ft);
    }

    @Override
    public void startEditActivity(@NonNull final ArrayList<AudioRecordMetadata> metadataArrayList, int position,
                                  @NonNull final View view) {
        final Intent intent = AudioEditActivity.createStartIntent(activity, metadataArrayList, position);
        // The path comes from the entry at position, so position must be a valid index or get
        // throws before anything starts.
        activity.startActivity(intent, createAnimationBundle(intent, view, metadataArrayList.get(position).filePath));
    }

    @Override
    public void startTrimActivity(@NonNull final String listItemPath, @NonNull final View view) {
        final Intent intent = RingdroidEditActivity.createStartIntent(activity, listItemPath);
        activity.startActivity(intent, createAnimationBundle(intent, view, listItemPath));
    }
}
