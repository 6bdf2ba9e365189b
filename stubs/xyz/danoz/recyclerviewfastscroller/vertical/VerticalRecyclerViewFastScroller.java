// Stand-in for VerticalRecyclerViewFastScroller of the recyclerviewfastscroller library
// (xyz.danoz), which no registry serves. Own code: a thin track with a handle that shows where
// the list is scrolled to. Dragging the handle scrolls the list. It shows only while the list is
// longer than its view.
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws its track and handle itself as a plain View with fixed colours and reads no styling
 * attributes, whereas the library's scroller extends FrameLayout, inflates its bar and handle from
 * a layout and takes their colours or backgrounds from its own XML attributes.
 */
public class VerticalRecyclerViewFastScroller extends View {
    private static final int DEFAULT_WIDTH_DP = 24;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };

    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            invalidate();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            invalidate();
        }
    };

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x22000000);
        handlePaint.setColor(Color.GRAY);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        invalidate();
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public RecyclerView.AdapterDataObserver getAdapterDataObserver() {
        return adapterDataObserver;
    }

    private boolean isScrollable() {
        return recyclerView != null
                && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    private float getHandleHeight() {
        return Math.min(48 * density, getHeight() / 2f);
    }

    private float getHandleTop() {
        final int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        final float fraction = Math.max(0f, Math.min(1f, recyclerView.computeVerticalScrollOffset() / (float) range));
        return fraction * (getHeight() - getHandleHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isScrollable()) {
            return;
        }
        final float handleHeight = getHandleHeight();
        final float right = getWidth() - getPaddingRight();
        final float left = right - 6 * density;
        final float top = getHandleTop();
        canvas.drawRect(left + 2 * density, 0, right - 2 * density, getHeight(), trackPaint);
        canvas.drawRoundRect(left, top, right, top + handleHeight, 3 * density, 3 * density, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isScrollable()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle is taken hold of; other touches go to the views below.
                final float top = getHandleTop();
                if (event.getY() < top || event.getY() > top + getHandleHeight()) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }

    /**
     * The handle's centre follows the finger, and the list jumps to the item at that fraction.
     */
    private void scrollListTo(float y) {
        final float handleHeight = getHandleHeight();
        final float fraction = Math.max(0f, Math.min(1f, (y - handleHeight / 2f) / (getHeight() - handleHeight)));
        final int itemCount = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }
        final int position = Math.round(fraction * (itemCount - 1));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        invalidate();
    }
}
