/*
 * Draws a filled circle with a white 14-pixel outline, centred in a RelativeLayout, on top of
 * whatever super.onDraw paints.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cyrotro.picplaypost.china.R;

public class OvalLayout extends RelativeLayout {

    /**
     * The default value is replaced in the constructor by the feed_progress_background_radius
     * dimension.
     */
    private float radius = 60;

    private Paint strokePaint;
    private Paint fillPaint;
    private Paint trackPaint;

    public OvalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint();
        fillPaint.setARGB(255, 0, 206, 209);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on the circle's edge, so the outline reaches 7 pixels beyond radius.
        strokePaint.setStrokeWidth(14);

        trackPaint = new Paint();
        trackPaint.setColor(Color.DKGRAY);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(14);
        radius = context.getResources().getDimension(R.dimen.feed_progress_background_radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill is drawn before the outline so the outline stays on top; the centre comes from
        // integer division of the measured size.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, fillPaint);
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, strokePaint);


    }
}
