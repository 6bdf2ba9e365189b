/*
 * Draws a round backdrop behind the image view's own image. onDraw paints a filled disc, then a
 * stroked rim of the same radius, then lets the superclass draw the image on top. setEnabled
 * changes only the disc paint's alpha and forces a redraw, so the next onDraw shows the dimmed
 * disc.
 */
package ixlevel.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A round button: a white disc with a thin rim, and the image centred on it. The disc is dimmed
 * while the button is disabled.
 */
public final class CircularButton extends AppCompatImageView {
    private static final int RIM_COLOR = 0xFFE0E0E0;

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        discPaint.setColor(Color.WHITE);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(RIM_COLOR);
        // The stroke is one density unit wide, so the rim is 1 dp on any screen, e.g. 3 px at
        // density 3.0.
        rimPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        // CENTER draws the image at its own size, unscaled, in the middle of the view.
        setScaleType(ScaleType.CENTER);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 128 is about half opacity; only the disc paint changes, so the rim and the image keep
        // their full alpha.
        discPaint.setAlpha(enabled ? 255 : 128);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // A stroke spreads half its width to each side of the circle, so subtracting the whole
        // width keeps the rim inside the view; e.g. a 48x40 view with a 2 px stroke gives cx 24,
        // cy 20 and radius 18.
        final float radius = Math.min(cx, cy) - rimPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, discPaint);
        // The rim is drawn after the disc so it covers the disc's antialiased edge.
        canvas.drawCircle(cx, cy, radius, rimPaint);
        // The superclass draws last, so the image lies above the disc.
        super.onDraw(canvas);
    }
}
