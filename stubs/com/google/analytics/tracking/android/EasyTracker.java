// Stand-in for Google Analytics v3's EasyTracker: screens and hits go to the device log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Only logs activity starts, stops and hits; the real EasyTracker sends them to Google Analytics.
 */
public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }
}
