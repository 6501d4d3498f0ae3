// Stand-in for the EGL window surface on the encoder's input Surface: there is no GL device here, so it keeps the surface and the frame time and draws nothing.
package com.cyrotro.picplaypost.gifhandler.videoEncodeMux;

import android.view.Surface;

public class CodecInputSurface {
    private Surface surface;
    private long presentationTimeNs;

    public CodecInputSurface(Surface surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long ns) {
        presentationTimeNs = ns;
    }

    public boolean swapBuffers() {
        return surface != null;
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
