/*
 * Holds one GL texture id in a static field that both methods share. loadTexture creates the
 * texture, sets linear filtering and edge clamping, and uploads the first picture through
 * reloadTexture. Later frames go through reloadTexture alone, which replaces the picture inside
 * that same texture.
 */
package com.cyrotro.picplaypost.gifhandler.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads bitmaps into one GL texture: loadTexture makes it, reloadTexture puts the next picture
 * into the same texture.
 */
public class TextureHelper {
    /**
     * Replaced on each loadTexture call, so reloadTexture always targets the texture made last.
     */
    private static int textureId;

    public static int loadTexture(Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return reloadTexture(bitmap);
    }

    public static int reloadTexture(Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A level 0 upload takes its size and format from the bitmap, so a bitmap of a new size
        // reallocates the texture storage.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textureId;
    }
}
