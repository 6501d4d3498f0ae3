/*
 * Fills one list row for an iTunes video item: the title goes in the first label, "artist -
 * collection" in the second, and artwork is loaded into the image. The constructor injects the
 * views, sets the text, then starts the artwork load. The load is posted to the given handler. It
 * downloads the artwork URL on an IO thread and decodes and shows it on the main thread, with a
 * fade-in driven by a color-matrix animation. If the download fails, a default profile icon is
 * shown instead.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.anim.AlphaSatColorMatrixEvaluator;
import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;
import com.mixcord.itunesmusicsdk.model.ItemVideo;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MusicVideoController {

    /**
     * Keeps a reference to the controller so the anonymous subscriber below can reach its context.
     */
    MusicVideoController self = this;
    Context context;

    public TextView label1;

    public TextView label2;

    public ImageView imageView;

    ItemVideo item;


    private Handler handler;
    private View view;


    public MusicVideoController(Context context, View view, ItemVideo item, Handler handler) {
        this.context = context;
        this.item = item;
        this.handler = handler;
        this.view = view;


        // Must run before the label and image fields are used; they stay null until the injector
        // fills them.
        ButterKnife.inject(this, view);


        String text = item.getTrackCensoredName();

        label1.setText(text);


        String collection = item.getCollectionCensoredName();
        String artist = item.getArtistName();
        // A collection "Live" with artist "Band" gives "Band - Live"; a null or empty collection
        // gives just "Band".
        String text2 = (collection != null && collection.length() > 0) ? artist + " - " + collection : artist;

        label2.setText(text2);

        loadArtwork();
    }

    private void loadArtwork() {

        // The Rx chain is built and subscribed inside the posted Runnable, so the download starts
        // only when the handler runs it, not during the constructor.
        handler.post(new Runnable() {
            @Override
            public void run() {


        // subscribeOn runs the download on the IO scheduler; observeOn delivers the bytes, or the
        // error, on the main thread, where touching the ImageView is allowed.
        PicPlayPostModule.getInstance().getITunesApi().downLoadWithUserAgent(item.getArtworkUrl100())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] byteArray) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                        // Wraps the bitmap with the context's resources so the drawable is sized
                        // for the screen density.
                        final BitmapDrawable drawable = new BitmapDrawable(self.context.getResources(), bitmap);

                        imageView.setImageDrawable(drawable);

                        // Fade the artwork in by animating the color matrix of its filter.
                        final AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
                        final AnimateColorMatrixColorFilter filter = new AnimateColorMatrixColorFilter(evaluator.getColorMatrix());
                        // Applies the filter before the animation starts, so the first frame is
                        // drawn with the evaluator's starting matrix.
                        drawable.setColorFilter(filter.getColorFilter());
                        // The animator sets the filter's "colorMatrix" property on each frame,
                        // using the evaluator to blend the matrices.
                        ObjectAnimator animator = ObjectAnimator.ofObject(
                                filter, "colorMatrix", evaluator, evaluator.getColorMatrix());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(final ValueAnimator animator) {
                                // The drawable's filter is set again after each frame so the new
                                // matrix reaches the drawable being drawn.
                                drawable.setColorFilter(filter.getColorFilter());
                            }
                        });
                        // The fade lasts 900 milliseconds.
                        animator.setDuration(900);
                        animator.start();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Logs the failure with an empty message, then shows the bundled profile
                        // icon so the row never stays without an image.
                        Timber.e(throwable,"");
                        imageView.setImageResource(R.drawable.ppp_profile_icon);

                    }
                });


            }
        });

    }

    public ItemVideo getItem() {
        return item;
    }
}
