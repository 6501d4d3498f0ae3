package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.net.Uri;

import com.cyrotro.picplaypost.utils.UriUtils;

import timber.log.Timber;

/**
 * File paths for the ffmpeg steps.
 */
public class FileUtils {

    /**
     * The file path behind the uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        try {
            return UriUtils.getPath(context, uri);
        } catch (UriUtils.FailedToGetPathException e) {
            Timber.e(e, "No path for %s", uri);
            return null;
        }
    }
}
