/*
 * Checks the target package first, then leaves the work to OnSubscribe objects:
 * IntentStartOnSubscribe for plain intents and IntentMediaOnSubscribe for files, each given this
 * manager. The install check runs when the Observable is built, not when it is subscribed.
 * getMediaContentUriFromFilePath turns a file path into a media store uri when the store has a row
 * for it.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;

import rx.Observable;

/**
 * Starts share intents. A target package that is not installed ends the stream with a
 * NameNotFoundException, which ExternalIntentShare turns into a toast; a null package opens the
 * chooser.
 */
public class IntentSharingManager {

    /**
     * The returned stream is deferred, so the intent starts only when someone subscribes.
     */
    public Observable<Share.Event> startIntent(Activity activity, Intent intent, String packageName) {
        if (!isInstalled(activity, packageName)) {
            // Observable.error reports the failure at subscription, and the intent is never
            // started.
            return Observable.error(new PackageManager.NameNotFoundException(packageName));
        }
        return Observable.create(new IntentStartOnSubscribe(this, packageName, activity, intent));
    }

    /**
     * Fixes isVideo to true; shareImageFile is the same call with false.
     */
    public Observable<Share.Event> shareVideoFile(Activity activity, String path, Intent intent, String packageName) {
        return shareFile(activity, path, true, intent, packageName);
    }

    public Observable<Share.Event> shareImageFile(Activity activity, String path, Intent intent, String packageName) {
        return shareFile(activity, path, false, intent, packageName);
    }

    /**
     * Repeats the install check of startIntent, so a missing app fails before any
     * IntentMediaOnSubscribe is made.
     */
    private Observable<Share.Event> shareFile(Activity activity, String path, boolean isVideo, Intent intent, String packageName) {
        if (!isInstalled(activity, packageName)) {
            return Observable.error(new PackageManager.NameNotFoundException(packageName));
        }
        return Observable.create(new IntentMediaOnSubscribe(this, activity, path, isVideo, intent, packageName));
    }

    /**
     * The media store's content uri of the file, or its file uri when the store has no row for it.
     */
    public String getMediaContentUriFromFilePath(Context context, String path, boolean isVideo) {
        // The table must match the media kind: a video path looked up in the images table finds no
        // row and falls back to the file uri.
        Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Matches rows whose DATA column equals the path exactly, so the path must be in the same
        // form the store recorded; only _ID is read.
        Cursor cursor = context.getContentResolver().query(table, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used. For example, id 42 in the video table gives
                // that table's uri with /42 appended.
                return ContentUris.withAppendedId(table, cursor.getLong(0)).toString();
            }
        } finally {
            // The finally block closes the cursor both on return and when getLong throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // This is reached when the query returns null or no rows, for example for a file the store
        // has not scanned.
        return Uri.fromFile(new File(path)).toString();
    }

    private boolean isInstalled(Context context, String packageName) {
        // A null package has nothing to look up, so it is let through.
        if (packageName == null) {
            return true;
        }
        try {
            // Flag 0 asks for no extra info; all that matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
