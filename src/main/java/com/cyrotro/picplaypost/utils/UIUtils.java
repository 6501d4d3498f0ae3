package com.cyrotro.picplaypost.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.cyrotro.picplaypost.china.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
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
		return VideoUtils.formatSeconds(ms / 1000);
	}

	/**
	 * Writes the device log, where the app's logging goes, to "logs.txt" in the external cache
	 * folder. Throws when the log cannot be read.
	 */
	public static File getLogsFile(Context context) throws IOException {
		File file = new File(context.getExternalCacheDir(), "logs.txt");
		Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start();
		StreamUtils.copy(logcat.getInputStream(), new FileOutputStream(file));
		return file;
	}

	/**
	 * Starts an email to support, with the logs file attached when a path is given.
	 */
	public static void sendLogs(Activity activity, String logsPath) {
		Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
				.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app-vendor.example"})
				.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_logs_subject));
		if (logsPath != null) {
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(logsPath)));
		}
		activity.startActivity(Intent.createChooser(email, activity.getString(R.string.label_email)));
	}
}
