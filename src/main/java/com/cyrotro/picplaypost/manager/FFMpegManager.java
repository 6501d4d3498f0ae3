/*
 * Installs a CPU-specific ffmpeg binary from the app assets into the app's files directory and
 * runs it as a child process to build MP4 clips from images, GIFs and videos and to re-encode
 * imported media. Installation is a copy followed by a chmod, guarded by the per-instance
 * ffmpegIsLoaded flag. makePhotosSlideShow, stitchPhotosToVideo, m4vToMp4, importFFMpeg and
 * loadFfmpegIntoMemory install on first need, while stitchPhotoToVideo, stitchGifs and
 * stitchVideos expect an earlier call to have done it. Each public operation returns an Observable
 * whose subscription runs its ffmpeg commands, emits one path or Uri and completes, or passes the
 * exception to onError.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.net.Uri;

import com.cyrotro.picplaypost.CpuArchtchicture.CpuArmInfo;
import com.cyrotro.picplaypost.utils.UriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FFMpegManager {


    /**
     * Set only after both the copy and the chmod return without throwing. If either fails it stays
     * false, so the next caller repeats the whole install.
     */
    boolean ffmpegIsLoaded;

    /**
     * A new instance always starts unloaded, so its first installing call copies the binary again
     * even if an earlier instance already did.
     */
    public FFMpegManager() {
        Timber.tag("FFMpegManager");
        ffmpegIsLoaded = false;
    }

    /**
     * Copies the ffmpeg executable matching the CPU type from the assets into the data directory
     * so that it can be executed. An existing copy is overwritten.
     **/
    final void copyFFMPEGtoDataDirectory(Context context) throws IOException {


        // The asset name comes from CpuArmInfo, so the binary copied matches the device
        // architecture. The target name is always "ffmpeg", which is the path every command below
        // starts with.
        String cpuArmType = CpuArmInfo.getFfmpegAssetName();


        copyFile(context, cpuArmType, "ffmpeg");
    }

    /**
     * ffmpeg needs to be executable, so we need to chmod it
     **/
    final void makeFFMPEGExecutable(Context context) throws IOException {
        // Goes through the single-string runCommand, which splits on whitespace and checks no exit
        // status, so a failed chmod only shows up later when ffmpeg cannot be started.
        runCommand("/system/bin/chmod 777 " + context.getFilesDir().getAbsolutePath() + "/ffmpeg");
    }

    /**
     * Streams the asset into filesDir/fileName in 4096-byte chunks. FileOutputStream truncates any
     * existing file, which is why a repeated install replaces the old binary.
     */
    private void copyFile(Context context, String assetName, String fileName) throws IOException {
        InputStream is = context.getAssets().open(assetName);
        String fullFfmpegPath = context.getFilesDir().getPath() + "/" + fileName;
        OutputStream os = new FileOutputStream(fullFfmpegPath);
        byte[] buffer = new byte[4096];
        int read = 0;
        // read returns -1 only at end of asset. Writing just `read` bytes keeps a short final
        // chunk from adding stale buffer bytes.
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);


        }
        // Close streams
        is.close();
        // Flushed and closed only after the full copy, so the file is complete before chmod and
        // exec use it.
        os.flush();
        os.close();
    }


    /**
     * Builds out.mp4 in cacheTempDirectory from numbered frames img-N.jpg. No scheduler is set
     * here, so ffmpeg runs on whatever thread subscribes.
     */
    public Observable<String> makePhotosSlideShow(final Context context, final String cacheTempDirectory, int numOfElements){

        // Observable.create defers the work: nothing runs until subscription, and every new
        // subscriber runs ffmpeg again and overwrites out.mp4 because of -y.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {

                try {
                    String savePath =  cacheTempDirectory +"/out.mp4";
                    final String photoPath = cacheTempDirectory + "/img-%d.jpg";


                    if (!ffmpegIsLoaded) {
                        copyFFMPEGtoDataDirectory(context);
                        makeFFMPEGExecutable(context);
                        ffmpegIsLoaded = true;
                        Timber.i("FFMpeg loaded");
                    }
                    // -r 1 before -i sets the input rate to one image per second, so five frames
                    // give a clip of about five seconds. -s 250x250 sets the frame size and
                    // libx264 encodes the result.
                    String[] ffmpegCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "image2", "-s", "250x250", "-r", "1", "-i", photoPath, "-vcodec", "libx264", savePath};
                    runCommand(ffmpegCommand);
                    // Emits the output path as a plain string; the other operations emit a file
                    // Uri instead.
                    subscriber.onNext(savePath);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }

            }
        });
    }


    /**
     * Encodes to/image1.jpg, image2.jpg and so on into to/vid.mp4 and emits its file Uri.
     */
    public Observable<Uri> stitchPhotosToVideo(final Context context, final String to, List<String> fromList) {

        return Observable.create(new Observable.OnSubscribe<Uri>(){
            @Override
            public void call(Subscriber<? super Uri> subscriber) {

                try {

                    if (!ffmpegIsLoaded) {
                        copyFFMPEGtoDataDirectory(context);
                        makeFFMPEGExecutable(context);
                        ffmpegIsLoaded = true;
                        Timber.i("FFMpeg loaded");
                    }

                    String tempVidTo = to + "/vid.mp4";


                        // Unlike the slideshow, no frame rate or size is given, so ffmpeg uses its
                        // image2 defaults.
                        String[] imagesToVideo = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "image2", "-i", to + "/image%d.jpg", tempVidTo};

                        runCommand(imagesToVideo);

                    subscriber.onNext(Uri.fromFile(new File(tempVidTo)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Turns the still image from/endName into a 30-second clip named endName.mp4 in `to`, then
     * passes it through the concat demuxer into to/join.mp4.
     */
    public Observable<Uri> stitchPhotoToVideo(final Context context, final String to, final String from, final String endName) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    // -loop 1 repeats the single image without end, so -t 30 is what stops the
                    // clip at 30 seconds. yuv420p keeps the H.264 output in a widely playable
                    // pixel format.
                    final String image = from + "/" + endName;
                    final String tempVidTo = to + "/" + endName +  ".mp4";
                    final String joinedVideo = to + "/join.mp4";
                    // ffmpeg  -loop 1 -i image.png -c:v libx264 -t 30 -pix_fmt yuv420p out.mp4
                    String[] clipImage = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-loop", "1", "-i", image, "-c:v", "libx264", "-t", "30", "-pix_fmt", "yuv420p", tempVidTo};
                    runCommand(clipImage);

                    // writeJoinList runs while this array is being built, so join.txt exists
                    // before ffmpeg starts. With one entry, join.mp4 is a stream copy (-c copy) of
                    // that clip. -safe 0 lets the list hold absolute paths.
                    String[] joinCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", writeJoinList(to, tempVidTo), "-c", "copy", joinedVideo};
                    runCommand(joinCommand);

                    subscriber.onNext(Uri.fromFile(new File(joinedVideo)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Converts the GIF from/endName into to/endName.mp4, then copies it through concat into
     * to/join.mp4. Like the other stitch methods it relies on ffmpeg having been installed
     * already.
     */
    public Observable<Uri> stitchGifs(final Context context, final String to, final String from, final String endName){

        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    final String image = from + "/" + endName ;
                    final String video = to + "/" + endName + ".mp4";// 此处用image name来命名
                    final String joinedVideo = to + "/join.mp4";


                    // -f gif forces the GIF demuxer whatever the file extension is.
                    String[] loopGif = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "gif", "-i", image, video};
                    runCommand(loopGif);

                    // Reuses to/join.txt and to/join.mp4, so consecutive stitch calls on the same
                    // directory overwrite each other's list and output.
                    String[] joinCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", writeJoinList(to, video), "-c", "copy", joinedVideo};
                    runCommand(joinCommand);

                    subscriber.onNext(Uri.fromFile(new File(joinedVideo)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Skips encoding entirely and only stream-copies from/endName into to/join.mp4 through a
     * one-entry concat list.
     */
    public Observable<Uri> stitchVideos(final Context context, final String to, final String from, final String endName){
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {

                    final String video = from + "/" + endName;
                    final String joinedVideo = to + "/join.mp4";


                    String[] joinCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", writeJoinList(to, video), "-c", "copy", joinedVideo};
                    runCommand(joinCommand);

                    subscriber.onNext(Uri.fromFile(new File(joinedVideo)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Re-encodes the media at uri into `out` using ffmpeg's defaults for the .mp4 extension, on
     * the io scheduler.
     */
    public Observable<Uri> m4vToMp4(final Context context, final Uri uri, final File out){

        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {

                    if (!ffmpegIsLoaded) {
                        copyFFMPEGtoDataDirectory(context);
                        makeFFMPEGExecutable(context);
                        ffmpegIsLoaded = true;
                        Timber.i("FFMpeg loaded");
                    }
                    // Resolves the content Uri to a file-system path, because the ffmpeg process
                    // needs a real path to open the input.
                    String sourcePath = UriUtils.getPath(context, uri);
                    String savePath = out.getAbsolutePath();

                    String[] cmd = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-i", sourcePath, savePath};

                    runCommand(cmd);
                    subscriber.onNext(Uri.fromFile(out));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Imports the media at uri into `out` on the io scheduler. The probe in doMetaDataTest decides
     * whether a silent track is added before re-encoding.
     */
    public Observable<Uri> importFFMpeg(final Context context, final Uri uri, final File out){
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {

                try {
                    if (!ffmpegIsLoaded) {
                        copyFFMPEGtoDataDirectory(context);
                        makeFFMPEGExecutable(context);
                        ffmpegIsLoaded = true;
                        Timber.i("FFMpeg loaded");
                    }
                    //Convert the source media into the output file
                    String path = UriUtils.getPath(context, uri);
                    // Any IOException or InterruptedException from the probe, the silent-track
                    // step or the encode reaches onError through the catch below.
                    doMetaDataTest(context, path, out);
                    subscriber.onNext(Uri.fromFile(out));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());

    }
    /**
     * Wraps runExternalFFMPEG for commands that must succeed. A false result becomes an
     * IOException naming the last argument, which in every command here is the output path.
     */
    private void runCommand(String[] command) throws IOException {
        try {
            if (!runExternalFFMPEG(command)) throw new IOException("ffmpeg failed to write " + command[command.length - 1]);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing as InterruptedIOException, so callers
            // limited to IOException still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * Writes a one-line list in the concat demuxer format, for example "file '/dir/a.mp4'".
     * FileWriter truncates, so any earlier join.txt in `to` is replaced.
     */
    private String writeJoinList(String to, String video) throws IOException {
        // The concat demuxer reads a text list of the files to join
        String list = to + "/join.txt";
        FileWriter writer = new FileWriter(list);
        writer.write("file '" + video + "'\n");
        writer.close();
        return list;
    }

    /**
     * Runs a single command string; Runtime.exec tokenizes it on whitespace, so path parts
     * containing spaces would be split.
     */
    final void runCommand(String command) throws IOException {
        try {

            // stdout is read to the end before stderr is read, and only then does the call wait
            // for the process to exit.
            Process ffmpegProc = Runtime.getRuntime().exec(command);

            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(ffmpegProc.getInputStream()));
            BufferedReader stderrReader = new BufferedReader(new InputStreamReader(ffmpegProc.getErrorStream()));

            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            while ((read = stdoutReader.read(buffer)) > 0)
                output.append(buffer, 0, read);

            StringBuffer outputError = new StringBuffer();
            while ((read = stderrReader.read(buffer)) > 0)
                outputError.append(buffer, 0, read);


            // Waiting here happens after both streams reach end of file, so by this point the
            // process has already closed its output.
            ffmpegProc.waitFor();

            // Close
            stdoutReader.close();
            stderrReader.close();
            Timber.d(output.toString());
            Timber.d(outputError.toString());
        } catch (InterruptedException ignored) {
            return;
        }
    }

    /**
     * Probes the source with ffmpeg; if the probe passes the source is imported directly,
     * otherwise a silent audio track is added first. The result is written to out.absolutePath
     **/
    final void doMetaDataTest(Context context, String path, File out) throws IOException, InterruptedException {
        // With -i as the second-last element, runExternalFFMPEG treats this as a probe. For a file
        // whose listing shows only Stream #0:0, the probe returns false and the silent-track
        // branch runs.
        String[] ffmpegCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-i", path};
        // Both branches write the final result to out through doImportingFromFFMPEG; only its
        // input path differs.
        if (runExternalFFMPEG(ffmpegCommand)) {
            doImportingFromFFMPEG(context, path, out);
        } else {
            //The probe failed, so a silent audio track is added to the video before importing
            String pathNew = addSilentSound(context, path, out);
            Timber.d(pathNew);
            doImportingFromFFMPEG(context, pathNew, out);


        }
    }

    /**
     * Derives the temporary path by replacing the last four characters of out's path, so
     * /x/clip.mp4 becomes /x/clips.mp4. This expects a four-character suffix such as ".mp4".
     */
    private String addSilentSound(Context context, String path, File out) throws IOException, InterruptedException {
        String importedFilePath = out.getAbsolutePath();

        //Delete the older version of imported file with sound
        String importedWithSoundPath = importedFilePath.substring(0, importedFilePath.length() - 4) + "s.mp4";
        // The rm result is ignored, so a missing earlier file doesn't stop the import. The command
        // below has no -y, so clearing the old file first keeps ffmpeg from stopping at an
        // existing output.
        runExternalFFMPEG(new String[]{"rm", importedWithSoundPath});

        Timber.d(importedWithSoundPath);
        //Add a silent audio track
        String[] ffmpegCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-f", "lavfi", "-i", "aevalsrc=0", "-i", path, "-shortest", "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", importedWithSoundPath};
        // aevalsrc=0 produces endless silence and -shortest ends the output with the video. -c:v
        // copy keeps the video stream unchanged while only the new audio is encoded to AAC.
        runExternalFFMPEG(ffmpegCommand);
        return importedWithSoundPath;
    }

    /**
     * Deletes out, then re-encodes path into it with libx264 video and AAC audio. Going through
     * runCommand makes a nonzero ffmpeg exit throw an IOException.
     */
    private void doImportingFromFFMPEG(Context context, String path, File out) throws IOException, InterruptedException {

        // Removes any earlier import at out; the rm exit status is ignored.
        runExternalFFMPEG(new String[]{"rm", out.getAbsolutePath()});
        //Re-encode the file with libx264 video and aac audio
        String[] ffmpegCommand = {context.getFilesDir().getPath() + "/ffmpeg", "-y", "-i", path, "-pix_fmt", "yuvj420p", "-c:v", "libx264", "-c:a", "aac", "-strict", "experimental", out.getAbsolutePath()};
        // yuvj420p is the full-range variant of yuv420p, set for every imported file.
        runCommand(ffmpegCommand);

    }

    /**
     * Starts the command, logs its merged output, and reports success. Probes are judged by the
     * stream listing and all other commands by exit code 0.
     */
    final boolean runExternalFFMPEG(String[] ffmpegCommand) throws IOException, InterruptedException {
        // ffmpeg writes its stream info and errors to stderr, so it is read with stdout
        Process ffmpegProc = new ProcessBuilder(ffmpegCommand).redirectErrorStream(true).start();

        // The pipe is drained to end of file before waitFor, so the child is never left blocked on
        // a full output buffer.
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(ffmpegProc.getInputStream()));

        char[] buffer = new char[4096];
        StringBuffer output = new StringBuffer();
        int read;
        while ((read = stdoutReader.read(buffer)) > 0)
            output.append(buffer, 0, read);

        // The exit code is kept for non-probe commands; a probe ignores it.
        int exitCode = ffmpegProc.waitFor();

        // Close
        stdoutReader.close();
        String outputStr = output.toString();
        Timber.i(outputStr);
        // A probe (-i alone) always ends with an error; it passes when the output lists a second stream
        if (ffmpegCommand[ffmpegCommand.length - 2].equals("-i")) return outputStr.contains("Stream #0:1");

        // Any other run succeeds when it ends without an error
        return exitCode == 0;
    }

    /**
     * Installs ffmpeg ahead of time so later operations skip the copy.
     */
    public void loadFfmpegIntoMemory(Context context) {
        try {
            if (!ffmpegIsLoaded) {
                copyFFMPEGtoDataDirectory(context);
                makeFFMPEGExecutable(context);
                ffmpegIsLoaded = true;
                Timber.i("FFMpeg loaded");
            }
        } catch (IOException e) {
            // Failures are only printed: ffmpegIsLoaded stays false, so the next installing
            // operation retries and reports any error through its Observable.
            e.printStackTrace();
        }
    }


}
