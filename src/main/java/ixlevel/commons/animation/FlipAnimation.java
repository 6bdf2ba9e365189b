package ixlevel.commons.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis. Start it on the view that holds both faces. At half
 * way, fromView is hidden and toView is shown, so the second half shows the other face.
 */
public final class FlipAnimation extends Animation {
    private static final long DURATION_MS = 300;

    private final Camera camera = new Camera();
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean forward = true;
    private boolean swapped;

    public FlipAnimation(@NonNull View fromView, @NonNull View toView) {
        this.fromView = fromView;
        this.toView = toView;

        setDuration(DURATION_MS);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips the other way, from toView back to fromView.
     */
    public void reverse() {
        forward = false;
        View view = toView;
        toView = fromView;
        fromView = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 to 180 degrees; a reversed flip turns the other way round.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            // The second half shows the new face, turned so that it is not mirrored.
            degrees -= 180f;
            if (!swapped) {
                swapped = true;
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
            }
        }
        if (!forward) {
            degrees = -degrees;
        }

        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
