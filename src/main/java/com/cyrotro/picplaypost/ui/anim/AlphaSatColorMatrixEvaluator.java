package com.cyrotro.picplaypost.ui.anim;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * Fade-in of an image: its colours go from grey to full saturation while its alpha reaches full
 * half-way. It fills one matrix, which starts at the first frame.
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator<ColorMatrix> {

    private final ColorMatrix colorMatrix = new ColorMatrix();

    public AlphaSatColorMatrixEvaluator() {
        evaluate(0f, null, null);
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    @Override
    public ColorMatrix evaluate(float fraction, ColorMatrix startValue, ColorMatrix endValue) {
        colorMatrix.setSaturation(fraction);
        float[] values = colorMatrix.getArray();
        values[18] = Math.min(1f, fraction * 2f);
        colorMatrix.set(values);
        return colorMatrix;
    }
}
