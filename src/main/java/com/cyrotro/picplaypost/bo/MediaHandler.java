package com.cyrotro.picplaypost.bo;

import android.content.Context;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import java.io.File;

/**
 * Puts imported media into its placeholder. The media keeps the placeholder's index as its
 * stacking order, and the application's media cache is cleared so the change is drawn.
 */
public class MediaHandler {
	private PPPPlaceholderInstance placeholder;

	public MediaHandler(PPPPlaceholderInstance placeholder) {
		this.placeholder = placeholder;
	}

	public void savePicture(Context context, String path) {
		apply(context, new PlaceholderMedia(PlaceholderMedia.TYPE_PICTURE, path, 0));
	}

	/**
	 * False when the trimmed file is missing.
	 */
	public boolean applyTrimmedVideo(Context context, ImportVideoInfo info, String path) {
		if (!new File(path).exists()) {
			return false;
		}
		apply(context, new PlaceholderMedia(PlaceholderMedia.TYPE_VIDEO, path, info.getTrimEndMs() - info.getTrimStartMs()));
		return true;
	}

	/**
	 * False when the video made from the GIF is missing.
	 */
	public boolean applyGifVideo(Context context, ImportVideoInfo info, String path) {
		if (!new File(path).exists()) {
			return false;
		}
		apply(context, new PlaceholderMedia(PlaceholderMedia.TYPE_GIF, path, info.getDurationMs()));
		return true;
	}

	private void apply(Context context, PlaceholderMedia media) {
		media.getDisplayInfo().setZIndex(placeholder.getIndex());
		placeholder.setMedia(media);
		((ApplicationState) context.getApplicationContext()).getMediaCache().clear();
	}
}
