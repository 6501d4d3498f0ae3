/*
 * Runs when the Observable is subscribed. It reads the GIF from its content URI, sums the frame
 * delays to get a mean frame time, and hands the decoder to the encoder. The encoder writes the
 * video to outFile and reports progress on progressStream. Emits the file's URI once and
 * completes, or passes any exception to onError.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.net.Uri;

import com.cyrotro.picplaypost.gifhandler.GifDecoder;
import com.cyrotro.picplaypost.gifhandler.videoEncodeMux.GifDataVideoEncodingAndMuxing;

import java.io.File;
import java.io.InputStream;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * Decodes the GIF and encodes its frames, looped, into the video at outFile.
 */
class ImportManager$ConvertGifOnSubscribe implements Observable.OnSubscribe<Uri> {
    final ImportManager manager;
    final Context context;
    final Uri gifUri;
    final File outFile;
    final PublishSubject<Integer> progressStream;

    ImportManager$ConvertGifOnSubscribe(ImportManager manager, Context context, Uri gifUri, File outFile, PublishSubject<Integer> progressStream) {
        this.manager = manager;
        this.context = context;
        this.gifUri = gifUri;
        this.outFile = outFile;
        this.progressStream = progressStream;
    }

    @Override
    public void call(Subscriber<? super Uri> subscriber) {
        try {
            GifDecoder gif;
            InputStream in = context.getContentResolver().openInputStream(gifUri);
            try {
                // The stream is closed once the decoder is built, and every later call uses only
                // the decoder.
                gif = new GifDecoder(in);
            } finally {
                in.close();
            }
            int totalMs = 0;
            for (int i = 0; i < gif.getFrameCount(); i++) {
                totalMs += gif.getFrameDelay(i);
            }
            GifDataVideoEncodingAndMuxing encoder = new GifDataVideoEncodingAndMuxing(context, gif, outFile, progressStream);
            // The mean delay is an integer division: delays of 100, 100 and 150 ms give 350 / 3 =
            // 116 ms per frame.
            encoder.configure(gif.getFrameCount(), totalMs / gif.getFrameCount());
            encoder.encode();
            // Emitted only after encode returns, so the URI points at a finished file.
            subscriber.onNext(Uri.fromFile(outFile));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
