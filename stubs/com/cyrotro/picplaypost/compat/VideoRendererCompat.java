// Stand-in for the clip player of the compat render: once started it plays the render clock in real time, reporting each 40 ms frame to the end of the render, then -2.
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
                try {
                    for (long time = 40; time <= duration && !stopped; time += 40) {
                        Thread.sleep(40);
                        report(time);
                    }
                } catch (InterruptedException e) {
                    stopped = true;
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
