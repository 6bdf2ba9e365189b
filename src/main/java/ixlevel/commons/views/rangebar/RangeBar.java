/*
 * Draws a horizontal bar with tick dots, a connector between the two pins and the pins themselves,
 * all from tickCount, leftIndex and rightIndex. Changing the tick start, end or interval
 * recomputes tickCount and puts the pins back on the end ticks. A touch picks a pin on down, moves
 * it to the nearest tick on each move and lets it go on up or cancel. getTickX and getNearestIndex
 * convert between tick indexes and pixel positions over the bar's span.
 */
package ixlevel.commons.views.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of ticks from tickStart to tickEnd, tickInterval apart, with a left and a right pin on
 * ticks. The pins are dragged or tapped into place, and the listener gets their tick indexes and
 * values. With the range bar disabled only the right pin shows and moves, and the left one stays
 * on the first tick, so the bar works as a seek bar.
 */
public final class RangeBar extends View {
    private static final int DEFAULT_HEIGHT_DP = 48;
    /**
     * Values of draggedPin, telling which pin, if any, the finger holds.
     */
    private static final int NO_PIN = 0;
    private static final int LEFT_PIN = 1;
    private static final int RIGHT_PIN = 2;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint connectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private float tickInterval = 1f;
    /**
     * The pins hold indexes from 0 to tickCount - 1, and leftIndex never passes rightIndex.
     */
    private int tickCount;
    private int leftIndex;
    private int rightIndex;
    private boolean isRangeBar = true;
    private boolean drawTicks = true;
    private int draggedPin = NO_PIN;
    @Nullable private OnRangeBarChangeListener listener;

    public RangeBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;

        final TypedValue accent = new TypedValue();
        // The pins and connector take the theme's accent colour, or blue if the theme does not
        // resolve that attribute.
        final int color = context.getTheme().resolveAttribute(ixlevel.commons.R.attr.colorAccent, accent, true) ?
                accent.data : Color.BLUE;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        connectorPaint.setColor(color);
        connectorPaint.setStrokeWidth(4 * density);
        pinPaint.setColor(color);

