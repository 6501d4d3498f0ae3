package com.cyrotro.picplaypost.bo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;

import com.cyrotro.picplaypost.utils.VideoUtils;

/**
 * The media a placeholder holds: a picture, a trimmed video or a GIF turned into a video, with the
 * information needed to display it.
 */
public class PlaceholderMedia {
	public static final int TYPE_PICTURE = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_GIF = 2;

	private int type;
	private String path;
	private long duration;
	private int volume = 100;
	private DisplayInfo displayInfo;

	public PlaceholderMedia(int type, String path, long duration) {
		this.type = type;
		this.path = path;
		this.duration = duration;
		this.displayInfo = new DisplayInfo(this);
	}

	/**
	 * True for videos and for GIFs, which are stored as videos.
	 */
	public boolean isVideo() {
		return type != TYPE_PICTURE;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Duration in ms; 0 for a picture.
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Volume of the clip's sound, 0 to 100.
	 */
	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public DisplayInfo getDisplayInfo() {
		return displayInfo;
	}

	/**
	 * How the media is drawn in its placeholder: stacking order, the frame-space rectangle it
	 * fills, the part of the bitmap shown there, and its rotation and flips.
	 */
	public static class DisplayInfo {
		private PlaceholderMedia media;
		private int zIndex;
		private RectF drawRect = new RectF();
		private float rotation;
		private boolean flippedHorizontal, flippedVertical;

		DisplayInfo(PlaceholderMedia media) {
			this.media = media;
		}

		public int getZIndex() {
			return zIndex;
		}

		public void setZIndex(int zIndex) {
			this.zIndex = zIndex;
		}

		public RectF getDrawRect() {
			return drawRect;
		}

		public void setDrawRect(RectF drawRect) {
			this.drawRect = new RectF(drawRect);
		}

		/**
		 * The centred part of the picture with the draw rectangle's proportions.
		 */
		public Rect getCropRect() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(media.getPath(), options);
			return getCropRect(options.outWidth, options.outHeight);
		}

		/**
		 * The centred part of a w x h bitmap with the draw rectangle's proportions.
		 */
		public Rect getCropRect(int w, int h) {
			if (w <= 0 || h <= 0 || drawRect.isEmpty()) {
				return new Rect(0, 0, Math.max(w, 0), Math.max(h, 0));
			}
			float target = drawRect.width() / drawRect.height();
			if ((float) w / h > target) {
				int cw = Math.round(h * target);
				return new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
			}
			int ch = Math.round(w / target);
			return new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
		}

		public float getRotation() {
			return rotation;
		}

		public boolean isFlippedHorizontal() {
			return flippedHorizontal;
		}

		public boolean isFlippedVertical() {
			return flippedVertical;
		}

		public BitmapSource getBitmapSource() {
			return new BitmapSource(media);
		}
	}

	/**
	 * Decodes a fresh bitmap of the media: the picture itself, or the first frame of a video. The
	 * caller owns, and may recycle, the bitmap.
	 */
	public static class BitmapSource {
		private PlaceholderMedia media;

		BitmapSource(PlaceholderMedia media) {
			this.media = media;
		}

		public Bitmap getBitmap() {
			if (!media.isVideo()) {
				return BitmapFactory.decodeFile(media.getPath());
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(media.getPath());
				return retriever.getFrameAtTime(0);
			} catch (RuntimeException e) {
				return null;
			} finally {
				VideoUtils.release(retriever);
			}
		}
	}
}
