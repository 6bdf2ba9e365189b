/*
 * Draws a horizontal dashed progress line: a background dashed track and a colored dashed overlay
 * whose length is the share of dashes given by progress on a 0 to 100 scale. XML attributes set
 * the stroke widths, colors, dash length and gap, with dimension and color resources as fallbacks.
 * onDraw picks 20, 10 or 8 dashes according to how many fit, centers them inside the padding and
 * draws both lines at the top padding offset. setProgress caps the value and redraws, and
 * setProgressWithAnimation animates it through the getProgress and setProgress pair by property
 * name.
 */
package ixlevel.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import ixlevel.media.audiorecorder.R;

public final class DashLineProgressBar extends View {
    private final int backgroundColor;
    private final Paint backgroundPaint;
    private final int color;
    private final int dashGap;
    private final DashPathEffect dashPathEffect;
    private final int dashWidth;
    private final Paint foregroundPaint;
    private float backgroundStrokeWidth;
    /**
     * Percent on a 0 to 100 scale; setProgress caps it at 100.
     */
    private float progress;
    private float strokeWidth;

    public DashLineProgressBar(@NonNull final Context context) {
        this(context, null);
    }

    public DashLineProgressBar(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashLineProgressBar(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.DashLineProgressBar, 0, 0);
        try {
            // The current field value is the default, so progress starts at 0 when the attribute
            // is missing.
            progress = typedArray.getFloat(R.styleable.DashLineProgressBar_dlpProgress, progress);
            strokeWidth = typedArray.getDimension(R.styleable.DashLineProgressBar_dlpStrokeWidth,
                    getResources().getDimension(R.dimen.mono_audio_magnitude_indicator_width));
            backgroundStrokeWidth = typedArray.getDimension(R.styleable.DashLineProgressBar_dlpBackgroundStrokeWidth,
                    getResources().getDimension(R.dimen.mono_audio_magnitude_indicator_width));
            color = typedArray.getInt(R.styleable.DashLineProgressBar_dlpProgressColor,
                    getResources().getColor(R.color.primary));
            backgroundColor = typedArray.getInt(R.styleable.DashLineProgressBar_dlpBackgroundColor, Color.GRAY);
            // The fallback of 10 is taken as pixels, not scaled for screen density.
            dashWidth = typedArray.getDimensionPixelSize(R.styleable.DashLineProgressBar_dlpDashWidth, 10);
            dashGap = typedArray.getDimensionPixelSize(R.styleable.DashLineProgressBar_dlpDashGap, 10);
        } finally {
            typedArray.recycle();
        }

        // Both paints share one effect with the same phase, so foreground dashes land exactly on
        // the track dashes.
        dashPathEffect = new DashPathEffect(new float[]{dashWidth, dashGap}, 0);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);
        backgroundPaint.setPathEffect(dashPathEffect);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setPathEffect(dashPathEffect);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int parentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // For example, width 600 inside the padding with dash 10 and gap 10 gives max 30, so 20
        // dashes. lineWidth is 20*10 + 19*10 = 390, and the line starts at paddingLeft + 105.
        final int maxNumDashes = parentWidth / (dashWidth + dashGap);
        final int numDashes;
        // Fixed steps make each dash a whole share of progress: with 20 dashes each stands for 5
        // percent, with 10 for 10 percent.
        if (maxNumDashes >= 20) {
            numDashes = 20;
        } else if (maxNumDashes >= 10) {
            numDashes = 10;
        } else {
            numDashes = 8;
        }
        final int lineWidth = dashWidth * numDashes + (numDashes - 1) * dashGap;
        final int lineStart = getPaddingLeft() + (parentWidth - lineWidth) / 2;

        // The line is drawn at the top padding, and because a stroke is centered on its path, half
        // the stroke width lies inside the padding.
        final float lineY = getPaddingTop();
        canvas.drawLines(new float[]{lineStart, lineY, lineStart + lineWidth, lineY}, backgroundPaint);

        // Example: 20 dashes at 37 percent give round(7.4) = 7 dashes, so 7*10 + 6*10 = 130 pixels
        // with the default dash and gap.
        final int completedDashes = Math.round(numDashes * progress / 100.0f);
        final int completedWidth;
        // Zero needs its own case; the general formula would give minus one gap instead of
        // nothing.
        if (completedDashes == 0) {
            completedWidth = 0;
        } else {
            completedWidth = dashWidth * completedDashes + (completedDashes - 1) * dashGap;
        }

        canvas.drawLines(new float[]{lineStart, lineY, lineStart + completedWidth, lineY}, foregroundPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The desired size is only padding plus the suggested minimum. resolveSizeAndState returns
        // the exact size for EXACTLY and at most this size under AT_MOST, so wrap_content gives no
        // room beyond the padding.
        setMeasuredDimension(
                resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1),
                resolveSizeAndState(getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight(), heightMeasureSpec, 1));
    }

    public void setBackgroundStrokeWidth(final float width) {
        backgroundStrokeWidth = width;
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgress(final float progressValue) {
        // Values above 100 become 100; any other value is stored as given.
        this.progress = progressValue <= 100.0f ? progressValue : 100.0f;
        invalidate();
    }

    public void setProgressWithAnimation(final float progress) {
        this.setProgressWithAnimation(progress, 1000);
    }

    public void setProgressWithAnimation(final float progress, final int duration) {
        // The animator drives the "progress" property through setProgress, so every frame redraws;
        // with one target value the start value is read through getProgress.
        final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "progress", progress);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    /**
     * Only the foreground paint changes; the track width is set through setBackgroundStrokeWidth.
     */
    public void setStrokeWidth(final float width) {
        strokeWidth = width;
        foregroundPaint.setStrokeWidth(width);
        invalidate();
    }
}
