package com.cyrotro.picplaypost.manager;

import android.content.Context;

/**
 * Sizes bitmaps drawn on a rendered frame.
 */
public class BitmapManager {

	/**
	 * Size of the app's watermark on a frame of the given size: a quarter of the shorter side wide,
	 * at the mark's width to height ratio. Returns {height, width}.
	 */
	public int[] getBitmapHeightAndWidth(int aspectRatioId, int destHeight, int destWidth, float ratio, Context context) {
		int width = Math.max(Math.min(destWidth, destHeight) / 4, 1);
		int height = Math.max(Math.round(width / ratio), 1);
		return new int[]{height, width};
	}
}
