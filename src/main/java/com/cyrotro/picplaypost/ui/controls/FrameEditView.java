/*
 * Draws a frame instance scaled to fit the view from its top-left corner, with each placeholder's
 * colour, its cached bitmap cropped into its rect, a half-transparent dragged item and a blue
 * outline on the selected one. Touches go through a gesture detector that maps points to
 * placeholder indexes with the same scale used for drawing. A drag starts only when the listener
 * accepts the long-pressed index. The following up or cancel event, seen in onTouchEvent after the
 * detector, ends the drag and reports the drop.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.manager.ApplicationState;

/**
 * Draws the frame being edited, fitted into the view, and reports touches on its placeholders by
 * index: a tap selects (or, off every placeholder, clears the selection), a long press on media
 * starts a drag and lifting the finger drops it.
 */
public class FrameEditView extends View {

    private PPPFrameInstance frameInstance;
    private FrameEventsListener listener;
    private GestureDetector gestureDetector;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dragging;
    /**
     * Size of the view at its first layout with a non-zero width, kept unchanged when the view is
     * later resized.
     */
    private int vFirstWidth, vFirstHeight;

    public FrameEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Every touch reports a press, with -1 when it is off all placeholders. Returning
                // true lets the detector go on to recognise taps and long presses.
                if (listener != null) listener.onPlaceholderPressed(findPlaceholder(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = findPlaceholder(e.getX(), e.getY());
                if (listener != null) {
                    // Selection is reported even for -1, which clears it. The tap itself is
                    // reported only for a real placeholder.
                    listener.onPlaceholderSelected(index);
                    if (index >= 0) listener.onPlaceholderTapped(index);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press off media passes -1, and the listener's answer alone decides
                // whether a drag begins.
                dragging = listener != null && listener.onPlaceholderDragged(findMedia(e.getX(), e.getY()));
            }
        });
    }

    public void setFrameInstance(PPPFrameInstance frameInstance) {
        this.frameInstance = frameInstance;
        requestLayout();
        invalidate();
    }

    public void setFrameEventsListener(FrameEventsListener listener) {
        this.listener = listener;
    }

    /**
     * Ends any drag and lays the frame out again.
     */
    public void reset() {
        dragging = false;
        requestLayout();
        invalidate();
    }

    public int getvFirstWidth() {
        return vFirstWidth;
    }

    public int getvFirstHeight() {
        return vFirstHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size is recorded, because the fields stay non-zero once set.
        if (vFirstWidth == 0) {
            vFirstWidth = w;
            vFirstHeight = h;
        }
    }

    /**
     * Scale from frame coordinates to view pixels.
     */
    private float getScale() {
        // Before layout, or with no frame, a scale of 1 is used.
        if (frameInstance == null || getWidth() == 0 || getHeight() == 0) return 1f;
        // The smaller ratio fits the whole frame inside the view. For example, a 1000x800 view and
        // a 500x500 frame give min(2, 1.6) = 1.6, so the frame is drawn 800x800 at the top left
        // with no centring.
        return Math.min(getWidth() / (float) frameInstance.getWidth(), getHeight() / (float) frameInstance.getHeight());
    }

    private RectF toViewRect(RectF bounds) {
        float scale = getScale();
        // Bounds are scaled from the origin with no offset, matching how onDraw places the frame.
        return new RectF(bounds.left * scale, bounds.top * scale, bounds.right * scale, bounds.bottom * scale);
    }

    /**
     * Index of the placeholder under the point, or -1.
     */
    public int findPlaceholder(float x, float y) {
        if (frameInstance == null) return -1;
        // When placeholders overlap, the first in list order that contains the point wins.
        for (PPPPlaceholderInstance placeholder : frameInstance.getPlaceholders()) {
            if (toViewRect(placeholder.getBounds()).contains(x, y)) {
                return placeholder.getIndex();
            }
        }
        return -1;
    }

    /**
     * Index of the placeholder under the point when it holds media, or -1: only media is dragged,
     * and only onto media it can swap with.
     */
    private int findMedia(float x, float y) {
        int index = findPlaceholder(x, y);
        return index >= 0 && frameInstance.getPlaceholder(index).getMedia() != null ? index : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so a long press sets dragging before this method
        // handles the matching up event.
        gestureDetector.onTouchEvent(event);
        if (dragging && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            // The flag is cleared before the listener is called, so only one drop is reported per
            // drag.
            dragging = false;
            if (listener != null) {
                // An up over media drops onto that index. An up elsewhere, or a cancel, reports
                // -1.
                listener.onPlaceholderDropped(event.getAction() == MotionEvent.ACTION_UP ? findMedia(event.getX(), event.getY()) : -1);
            }
        }
        // Always consuming the event keeps the view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameInstance == null) return;
        float scale = getScale();
        // The background fills only the scaled frame area, using the paint of the frame's
        // background.
        canvas.drawRect(0, 0, frameInstance.getWidth() * scale, frameInstance.getHeight() * scale, frameInstance.getBackground().getPaint());

        ApplicationState state = (ApplicationState) getContext().getApplicationContext();
        PPPPlaceholderInstance selected = frameInstance.getSelectedPlaceholder();
        PPPPlaceholderInstance dragged = frameInstance.getDraggedPlaceholder();
        for (PPPPlaceholderInstance placeholder : frameInstance.getPlaceholders()) {
            RectF rect = toViewRect(placeholder.getBounds());
            PlaceholderMedia media = placeholder.getMedia();
            // Bitmaps come from the app's media cache; without one, only the placeholder's
            // background colour is drawn.
            Bitmap bitmap = media == null ? null : state.getMediaCache().getBitmap(media);
            paint.setStyle(Paint.Style.FILL);
            // Style and alpha are reset on each pass because the shared paint still holds the
            // stroke or the 128 alpha from the previous placeholder.
            paint.setAlpha(255);
            paint.setColor(placeholder.getBackgroundColor());
            canvas.drawRect(rect, paint);
            if (bitmap != null) {
                paint.setAlpha(placeholder == dragged ? 128 : 255);
                // The media's crop rectangle, computed for this bitmap's size, is stretched into
                // the placeholder's view rect.
                canvas.drawBitmap(bitmap, media.getDisplayInfo().getCropRect(bitmap.getWidth(), bitmap.getHeight()), rect, paint);
            }
            if (placeholder == selected) {
                paint.setStyle(Paint.Style.STROKE);
                // The 6 px stroke is centred on the rect's edge, so half of it falls outside the
                // placeholder.
                paint.setStrokeWidth(6);
                paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
                canvas.drawRect(rect, paint);
            }
        }
    }

    /**
     * What happens to the frame's placeholders, by placeholder index (-1 for none).
     */
    public interface FrameEventsListener {
        void onPlaceholderPressed(int index);

        void onPlaceholderTapped(int index);

        void onPlaceholderSelected(int index);

        /**
         * Returns whether the drag is accepted.
         */
        boolean onPlaceholderDragged(int index);

        void onPlaceholderDropped(int index);

        void onFrameEdited();
    }
}
