// Stand-in for the ad network: no ads are fetched or shown; calls are only logged.
package com.cyrotro.picplaypost.utils.ads;

import android.app.Activity;

import timber.log.Timber;

public class AdsManager {

    public void showAds(Activity activity, boolean premium, int[] ids) {
        Timber.i("Ads: show (premium %s)", premium);
    }

    public void loadAds(Activity activity, boolean premium) {
        Timber.i("Ads: load (premium %s)", premium);
    }

    public void hideAds() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
