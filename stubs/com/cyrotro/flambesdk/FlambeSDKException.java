// Stand-in for the maker's SDK error: the only error it raises here is the missing sign-in session.
package com.cyrotro.flambesdk;

import android.content.Context;

public class FlambeSDKException extends Exception {

    private FlambeSDKException(String message) {
        super(message);
    }

    /**
     * No signed-in session: the maker's service cannot be reached without one.
     */
    public static FlambeSDKException sessionException() {
        return new FlambeSDKException("Please sign in to share.");
    }

    public String getLocalizedMessage(Context context) {
        return getMessage();
    }
}
