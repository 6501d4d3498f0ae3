package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;

/**
 * Draws and places watermarks. A frame's watermark carries its margin as its width and its
 * gravity as its height, as the frame layouts give them.
 */
public class WatermarkUtils {

	private static final float TEXT_SIZE = 24f;

	/**
	 * The watermark's text in its colour, in the typeface its font number picks.
	 */
	public static Bitmap createWatermarkBitmap(Context context, float scale, PPPWatermark watermark) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(watermark.getColor());
		paint.setTextSize(TEXT_SIZE * scale);
		Typeface[] typefaces = {Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE, Typeface.DEFAULT_BOLD};
		paint.setTypeface(typefaces[Math.abs(watermark.getFont()) % typefaces.length]);
		Rect bounds = new Rect();
		paint.getTextBounds(watermark.getText(), 0, watermark.getText().length(), bounds);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(bounds.width(), 1), Math.max(bounds.height(), 1), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(watermark.getText(), -bounds.left, -bounds.top, paint);
		return bitmap;
	}

	/**
	 * The top left corner of the watermark in the placeholder, placed by its gravity and margin.
	 */
	public static PointF computeWatermarkOffset(PPPWatermark watermark, Bitmap bitmap, RectF placeholderRect, Rect destRect, PPPFrameInstance frameInstance) {
		Rect container = new Rect();
		placeholderRect.round(container);
		Rect out = new Rect();
		Gravity.apply(watermark.getHeight(), bitmap.getWidth(), bitmap.getHeight(), container, watermark.getWidth(), watermark.getWidth(), out);
		return new PointF(out.left, out.top);
	}
}
