/*
 * Draws a small preview of a frame layout: each placeholder's rect filled with its colour inside a
 * 4 px margin, plus a blue border in that margin when the view is marked as the current frame.
 * Setting the frame or the flag redraws the view.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;

/**
 * Thumbnail of a frame layout: its placeholders in their colours, outlined when it is the current
 * frame.
 */
public class FrameModelView extends View {

    private PPPFrame frame;
    private boolean currentFrame;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FrameModelView(Context context, boolean currentFrame) {
        super(context);
        this.currentFrame = currentFrame;
    }

    public void setFrame(PPPFrame frame) {
        this.frame = frame;
        invalidate();
    }

    public void setCurrentFrame(boolean currentFrame) {
        this.currentFrame = currentFrame;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) return;
        float inset = 4;
        paint.setStyle(Paint.Style.FILL);
        for (PPPPlaceholder placeholder : frame.getPlaceholders()) {
            // Bounds are computed for the area inside the margin, moved by the margin, then shrunk
            // by 1 px on each side to leave 2 px gaps between neighbours. For example, a rect
            // spanning 0..46 becomes 4..50 and then 5..49.
            RectF rect = placeholder.getBounds(getWidth() - 2 * inset, getHeight() - 2 * inset);
            rect.offset(inset, inset);
            rect.inset(1, 1);
            paint.setColor(placeholder.getColor());
            canvas.drawRect(rect, paint);
        }
        if (currentFrame) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(inset);
            paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
            // The stroke is as wide as the margin and centred half a margin in, so it covers
            // exactly the outer 4 px and never overlaps the placeholders.
            canvas.drawRect(inset / 2, inset / 2, getWidth() - inset / 2, getHeight() - inset / 2, paint);
        }
    }
}
