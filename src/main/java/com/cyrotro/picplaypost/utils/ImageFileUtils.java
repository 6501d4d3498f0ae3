package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Names and writes the files of imported media.
 */
public class ImageFileUtils {

	/**
	 * A new file for imported media, "<time>.ppp" in the app's media folder.
	 */
	public static File createMediaFile(Context context) {
		File dir = new File(context.getFilesDir(), "media");
		dir.mkdirs();
		return new File(dir, System.nanoTime() + ".ppp");
	}

	/**
	 * The path of the uri's file; content without a path is copied into a new media file.
	 */
	public static String getLocalPath(Context context, Uri uri) throws IOException {
		try {
			return UriUtils.getPath(context, uri);
		} catch (UriUtils.FailedToGetPathException e) {
			File file = createMediaFile(context);
			StreamUtils.copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
			return file.getAbsolutePath();
		}
	}

	/**
	 * Writes the bytes to a new media file and returns its path.
	 */
	public static String writeMediaFile(Context context, byte[] bytes) throws IOException {
		File file = createMediaFile(context);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Where a GIF turned into a video is written in the folder.
	 */
	public static String getGifPath(String dir) {
		return dir + "/gif_" + System.currentTimeMillis() + ".mp4";
	}

	/**
	 * Where ffmpeg writes its re-encoded copy of a video in the folder.
	 */
	public static String getFFMpegPath(String dir) {
		return dir + "/ffmpeg_" + System.currentTimeMillis() + ".mp4";
	}

	public static File createCacheFile(Context context) throws IOException {
		return File.createTempFile("render", ".jpg", context.getCacheDir());
	}

	public static String getFileUrl(String path) {
		return Uri.fromFile(new File(path)).toString();
	}
}
