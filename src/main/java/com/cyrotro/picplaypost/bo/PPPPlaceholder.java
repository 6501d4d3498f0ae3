package com.cyrotro.picplaypost.bo;

import android.graphics.RectF;

/**
 * A placeholder of a frame layout. Position and size are fractions (0 to 1) of the frame's width
 * and height, as the "frames_dec" asset gives them.
 */
public class PPPPlaceholder {
	private float x, y, w, h;
	private int color;
	private int index;
	private PPPWatermark watermark;

	public PPPPlaceholder(float x, float y, float w, float h, int color) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.color = color;
	}

	/**
	 * The bounds in a frame of the given size.
	 */
	public RectF getBounds(float frameWidth, float frameHeight) {
		return new RectF(x * frameWidth, y * frameHeight, (x + w) * frameWidth, (y + h) * frameHeight);
	}

	public int getColor() {
		return color;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public PPPWatermark getWatermark() {
		return watermark;
	}

	public void setWatermark(PPPWatermark watermark) {
		this.watermark = watermark;
	}
}
