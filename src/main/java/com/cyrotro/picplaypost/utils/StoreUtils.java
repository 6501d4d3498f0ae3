package com.cyrotro.picplaypost.utils;

import android.app.Activity;
import android.content.Context;

import com.cyrotro.picplaypost.utils.ads.AdsManager;
import com.cyrotro.picplaypost.utils.billing.InAppProductsManager;

/**
 * The app store the app came from, and its ads and in-app products.
 */
public class StoreUtils {

	public static AdsManager createAdsManager(Activity activity) {
		return new AdsManager();
	}

	public static InAppProductsManager createProductManager(Activity activity) {
		return new InAppProductsManager(activity);
	}

	public static String getStoreName(Context context) {
		return "Google Play";
	}
}
