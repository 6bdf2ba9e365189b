/*
 * Sets up window transitions for the audio edit screen on Lollipop. The list item frame gets a
 * transition name encoded from the file path, the same name the list screen gives the tapped view,
 * so the two pair as a shared element. setUpTransition inflates the enter and return
 * shared-element transitions from the resource ids given to create. It also installs slide and
 * auto transitions for the other views and registers a callback that inserts the framework's
 * snapshot into the shared frame and toggles the reveal layout.
 * addSharedElementEnterTransitionListener only reaches the installed transition if it is called
 * after setUpTransition, because setUpTransition replaces the window's enter transition.
 */
package ixlevel.ui.transition;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.os.Build;
import android.support.annotation.NonNull;
import android.transition.AutoTransition;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;

import ixlevel.commons.transition.TransitionUtils;
import ixlevel.media.audiorecorder.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class AudioEditActivityTransitionWrapperV21 implements AudioEditActivityTransitionWrapper {
    /**
     * Duration in milliseconds set on the whole non-shared set, so the slide and the auto
     * transition run for the same time.
     */
    private static final int BATCH_TRANSITION_DURATION = 300;

    @NonNull
    private final Activity activity;
    @NonNull
    private final View audioItemView;
    @NonNull
    private final String filePath;
    private final Interpolator interpolator;
	private final int revealUiLayoutId;
	private final int sharedElementEnterTransition;
	private final int sharedElementReturnTransition;

    private AudioEditActivityTransitionWrapperV21(@NonNull final Activity activity, @NonNull final String filePath,
												  final int revealUiLayoutId, final int sharedElementEnterTransition,
												  final int sharedElementReturnTransition) {
        this.activity = activity;
        // A cubic Bezier easing curve with control points (0.4, 0) and (0.2, 1), used by both
        // non-shared sets.
        interpolator = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);
        // The frame is looked up once, here, so the activity's content view must already be set
        // when create is called; otherwise this is null and setUpTransition throws on
        // setTransitionName.
        audioItemView = activity.findViewById(R.id.audio_list_item_frame);

        this.filePath = filePath;
		this.revealUiLayoutId = revealUiLayoutId;
		this.sharedElementEnterTransition = sharedElementEnterTransition;
		this.sharedElementReturnTransition = sharedElementReturnTransition;
    }

    /**
     * The three ints are resource ids: the view id of the reveal layout, and the transition XML
     * for shared-element enter and for return.
     */
    public static AudioEditActivityTransitionWrapper create(@NonNull final Activity activity, @NonNull final String filePath,
															final int revealUiLayoutId, final int sharedElementEnterTransition,
															final int sharedElementReturnTransition) {
        return new AudioEditActivityTransitionWrapperV21(activity, filePath, revealUiLayoutId,
				sharedElementEnterTransition, sharedElementReturnTransition);
    }

    /**
     * Called once for enter and once for return, so each window transition gets its own set. Only
     * the playback controls slide; the app bar gets the auto transition.
     */
    private Transition createNonSharedElementsTransition() {
        final TransitionSet set = new TransitionSet();

        final Slide slide = new Slide();
        slide.addTarget(R.id.playback_control);

        set.addTransition(slide);

        final Transition autoTransition = new AutoTransition();
        autoTransition.addTarget(R.id.appbar);

        set.addTransition(autoTransition);

        set.setDuration(BATCH_TRANSITION_DURATION);
        set.setInterpolator(interpolator);

        return set;
    }

    @Override
    public void addSharedElementEnterTransitionListener(@NonNull final Transition.TransitionListener listener) {
        // The listener attaches to whatever transition the window holds at call time; a later
        // setUpTransition installs a new transition and the listener stays on the replaced one.
        activity.getWindow().getSharedElementEnterTransition().addListener(listener);
    }

    @Override
    public void finishActivity() {
        // Unlike finish(), this plays the return transitions installed in setUpTransition before
        // the activity closes.
        activity.finishAfterTransition();
    }

    @Override
    public void setUpTransition() {
        // Built with the same encoder and string resource that MainActivityTransitionWrapperV21
        // uses for the tapped view, so for the same path both screens produce the same name and
        // the framework can match them.
        final String audioItemTransitionName = TransitionUtils.encodeTransitionName(activity, R.string.transition_name_audio_item, filePath);
        audioItemView.setTransitionName(audioItemTransitionName);

        final TransitionInflater transitionInflater = TransitionInflater.from(activity);
        // Enter and return are inflated separately, so each direction gets its own transition
        // object.
        final Transition sharedTransition = transitionInflater.inflateTransition(sharedElementEnterTransition);
        final Transition returnSharedTransition = transitionInflater.inflateTransition(sharedElementReturnTransition);

        activity.getWindow().setSharedElementEnterTransition(sharedTransition);
        activity.getWindow().setSharedElementReturnTransition(returnSharedTransition);

        activity.getWindow().setEnterTransition(createNonSharedElementsTransition());
        activity.getWindow().setReturnTransition(createNonSharedElementsTransition());

        activity.setEnterSharedElementCallback(new SharedElementCallback() {
            // Cached across callbacks; once it is set, addSnapshot returns at once, so the
            // snapshot is added to its parent only one time.
            View snapshot;

            // Finds the index whose name equals the audio item's name, then inserts the framework
            // snapshot at that index, centered, into the shared element at that index; that
            // element must be a FrameLayout or the cast throws. If no name matches, snapshot stays
            // null and the next callback searches again. With matchParent the frame is also sized
            // to the snapshot and centered in the container: a 1080x1920 container and a 1000x300
            // snapshot give left 40 and top 810.
            private void addSnapshot(final List<String> names, final List<View> sharedElements, final List<View> sharedElementSnapshots,
                                     final boolean matchParent) {
                if (snapshot == null) {
                    for (int i = 0; i < names.size(); i ++) {
                        if (audioItemTransitionName.equals(names.get(i))) {
                            FrameLayout parent = (FrameLayout) sharedElements.get(i);
                            snapshot = sharedElementSnapshots.get(i);
                            int width = snapshot.getWidth();
                            int height = snapshot.getHeight();
                            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
                            p.gravity = Gravity.CENTER;
                            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                            // The SnapShot is no layout, LayoutParams is invalid, may cause some exception.
                            // So force lay out and size the SnapShot.
                            snapshot.measure(widthMeasureSpec, heightMeasureSpec);
                            snapshot.layout(0, 0, width, height);
                            // The snapshot gets its own transition name, separate from the audio
                            // item name carried by its parent frame.
                            snapshot.setTransitionName(activity.getResources().getString(R.string.transition_name_snapshot));
                            if (matchParent) {
                                ViewGroup container = (ViewGroup) activity.findViewById(ixlevel.commons.R.id.container);
                                int left = (container.getWidth() - width) / 2;
                                int top = (container.getHeight() - height) / 2;
                                parent.measure(widthMeasureSpec, heightMeasureSpec);
                                parent.layout(left, top, left + width, top + height);
                            }
                            parent.addView(snapshot, p);
                            break;
                        }
                    }
                }
            }

            // The reveal layout is hidden here and again in onSharedElementStart, so it stays
            // hidden whichever of the two callbacks runs first.
            @Override
            public void onMapSharedElements(final List<String> names, final Map<String, View> sharedElements) {
                // hide the reveal UI until the transition has ended
				activity.findViewById(revealUiLayoutId).setVisibility(View.INVISIBLE);
            }

            // Passes matchParent true, so the frame is re-laid out centered in the container. The
            // snapshot is then hidden and the reveal layout shown, leaving the real UI visible in
            // the end state.
            @Override
            public void onSharedElementEnd(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
                addSnapshot(names, sharedElements, sharedElementSnapshots, true);
                if (snapshot != null) {
                    snapshot.setVisibility(View.INVISIBLE);
                }

				activity.findViewById(revealUiLayoutId).setVisibility(View.VISIBLE);
            }

            // The reverse of onSharedElementEnd: the snapshot is shown and the reveal layout
            // hidden. matchParent is false, so the frame keeps its current layout.
            @Override
            public void onSharedElementStart(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
                addSnapshot(names, sharedElements, sharedElementSnapshots, false);
                if (snapshot != null) {
                    snapshot.setVisibility(View.VISIBLE);
                }

				activity.findViewById(revealUiLayoutId).setVisibility(View.INVISIBLE);
            }
        });
    }
}
