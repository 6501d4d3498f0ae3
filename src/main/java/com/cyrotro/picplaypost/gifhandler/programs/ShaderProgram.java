/*
 * Builds one GL program from two shader sources stored as raw resources. The constructor reads
 * each resource whole, compiles it, attaches both shaders and then links. Subclasses keep the
 * protected program handle for their own lookups and call useProgram before drawing. Every GL call
 * here needs the thread whose context is current.
 */
package com.cyrotro.picplaypost.gifhandler.programs;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * A GL program built from a vertex and a fragment shader kept as raw resources. Must be built
 * with a GL context current.
 */
public class ShaderProgram {
    protected final int program;

    protected ShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        program = GLES20.glCreateProgram();
        // The vertex shader is attached before the fragment shader, and linking waits until both
        // are attached.
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, read(context, vertexShaderResourceId)));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, read(context, fragmentShaderResourceId)));
        GLES20.glLinkProgram(program);
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static String read(Context context, int resourceId) {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // resource as a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            try {
                // Closing comes after the text is fully read, so a failed close loses nothing.
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }
}
