/*
 * Copies the animated color filter onto the artwork drawable on every animation frame.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.animation.ValueAnimator;
import android.graphics.drawable.BitmapDrawable;

import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;

class MusicVideoAdapter$ArtworkAction$FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final MusicVideoAdapter$ArtworkAction outer;
    final BitmapDrawable drawable;
    final AnimateColorMatrixColorFilter filter;

    MusicVideoAdapter$ArtworkAction$FadeUpdateListener(MusicVideoAdapter$ArtworkAction outer, BitmapDrawable drawable, AnimateColorMatrixColorFilter filter) {
        super();
        this.outer = outer;
        this.drawable = drawable;
        this.filter = filter;
    }

    /**
     * The animator changes only the filter object's matrix, so the drawable is given the filter's
     * current ColorFilter on each frame to show the new step.
     */
    public void onAnimationUpdate(ValueAnimator anim) {
        drawable.setColorFilter(filter.getColorFilter());
    }
}
