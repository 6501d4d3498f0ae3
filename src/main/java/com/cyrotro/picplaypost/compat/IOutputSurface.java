/*
 * Base for an output surface: subclasses set up, expose and release a texture and Surface,
 * tracking readiness and a 16-float matrix.
 */
package com.cyrotro.picplaypost.compat;

import android.view.Surface;

public abstract class IOutputSurface {
    public int textureId = 0;
    public float transformMatrix[] = new float[16];
    public boolean ready = false;

    public abstract void initialize();

    public abstract int getTexture();

    public abstract Surface getSurface();

    public abstract void release();
}
