package com.cyrotro.picplaypost.manager;

import timber.log.Timber;

/**
 * Sets up the app's logging: Timber messages go to crash reporting.
 */
public class LoggingManager {

    private static boolean planted;

    public static synchronized void init() {
        if (!planted) {
            Timber.plant(new LoggingManager$CrashReportingTree());
            planted = true;
        }
    }
}
