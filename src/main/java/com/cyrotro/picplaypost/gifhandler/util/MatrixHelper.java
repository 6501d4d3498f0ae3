package com.cyrotro.picplaypost.gifhandler.util;

/**
 * Projection matrices for the GL drawing.
 */
public class MatrixHelper {

    /**
     * A perspective projection, column-major: vertical field of view in degrees, aspect ratio
     * width / height, and the near and far planes.
     */
    public static void perspectiveM(float[] m, float yFovInDegrees, float aspect, float n, float f) {
        float a = (float) (1.0 / Math.tan(Math.toRadians(yFovInDegrees) / 2.0));
        java.util.Arrays.fill(m, 0f);
        m[0] = a / aspect;
        m[5] = a;
        m[10] = -((f + n) / (f - n));
        m[11] = -1f;
        m[14] = -((2f * f * n) / (f - n));
    }
}
