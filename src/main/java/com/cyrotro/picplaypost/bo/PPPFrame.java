package com.cyrotro.picplaypost.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame layout: its placeholders in index order.
 */
public class PPPFrame {
	private int id;
	private List<PPPPlaceholder> placeholders = new ArrayList<PPPPlaceholder>();
	private PPPPlaceholder watermarkPlaceholder;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<PPPPlaceholder> getPlaceholders() {
		return placeholders;
	}

	/**
	 * Picks the placeholder that carries the watermark: the first one with a watermark, else the
	 * last one.
	 */
	public void prepare() {
		watermarkPlaceholder = null;
		for (PPPPlaceholder placeholder : placeholders) {
			if (placeholder.getWatermark() != null && watermarkPlaceholder == null) {
				watermarkPlaceholder = placeholder;
			}
		}
		if (watermarkPlaceholder == null && !placeholders.isEmpty()) {
			watermarkPlaceholder = placeholders.get(placeholders.size() - 1);
		}
	}

	public PPPPlaceholder getWatermarkPlaceholder() {
		return watermarkPlaceholder;
	}
}
