/*
 * Hands out the Rx observables used to import videos, pictures, GIFs and audio, each subscribed on
 * the io scheduler, and holds the ffmpeg helpers that the video routes share. The compat route
 * calls doTrimN, which extracts frames with TrimVideo and wraps the raw stream with ffmpeg, and
 * then mergeVideoAndSound. doTrim is the one-step ffmpeg fallback, and SoundExtractionThread
 * writes the audio track alongside. Started ffmpeg processes are appended to mProcesses, and
 * mExtractedFrames carries the latest frame count from TrimProgressListener into doTrimN.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.net.Uri;

import com.cyrotro.picplaypost.RenderScript.TrimVideo;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.compat.FileUtils;
import com.cyrotro.picplaypost.compat.KUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ImportManager{

    /**
     * Gets every process started by runCommand or execProcess, finished or not, since nothing here
     * removes them; ImportVideoCompatSubscriber hands this list to its
     * UnsubscriptionListenerThread.
     */
    List<Process> mProcesses = new ArrayList<>();
    /**
     * Written by TrimProgressListener on each real frame report and read by doTrimN after trim
     * returns; it is one field per manager, so it holds whichever trim reported last.
     */
    int mExtractedFrames = 0;

    public ImportManager() {
        // Timber.tag sets a tag only for the next log call on this thread, so later logs are not
        // tagged by it.
        Timber.tag("ImportManager");
    }

    /**
     * Like the other factories, nothing runs until subscription, and the work then runs on the io
     * scheduler.
     */
    public Observable<ImportVideoInfo> openVideo(Context context, Uri videoUri) {
        return Observable.create(new ImportManager$OpenVideoOnSubscribe(this, context, videoUri))
                .subscribeOn(Schedulers.io());
    }

    public Observable<String> importAndTrimVideo(final Context context,
                                                 final ImportVideoInfo importVideoInfo, final boolean isGif, final PublishSubject<Integer> progressStream) {
        return Observable.create(
                new ImportAndTrimVideoSubscriber(this, context, importVideoInfo, isGif, progressStream))
                .subscribeOn(Schedulers.io());
    }

    public Observable<String> importPicture(final Context context, final Uri imageUri) {
        return Observable.create(new ImportManager$ImportPictureOnSubscribe(this, context, imageUri))
                .subscribeOn(Schedulers.io());
    }

    public Observable<Uri> convertGifToVideo(final Context context, final File tempFile, final Uri gifUri,
                                    final PublishSubject<Integer> progressStream) {
        return Observable.create(new ImportManager$ConvertGifOnSubscribe(this, context, gifUri, tempFile, progressStream))
                .subscribeOn(Schedulers.io());
    }



    public Observable<String> importAudio(final Context context, final SongInfo songInfo, final PublishSubject<Integer> progress) {
        return Observable.create(new ImportAudioSubscriber(this, progress, songInfo, context))
                .subscribeOn(Schedulers.io());
    }

    public Observable<String> importAndTrimVideoCompat(final Context context,
                                                       final ImportVideoInfo importVideoInfo, final boolean isGif,
                                                       final PublishSubject<Integer> progressStream) {
        // Uses ImportVideoCompatSubscriber, whose route builds the video from frame extraction or
        // from ffmpeg, together with a sound track extracted separately.
        return Observable.create(
                new ImportVideoCompatSubscriber(this, context, importVideoInfo, progressStream))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Muxes the AAC file into the video at outputPath in place. The video is first handed to
     * KUtils.copyFile together with temp.mp4, and ffmpeg reads temp.mp4, so the input and output files
     * differ. A failure becomes a RuntimeException, so ImportVideoCompatSubscriber falls back to doTrim.
     */
    final void mergeVideoAndSound(final Context context, final String outputPath,
                                  final String aacFileName) {
        long start = System.currentTimeMillis();
        String tempFile = KUtils.tempDir + "temp.mp4";
        String[] command = null;
        try {
            KUtils.copyFile(new File(outputPath), new File(tempFile));

            List<String> mergeVidSound = new ArrayList<>();
            mergeVidSound.add(context.getFilesDir().getPath() + "/ffmpeg");
            mergeVidSound.add("-y");
            mergeVidSound.add("-i");
            // First input is the AAC track SoundExtractionThread wrote into KUtils.audioDir. Both
            // streams are copied without re-encoding, and aac_adtstoasc rewrites ADTS audio
            // headers into the form MP4 needs.
            mergeVidSound.add(KUtils.audioDir + aacFileName);
            mergeVidSound.add("-i");
            mergeVidSound.add(tempFile);
            mergeVidSound.add("-c:a");
            mergeVidSound.add("copy");
            mergeVidSound.add("-c:v");
            mergeVidSound.add("copy");
            mergeVidSound.add("-bsf:a");
            mergeVidSound.add("aac_adtstoasc");
            mergeVidSound.add("-strict");
            mergeVidSound.add("experimental");
            mergeVidSound.add(outputPath);

             command = new String[mergeVidSound.size()];
            mergeVidSound.toArray(command);
            if (!runCommand(command)) {
                throw new IOException("Merging video and sound failed");
            }
            // Deleted only after a successful merge; a failed run leaves temp.mp4 in
            // KUtils.tempDir.
            new File(tempFile).delete();

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        long done = System.currentTimeMillis() - start;
        Timber.i("Video+Sound in ms: " + done);
    }

    /**
     * Trims in two steps: TrimVideo writes a raw stream to outputPath plus ".h264", then ffmpeg
     * wraps it into outputPath at the frame rate actually reached. Any failure is rethrown as a
     * RuntimeException, which sends the compat subscriber to doTrim.
     */
    final void doTrimN(final Context context, final ImportVideoInfo importVideoInfo, final String outputPath,
                       final PublishSubject<Integer> progressStream) {

        String videoPath = FileUtils.getPath(context, importVideoInfo.getVideoUri());
        String videoOnlyTemp = outputPath + ".h264";

        long trimStartMs = importVideoInfo.getTrimStartMs();
        long trimEndMs = importVideoInfo.getTrimEndMs();

        int width = importVideoInfo.getTrimWidth();
        int height = importVideoInfo.getTrimHeight();



        // swap dimensions for rotated video
        if (importVideoInfo.getRotation() != 0) {
             height = importVideoInfo.getTrimWidth();
             width = importVideoInfo.getTrimHeight();
        }

        Timber.i("trimStart = " + trimStartMs+" endTime="+trimEndMs+" trimWidth="+width+" trimHeight = "+height+" rotation = 0");
        long start = System.currentTimeMillis();

        // Expected frame count assumes 25 fps: a 4000 ms trim gives 4 × 25 = 100, the denominator
        // for TrimProgressListener's percentage.
        final int totalExtractedFramesToExpect = (int) (((trimEndMs - trimStartMs) / 1000f) * 25); // 25 fps
        try {
            TrimVideo videoTrimmer = new TrimVideo(context, videoPath, videoOnlyTemp);
            videoTrimmer.setListener(new TrimProgressListener(this, progressStream, totalExtractedFramesToExpect));
            // The duration argument is the trim end minus the trim start, not the end time.
            videoTrimmer.trim(
                    new TrimVideo.TrimParams(width, height, trimStartMs, trimEndMs - trimStartMs, 0));

            // Real frame rate from the count TrimProgressListener last stored: 80 frames over a
            // 4000 ms trim give 80 / 4 = 20 fps. This is passed as the input rate -r, so playback
            // length matches the trim.
            float actualfps =  mExtractedFrames/((trimEndMs - trimStartMs) / 1000f);

            List<String> ffmpegRunnableCommand = new ArrayList<>();
            ffmpegRunnableCommand.add(context.getFilesDir().getPath() + "/ffmpeg");
            ffmpegRunnableCommand.add("-y");
            ffmpegRunnableCommand.add("-r");
            ffmpegRunnableCommand.add(String.valueOf(actualfps));
            ffmpegRunnableCommand.add("-i");
            ffmpegRunnableCommand.add(videoOnlyTemp);
            // -c:v copy puts the raw stream into a container without re-encoding it.
            ffmpegRunnableCommand.add("-c:v");
            ffmpegRunnableCommand.add("copy");
            ffmpegRunnableCommand.add(outputPath);
            ffmpegRunnableCommand.add("-strict");
            ffmpegRunnableCommand.add("experimental");

            Timber.i(ffmpegRunnableCommand.toString());
            String[] command = new String[ffmpegRunnableCommand.size()];
            ffmpegRunnableCommand.toArray(command);

            // A false result becomes an IOException, which the catch below turns into a
            // RuntimeException.
            if (!runCommand(command)) {
                throw new IOException("Wrapping the raw stream failed");
            }

            long done = System.currentTimeMillis() - start;
            Timber.i("Video trimmed in ms: " + done);
            // The raw stream file is deleted only when wrapping succeeded.
            new File(videoOnlyTemp).delete();

        } catch (IOException e) {
            throw new RuntimeException("exceptionnnn throwowoow",e);
        }catch (Exception e) {
            throw new RuntimeException("exceptionnnn throwowoow",e);
        }

    }

    /**
     * Fallback that does the whole trim in one ffmpeg re-encode. It seeks to the trim start and
     * encodes H.264 baseline level 3.1 at 25 fps, with 32 kbit/s stereo AAC, scaled to the trim
     * size, for the trim length.
     */
    final void doTrim(final Context context, final ImportVideoInfo importVideoInfo, final String outputPath) {

        Timber.i("FALLBACK - ffmpeg is now being used for trimming");
        long start = System.currentTimeMillis();

        List<String> ffmpegRunnableCommand = new ArrayList<>();
        ffmpegRunnableCommand.add(context.getFilesDir().getPath() + "/ffmpeg");
        ffmpegRunnableCommand.add("-y");
        ffmpegRunnableCommand.add("-ss");
        ffmpegRunnableCommand.add(KUtils.formatTime(importVideoInfo.getTrimStartMs()));
        ffmpegRunnableCommand.add("-i");
        ffmpegRunnableCommand.add(FileUtils.getPath(context, importVideoInfo.getVideoUri()));
        ffmpegRunnableCommand.add("-c:a");
        ffmpegRunnableCommand.add("aac");
        ffmpegRunnableCommand.add("-c:v");
        ffmpegRunnableCommand.add("libx264");
        ffmpegRunnableCommand.add("-vf");
        // For rotated input, the scale uses swapped dimensions and is followed, in the same filter
        // chain, by transpose=1 (90° clockwise). The rotate tag is then cleared so players do not
        // rotate again.
        if (importVideoInfo.getRotation() != 0) {
            // For a rotated 640×360 trim, the filter is scale='360,640',transpose=1, so the frame
            // is 640 wide again after the turn.
            ffmpegRunnableCommand.add("scale='" + importVideoInfo.getTrimHeight() + ","
                    + importVideoInfo.getTrimWidth() + "',transpose=1");
            ffmpegRunnableCommand.add("-metadata:s:v:0");
            ffmpegRunnableCommand.add("rotate=0");
        } else {
            ffmpegRunnableCommand.add("scale='" + importVideoInfo.getTrimWidth() + ","
                    + importVideoInfo.getTrimHeight() + "'");
        }
        ffmpegRunnableCommand.add("-b:a");
        ffmpegRunnableCommand.add("32k");
        ffmpegRunnableCommand.add("-ac");
        ffmpegRunnableCommand.add("2");
        ffmpegRunnableCommand.add("-t");
        ffmpegRunnableCommand.add(KUtils.formatTime(importVideoInfo.getTrimEndMs()
                - importVideoInfo.getTrimStartMs()));
        ffmpegRunnableCommand.add("-profile:v");
        ffmpegRunnableCommand.add("baseline");
        ffmpegRunnableCommand.add("-level");
        ffmpegRunnableCommand.add("3.1");
        ffmpegRunnableCommand.add("-r");
        ffmpegRunnableCommand.add("25");
        ffmpegRunnableCommand.add("-strict");
        ffmpegRunnableCommand.add("experimental");
        ffmpegRunnableCommand.add(outputPath);

        // Blocks until ffmpeg exits.
        execProcess(ffmpegRunnableCommand);

        long done = System.currentTimeMillis() - start;
        Timber.i("Video trimmed in ms: " + done);

    }

    /**
     * Logs stderr on its own thread while it reads all of stdout, then waits. Returns true when
     * ffmpeg exits with 0 and stdout is empty or contains "Stream #0:1:", and false otherwise or on
     * an exception.
     */
    private boolean runCommand(String[] command)
    {
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec(command);
            mProcesses.add(process);

            BufferedReader inputBuffer = null;
            char[] buffer = new char[4096];
            int read;
            String str;
            boolean result = true;

            inputBuffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Drained alongside stdout, so ffmpeg never blocks on a full stderr pipe.
            FfmpegLogWriter errorLog = new FfmpegLogWriter(process.getErrorStream(), "ERROR");
            errorLog.start();

            StringBuffer output = new StringBuffer();

            // read returns -1 at end of stream, so the loop ends once ffmpeg closes stdout.
            while ((read = inputBuffer.read(buffer)) > 0)
            {
                output.append(buffer, 0, read);
            }

            // waitFor comes after stdout is drained, so ffmpeg cannot stall on a full stdout pipe;
            // join then waits for the stderr logger to finish.
            result = process.waitFor() == 0;
            errorLog.join();

            inputBuffer.close();

            str = output.toString();
            Timber.i(str);

            if(str.contentEquals("")) {
                return result;
            }
            else if(str.contains("Stream #0:1:")){
                return result;
            }
            else{
                return false;
            }


        }
        catch (final IOException e)
        {
            Timber.e(e, "Failed to run FFMpeg Command");
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt flag so code further up the thread can see it, and the method
            // then returns false.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Runs on every path, so a failed or interrupted run does not leave ffmpeg running;
            // the process still stays in mProcesses.
            if (process != null)
                process.destroy();
        }

        return false;
    }

    /**
     * Starts the command, logs stdout and stderr on their own threads, and returns ffmpeg's exit
     * code, or -1 on IOException or interruption. Unlike runCommand, it neither waits for the log
     * threads nor inspects the output.
     */
    final int execProcess(List<String> cmds) {
        ProcessBuilder processBuilder = new ProcessBuilder(cmds);
        Process process = null;

        try {
            process = processBuilder.start();
            mProcesses.add(process);

            FfmpegLogWriter errorLog = new FfmpegLogWriter(process.getErrorStream(), "ERROR");
            FfmpegLogWriter dataLog = new FfmpegLogWriter(process.getInputStream(), "OUTPUT");

            // Start threads
            errorLog.start();
            dataLog.start();
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Reads one process stream line by line into Timber.i until end of stream; draining the pipe
     * keeps the child process from blocking once the pipe fills.
     */
    class FfmpegLogWriter extends Thread {
        InputStream stream;
        String type;

        FfmpegLogWriter(InputStream is, String type) {
            this.stream = is;
            this.type = type;
        }

        @Override
        public void run() {
            String line;

            try {
                InputStreamReader isr = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(isr);
                while ((line = br.readLine()) != null)
                    Timber.i(line);
            } catch (IOException ioe) {
                Timber.e("error reading shell slog", ioe);
            }
        }
    }

    /**
     * Writes the trimmed audio to KUtils.audioDir plus the base name plus ".aac", using the same start
     * and duration as the video trim so the tracks line up when merged.
     */
    class SoundExtractionThread extends Thread {
        Context mContext;
        ImportVideoInfo mImportVideoInfo;
        String outputFileName;
        PublishSubject<Integer> progressStream;

        public SoundExtractionThread(String fileBaseName, Context context,
                                     ImportVideoInfo importVideoInfo, PublishSubject<Integer> progressStream) {
            super();
            this.mContext = context;
            this.mImportVideoInfo = importVideoInfo;
            this.progressStream = progressStream;
            this.outputFileName = fileBaseName + ".aac";
            // mkdir creates only the last directory level, so the parent of KUtils.audioDir must
            // already exist.
            File folder = new File(KUtils.audioDir);
            if (!folder.exists()) {
                folder.mkdir();
            }
        }

        @Override
        public void run() {
            super.run();
            long start = System.currentTimeMillis();
            List<String> ffmpegRunnableCommand = new ArrayList<>();
            ffmpegRunnableCommand.add(mContext.getFilesDir().getPath() + "/ffmpeg");
            ffmpegRunnableCommand.add("-y");
            ffmpegRunnableCommand.add("-ss");
            ffmpegRunnableCommand.add(KUtils.formatTime(mImportVideoInfo.getTrimStartMs()));
            ffmpegRunnableCommand.add("-i");
            ffmpegRunnableCommand.add(FileUtils.getPath(mContext, mImportVideoInfo.getVideoUri()));
            ffmpegRunnableCommand.add("-c:a");
            ffmpegRunnableCommand.add("aac");
            ffmpegRunnableCommand.add("-b:a");
            ffmpegRunnableCommand.add("32k");
            ffmpegRunnableCommand.add("-ac");
            ffmpegRunnableCommand.add("2");
            ffmpegRunnableCommand.add("-t");
            ffmpegRunnableCommand.add(KUtils.formatTime(mImportVideoInfo.getTrimEndMs()
                    - mImportVideoInfo.getTrimStartMs()));
            ffmpegRunnableCommand.add("-strict");
            ffmpegRunnableCommand.add("experimental");
            // This name, the base plus ".aac", is the one ImportVideoCompatSubscriber passes to
            // mergeVideoAndSound.
            ffmpegRunnableCommand.add(KUtils.audioDir + outputFileName);

            // Runs ffmpeg on this thread, so a caller's join waits for the audio file to be
            // written.
            execProcess(ffmpegRunnableCommand);
            long done = System.currentTimeMillis() - start;

            Timber.i("Sound Converted in ms: " + done);
            Timber.i("KHALID: SOUND extracted");
        }
    }

}
