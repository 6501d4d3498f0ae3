package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.cyrotro.picplaypost.ui.VideoTrimActivity;

import java.util.Map;
import java.util.WeakHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Loads the thumbnail of a video second off the UI thread: the frame at the key's second, taken
 * through the trim screen's retriever (VideoTrimActivity.getRetriever) and scaled to the
 * thumbnail size, goes to the listener on the UI thread. A view asked for a new key no longer
 * gets the bitmap of the old one.
 */
public class ImageAsyncLoader<K> {

    public interface ImageAsyncLoaderListener {
        void onImageLoaded(Object key, Bitmap bitmap, View view);
    }

    private final int width, height;
    private final Map<View, K> wanted = new WeakHashMap<>();
    private final CompositeSubscription loads = new CompositeSubscription();
    private volatile ImageAsyncLoaderListener listener;

    public ImageAsyncLoader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(ImageAsyncLoaderListener listener) {
        this.listener = listener;
    }

    public void load(final K key, final View view) {
        synchronized (wanted) {
            wanted.put(view, key);
        }
        final VideoTrimActivity activity = (VideoTrimActivity) view.getContext();
        loads.add(Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                MediaMetadataRetriever retriever = activity.getRetriever();
                if (retriever != null && isWanted(key, view)) {
                    Bitmap frame;
                    // One retriever serves every load.
                    synchronized (retriever) {
                        frame = retriever.getFrameAtTime(((Number) key).longValue() * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                    if (frame != null) {
                        subscriber.onNext(Bitmap.createScaledBitmap(frame, width, height, true));
                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap thumbnail) {
                ImageAsyncLoaderListener current = listener;
                if (current != null && isWanted(key, view)) {
                    current.onImageLoaded(key, thumbnail, view);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Timber.e(e, "Thumbnail of second %s not loaded", key);
            }
        }));
    }

    /**
     * Drops the loads not yet done.
     */
    public void cancelAll() {
        synchronized (wanted) {
            wanted.clear();
        }
        loads.clear();
    }

    private boolean isWanted(K key, View view) {
        synchronized (wanted) {
            return key.equals(wanted.get(view));
        }
    }
}
