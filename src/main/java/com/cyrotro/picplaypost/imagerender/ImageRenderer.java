/*
 * Renders a frame (background, photo or colour placeholders, and a watermark) into one bitmap and
 * can save it as a JPEG. The constructor fixes the output size and destination rectangle once,
 * from the frame's aspect ratio and the maximum picture size. renderBitmap then draws in fixed
 * order: background, each placeholder, and finally the watermark. It reports cumulative progress
 * from 0 to 100 to an optional listener. The two file methods wrap renderBitmap and return null
 * instead of throwing.
 */
package com.cyrotro.picplaypost.imagerender;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.ImageRendererUtils;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageRenderer extends ImageRendererBase {

	private static final String TAG = ImageRenderer.class.getSimpleName();
	private Paint paint = new Paint();
	private PPPFrameInstance frameInstance;
	private ImageRendererListener listener;
	private int progress;
	private PointF watermarkOffset;
	private Bitmap watermarkBitmap;
	private BitmapManager bitmapManager;
	private boolean centerImage, rendering;

	/**
	 * The output size is the aspect ratio's width and height times scale, floored. When centering
	 * is requested for a non-square ratio, the output becomes a square of the larger side with
	 * destRect centred inside it. For example, 1200x900 gives size 1200, offsetX 0 and offsetY
	 * 150, so destRect is (0,150,1200,1050).
	 */
	public ImageRenderer(Context context, PPPFrameInstance frame,
			boolean centerImageUnproportioned) {

		this.bitmapManager = PicPlayPostModule.getInstance()
				.createBitmapManager();
		this.context = context;
		this.centerImage = centerImageUnproportioned;
		this.frameInstance = frame;
		this.progress = 0;

		// Compute the scale of our output image
		int maxImageSize = ImageRendererUtils.getMaxPictureSize();
		Log.d(TAG, "Max image size: " + maxImageSize);

		// Scale maps the aspect ratio's units to pixels so the output stays within the maximum
		// picture size.
		this.scale = ImageRendererUtils.getNormalizedSize(frame.getAspectRatio(),
				maxImageSize);
		Log.d(TAG, "Output image scale: " + scale);

		// Compute the orignal frame size
		frameWidth = frame.getWidth();
		frameHeight = frame.getHeight();

		Log.d(TAG, "Frame size -> Width: " + frameWidth + " Height: "
				+ frameHeight);

		// Compute the output image size
		outputWidth = (int) Math.floor((double) frame.getAspectRatio().getWidth() * scale);
		outputHeight = (int) Math.floor((double) frame.getAspectRatio().getHeight() * scale);

		Log.d(TAG, "Output image -> Width: " + outputWidth + " Height: "
				+ outputHeight);

		// Compute the output image rectangle
		destRect = new Rect(0, 0, outputWidth, outputHeight);

		if (centerImageUnproportioned && outputWidth != outputHeight) {
			int size = Math.max(outputHeight, outputWidth);

			// Compute offset
			float offsetX = (size - outputWidth) / 2.f;
			float offsetY = (size - outputHeight) / 2.f;

			destRect = new Rect((int)offsetX, (int)offsetY,
					(int)(outputWidth + offsetX),
					(int)(outputHeight + offsetY));

			// Update canvas center offset
			centerOffset = new PointF(offsetX, offsetY);

			// Update output image size to proportioned
			outputWidth = size;
			outputHeight = size;
		}

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Each call allocates a fresh ARGB_8888 bitmap that the caller then owns. Progress reaches
	 * exactly 100 at the end, whatever rounding happened in between.
	 */
	public Bitmap renderBitmap() throws IOException {
		addProgress(0);
		setRendering(true);

		long startTime = System.currentTimeMillis();
		Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight,
				Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap);

		// A new ARGB_8888 bitmap is transparent, so this makes the square margins outside destRect
		// white; the frame background below only covers destRect.
		if (centerImage) {
			// Set working canvas color 
			canvas.drawColor(Color.WHITE);
		}
		
		// Draw frame base
		canvas.drawRect(destRect, frameInstance.getBackground().getPaint());
		addProgress(10);

		// Placeholders share 80 percent of the progress. With 3 placeholders, delta is (int)26.67
		// = 26, so progress goes 10, 36, 62, 88, and the last step adds the remaining 12. With no
		// placeholders the division yields infinity, but the loop never uses it.
		int delta = (int) (80.f / frameInstance.getPlaceholders().size());
		// Draw placeholders
		for (PPPPlaceholderInstance placeholder : frameInstance
				.getPlaceholders()) {

			// Compute bounding rect
			RectF r = toScreenRect(placeholder.getBounds());

			if (placeholder.isPhoto()) {

				// Draw photo
				drawPhoto(canvas, placeholder);
			} else {
				
				// Draw padding
				paint.setColor(placeholder.getBackgroundColor());
				// Non-photo placeholders are just filled with their background colour, using the
				// frame's corner radius.
				canvas.drawRoundRect(r, frameInstance.getCornerRadius(),
						frameInstance.getCornerRadius(), paint);
			}

			// Update progress
			addProgress(delta);
		}

		// Draw watermark
		drawWatermark(canvas);
		addProgress(100 - progress);

		long duration = System.currentTimeMillis() - startTime;
		Log.d(TAG, "Image rendered in " + duration + "ms");

		return bitmap;
	}

	/**
	 * Chooses the personal watermark when the premium preference is set and the built-in text
	 * image otherwise. It sizes and positions the bitmap against the watermark placeholder and
	 * destRect, draws it, then recycles it.
	 */
	private void drawWatermark(Canvas canvas) {

		// Compute available bounding box
		PPPPlaceholderInstance placeholder = frameInstance
				.getWatermarkPlaceholder();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isPremium = pref.getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", 
				false);

		PPPWatermark watermark;

		if (isPremium) {

			// Use the personal watermark
			watermark = placeholder.getPersonalWatermark();

			Log.d(TAG, "Using personal watermark");
		} else {

			// Use PicPlayPost watermark
			watermark = placeholder.getPicPlayPostWatermark();

			Log.d(TAG, "Using picplaypost watermark");
		}

		if (isPremium) {

			// A personal watermark whose text equals the default string, ignoring case, gets no
			// bitmap. watermarkBitmap then stays null and nothing is drawn.
			if (!watermark.getText().equalsIgnoreCase(
					context.getText(R.string.watermark_default).toString())) {
				watermarkBitmap = WatermarkUtils.createWatermarkBitmap(context,
						scale, watermark);
			}
		} else {
			watermarkBitmap = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.picplaypost_text);

			// The manager returns the height at index 0 and the width at index 1. It receives the
			// frame's aspect ratio id, destRect's size and the image's width/height ratio, so the
			// scaled image keeps its proportions.
			int[] hwArr = bitmapManager.getBitmapHeightAndWidth(frameInstance
					.getAspectRatio().getId(), destRect.height(), destRect
					.width(), (float) watermarkBitmap.getWidth()
					/ watermarkBitmap.getHeight(), context);

			watermarkBitmap = Bitmap.createScaledBitmap(watermarkBitmap,
					hwArr[1], hwArr[0], false);
		}

		if (watermarkBitmap != null) {
			if (isPremium) {
				watermarkOffset = WatermarkUtils.computeWatermarkOffset(watermark,
						watermarkBitmap, toScreenRect(placeholder.getBounds()),
						destRect, frameInstance);
			} else {
				watermarkOffset = WatermarkUtils.computeWatermarkOffset(watermark,
						watermarkBitmap, toScreenRect(placeholder.getBounds()),
						destRect, frameInstance);
			}

			// Draw the watermark
			canvas.drawBitmap(watermarkBitmap, watermarkOffset.x, watermarkOffset.y, null);

			// Release the bitmap
			watermarkBitmap.recycle();
			// Cleared so the next render starts without a recycled bitmap.
			watermarkBitmap = null;
		}
	}

	/**
	 * Overwrites the single share file and returns its absolute path, or null if rendering or
	 * writing fails.
	 */
	public String renderToShareFile() {
		String path = null;
		try {
			Bitmap bitmap = renderBitmap();
			File f = new File(PPPShareFileUtils.getShareFilePath(context));
			if (f.exists()) f.delete();

			FileOutputStream fos = new FileOutputStream(f, false);
			try {
				// Saved as JPEG at quality 90; the stream is closed even if compression throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			path = f.getAbsolutePath();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * Writes to a newly created cache file and returns it in ImageFileUtils' URL form, or null on
	 * any failure.
	 */
	public String renderToCacheFile() {
		String path = null;
		try {
			Bitmap bitmap = renderBitmap();
			File f = ImageFileUtils.createCacheFile(context);
			FileOutputStream fos = new FileOutputStream(f, false);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			path = ImageFileUtils.getFileUrl(f.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Draws the photo into an RGB_565 bitmap the size of the placeholder, then copies that bitmap
	 * onto the main canvas at the placeholder's position. Working this way lets the outline step
	 * process just this region.
	 */
	private void drawPhoto(Canvas canvas, PPPPlaceholderInstance placeholder)
			throws IOException {

		// Compute bounding rectangle
		RectF bounds = toScreenRect(placeholder.getBounds());

		Rect cropRect = placeholder.getPhoto().getCropRect();
		// Compute drawing rectangle
		RectF drawRect = toScreenRect(placeholder.getPhoto().getDrawRect());

		Bitmap rawBitmap = Bitmap.createBitmap((int) bounds.width(), (int) bounds
				.height(), Bitmap.Config.RGB_565);
		Canvas bmpCanvas = new Canvas(rawBitmap);

		// Translate canvas to our region
		bmpCanvas.translate(-bounds.left, -bounds.top);

		// The translation is done before save, so restore only undoes the rotation.
		bmpCanvas.save();

		paint.setColor(placeholder.getBackgroundColor());
		bmpCanvas.drawPaint(paint);

		// Rotate canvas around the photo center
		bmpCanvas.rotate(placeholder.getPhoto().getRotation(), drawRect
				.centerX(), drawRect.centerY());

		// Fetch, flip and draw photo bitmap
		Bitmap bitmap = placeholder.getPhoto().getBitmapSource().getBitmap();
		// The bitmap from the source is recycled below in both paths, so each render needs a
		// bitmap the source can give up. When flipping, the unflipped original is recycled as soon
		// as the flipped copy exists.
		if (bitmap != null) {

			if (placeholder.getPhoto().isFlippedHorizontal()
					|| placeholder.getPhoto().isFlippedVertical()) {
				Bitmap flippedBitmap = BitmapUtils.flipBitmap(bitmap,
						placeholder.getPhoto().isFlippedHorizontal(),
						placeholder.getPhoto().isFlippedVertical());
				bitmap.recycle();

				bitmap = flippedBitmap;
			}

			// Only cropRect of the source is drawn, stretched into drawRect in the rotated space.
			bmpCanvas.drawBitmap(bitmap, cropRect, drawRect, paint);

			// Free bitmap
			bitmap.recycle();
		}

		bmpCanvas.restore();

		
		// applyOutline returns a new bitmap that replaces rawBitmap; a zero width skips the
		// outline entirely.
		if (placeholder.getOutline().getWidth() != 0) {
			rawBitmap = BitmapUtils.applyOutline(rawBitmap, placeholder
					.getOutline().getWidth());
		}
		
		// Draw with outline
		canvas.drawBitmap(rawBitmap, bounds.left, bounds.top, null);
		
	}

	private void setRendering(boolean rendering) {
		this.rendering = rendering;
	}

	public void setListener(ImageRendererListener listener) {
		this.listener = listener;
	}

	/**
	 * Adds a delta to the running total and reports the new total, not the delta, to the listener
	 * if one is set.
	 */
	private void addProgress(int progress) {
		this.progress += progress;

		// Notify
		if (listener != null) {
			listener.onProgressChanged(this.progress);
		}
	}
}
