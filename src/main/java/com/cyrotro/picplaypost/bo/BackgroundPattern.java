package com.cyrotro.picplaypost.bo;

/**
 * A background pattern: the asset holding the full pattern and the drawable of its thumbnail.
 */
public class BackgroundPattern {
	private int id;
	private String assetPath;
	private int thumbnailResId;

	public BackgroundPattern(int id, String assetPath, int thumbnailResId) {
		this.id = id;
		this.assetPath = assetPath;
		this.thumbnailResId = thumbnailResId;
	}
}
