package com.cyrotro.picplaypost.ui;

/**
 * Told how a watermark purchase started from PPPBaseActivity.promptWatermarkPurchase ended.
 */
public abstract class PPPBaseActivity$WatermarkPurchasingListener {

	/**
	 * Called when the watermark has been bought.
	 */
	public abstract void onPurchaseCompleted();

	/**
	 * True when the purchase went through; false when it was cancelled.
	 */
	public void onPurchaseFinished(boolean purchased) {
		if (purchased) {
			onPurchaseCompleted();
		}
	}
}
