package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cyrotro.picplaypost.ui.VideoTrimActivity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();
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
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isWanted(key, view)) {
                    return;
                }
                MediaMetadataRetriever retriever = activity.getRetriever();
                Bitmap frame = retriever == null ? null
                        : retriever.getFrameAtTime(((Number) key).longValue() * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    return;
                }
                final Bitmap thumbnail = Bitmap.createScaledBitmap(frame, width, height, true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageAsyncLoaderListener current = listener;
                        if (current != null && isWanted(key, view)) {
                            current.onImageLoaded(key, thumbnail, view);
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops the loads not yet done.
     */
    public void cancelAll() {
        synchronized (wanted) {
            wanted.clear();
        }
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    private boolean isWanted(K key, View view) {
        synchronized (wanted) {
            return key.equals(wanted.get(view));
        }
    }
}