        // Sets tickCount and the pins from the defaults: 0 to 5 by 1 gives 6 ticks, with the pins
        // on 0 and 5.
        updateTicks();
    }

    public int getTickCount() {
        return tickCount;
    }

    public float getTickInterval() {
        return tickInterval;
    }

    public float getTickStart() {
        return tickStart;
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    public void setOnRangeBarChangeListener(@Nullable OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * False leaves a single pin, the right one.
     */
    public void setRangeBarEnabled(boolean isRangeBar) {
        this.isRangeBar = isRangeBar;
        // Dropping to one pin moves the hidden left pin to tick 0 and reports it, so the reported
        // range starts at the first tick.
        if (!isRangeBar && leftIndex != 0) {
            leftIndex = 0;
            notifyRangeChanged();
        }
        invalidate();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        updateTicks();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        updateTicks();
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        updateTicks();
    }

    /**
     * The ticks run from the start to the last whole interval at or before the end, so 0 to 4.05
     * by 0.1 gives 41 ticks. The pins go back to the first and the last tick.
     */
    private void updateTicks() {
        // A non-positive interval, or an end not past the start, gives one tick. The small 1e-4
        // lets a quotient that float rounding leaves just under a whole number still count that
        // tick.
        tickCount = tickInterval > 0 && tickEnd > tickStart ?
                (int) ((tickEnd - tickStart) / tickInterval + 1e-4f) + 1 : 1;
        // The listener hears of the reset only when a pin actually moves.
        final boolean changed = leftIndex != 0 || rightIndex != tickCount - 1;
        leftIndex = 0;
        rightIndex = tickCount - 1;
        if (changed) {
            notifyRangeChanged();
        }
        invalidate();
    }

    @NonNull
    private String getPinValue(int index) {
        // Rounding drops the float noise of index * interval, so tick 3 of 0.1 reads "0.3".
        return String.valueOf(Math.round((tickStart + index * tickInterval) * 10000f) / 10000f);
    }

    private void notifyRangeChanged() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getPinValue(leftIndex),
                    getPinValue(rightIndex));
        }
    }

    private float getBarLeft() {
        // The bar ends sit 1.5 pin radii inside the padding, the radius of a held pin, so a pin on
        // an end tick is not clipped.
        return getPaddingLeft() + getPinRadius() * 1.5f;
    }

    private float getBarRight() {
        return getWidth() - getPaddingRight() - getPinRadius() * 1.5f;
    }

    private float getPinRadius() {
        return 8 * density;
    }

    private float getTickX(int index) {
        if (tickCount <= 1) {
            return getBarLeft();
        }
        // Ticks spread evenly over the bar: with ends at 24 and 324 px and 6 ticks, tick 2 sits at
        // 24 + 300 * 2 / 5 = 144.
        return getBarLeft() + (getBarRight() - getBarLeft()) * index / (tickCount - 1);
    }

    private int getNearestIndex(float x) {
        // A single tick, or a bar with no width, maps every x to tick 0, which also keeps the
        // division below away from zero.
        if (tickCount <= 1 || getBarRight() <= getBarLeft()) {
            return 0;
        }
        // Rounds to the nearest tick and clamps, so touches past the ends land on the end ticks.
        // With the bar above, x = 200 gives round(176 * 5 / 300) = round(2.93) = 3.
        final int index = Math.round((x - getBarLeft()) * (tickCount - 1) / (getBarRight() - getBarLeft()));
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes what the parent offers; height defaults to 48 dp.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(getBarLeft(), y, getBarRight(), y, barPaint);
        if (drawTicks) {
            for (int i = 0; i < tickCount; i++) {
                canvas.drawCircle(getTickX(i), y, 2 * density, barPaint);
            }
        }
        final float leftX = getTickX(leftIndex);
        final float rightX = getTickX(rightIndex);
        canvas.drawLine(leftX, y, rightX, y, connectorPaint);
        final float radius = getPinRadius();
        if (isRangeBar) {
            // The held pin is drawn 1.5 times larger.
            canvas.drawCircle(leftX, y, draggedPin == LEFT_PIN ? radius * 1.5f : radius, pinPaint);
        }
        canvas.drawCircle(rightX, y, draggedPin == RIGHT_PIN ? radius * 1.5f : radius, pinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false and leaves the gesture to other views.
            return false;
        }
        final float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer pin follows the finger; a tie takes the right one.
                draggedPin = isRangeBar && Math.abs(x - getTickX(leftIndex)) < Math.abs(x - getTickX(rightIndex)) ?
                        LEFT_PIN : RIGHT_PIN;
                // Stops a scrolling parent from taking over the drag once it has started.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                movePin(x);
                // Returning true on down makes the view receive the rest of the gesture, and a tap
                // moves the pin straight to the touched tick.
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(x);
                return true;
            case MotionEvent.ACTION_UP:
                // Up applies the last position, then falls through to release the pin.
                movePin(x);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                draggedPin = NO_PIN;
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * A pin stops at the other pin; it never passes it.
     */
    private void movePin(float x) {
        // The listener is called only when the index changes, so moves within one tick's reach
        // report nothing; with no pin held, only the redraw happens.
        final int index = getNearestIndex(x);
        if (draggedPin == LEFT_PIN) {
            final int newLeft = Math.min(index, rightIndex);
            if (newLeft != leftIndex) {
                leftIndex = newLeft;
                notifyRangeChanged();
            }
        } else if (draggedPin == RIGHT_PIN) {
            final int newRight = Math.max(index, leftIndex);
            if (newRight != rightIndex) {
                rightIndex = newRight;
                notifyRangeChanged();
            }
        }
        invalidate();
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }
}
