/*
 * A Timber tree that forwards info and error messages to Crashlytics as log lines, with errors
 * prefixed by "ERROR: " and any throwable also reported as an exception.
 */
package com.cyrotro.picplaypost.manager;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/** Custom Crash reporting for Timber */
class LoggingManager$CrashReportingTree extends Timber.HollowTree {

    @Override
    public void i(String message, Object... args) {
        try {
            if (args.length > 0) {
                // Formatting happens only when arguments are given, so a message with a literal %
                // and no arguments is logged as is. A formatting failure is reported through
                // logException instead of being thrown.
                Crashlytics.log(String.format(message, args));
            } else {
                Crashlytics.log(message);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void i(Throwable throwable, String message, Object... args) {
        i(message, args);
    }

    @Override
    public void e(String message, Object... args) {
        i("ERROR: " + message, args);
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
        e(message, args);
        Crashlytics.logException(throwable);
    }

}
