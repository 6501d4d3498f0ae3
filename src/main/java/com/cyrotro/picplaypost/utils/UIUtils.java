package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import timber.log.Timber;

/**
 * Device classes, time labels and screen logging for the UI.
 */
public class UIUtils {

	/**
	 * Set when a screen finds the app's state gone and starts the app again.
	 */
	public static boolean restartingApp = false;

	public static void logScreen(String screen) {
		Timber.i("Screen: %s", screen);
	}

	/**
	 * Screens of fewer pixels than 480x800.
	 */
	public static boolean isLowResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels * metrics.heightPixels < 480 * 800;
	}

	/**
	 * Devices whose app heap is under 64 MB get smaller outputs.
	 */
	public static boolean isReducedSizeDevice() {
		return Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024;
	}

	/**
	 * Devices before Android 4.3 encode without MediaCodec surfaces and get the alternate sizes.
	 */
	public static boolean isAlternateSizeDevice() {
		return Build.VERSION.SDK_INT < 18;
	}

	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * "m:ss" for a time in ms, e.g. 75000 gives "1:15".
	 */
	public static String formatTime(int ms) {
		int seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
