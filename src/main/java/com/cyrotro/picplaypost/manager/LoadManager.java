/*
 * Imports pictures, videos and GIFs into a project placeholder by chaining RxJava observables over
 * FFMpegManager and ImportManager. For a video, the source is first probed for frames and
 * re-encoded through FFMpeg if none are found. It is then opened and verified, stored in the
 * shared ApplicationState as the current video info, and the trim screen is opened. loadVideo
 * trims a given ImportVideoInfo and hands the resulting file to processImportedMedia, which
 * applies it to the project's media handler and clears the busy and loading flags. GIFs are
 * converted to video first and skip the trim screen by keeping their full duration.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.VideoTrimActivity;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class LoadManager {

    /**
     * Shared application state that receives the verified current video info and, during GIF
     * imports, the trim result.
     */
    ApplicationState state;

    public LoadManager(@NonNull ApplicationState state,
                       @NonNull FFMpegManager ffMpegManager,
                       @NonNull ImportManager importManager) {
        this.ffMpegManager = ffMpegManager;
        this.importManager = importManager;
        this.state = state;

        // Timber applies this tag only to the next logging call on this thread, so later log lines
        // are not tagged by it.
        Timber.tag("LoadManager");
    }

    private FFMpegManager ffMpegManager;
    private ImportManager importManager;

    /**
     * The three methods below only delegate to FFMpegManager and add no steps of their own.
     */
    public Observable<String> makePhotosSlideShow(final Context context,
                                                  final String outputPath,
                                                  final int secondsPerPhoto) {
        return ffMpegManager.makePhotosSlideShow(context, outputPath, secondsPerPhoto);
    }

    public Observable<Uri> stitchPhotoToVideo(final Context context,
                                              final String inputPath,
                                              final String stampID,
                                              final String stampVideoPath) {
        return ffMpegManager.stitchPhotoToVideo(context, inputPath, stampID, stampVideoPath);
    }

    public Observable<Uri> stitchPhotosToVideo(final Context context,
                                               final String inputPath,
                                               final List<String> stampImages) {
        return ffMpegManager.stitchPhotosToVideo(context, inputPath, stampImages);
    }

    /**
     * Each verified video info launches the trim screen. That launch completes without emitting,
     * so the returned observable emits no items and only completes or errors.
     */
    public Observable<Object> startVideoImport(final Context context,
                                               final Uri videoUri,
                                               final PPPPlaceholderInstance placeholderInstance) {
        return loadVideoUsingMediaCodecOrFFMpeg(context, videoUri, false, placeholderInstance)
                .flatMap(new Func1<ImportVideoInfo, Observable<?>>() {
                    @Override
                    public Observable<?> call(ImportVideoInfo videoInfo) {
                        return startTrimActivity(context);
                    }
                });
    }

    public Observable<Object> loadPicture(final Context context,
                                          final Uri srcUri,
                                          final PPPPlaceholderInstance placeholderInstance) {
        // The map step only widens the emitted path from String to Object so the result matches
        // the other loaders' signatures.
        return importManager.importPicture(context, srcUri)
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String mediaPath) {
                        // The picture is saved before the busy and loading flags are cleared, so
                        // the placeholder stops showing as loading only once the media handler
                        // holds the file.
                        placeholderInstance.getProject().getMediaHandler().savePicture(context, mediaPath);
                        placeholderInstance.getProject().setBusy(false);
                        placeholderInstance.setLoading(false);
                        MixPanelManager.getInstance(context).trackPictureImported(context);
                    }
                })
                .map(new Func1<String, Object>() {
                    @Override
                    public Object call(String s) {
                        return s;
                    }
                });
    }

    public Observable<Object> loadGif(final Context context,
                                      final Uri gifUri,
                                      final PPPPlaceholderInstance placeholderInstance,
                                      final PublishSubject<Integer> progressSubject) {
        Timber.i("Starting to convert GIF to video for %s", gifUri);
        //Convert Gif to Video and proceed to load
        final String videoPath = ImageFileUtils.getGifPath(placeholderInstance.getStorageDir());
        final File mediaFile = new File(videoPath);

        return importManager.convertGifToVideo(context, mediaFile, gifUri, progressSubject)
                .flatMap(new Func1<Uri, Observable<?>>() {
                    @Override
                    public Observable<?> call(Uri fileUri) {
                        Timber.i("Converted GIF to file %s", fileUri);
                        return openAndVerifyMedia(context, fileUri, true)
                                .flatMap(new Func1<ImportVideoInfo, Observable<?>>() {
                                    @Override
                                    public Observable<?> call(ImportVideoInfo videoInfo) {
                                        return importGifVideo(context, videoInfo, placeholderInstance, progressSubject);
                                    }
                                });
                    }
                });
    }

    public Observable<Object> loadVideo(final Context context,
                                        final ImportVideoInfo importVideoInfo,
                                        final PPPPlaceholderInstance placeholderInstance,
                                        final PublishSubject<Integer> progressSubject) {
        // API 18 (JELLY_BEAN_MR2) and above use importAndTrimVideo, while older devices use the
        // compat variant. Both emit the trimmed file path, which is processed with isGif false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return importManager.importAndTrimVideo(context, importVideoInfo, false, progressSubject)
                    .flatMap(new Func1<String, Observable<?>>() {
                        @Override
                        public Observable<?> call(String mediaPath) {
                            return processImportedMedia(context, mediaPath, false, importVideoInfo, placeholderInstance);
                        }
                    });
        } else {
            return importManager.importAndTrimVideoCompat(context, importVideoInfo, false, progressSubject)
                    .flatMap(new Func1<String, Observable<Object>>() {
                        @Override
                        public Observable<Object> call(String mediaPath) {
                            return processImportedMedia(context, mediaPath, false, importVideoInfo, placeholderInstance);
                        }
                    });
        }
    }

    public void loadFfmpegIntoMemory(Context context) {
        ffMpegManager.loadFfmpegIntoMemory(context);
    }

    @NonNull
    final Observable<Object> startTrimActivity(final Context context) {
        // The subscribe body is moved to the main thread, where the activity is started.
        // SINGLE_TOP reuses an existing trim screen already on top instead of stacking another.
        // The observable completes without emitting.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                final Intent intent = new Intent(context, VideoTrimActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private Observable<ImportVideoInfo> loadVideoUsingMediaCodecOrFFMpeg(final Context context,
                                                                         final Uri srcUri,
                                                                         final boolean isGif,
                                                                         final PPPPlaceholderInstance placeholderInstance) {
        Timber.i("Loading media: %s", srcUri);
        Observable<ImportVideoInfo> videoLoading;
        // ensureFrames runs as soon as this method is called, not on subscription. Only
        // NoFrameFoundException switches to the FFMpeg path; any other exception from it leaves
        // this method directly instead of reaching a subscriber.
        try {
            VideoUtils.ensureFrames(context, srcUri);
            videoLoading = openAndVerifyMedia(context, srcUri, isGif);
        } catch (VideoUtils.NoFrameFoundException nfe) {
            //Load using FFMpeg
            Timber.i("Loading media using FFMpeg");
            videoLoading = loadMediaWithFFMpeg(context, srcUri, isGif, placeholderInstance);
        }
        return videoLoading;
    }

    private Observable<ImportVideoInfo> loadMediaWithFFMpeg(final Context context,
                                                            final Uri srcUri,
                                                            final boolean isGif,
                                                            final PPPPlaceholderInstance placeholderInstance) {
        // FFMpeg writes its output to a path derived from the placeholder's storage directory. The
        // resulting uri is then opened and verified exactly like a directly readable source.
        final String mediaPath = ImageFileUtils.getFFMpegPath(placeholderInstance.getStorageDir());
        final File mediaFile = new File(mediaPath);
        return ffMpegManager.importFFMpeg(context, srcUri, mediaFile)
                .flatMap(new Func1<Uri, Observable<ImportVideoInfo>>() {
                    @Override
                    public Observable<ImportVideoInfo> call(Uri uri) {
                        return openAndVerifyMedia(context, uri, isGif);
                    }
                });
    }

    @NonNull
    final Observable<ImportVideoInfo> openAndVerifyMedia(final Context context,
                                                         final Uri uri,
                                                         final boolean isGif) {
        // Verification is given the uri that was opened, and on success that uri is stored into
        // the info.
        return importManager.openVideo(context, uri).flatMap(new Func1<ImportVideoInfo, Observable<ImportVideoInfo>>() {
            @Override
            public Observable<ImportVideoInfo> call(ImportVideoInfo info) {
                Timber.i("Processed Video Uri %s into %s", uri, info);
                return verifyMedia(context, info, isGif, uri);
            }
        });
    }

    @NonNull
    final Observable<ImportVideoInfo> verifyMedia(final Context context,
                                                  final ImportVideoInfo info,
                                                  final boolean isGif,
                                                  final Uri uri) {

        // The checks run in this order: supported tracks, then a usable codec, then length. Each
        // failure carries a string resource id for the user message. For example, a 1500 ms video
        // fails the length check because 1500 < 2000, while a 1500 ms GIF passes. The uri is set
        // on the info only when every check passes.
        return Observable.create(new Observable.OnSubscribe<ImportVideoInfo>() {
            @Override
            public void call(Subscriber<? super ImportVideoInfo> subscriber) {
                if (!MimeTypeUtils.hasSupportedTracks(context, uri)) {
                    Timber.e("Unsupported MIME type for %s", info);
                    subscriber.onError(new MediaLoadingException("Mime type not supported for type: " + info.getMimeType(), R.string.toast_unsupported_mime_type));
                } else if (info.getBestCodec() == null) {
                    Timber.e("Unsupported codec type for %s", info);
                    subscriber.onError(new MediaLoadingException("No Codec found", R.string.message_error_finding_video_codec));
                } else if (!isGif && info.getDurationMs() < 2000L) {
                    Timber.e("Imported video less than 2 seconds for %s", info);
                    subscriber.onError(new MediaLoadingException("Imported video less than 2 seconds", R.string.message_error_open_video_length_2sec));
                } else {
                    //Set Uri
                    info.setVideoUri(uri);
                    subscriber.onNext(info);
                    subscriber.onCompleted();
                }
            }
        }).doOnNext(new Action1<ImportVideoInfo>() {
            @Override
            public void call(ImportVideoInfo importVideoInfo) {
                state.setCurrentVideoInfo(importVideoInfo);
                Timber.i("Setting current videoInfo videoURI to %s", uri);
            }
        });

    }

    @NonNull
    final Observable<Object> importGifVideo(final Context context,
                                            final ImportVideoInfo info,
                                            final PPPPlaceholderInstance placeholderInstance,
                                            final PublishSubject<Integer> progressSubject) {

        // Setting the trim end to the full duration keeps the whole clip, so a 3400 ms GIF video
        // is imported from 0 to 3400 ms. The trim result is set to resultUse before the import,
        // and processImportedMedia resets it after a successful GIF import.
        info.setTrimEndMs(info.getDurationMs());
        state.setVideoTrimResult(VideoTrimActivity.resultUse);
        return importManager.importAndTrimVideo(context, info, true, progressSubject)
                .flatMap(new Func1<String, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(String mediaPath) {
                        Timber.i("Imported GIF %s into %s ", mediaPath, info);
                        return processImportedMedia(context, mediaPath, true, info, placeholderInstance);
                    }
                });
    }

    @NonNull
    final Observable<Object> processImportedMedia(final Context context, final String mediaPath, final boolean isGif, final ImportVideoInfo info, final PPPPlaceholderInstance placeholderInstance) {
        // The file must exist before it is applied, then the media handler takes it as a GIF or as
        // trimmed video. When applying fails the observable errors and returns early, so the busy
        // and loading flags are not cleared and no analytics event is sent. On success nothing is
        // emitted and the observable only completes.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                final File mediaFile = new File(mediaPath);
                if (!mediaFile.exists()) {
                    subscriber.onError(new FileNotFoundException("Trimmed file doesn't exist"));
                } else {
                    // The GIF flag is set before applying, so it is updated even if applying
                    // fails.
                    placeholderInstance.setGif(isGif);

                    if (isGif) {
                        if (!placeholderInstance.getProject().getMediaHandler().applyGifVideo(context, info, mediaPath)) {
                            subscriber.onError(new MediaLoadingException("Gif file doesn't exists", R.string.message_error_import_video));
                            return;
                        }
                    } else {
                        if (!placeholderInstance.getProject().getMediaHandler().applyTrimmedVideo(context, info, mediaPath)) {
                            subscriber.onError(new MediaLoadingException("Trimmed file doesn't exist", R.string.message_error_import_video));
                            return;
                        }
                    }

                    MixPanelManager.getInstance(context).trackVideoImported(context, info);
                    placeholderInstance.getProject().setBusy(false);

                    placeholderInstance.setLoading(false);
                    // Only GIF imports reset the trim result here, matching importGifVideo, which
                    // is the only method in this class that sets it to resultUse.
                    if (isGif) {
                        state.setVideoTrimResult(VideoTrimActivity.resultNone);
                    }
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * This is a non-static inner class, so each instance is tied to a LoadManager instance.
     * errorStringID names the string resource to show the user for this failure.
     */
    public class MediaLoadingException extends Exception {
        @StringRes
        public final int errorStringID;

        public MediaLoadingException(String message, int errorStringID) {
            super(message);

            this.errorStringID = errorStringID;
        }
    }

}
