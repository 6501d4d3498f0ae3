package com.cyrotro.picplaypost.mediacache;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the bitmaps the editor draws for the placeholders' media, and the collage's soundtrack.
 */
public class MediaCache {
	private ApplicationState state;
	private Map<PlaceholderMedia, Bitmap> bitmaps = new HashMap<PlaceholderMedia, Bitmap>();
	private SongInfo soundtrack;

	public MediaCache(ApplicationState state) {
		this.state = state;
	}

	/**
	 * Drops the cached bitmaps. The soundtrack stays.
	 */
	public void clear() {
		bitmaps.clear();
	}

	/**
	 * Decodes the bitmap of every placeholder's media again.
	 */
	public void reload(Activity activity) {
		clear();
		PPPFrameInstance frame = state.getFrameInstance();
		if (frame != null) {
			for (PPPPlaceholderInstance placeholder : frame.getPlaceholders()) {
				if (placeholder.getMedia() != null) {
					getBitmap(placeholder.getMedia());
				}
			}
		}
	}

	/**
	 * The bitmap shown for the media, decoded on first use; null when it can't be decoded.
	 */
	public Bitmap getBitmap(PlaceholderMedia media) {
		if (!bitmaps.containsKey(media)) {
			bitmaps.put(media, media.getDisplayInfo().getBitmapSource().getBitmap());
		}
		return bitmaps.get(media);
	}

	public boolean hasMedia() {
		return getMedia() != null;
	}

	/**
	 * The media that sets the collage's length: the longest video, or else the first media.
	 */
	public PlaceholderMedia getMedia() {
		PlaceholderMedia result = null;
		PPPFrameInstance frame = state.getFrameInstance();
		if (frame != null) {
			for (PPPPlaceholderInstance placeholder : frame.getPlaceholders()) {
				PlaceholderMedia media = placeholder.getMedia();
				if (media != null && (result == null
						|| (media.isVideo() && (!result.isVideo() || media.getDuration() > result.getDuration())))) {
					result = media;
				}
			}
		}
		return result;
	}

	public boolean hasSoundtrack() {
		return soundtrack != null;
	}

	public SongInfo getSoundtrack() {
		return soundtrack;
	}

	public void setSoundtrack(SongInfo soundtrack) {
		this.soundtrack = soundtrack;
	}
}
