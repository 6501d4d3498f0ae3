/*
 * Builds the Rx source that trims an imported video into a new media file and emits that file's
 * path. From API 18 on, it runs TrimVideoRendererAsync and polls it until it finishes, mapping its
 * progress into 0–90 on progressStream before pushing 100. Below API 18 it copies the source file
 * unchanged. The subscriber gets either one path followed by onCompleted, or onError alone, and
 * progressStream is completed after either outcome.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.os.Build;

import com.cyrotro.picplaypost.compat.FileUtils;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.trimasync.TrimVideoRendererAsync;
import com.cyrotro.picplaypost.utils.ImageFileUtils;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

import timber.log.Timber;

class ImportAndTrimVideoSubscriber implements Observable.OnSubscribe<String> {
    final ImportManager manager;
    final Context context;
    final ImportVideoInfo importVideoInfo;
    final boolean isGif;
    /**
     * Progress channel for this import; it is completed at the end of call, after which a
     * PublishSubject ignores further values.
     */
    final PublishSubject progressStream;

    ImportAndTrimVideoSubscriber(ImportManager importManager, Context context, ImportVideoInfo importVideoInfo, boolean isGif,  final PublishSubject<Integer> progressStream) {
        this.manager = importManager;
        this.context = context;
        this.importVideoInfo =importVideoInfo;
        this.isGif = isGif;
        this.progressStream = progressStream;

    }

    @Override
    public void call(Subscriber<? super String> subscriber) {

        // The output file is created before the API branch, so both routes write to the same path
        // that is finally emitted.
        File outputFile = ImageFileUtils.createMediaFile(context);
        String outputPath = outputFile.getAbsolutePath();



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            try {

                Timber.i("Starting importAndTrimVideo");
                // Trim span in ms, and progress below is a share of it: a start of 2000 and an end
                // of 12000 give 10000.
                int totalDuration = (int) (importVideoInfo.getTrimEndMs() - importVideoInfo.getTrimStartMs());
                // A trim error is kept here and raised once the trimmer has stopped, so the
                // subscriber gets onError alone.
                final Exception[] trimError = new Exception[1];

                final TrimVideoRendererAsync trimmer = new TrimVideoRendererAsync(context,
                        importVideoInfo, outputPath);


                trimmer.setGif(isGif);

                trimmer.setListener(new ProgressListener() {

                    @Override
                    public void onProgressChanged(long writtenDuration) {
                        // Scales the written share into 0–90, leaving 90–100 for the settle steps:
                        // 5000 written of 10000 gives 0.5 × 90 = 45, and the cap clamps any
                        // overshoot past the span.
                        int progress = (int) ((writtenDuration / (float) totalDuration) * 90);
                        progress = progress < 90 ? progress : 90;
                        progressStream.onNext(progress);
                    }


                    @Override
                    public void onProgressFinished() {

                    }

                    @Override
                    public void onProgressError(Exception e) {
                        trimError[0] = e;
                    }
                });

                trimmer.start();

                // Polls every 50 ms until isFinished() is true. On unsubscribe it calls cancel() and
                // keeps polling every 20 ms, so the loop exits only once isFinished() reports true.
                while(!trimmer.isFinished()) {
                    try {
                        Thread.sleep(50);
                    }catch (InterruptedException e) {}

                    if(subscriber.isUnsubscribed()) {
                        Timber.d("Video trim cancelled. Waiting for cleanup");
                        trimmer.cancel();
                        while (!trimmer.isFinished()) {
                            try {
                                Thread.sleep(20);
                            }catch (InterruptedException e) {}
                        }

                        break;
                    }

                }
                if (trimError[0] != null) {
                    throw trimError[0];
                }
                Timber.i("Video trim completed waiting for file to settles");

                // The 600 ms settle pause is skipped once the subscriber has gone, but the 200 ms
                // pause after pushing 100 is not.
                if(!subscriber.isUnsubscribed()) {
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                    }
                }

                // 100 is pushed before the path is emitted, so a progress display reaches its end
                // before the result arrives.
                progressStream.onNext(100);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                subscriber.onNext(outputPath);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }

            // Reached after both success and error, so progress observers always see the stream
            // end.
            progressStream.onCompleted();

        } else { // below API 18: plain copy without trimming
            try {

                // The source is read through the path from FileUtils.getPath, and on this route
                // the trim points and isGif are not applied.
                File videoFile = new File(FileUtils.getPath(context, importVideoInfo.getVideoUri()));
                File outVideo = new File(outputPath);
                KUtils.copyFile(videoFile, outVideo);

                progressStream.onNext(100);
                subscriber.onNext(outputPath);
                subscriber.onCompleted();

            } catch (IOException ioEx) {
                subscriber.onError(ioEx);
            } catch (Exception e) {
                subscriber.onError(e);
            }

            progressStream.onCompleted();

        }

    }


}
