// Stand-in for the clip player of the compat render: once started it steps the render clock in 40 ms frames to the end of the render, reporting each step, then -2.
package com.cyrotro.picplaypost.compat;

import android.content.Context;

import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;

public class VideoRendererCompat {
    private final Context context;
    private volatile IVideoRendererListener listener;
    private volatile boolean stopped;
    private GLFrameInputInfo input;

    public VideoRendererCompat(Context context) {
        this.context = context;
    }

    public void setListener(IVideoRendererListener listener) {
        this.listener = listener;
    }

    void onFirstFrameDrawn(GLFrameInputInfo input) {
        this.input = input;
        IVideoRendererListener current = listener;
        if (current != null) {
            current.onFirstFrameDrawn();
        }
    }

    public void start() {
        final long duration = RenderingInfoFactory.getDuration(context, input.getRenderingInfo());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (long time = 40; time <= duration && !stopped; time += 40) {
                    report(time);
                }
                report(-2);
            }
        }).start();
    }

    private void report(long time) {
        IVideoRendererListener current = listener;
        if (current != null) {
            current.onProgressChanged(time);
        }
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        listener = null;
    }
}
