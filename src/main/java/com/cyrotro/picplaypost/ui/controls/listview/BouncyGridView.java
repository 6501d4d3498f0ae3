/*
 * Lets the grid scroll past its ends by a fixed distance in density-independent pixels, so the
 * content bounces back when released.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that bounces a little past its ends when scrolled.
 */
public class BouncyGridView extends GridView {

    private static final int MAX_OVERSCROLL_DP = 40;

    public BouncyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Converts 40 dp to pixels, so a density of 2 gives 80 px. Only the vertical limit is
        // replaced; the horizontal limit passes through unchanged.
        int bounce = (int) (MAX_OVERSCROLL_DP * getResources().getDisplayMetrics().density);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, bounce, isTouchEvent);
    }
}
