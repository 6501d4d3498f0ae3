package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Layout sizes for the screens.
 */
class Utils {

    /**
     * A length in dp, in pixels.
     */
    static int get_px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A pixel length laid out on a 48-unit screen height (1 unit = 1 dp there), stretched to the
     * full height of this screen.
     */
    static int ph_Full(int px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(px / metrics.density * metrics.heightPixels / 48f);
    }
}
