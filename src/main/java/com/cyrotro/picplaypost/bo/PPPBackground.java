package com.cyrotro.picplaypost.bo;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * The background of a frame instance, drawn behind its placeholders.
 */
public class PPPBackground {
	private Paint paint = new Paint();

	public PPPBackground(int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	public PPPBackground() {
		this(Color.WHITE);
	}

	/**
	 * The paint that fills the background with its colour.
	 */
	public Paint getPaint() {
		return paint;
	}
}
