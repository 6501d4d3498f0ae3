package com.cyrotro.picplaypost.bo;

/**
 * An aspect ratio with the output size of a frame and the size of its thumbnail, both in pixels.
 */
public class AspectRatio {
	private int id;
	private String label;
	private int width;
	private int height;
	private int thumbnailWidth;
	private int thumbnailHeight;

	public AspectRatio(int id, String label, int width, int height, int thumbnailWidth, int thumbnailHeight) {
		this.id = id;
		this.label = label;
		this.width = width;
		this.height = height;
		this.thumbnailWidth = thumbnailWidth;
		this.thumbnailHeight = thumbnailHeight;
	}

	public int getId() {
		return id;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
