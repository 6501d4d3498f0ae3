package com.cyrotro.picplaypost.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Stream and file copying.
 */
public class StreamUtils {

	/**
	 * Copies the file; a failure is logged and leaves the target incomplete.
	 */
	public static void copyFile(File from, File to) {
		try {
			copy(new FileInputStream(from), new FileOutputStream(to));
		} catch (IOException e) {
			Timber.e(e, "Copy of %s failed", from);
		}
	}

	/**
	 * Copies the whole stream and closes both ends.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
