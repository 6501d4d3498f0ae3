/*
 * Prepares a picked song for use and emits the local file path it ends up at. When
 * KUtils.needsStereoConversion says so, or below API 18, ffmpeg cuts the song from its start for
 * its length into a two-channel temp file. That file is then copied to a new media file. Otherwise
 * the existing local path is used as is. It then stores the path and any artwork path on the
 * SongInfo, has MediaScanner scan the file, and reports 20, 90 and 100 on the progress subject
 * before emitting.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.os.Build;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

import timber.log.Timber;

class ImportAudioSubscriber implements Observable.OnSubscribe<String> {

    final ImportManager manager;
    final PublishSubject progress;
    final SongInfo songInfo;
    final Context context;

    ImportAudioSubscriber(ImportManager manager, PublishSubject progress, SongInfo songInfo, Context context) {
        this.manager = manager;
        this.progress = progress;
        this.songInfo = songInfo;
        this.context = context;

    }

    @Override
    public void call(Subscriber<? super String> subscriber) {

        // Stays empty until a branch assigns it; if an exception comes first, only onError is
        // sent.
        String outputPath = "";
        try {

            progress.onNext(20);

            // Re-encodes with ffmpeg when the source needs a stereo conversion, and always below
            // API 18. Otherwise ImageFileUtils.getLocalPath gives the path directly.
            if (KUtils.needsStereoConversion(songInfo.getUri(), context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // convert with ffmpeg; always done below API 18
                File outputFile = ImageFileUtils.createMediaFile(context);

                outputPath = outputFile.getAbsolutePath();

                String tempFile = KUtils.audioDir + "converted.m4a";

                long start = System.currentTimeMillis();

                List<String> ffmpegRunnableCommand = new ArrayList<>();
                ffmpegRunnableCommand.add(context.getFilesDir().getPath() + "/ffmpeg");
                // -y lets ffmpeg overwrite an existing file at the fixed temp path without
                // prompting.
                ffmpegRunnableCommand.add("-y");
                // -ss placed before -i seeks in the input, so -t counts the length from the song's
                // start; -ac 2 forces two output channels.
                ffmpegRunnableCommand.add("-ss");
                ffmpegRunnableCommand.add(KUtils.formatTime(songInfo.getStartMs()));
                ffmpegRunnableCommand.add("-i");
                ffmpegRunnableCommand.add(ImageFileUtils.getLocalPath(context, songInfo.getUri()));
                ffmpegRunnableCommand.add("-t");
                ffmpegRunnableCommand.add(KUtils.formatTime(songInfo.getLengthMs()));
                ffmpegRunnableCommand.add("-ac");
                ffmpegRunnableCommand.add("2");
                ffmpegRunnableCommand.add("-strict");
                ffmpegRunnableCommand.add("experimental");
                ffmpegRunnableCommand.add(tempFile);

                String[] command = new String[ffmpegRunnableCommand.size()];
                ffmpegRunnableCommand.toArray(command);

                // ffmpeg writes the temp file, which is then copied to outputFile
                // and deleted.
                KUtils.runCommand(command);

                KUtils.copyFile(new File(tempFile), outputFile);

                new File(tempFile).delete();

                long done = System.currentTimeMillis() - start;
                Timber.i("Mono to Stereo in ms: " + done);
            } else {
                // No new file is made here, and the whole song is kept: start and length are
                // applied only on the ffmpeg route.
                outputPath = ImageFileUtils.getLocalPath(context, songInfo.getUri());
            }

            progress.onNext(90);

            // The SongInfo is changed in place, so the caller sees the path and artwork path on
            // the object it passed in.
            songInfo.setPath(outputPath);

            if (songInfo.getArtwork() != null) {
                String artWorkPath = ImageFileUtils.writeMediaFile(context, songInfo.getArtwork());
                songInfo.setArtworkPath(artWorkPath);
            }

            MediaScanner mediaScanner = new MediaScanner(context);
            mediaScanner.scanFile(outputPath);

            progress.onNext(100);

            subscriber.onNext(outputPath);
            subscriber.onCompleted();

        } catch (Exception e) {
            subscriber.onError(e);
        }

        // Completed on success and on error alike, so progress observers always see the end.
        progress.onCompleted();

    }
}
