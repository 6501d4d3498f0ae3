package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Checks and labels for videos.
 */
public class VideoUtils {

	/**
	 * "m:ss", e.g. 30 gives "0:30".
	 */
	public static String formatSeconds(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Throws when the media framework can read no frame of the video.
	 */
	public static void ensureFrames(Context context, Uri uri) throws NoFrameFoundException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, uri);
			if (retriever.getFrameAtTime(0) == null) {
				throw new NoFrameFoundException();
			}
		} catch (RuntimeException e) {
			throw new NoFrameFoundException();
		} finally {
			release(retriever);
		}
	}

	/**
	 * Releases the retriever; its IOException (declared from API 29 on) leaves nothing to do.
	 */
	public static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	public static class NoFrameFoundException extends Exception {
	}
}
