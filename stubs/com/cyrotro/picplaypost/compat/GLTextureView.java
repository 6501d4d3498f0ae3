// Stand-in for the GL texture view of the compat render: its renderer draws each frame on a Canvas, the first frame when the view is attached, and getBitmap takes the frame drawn at that moment.
package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

public class GLTextureView extends TextureView {

    public interface Renderer {
        void onDrawFrame(Canvas canvas);
    }

    private Renderer renderer;
    private boolean started;

    public GLTextureView(Context context) {
        super(context);
    }

    public void setEGLContextClientVersion(int version) {
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void start() {
        started = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) {
            getBitmap(Bitmap.createBitmap(getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888));
        }
    }

    @Override
    public Bitmap getBitmap(Bitmap bitmap) {
        renderer.onDrawFrame(new Canvas(bitmap));
        return bitmap;
    }
}
