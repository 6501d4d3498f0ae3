package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where rendered collages are written: the share files handed to other apps, which each render
 * overwrites, and new files in the gallery's folders.
 */
public class PPPShareFileUtils {

	public static String getShareFilePath(Context context) {
		return new File(folder(Environment.DIRECTORY_PICTURES), "CollageImageTemp.jpg").getPath();
	}

	public static String getSharePath() {
		return new File(folder(Environment.DIRECTORY_MOVIES), "PicPlayPostVideoTemp.mp4").getPath();
	}

	public static String createImagePath() {
		return new File(folder(Environment.DIRECTORY_PICTURES), "Collage_" + System.currentTimeMillis() + ".jpg").getPath();
	}

	public static String createVideoPath() {
		return new File(folder(Environment.DIRECTORY_MOVIES), "Collage_" + System.currentTimeMillis() + ".mp4").getPath();
	}

	private static File folder(String type) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(type), "Collage");
		folder.mkdirs();
		return folder;
	}
}
