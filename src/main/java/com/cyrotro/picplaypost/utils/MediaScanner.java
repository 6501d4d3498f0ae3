package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about files the app writes, so other apps see them.
 */
public class MediaScanner {

	private Context context;

	public MediaScanner(Context context) {
		this.context = context.getApplicationContext();
	}

	public void scanFile(String path) {
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}
}
