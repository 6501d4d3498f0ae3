package com.cyrotro.picplaypost.imagerender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * The output geometry of an image render, and the life cycle RenderManager drives:
 * startRendering writes the picture on a worker thread, isFinished tells when it is written.
 */
public abstract class ImageRendererBase {

	protected Context context;
	protected float scale;
	protected int frameWidth, frameHeight;
	protected int outputWidth, outputHeight;
	/** Where the frame is drawn in the output picture. */
	protected Rect destRect;
	/** Offset of destRect in a padded square output. */
	protected PointF centerOffset = new PointF();
	protected Canvas canvas;
	private volatile boolean finished;
	private Thread worker;

	public abstract Bitmap renderBitmap() throws IOException;

	/**
	 * Maps a rectangle in frame coordinates onto the output picture.
	 */
	protected RectF toScreenRect(RectF frameRect) {
		float s = destRect.width() / (float) frameWidth;
		return new RectF(frameRect.left * s + centerOffset.x, frameRect.top * s + centerOffset.y,
				frameRect.right * s + centerOffset.x, frameRect.bottom * s + centerOffset.y);
	}

	/**
	 * Renders the picture and writes it as a JPEG to the path; saving to the gallery needs no more
	 * than that here, RenderManager registers the file.
	 */
	public void startRendering(final String path, boolean saveToGallery) {
		finished = false;
		// A failed render then leaves no earlier picture behind under the path.
		new File(path).delete();
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = renderBitmap();
					FileOutputStream out = new FileOutputStream(path, false);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					} finally {
						out.close();
					}
					bitmap.recycle();
				} catch (Exception e) {
					Timber.e(e, "Rendering the picture failed");
				} finally {
					finished = true;
				}
			}
		});
		worker.start();
	}

	public boolean isFinished() {
		return finished;
	}

	public void stop() {
		if (worker != null) {
			worker.interrupt();
		}
	}

	public void release() {
		canvas = null;
	}
}
