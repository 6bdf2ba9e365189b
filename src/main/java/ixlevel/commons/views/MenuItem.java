/*
 * Measures to a default size unless the parent imposes one, and draws everything in onDraw from
 * the current paints, icon and label. Each setter stores its value and calls invalidate, so the
 * next draw picks it up. The circle's size comes from the height left after the label, and the
 * selection ring is drawn inside the circle's share of space.
 */
package ixlevel.commons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A menu entry drawn as a coloured circle with an optional icon inside and a label below. A ring
 * around the circle marks the selected entry.
 */
public final class MenuItem extends View {
    private static final int DEFAULT_WIDTH_DP = 72;
    private static final int DEFAULT_HEIGHT_DP = 88;
    private static final int LABEL_SIZE_SP = 12;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    @Nullable private Drawable innerDrawable;
    @NonNull private CharSequence text = "";
    private boolean selectorShown;

    public MenuItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;

        circlePaint.setColor(Color.GRAY);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(2 * density);
        selectorPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        // The label size is in sp, so it follows the user's font scale setting.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SIZE_SP,
                getResources().getDisplayMetrics()));
        setClickable(true);
    }

    public void setOutterDrawableColor(@ColorRes int colorRes) {
        circlePaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    /**
     * 0 means no icon.
     */
    public void setInnerDrawable(@DrawableRes int drawableRes) {
        innerDrawable = drawableRes == 0 ? null : AppCompatResources.getDrawable(getContext(), drawableRes);
        invalidate();
    }

    public void setText(@Nullable CharSequence text) {
        this.text = text == null ? "" : text;
        // The label doubles as the content description, so accessibility services read the same
        // text.
        setContentDescription(this.text);
        invalidate();
    }

    public void setSelectionIndicatorColor(@ColorRes int colorRes) {
        selectorPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void showSelector(boolean show) {
        selectorShown = show;
        // setSelected also updates the view's selected state, not just the drawn ring.
        setSelected(show);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 72 by 88 dp when unconstrained, for example 144 by 176 px at density
        // 2, and gives way to an exact size or a smaller at-most size.
        setMeasuredDimension(resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec),
                resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        final float textHeight = fm.descent - fm.ascent;
        final float gap = 4 * density;
        // The circle takes what the label leaves, inside the room for the ring.
        final float circleArea = Math.min(width,
                getHeight() - getPaddingTop() - getPaddingBottom() - textHeight - gap);
        // Room for the ring: its stroke plus 2 dp between it and the circle.
        final float ringSpace = selectorPaint.getStrokeWidth() + 2 * density;
        // At density 2, no padding, 144 by 176 px and a 30 px label: circleArea = min(144, 176 -
        // 30 - 8) = 138, ringSpace = 4 + 4 = 8, so radius = 69 - 8 = 61. A negative result is held
        // at 0.
        final float radius = Math.max(0f, circleArea / 2f - ringSpace);
        final float cx = getPaddingLeft() + width / 2f;
        final float cy = getPaddingTop() + circleArea / 2f;

        canvas.drawCircle(cx, cy, radius, circlePaint);
        if (selectorShown) {
            // The stroke is centred on its path, so this radius puts the ring's outer edge at
            // circleArea / 2. With the numbers above it is 67, and the ring covers 65 to 69.
            canvas.drawCircle(cx, cy, radius + ringSpace - selectorPaint.getStrokeWidth() / 2f,
                    selectorPaint);
        }
        if (innerDrawable != null) {
            // The icon fills a square about radius wide, centred in the circle.
            final int half = (int) (radius / 2f);
            innerDrawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            innerDrawable.draw(canvas);
        }

        final CharSequence label = TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END);
        // The font ascent is negative, so subtracting it places the top of the text one gap below
        // the circle area.
        canvas.drawText(label, 0, label.length(), cx, getPaddingTop() + circleArea + gap - fm.ascent,
                textPaint);
    }
}
