/*
 * Shows the watermark personalization screen with a sample image and a purchase button, in a
 * tablet or phone layout chosen by a resource flag. The image's measured size is recorded once, on
 * its first pre-draw, and the sample bitmap comes from FrameEditActivity. Tapping the button asks
 * the base class to run the purchase with purchaseListener. When the purchase completes, the
 * listener clears WatermarkActivity's instance and opens FrameEditActivity with isBackAction set
 * to 1.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;

public class WatermarkPersonalizeActivity extends PPPBaseActivity {	
	
	private ApplicationState appState;
	ImageView userImage;
	ImageView purchaseButton;
	/**
	 * Measured size of userImage; both values stay 0 until its first pre-draw.
	 */
	int width;
	int height;

	Bitmap watermarkBitmap;

	/**
	 * Runs when the purchase completes and moves to FrameEditActivity with a slide from the left.
	 */
	protected PPPBaseActivity$WatermarkPurchasingListener purchaseListener = new PPPBaseActivity$WatermarkPurchasingListener()
	{

		@Override
		public void onPurchaseCompleted()
		{
			// redirect to previous activity
			Bundle bundle = new Bundle();
			bundle.putInt("isBackAction", 1);
			WatermarkActivity.clearInstance();
			Intent intent;
			intent = new Intent(getApplicationContext(), FrameEditActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getResources().getBoolean(R.bool.isTablet))
		{

			setContentView(R.layout.waterpersonalize_activity_tab);
		}
		else
		{
			setContentView(R.layout.activity_waterpersonalize);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		appState = (ApplicationState)this.getApplicationContext();
		this.userImage = (ImageView) this.findViewById(R.id.userImage);
		this.userImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			
			@Override
			public boolean onPreDraw()
			{
				width = userImage.getMeasuredWidth();
				height = userImage.getMeasuredHeight();
				// Removed on its first call, so the size is captured only once.
				userImage.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		this.watermarkBitmap = this.loadBitmapSample();
		this.purchaseButton = (ImageView) this.findViewById(R.id.btn_purchase);
		this.purchaseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					WatermarkPersonalizeActivity.super.promptWatermarkPurchase(purchaseListener);
				}
			});
		
		super.updateAds(new int[] { R.id.adBanner }, true);
	}
	
	private Bitmap loadBitmapSample() {
		return FrameEditActivity.getSampleBitmap();
	}

	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

}
