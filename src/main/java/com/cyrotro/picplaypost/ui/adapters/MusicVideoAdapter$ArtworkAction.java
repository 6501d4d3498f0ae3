/*
 * Shows freshly downloaded music-video artwork with a 900 ms colour-matrix fade-in. call receives
 * a Bucket1 whose first slot holds the row's MusicVideoAdapter$Holder and whose second holds the
 * downloaded Bitmap. When both are present, the bitmap becomes the row's artwork. An
 * ObjectAnimator then drives an AnimateColorMatrixColorFilter, and
 * MusicVideoAdapter$ArtworkAction$FadeUpdateListener applies each frame to the drawable.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cyrotro.picplaypost.ui.anim.AlphaSatColorMatrixEvaluator;
import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;
import com.mixcord.itunesmusicsdk.util.Bucket1;

import rx.functions.Action1;

class MusicVideoAdapter$ArtworkAction implements Action1 {
    final MusicVideoAdapter adapter;

    MusicVideoAdapter$ArtworkAction(MusicVideoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void call(Object o) {
        // The raw Action1 hands over an Object, so a value that is not a Bucket1 fails this cast.
        onArtworkLoaded((Bucket1) o);
    }
    public void onArtworkLoaded(Bucket1 holderBitmapBucket1) {
        // A bucket without a holder or without a bitmap is ignored, and the row's artwork is left
        // unchanged.
        if ((holderBitmapBucket1.object1 != null) && (holderBitmapBucket1.object1 instanceof MusicVideoAdapter$Holder)) {
            MusicVideoAdapter$Holder holder = (MusicVideoAdapter$Holder)holderBitmapBucket1.object1;

            if((holderBitmapBucket1.object2 != null) && (holderBitmapBucket1.object2 instanceof Bitmap)) {
                // Creating the drawable with the adapter's resources gives the bitmap the
                // display's density.
                BitmapDrawable bitmapDrawable = new BitmapDrawable(adapter.getContext().getResources(), (Bitmap)holderBitmapBucket1.object2);
                holder.artwork.setImageDrawable(bitmapDrawable);

                final AlphaSatColorMatrixEvaluator colorEvaluator = new AlphaSatColorMatrixEvaluator();
                final AnimateColorMatrixColorFilter colorFilter = new AnimateColorMatrixColorFilter(colorEvaluator.getColorMatrix());
                // The starting filter is set before the animation runs, so the picture never shows
                // unfiltered before the fade begins.
                bitmapDrawable.setColorFilter(colorFilter.getColorFilter());
                // Animates the filter's colorMatrix property toward the evaluator's matrix over
                // 900 ms, with each frame pushed onto the drawable by
                // MusicVideoAdapter$ArtworkAction$FadeUpdateListener.
                ObjectAnimator anim = ObjectAnimator.ofObject(colorFilter, "colorMatrix", colorEvaluator, colorEvaluator.getColorMatrix());
                anim.addUpdateListener(new MusicVideoAdapter$ArtworkAction$FadeUpdateListener(this, bitmapDrawable, colorFilter));
                anim.setDuration(900L);
                anim.start();
            }
        }
    }
}
