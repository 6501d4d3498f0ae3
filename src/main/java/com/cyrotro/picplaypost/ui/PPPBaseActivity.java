/*
 * Base for the app's fragment activities; it ties ad display to a premium flag and routes in-app
 * purchase results. The flag comes from the KEY_PREMIUM boolean in the default shared preferences,
 * defaulting to false, and is read in onCreate, in onResume and in non-reloading updateAds. The
 * ads and product managers come from StoreUtils in onCreate and may be null, so each call on them
 * is guarded by a null check. onDestroy destroys both and drops the stored purchase listener. A
 * purchase launched from the watermark prompt uses request code 10001, and onActivityResult hands
 * that code to the product manager.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.utils.StoreUtils;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.ads.AdsManager;
import com.cyrotro.picplaypost.utils.billing.InAppProductsManager;
import com.google.analytics.tracking.android.EasyTracker;

public abstract class PPPBaseActivity extends FragmentActivity {
	private boolean premium = false;
	private boolean premiumChecked = false;

	InAppProductsManager inAppProductsManager;

	private AdsManager adsManager;

	/**
	 * Resource ids of the ad views last passed to updateAds; empty until then.
	 */
	int[] adIds = {};

	/**
	 * Set only when the user confirms the purchase prompt with a non-null listener. The prompt's
	 * cancel button falls back to it, and onDestroy clears it.
	 */
	protected PPPBaseActivity$WatermarkPurchasingListener watermarkPurchasingListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    premium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);
		adsManager = StoreUtils.createAdsManager(this);
		inAppProductsManager = StoreUtils.createProductManager(this);
	}

	public void updateAds(int[] ids, boolean reload) {
		// On a device whose brand contains "generic" the call returns at once, so the ids are not
		// stored, purchases are not checked and no ads are shown.
		if (Build.BRAND.contains("generic"))
			return;

		adIds = ids;
		if (reload) {
			// A reload only asks the product manager to check purchases; ads are not shown in this
			// branch.
			if (inAppProductsManager != null)
				inAppProductsManager.checkPurchases();
		} else {
      premium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);

			// premium was just re-read, so it is always false when passed to showAds here.
			if (!premium && adsManager != null)
				adsManager.showAds(this, premium, ids);
		}
	}

	public void loadAds() {
		if (adsManager != null)
			adsManager.loadAds(this, premium);

		if (inAppProductsManager != null)
			inAppProductsManager.checkPurchases();
	}

	public void hideAds() {
		if (adsManager != null)
			adsManager.hideAds();
	}

	@Override
	protected void onResume() {
		super.onResume();

    // Re-reading the flag picks up any change to the stored preference made while the activity was
    // not in front.
    premium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);

		if (adsManager != null)
			adsManager.resume();
	}

	@Override
	protected void onPause() {
		if (adsManager != null)
			adsManager.pause();

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
		UIUtils.logScreen("PPPBaseActivity");
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	public void destroyAds() {
		if (adsManager != null)
			adsManager.destroy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adsManager != null)
			adsManager.destroy();

		if (inAppProductsManager != null) {
			inAppProductsManager.dispose();
		}

		watermarkPurchasingListener = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// billing request code
		if (requestCode == 10001) {
			if (inAppProductsManager != null
					&& inAppProductsManager.handleActivityResult(requestCode, resultCode, data)) {
				Log.d("PPPBaseActivity", "onActivityResult handled by IABUtil.");
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void queryPurchases() {
		if (inAppProductsManager != null) {
			inAppProductsManager.queryPurchases();
		}
	}

	public void promptWatermarkPurchase(final PPPBaseActivity$WatermarkPurchasingListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.label_settings_premium)
				.setMessage(R.string.dialog_summary_premium)
				.setPositiveButton(R.string.dialog_option_purchase_watermark,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// isPremium returns the cached flag, so a user who is already
								// premium only sees a toast and no purchase starts.
								if (isPremium()) {
									Toast.makeText(
											PPPBaseActivity.this.getApplicationContext(),
											getResources().getString(R.string.toast_watermark_purchased),
											Toast.LENGTH_SHORT).show();
								} else {
									// A null listener leaves any previously stored listener in
									// place.
									if (listener != null)
										watermarkPurchasingListener = listener;

									if (inAppProductsManager != null)
										inAppProductsManager.launchPurchase(10001);
								}
							}
						})
				.setNegativeButton(R.string.dialog_option_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling reports false to the given listener, or to the stored one
						// when none was given.
						if (listener != null)
							listener.onPurchaseFinished(false);
						else if (watermarkPurchasingListener != null)
							watermarkPurchasingListener.onPurchaseFinished(false);
					}
				});
		builder.show();
	}

	public boolean isPremium() {
		return premium;
	}

	public AdsManager getAdsManager() {
		return adsManager;
	}
}
