/*
 * Drives rendering the current frame to a picture or a video and handing the file to a chosen
 * share target, exposing progress, status text, exporting state and errors as streams for the UI.
 * renderAndShare decides whether the last rendered file can be reused; otherwise it renders with
 * settings taken from the target. share then runs the file through preparation, upload bookkeeping
 * and the target's share call. lastRendered and lastUploadedToPlayground carry results between
 * runs, and cancel unsubscribes the running chain.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.Event;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.imagerender.ImageRendererListener;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ShareViewModel {
    private final static String TAG = "ShareViewModel";
    /**
     * Recorded through ShareViewModel$KeepRenderAction after each render; renderAndShare compares
     * its share with the new target to decide whether to reuse the file.
     */
    ShareViewModel$UrlShare lastRendered;
    /**
     * Together with lastRendered, this lets a target that uploads to Playground skip rendering.
     */
    ShareViewModel$UrlShare lastUploadedToPlayground;
    PublishSubject<String> errorStream;
    PublishSubject<String> statusText;
    private PPPFrameInstance frameInstance;
    private ApplicationState state;
    PublishSubject<Integer> updateProgress;
    PublishSubject<Boolean> exporting;
    /**
     * A BehaviorSubject, so a late subscriber still receives the latest pause, resume or cancel
     * event.
     */
    BehaviorSubject<Event> sharingStream;
    Activity activity;
    private Subscription currentRendering;

    public ShareViewModel(Activity activity) {
        this.activity = activity;
        statusText = PublishSubject.create();
        updateProgress = PublishSubject.create();
        exporting = PublishSubject.create();
        // The application context is cast to ApplicationState, so the app's Application class must
        // be that type or this throws ClassCastException.
        state = ((ApplicationState) activity.getApplicationContext());
        // The frame is read once here; a frame set in ApplicationState later is not seen by this
        // instance.
        frameInstance = state.getFrameInstance();
        sharingStream = BehaviorSubject.create();
        errorStream = PublishSubject.create();
        Timber.tag(TAG);

    }

    public Observable<Integer> getProgress() {
        return updateProgress.asObservable();
    }


    public Observable<String> getStatusText() {
        return statusText.asObservable();
    }

    public Observable<Boolean> exporting() {
        return exporting.asObservable();
    }

    public Observable<String> error() {
        return errorStream.asObservable();
    }

    public void renderAndShare(final Share share) {
        // With no frame, only an error message is published; nothing is rendered or shared.
        if (frameInstance == null) {
            errorStream.onNext(FlambeSDKException.sessionException().getLocalizedMessage(activity));
        } else if (lastRendered != null && lastUploadedToPlayground != null &&
                share.willUploadToPlayground(isVideo())) {
            share(Observable.just(lastRendered.url), share);
        } else if (lastRendered != null && lastRendered.share.isRenderedTheSame(share)) {
            // Example: after a render for a target with both flags false, another target with both
            // flags false shares the same file without rendering again.
            share(Observable.just(lastRendered.url), share);
        } else {
            share(render(share), share);
        }
    }

    private Observable<String> render(Share share) {
        Observable<String> rendering;

        if (isVideo()) {
            rendering = renderVideo(share);
        } else {
            rendering = renderImage(share);
        }

        // Each rendered path is recorded for reuse before it reaches share.
        return rendering.doOnNext(new ShareViewModel$KeepRenderAction(this, share));
    }


    private Observable<String> renderImage(Share share) {
        statusText.onNext(activity.getResources().getString(R.string.label_render_image));

        RenderManager renderManager = new RenderManager();
        ImageRenderer imageRenderer = new ImageRenderer(activity, frameInstance, share.isSquareFormat());
        imageRenderer.setListener(new ImageRendererListener() {
            public void onProgressChanged(int progress) {
                updateProgress.onNext(progress);
                // The percentage is appended directly after the label text, giving the label
                // followed by, for example, 40%.
                statusText.onNext(activity.getString(R.string.label_render_image) + progress + "%");

            }
        });
        return renderManager.renderImage(activity, imageRenderer, share.saveToGallery());
    }

    private Observable<String> renderVideo(Share share) {
        statusText.onNext(activity.getString(R.string.label_render_video));

        RenderManager renderManager = new RenderManager();

        GLVideoFactory glVideoFactory = new GLVideoFactory(activity, frameInstance,
                share.isSquareFormat(), share.saveToGallery(), share.isReduceVideoSize());

        final VideoRenderer videoRenderer = new VideoRenderer(activity);

        // The basis in milliseconds is the frame's computed total duration when the frame is a
        // picture, the cache is empty or the cached media is not a video; otherwise it is the
        // cached video's duration. Math.max with 1 keeps the divisor above zero.
        final long max = Math.max(frameInstance.isImage() ||
                !state.getMediaCache().hasMedia() ||
                !state.getMediaCache().getMedia().isVideo() ? RenderingInfoFactory.computeTotalDuration(activity, frameInstance) : state.getMediaCache().getMedia().getDuration(), 1);

        videoRenderer.setListener(new IVideoRendererListener() {
            public void onFirstFrameDrawn() {
            }

            public void onProgressChanged(long currentRenderingTimeMs) {
                // A time of -2 is skipped and publishes nothing.
                if (currentRenderingTimeMs == -2L) {
                    return;
                }

                // Example: with max 8000 and a current time of 2000, 2000 / 8000 * 100 rounds to
                // 25; any time past max is capped at 100.
                long progress = Math.min(100, Math.round((double) currentRenderingTimeMs / (double) max * 100));


                updateProgress.onNext((int) progress);
                statusText.onNext(activity.getString(R.string.label_render_video) + progress + "%");

                Log.d(TAG, "Current video ms: " + currentRenderingTimeMs);
            }
        });

        // Older devices use the compat renderer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The limit is converted to milliseconds; with the default -1 the renderer receives
            // -1000.
            return renderManager.renderVideo(activity, videoRenderer, share.saveToGallery(), share.durationLimitInSeconds() * 1000, glVideoFactory);
        } else {
            // The compat path is given the progress and status subjects directly, since no
            // renderer listener is used there.
            return renderManager.renderVideoCompat(activity, share.saveToGallery(), share.durationLimitInSeconds() * 1000, glVideoFactory, updateProgress, statusText);
        }
    }

    public boolean isVideo() {
        // Pictures alone make an image; any video or GIF makes a video. Any exception during the
        // check, such as a null frame or an empty cache, makes this return false.
        try {
            return !frameInstance.isImage() ||
                    (state.getMediaCache().hasMedia() &&
                    state.getMediaCache().getMedia().isVideo());
        } catch (Exception e) {
            Timber.e(e, "");
        }

        return false;
    }

    private void share(Observable<String> rendering, final Share share) {
        // exporting true and a resume event are published before the chain is subscribed, so the
        // UI enters its exporting state even if rendering fails at once.
        exporting.onNext(true);
        sharingStream.onNext(Event.resume());

        // The subscription is kept in currentRendering so that cancel can stop it;
        // subscribeOn(Schedulers.io()) makes the subscription start on an io thread.
        currentRendering = AndroidObservable.bindActivity(activity, rendering)
                .doOnNext(new Action1<String>() {
                    public void call(String s) {
                        // The upload status is shown only for a target that uploads to Playground
                        // and only when no earlier upload was recorded.
                        if (share.willUploadToPlayground(isVideo()) && lastUploadedToPlayground == null) {
                            statusText.onNext(activity.getString(R.string.label_upload));
                        }
                    }
                })
                .flatMap(new ShareViewModel$PrepareFileFunc(this, share))
                .doOnNext(new ShareViewModel$KeepUploadAction(this, share))
                .subscribeOn(Schedulers.io())
                .flatMap(new ShareViewModel$ShareFileFunc(this, share))
                .subscribe(new ShareViewModel$TrackShareAction(this, share), new ShareViewModel$ShareErrorAction(this), new ShareViewModel$ShareDoneAction(this, share));
    }

    /**
     * Creates micro, mini and full-screen video thumbnails for the path and recycles each bitmap
     * at once, keeping none; any failure is only logged.
     */
    final void refreshThumbnails(String filePath) {
        try {
            Bitmap microThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
            Bitmap miniThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            Bitmap fullScreenThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            if (microThumbnail != null) {
                microThumbnail.recycle();
            }
            if (miniThumbnail != null) {
                miniThumbnail.recycle();
            }
            if (fullScreenThumbnail != null) {
                fullScreenThumbnail.recycle();
            }
        } catch (Exception e) {
            Timber.e(e, "Refreshing thumbnails failed");
        }
    }

    public void pause() {
        sharingStream.onNext(Event.pause());
    }

    public void resume() {
        sharingStream.onNext(Event.resume());
    }

    /**
     * Publishes cancel, then unsubscribes the running chain if there is one, then reports
     * exporting false; with nothing running, only the two events are published.
     */
    public void cancel() {
        sharingStream.onNext(Event.cancel());

        if (currentRendering != null) {
            currentRendering.unsubscribe();
        }

        exporting.onNext(false);
    }

    public boolean showShare(Share share) {
        // Example: QQShare returns false from canHandleImage, so it is shown only when isVideo is
        // true.
        return share.canHandleImage() || isVideo();
    }

    public Map<String, Object> getMetaData(Share share) {
        // Metadata is looked up by the target's display name.
        return MixPanelManager.getInstance(activity).getMetaData(activity, share.getName());
    }
}
