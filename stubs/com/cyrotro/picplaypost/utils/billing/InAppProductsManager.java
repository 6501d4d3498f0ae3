// Stand-in for in-app billing: the store is never reached, nothing is owned and no purchase
// completes, so the premium preference is never written.
package com.cyrotro.picplaypost.utils.billing;

import android.app.Activity;
import android.content.Intent;

import timber.log.Timber;

public class InAppProductsManager {

    private final Activity activity;

    public InAppProductsManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Nothing is owned: premium stays as stored.
     */
    public void checkPurchases() {
        Timber.i("Billing: no purchases for %s", activity.getClass().getSimpleName());
    }

    public void queryPurchases() {
        checkPurchases();
    }

    /**
     * The purchase is refused as unpaid; no result comes back.
     */
    public void launchPurchase(int requestCode) {
        Timber.i("Billing: purchase %d refused, unpaid", requestCode);
    }

    /**
     * Nothing is owned, so there is nothing to consume.
     */
    public void consumeWatermark() {
        Timber.i("Billing: no watermark purchase to consume");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
