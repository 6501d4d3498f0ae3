/*
 * Runs the compat video import. A trimmed video is built in a temp file under external storage,
 * copied to a new media file, and that file's path is emitted. The sound track is extracted on a
 * SoundExtractionThread that is started first. The video comes either from doTrimN followed by
 * mergeVideoAndSound, or from the one-pass doTrim, and any exception on the first route falls back
 * to doTrim. An UnsubscriptionListenerThread watches the subscriber, together with the manager's
 * process list, and is interrupted before the result is sent.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.os.Environment;

import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.compat.UnsubscriptionListenerThread;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

import timber.log.Timber;

class ImportVideoCompatSubscriber implements Observable.OnSubscribe<String> {
    final ImportManager manager;
    final Context context;
    final ImportVideoInfo importVideoInfo;
    final PublishSubject progressStream;

    ImportVideoCompatSubscriber(ImportManager importManager, Context context, ImportVideoInfo importVideoInfo, final PublishSubject<Integer> progressStream) {
        this.manager = importManager;
        this.context = context;
        this.importVideoInfo =importVideoInfo;
        this.progressStream = progressStream;

    }

    @Override
    public void call(Subscriber<? super String> subscriber) { // API 16 or 17

        try {
            final UnsubscriptionListenerThread unsubscriptionListener = new UnsubscriptionListenerThread(subscriber, manager.mProcesses);
            unsubscriptionListener.start();

            Timber.i("Starting importAndTrimVideo API 16 or 17");

            File outputFile = ImageFileUtils.createMediaFile(context);
            String outputPath = outputFile.getAbsolutePath();
            // Stripping ".ppp" from the output file name gives the sound base name, so "x.ppp"
            // pairs with "x.aac" at the merge.
            String[] paths = outputPath.split("/");
            String outputFileName = paths[paths.length - 1];

            ImportManager.SoundExtractionThread soundExtractionThread = manager.new SoundExtractionThread(
                    outputFileName.replace(".ppp", ""), context, importVideoInfo, progressStream);
            soundExtractionThread.start();

            String path = Environment.getExternalStorageDirectory().getPath() + "/";
            // The video is built at this fixed path and only copied to outputFile at the end.
            String tempVideoPath = path + "testVid.mp4";
            try {

                // The frame-extraction route is used only off Samsung devices (whose decoders give
                // frames TrimVideo does not read) and when both sides are at least 640.
                if(!UIUtils.isSamsungDevice() && (importVideoInfo.getHeight() >=  640 && importVideoInfo.getWidth() >= 640)) {

                    manager.doTrimN(context, importVideoInfo, tempVideoPath, progressStream);
                    Timber.i("KHALID: FRAMES extracted");
                    // The merge needs a complete .aac file, so the sound thread is joined before
                    // mergeVideoAndSound.
                    soundExtractionThread.join();
                    Timber.i("KHALID: JOINING FRAMES n SOUND");

                    manager.mergeVideoAndSound(context, tempVideoPath, outputFileName.replace(".ppp", ".aac"));
                    // Progress from TrimProgressListener stops at 90, so 95 marks the merge as
                    // done.
                    progressStream.onNext(95);
                } else { // Samsung device or video smaller than 640
                    progressStream.onNext(25);

                    // doTrim encodes its own audio, so here the extracted .aac is waited for but
                    // not merged.
                    manager.doTrim(context, importVideoInfo, tempVideoPath);

                    soundExtractionThread.join();
                    progressStream.onNext(80);
                }

            }catch(Exception e) {

                // Reached when doTrimN or the merge throws, including their RuntimeException; the
                // trim reruns with doTrim into the same temp path, so progress may step back to
                // 25.
                progressStream.onNext(25);

                manager.doTrim(context, importVideoInfo, tempVideoPath);

                soundExtractionThread.join();
                progressStream.onNext(80);
            }


            KUtils.copyFile(new File(tempVideoPath), outputFile);
            new File(tempVideoPath).delete();

            progressStream.onNext(100);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            // The listener is stopped before emitting, and the path is sent only if the subscriber
            // is still there; otherwise only the progress completion follows.
            unsubscriptionListener.interrupt();
            if(!subscriber.isUnsubscribed()) {
                subscriber.onNext(outputPath);
                subscriber.onCompleted();
            }

        } catch (Exception e) {
            // Also catches failures of the fallback doTrim, the join and the final copy.
            subscriber.onError(e);
        }

        progressStream.onCompleted();


    }




}
