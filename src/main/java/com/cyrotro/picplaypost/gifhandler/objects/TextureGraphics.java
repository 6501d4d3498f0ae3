package com.cyrotro.picplaypost.gifhandler.objects;

import android.opengl.GLES20;

import com.cyrotro.picplaypost.gifhandler.programs.TextureShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured quad that fills the view seen through a 45 degree perspective from 2.5 units away
 * (half side 2.5 * tan 22.5), with the bitmap upright: texture (0,0) at the top left.
 */
public class TextureGraphics {
    private static final float S = 1.0355f;
    private static final float[] VERTICES = {
            // x, y, s, t as a triangle strip
            -S, -S, 0f, 1f,
            S, -S, 1f, 1f,
            -S, S, 0f, 0f,
            S, S, 1f, 0f,
    };
    private static final int STRIDE = 4 * 4;

    private final FloatBuffer vertices = ByteBuffer.allocateDirect(VERTICES.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES);

    public void bindData(TextureShaderProgram program) {
        vertices.position(0);
        GLES20.glVertexAttribPointer(program.getPositionAttributeLocation(), 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(program.getPositionAttributeLocation());
        vertices.position(2);
        GLES20.glVertexAttribPointer(program.getTextureCoordinatesAttributeLocation(), 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(program.getTextureCoordinatesAttributeLocation());
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
