/*
 * Animates a view's layout height with a ValueAnimator. expand measures the natural height and
 * grows from 0, and collapse shrinks from the current height to 0. Both go through animateHeight,
 * which writes each animated value into the layout params and requests a layout. At the end it
 * applies the final visibility and resets the height to WRAP_CONTENT.
 */
package ixlevel.utils.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Expands a view to its natural height, or collapses it to nothing, by animating its height.
 */
public final class MyAnimationUtils {
  private static final long DURATION_MILLIS = 300;

  private MyAnimationUtils() {
  }

  public static void expand(View view) {
    expand(view, null);
  }

  /**
   * Makes the view visible and grows it from 0 to its wrap-content height.
   */
  public static void expand(final View view, @Nullable Animator.AnimatorListener listener) {
    final View parent = (View) view.getParent();
    // The parent's width is used as an exact width so that wrapping content measures the height it
    // will really take; with no parent, or one not laid out yet (width 0), the width is left
    // unspecified.
    final int width = parent == null ? 0 : parent.getWidth();
    view.measure(width > 0
                    ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // The height is set to 0 before the view becomes visible, so it does not flash at full height
    // for a frame before the animation starts.
    view.getLayoutParams().height = 0;
    view.setVisibility(View.VISIBLE);
    animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE, listener);
  }

  public static void collapse(View view) {
    collapse(view, null);
  }

  /**
   * Shrinks the view to 0, then sets it GONE.
   */
  public static void collapse(final View view, @Nullable Animator.AnimatorListener listener) {
    // The start is the laid-out height, so a view that was never laid out (height 0) just runs
    // from 0 to 0 and ends GONE.
    animateHeight(view, view.getHeight(), 0, View.GONE, listener);
  }

  private static void animateHeight(final View view, int from, int to, final int endVisibility,
                                    @Nullable Animator.AnimatorListener listener) {
    final ValueAnimator animator = ValueAnimator.ofInt(from, to);
    animator.setDuration(DURATION_MILLIS);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        view.requestLayout();
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view.setVisibility(endVisibility);
        // back to the natural height, for later content changes
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.requestLayout();
      }
    });
    if (listener != null) {
      // The caller's listener is added after the internal one, so by the time its onAnimationEnd
      // runs, the visibility and WRAP_CONTENT height are already in place.
      animator.addListener(listener);
    }
    animator.start();
  }
}
