/*
 * Reads a video's metadata and emits one ImportVideoInfo with its type, decoder, duration, size
 * and rotation. The first trim covers the whole clip. The decoder is the first name MimeTypeUtils
 * finds. The trim size fits the upright picture into 640 on its longer side, with both sides even.
 * The retriever is released whether the call emits or fails.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.cyrotro.picplaypost.utils.MimeTypeUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Reads what the media framework tells about the video: its type, the decoder to use, duration,
 * size and rotation. The whole clip is the first trim range, and the trim size fits the video,
 * upright, into 640x640.
 */
class ImportManager$OpenVideoOnSubscribe implements Observable.OnSubscribe<ImportVideoInfo> {
    final ImportManager manager;
    final Context context;
    final Uri videoUri;

    ImportManager$OpenVideoOnSubscribe(ImportManager manager, Context context, Uri videoUri) {
        this.manager = manager;
        this.context = context;
        this.videoUri = videoUri;
    }

    @Override
    public void call(Subscriber<? super ImportVideoInfo> subscriber) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            ImportVideoInfo info = new ImportVideoInfo();
            info.setVideoUri(videoUri);
            info.setMimeType(MimeTypeUtils.getVideoMimeType(context, videoUri));
            if (info.getMimeType() != null) {
                List<String> decoders = MimeTypeUtils.findDecoderNames(info.getMimeType(), 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
                // The decoder lookup runs only when a MIME type is known, and an empty list leaves
                // no codec.
                info.setBestCodec(decoders.isEmpty() ? null : decoders.get(0));
            }
            retriever.setDataSource(context, videoUri);
            // Missing metadata reads as 0 through number, so absent keys give a zero duration or
            // size instead of an error.
            info.setDurationMs(number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION));
            info.setWidth((int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.setHeight((int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.setRotation((int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // A rotation of 90 or 270 swaps width and height, so the trim size describes the
            // picture as it is shown.
            boolean turned = info.getRotation() % 180 != 0;
            int w = turned ? info.getHeight() : info.getWidth();
            int h = turned ? info.getWidth() : info.getHeight();
            // The scale is capped at 1, so small videos are not enlarged. The max with 1 guards
            // the division when both sides read as 0.
            float scale = Math.min(1f, 640f / Math.max(Math.max(w, h), 1));
            // Halving, rounding and doubling gives even sides. For 1280x718, the scale of 0.5
            // gives 640x359, and 359 becomes 180 * 2 = 360.
            info.setTrimWidth(Math.round(w * scale / 2) * 2);
            info.setTrimHeight(Math.round(h * scale / 2) * 2);
            info.setTrimStartMs(0);
            info.setTrimEndMs(info.getDurationMs());
            subscriber.onNext(info);
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        } finally {
            VideoUtils.release(retriever);
        }
    }

    private static long number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // The trimmed text is parsed as a long, and a non-numeric value throws into onError.
        return value == null ? 0 : Long.parseLong(value.trim());
    }
}
