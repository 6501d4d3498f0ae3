/*
 * The pixel offset scrollPx is the single scroll state. Drags, flings and setSelection all go
 * through scrollToPx, which clamps the offset and requests a layout. onLayout derives the visible
 * range of positions from the offset, removes children outside that range into a pool, and creates
 * or reuses views for the positions in it. Flings run on a Scroller that a posted runnable
 * advances until it finishes.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the adapter's views side by side, all as wide as the first one, that the user scrolls
 * and flings sideways. Only the visible views exist; views scrolled out are handed back to the
 * adapter for reuse. A tap on an item goes to the item click listener, and each change of the
 * leftmost item during the user's scrolling goes to the IHorizontalListListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private IHorizontalListListener listListener;
    /**
     * Maps each adapter position currently laid out to its view. Views in unused are handed to the
     * adapter as convert views.
     */
    private final SparseArray<View> shown = new SparseArray<>();
    private final List<View> unused = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestures;
    /**
     * itemWidth comes from the first item's measured width and is at least 1. scrollPx stays
     * between 0 and maxScroll, and leftItem is scrollPx / itemWidth.
     */
    private int itemWidth, scrollPx, leftItem;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A data change returns every child to the pool but keeps the scroll offset.
            clearItems();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching the list stops a running fling.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the distance moved since the previous event and is positive when the
                // finger moves left, so adding it makes the content follow the finger.
                scrollToPx(scrollPx + (int) dx, true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocity is negated because a finger moving right must lower the offset. The
                // fling stays within 0..maxScroll.
                scroller.fling(scrollPx, 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < shown.size(); i++) {
                    View child = shown.valueAt(i);
                    // The hit test uses x only, and the first child whose span contains it is
                    // clicked.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, shown.keyAt(i), adapter.getItemId(shown.keyAt(i)));
                        break;
                    }
                }
                return true;
            }
        });
    }

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the fling ends, or after onDown forces it to
            // finish, and that stops the chain of posts.
            if (scroller.computeScrollOffset()) {
                scrollToPx(scroller.getCurrX(), true);
                post(this);
            }
        }
    };

    public void setHorizontalListListener(IHorizontalListListener listener) {
        listListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering stops a replaced adapter's changes from clearing this list.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        clearItems();
        // The pool is emptied because views from the old adapter are not handed to the new one.
        unused.clear();
        scrollPx = 0;
        leftItem = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls just as far as needed to show the item whole.
     */
    @Override
    public void setSelection(int position) {
        if (itemWidth > 0 && getWidth() > 0) {
            int left = position * itemWidth;
            // Given itemWidth 100 and width 250: from offset 0, position 4 (400..500) gives
            // max(min(0, 400), 250) = 250, placing the item at the right edge. From offset 300,
            // position 1 gives max(100, -50) = 100, placing the item at the left edge.
            scrollToPx(Math.max(Math.min(scrollPx, left), left + itemWidth - getWidth()), false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    private int maxScroll() {
        // Total content width minus view width, floored at 0, so a list narrower than the view
        // does not scroll.
        return adapter == null ? 0 : Math.max(0, adapter.getCount() * itemWidth - getWidth());
    }

    private void scrollToPx(int px, boolean byUser) {
        scrollPx = Math.max(0, Math.min(px, maxScroll()));
        requestLayout();
        // Only a change of leftItem is reported, and only for user scrolling. For example,
        // itemWidth 100 and offset 250 give leftItem 2.
        if (itemWidth > 0 && scrollPx / itemWidth != leftItem) {
            leftItem = scrollPx / itemWidth;
            if (byUser && listListener != null) {
                listListener.onLeftItemChanged(leftItem);
            }
        }
    }

    private void clearItems() {
        for (int i = 0; i < shown.size(); i++) {
            unused.add(shown.valueAt(i));
        }
        shown.clear();
        // The in-layout variants avoid requesting another layout.
        removeAllViewsInLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (itemWidth == 0) {
            // item(0) may create the first child just to measure it. The floor of 1 keeps the
            // divisions below from dividing by zero.
            itemWidth = Math.max(1, item(0).getMeasuredWidth());
        }
        int first = scrollPx / itemWidth;
        // Includes the item cut off at the right edge. For example, offset 250, width 300 and
        // itemWidth 100 give first 2 and last 5, with item 5 laid out at 250..350.
        int last = Math.min(adapter.getCount() - 1, (scrollPx + getWidth()) / itemWidth);
        // The loop runs backwards because removeAt shifts the later indexes.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.keyAt(i) < first || shown.keyAt(i) > last) {
                unused.add(shown.valueAt(i));
                removeViewInLayout(shown.valueAt(i));
                shown.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            View child = item(position);
            int x = position * itemWidth - scrollPx;
            // Every child is forced to itemWidth and placed relative to the scroll offset, with
            // its measured height.
            child.layout(x, 0, x + itemWidth, child.getMeasuredHeight());
        }
        invalidate();
    }

    private View item(int position) {
        View child = shown.get(position);
        if (child == null) {
            // Reuses the oldest pooled view, or passes null so the adapter inflates a new one.
            child = adapter.getView(position, unused.isEmpty() ? null : unused.remove(0), this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // Passing true suppresses a layout request, since this runs during layout.
            addViewInLayout(child, -1, params, true);
            child.measure(measureSpec(params.width, getWidth()), measureSpec(params.height, getHeight()));
            shown.put(position, child);
        }
        return child;
    }

    private static int measureSpec(int size, int parentSize) {
        // A fixed size is exact, MATCH_PARENT takes exactly the parent's size, and WRAP_CONTENT
        // may use at most the parent's size.
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(parentSize, size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }
}
