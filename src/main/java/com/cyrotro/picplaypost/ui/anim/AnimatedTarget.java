/*
 * Receives Picasso's load events for one image view. While loading it shows the placeholder, on
 * failure the error drawable, and on success the loaded bitmap, fading it in from transparent over
 * 300 ms.
 */
package com.cyrotro.picplaypost.ui.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that shows a loaded bitmap in its image view with a fade-in.
 */
public class AnimatedTarget implements Target {

    private final ImageView imageView;
    private final Context context;

    public AnimatedTarget(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.context = context;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wrapping the bitmap with the context's resources gives the drawable the screen density.
        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        // Alpha is set to zero first, so the fade always starts from invisible, even when a
        // placeholder was already showing at full alpha.
        imageView.setAlpha(0f);
        imageView.animate().alpha(1f).setDuration(300).start();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        imageView.setImageDrawable(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        imageView.setImageDrawable(placeHolderDrawable);
    }
}
