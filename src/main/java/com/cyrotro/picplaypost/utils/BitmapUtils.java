/*
 * Returns edited copies of bitmaps: mirrored along either axis, or with a white border drawn
 * inside the edges.
 */
package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap edits for the image render.
 */
public class BitmapUtils {

	public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
		Matrix matrix = new Matrix();
		// A scale of -1 mirrors along that axis, and true turns on filtering while the matrix is
		// applied.
		matrix.setScale(horizontal ? -1 : 1, vertical ? -1 : 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Draws a white outline of the width inside the bitmap's edges.
	 */
	public static Bitmap applyOutline(Bitmap bitmap, int width) {
		// A mutable ARGB_8888 copy is made so the canvas can draw on it while the source stays
		// untouched.
		Bitmap outlined = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		// The stroke is centred on the rect, so insetting by half the width puts it wholly inside.
		// For example, width 10 gives a rect at 5 that paints pixels 0..10.
		new Canvas(outlined).drawRect(width / 2f, width / 2f, outlined.getWidth() - width / 2f, outlined.getHeight() - width / 2f, paint);
		return outlined;
	}
}
