/*
 * Turns a uri into a file path: a uri with no scheme or the file scheme gives its own path, a
 * content uri is looked up in its provider's data column, and every other case, a null uri
 * included, ends in FailedToGetPathException.
 */
package com.cyrotro.picplaypost.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths of the uris the app is handed.
 */
public class UriUtils {

	/**
	 * The path of a file uri, or of a media store item.
	 */
	public static String getPath(Context context, Uri uri) throws FailedToGetPathException {
		if (uri == null) {
			throw new FailedToGetPathException("No uri");
		}
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				try {
					// An empty result or a null data value falls through to the exception.
					if (cursor.moveToFirst() && cursor.getString(0) != null) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		throw new FailedToGetPathException("No path for " + uri);
	}

	public static class FailedToGetPathException extends Exception {
		public FailedToGetPathException(String message) {
			super(message);
		}
	}
}
