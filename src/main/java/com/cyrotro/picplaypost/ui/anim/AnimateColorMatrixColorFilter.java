/*
 * Wraps a colour matrix and the filter built from it, so an animator can set a new matrix on every
 * frame and drawing code fetches the matching filter through getColorFilter.
 */
package com.cyrotro.picplaypost.ui.anim;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * A colour filter whose matrix an animator can set as the property "colorMatrix".
 */
public class AnimateColorMatrixColorFilter {

    private ColorMatrix colorMatrix;
    private ColorMatrixColorFilter filter;

    public AnimateColorMatrixColorFilter(ColorMatrix colorMatrix) {
        setColorMatrix(colorMatrix);
    }

    public ColorFilter getColorFilter() {
        return filter;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        // A new filter is built on each set because the filter copies the matrix values when it is
        // made; later changes to the held matrix leave an existing filter unchanged.
        filter = new ColorMatrixColorFilter(colorMatrix);
    }
}
