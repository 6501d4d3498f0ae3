// Stand-in for the GL output renderer of the compat render: draws the frame's placeholders in their colours and, on the first frame, hands the render to the clip player.
package com.cyrotro.picplaypost.compat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;

public class OutputRendererCompat implements GLTextureView.Renderer {
    public boolean captureFrames;
    public VideoRendererCompat videoRenderer;
    private final GLFrameInputInfo input;
    private final Paint paint = new Paint();
    private boolean firstFrameDrawn;

    public OutputRendererCompat(GLFrameInputInfo input) {
        this.input = input;
    }

    @Override
    public void onDrawFrame(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (GLPlaceholderInfo placeholder : input.getPlaceholders()) {
            paint.setColor(placeholder.getColor());
            canvas.drawRect(input.getOutputRect(placeholder), paint);
        }
        if (!firstFrameDrawn && videoRenderer != null) {
            firstFrameDrawn = true;
            videoRenderer.onFirstFrameDrawn(input);
        }
    }
}
