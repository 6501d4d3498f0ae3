package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;

/**
 * A placeholder of the frame being edited, in frame coordinates, with the media it holds.
 */
public class PPPPlaceholderInstance {
	private Context context;
	private PPPPlaceholder placeholder;
	private RectF bounds;
	private PlaceholderMedia media;
	private Project project;
	private Outline outline = new Outline();
	private boolean loading, gif;

	public PPPPlaceholderInstance(Context context, PPPPlaceholder placeholder, RectF bounds) {
		this.context = context;
		this.placeholder = placeholder;
		this.bounds = bounds;
		this.project = new Project(this);
	}

	public int getIndex() {
		return placeholder.getIndex();
	}

	public RectF getBounds() {
		return bounds;
	}

	public int getBackgroundColor() {
		return placeholder.getColor();
	}

	public PlaceholderMedia getMedia() {
		return media;
	}

	/**
	 * The media takes this placeholder's bounds as its drawing rectangle.
	 */
	public void setMedia(PlaceholderMedia media) {
		this.media = media;
		if (media != null) {
			media.getDisplayInfo().setDrawRect(bounds);
		}
	}

	/**
	 * True when the placeholder holds a picture.
	 */
	public boolean isPhoto() {
		return media != null && !media.isVideo();
	}

	public PlaceholderMedia.DisplayInfo getPhoto() {
		return media == null ? null : media.getDisplayInfo();
	}

	/**
	 * The user's own watermark, as last saved, placed like the frame's watermark.
	 */
	public PPPWatermark getPersonalWatermark() {
		PPPWatermark watermark = getPicPlayPostWatermark();
		PPPWatermark personal = new PPPWatermark(context, watermark.getWidth(), watermark.getHeight());
		personal.loadFromPreferences(context);
		return personal;
	}

	public PPPWatermark getPicPlayPostWatermark() {
		if (placeholder.getWatermark() == null) {
			placeholder.setWatermark(new PPPWatermark(context, 0, 0));
		}
		return placeholder.getWatermark();
	}

	public Outline getOutline() {
		return outline;
	}

	public Project getProject() {
		return project;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isGif() {
		return gif;
	}

	public void setGif(boolean gif) {
		this.gif = gif;
	}

	/**
	 * Folder for the files imported into this placeholder.
	 */
	public String getStorageDir() {
		File dir = new File(context.getFilesDir(), "placeholder" + getIndex());
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The outline drawn around the placeholder's picture; width 0 draws none.
	 */
	public static class Outline {
		private int width;

		public int getWidth() {
			return width;
		}
	}
}
