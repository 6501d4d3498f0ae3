package com.cyrotro.picplaypost.bo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame being edited: a frame layout at an aspect ratio, with placeholder instances sized in
 * the ratio's pixels.
 */
public class PPPFrameInstance {
	private AspectRatio aspectRatio;
	private List<PPPPlaceholderInstance> placeholders = new ArrayList<PPPPlaceholderInstance>();
	private PPPPlaceholderInstance watermarkPlaceholder;
	private PPPBackground background = new PPPBackground();
	private float cornerRadius = 0f;
	private int selectedPlaceholder = -1;
	private int draggedPlaceholder = -1;

	public PPPFrameInstance(Context context, PPPFrame frame, AspectRatio aspectRatio) {
		this.aspectRatio = aspectRatio;
		for (PPPPlaceholder placeholder : frame.getPlaceholders()) {
			PPPPlaceholderInstance instance = new PPPPlaceholderInstance(context, placeholder,
					placeholder.getBounds(getWidth(), getHeight()));
			placeholders.add(instance);
			if (placeholder == frame.getWatermarkPlaceholder()) {
				watermarkPlaceholder = instance;
			}
		}
	}

	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	public int getWidth() {
		return aspectRatio.getWidth();
	}

	public int getHeight() {
		return aspectRatio.getHeight();
	}

	public List<PPPPlaceholderInstance> getPlaceholders() {
		return placeholders;
	}

	public PPPPlaceholderInstance getPlaceholder(int index) {
		return placeholders.get(index);
	}

	public PPPPlaceholderInstance getWatermarkPlaceholder() {
		return watermarkPlaceholder;
	}

	public PPPBackground getBackground() {
		return background;
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	public void setSelectedPlaceholder(int index) {
		selectedPlaceholder = index;
	}

	/**
	 * The selected placeholder, or null when none is selected.
	 */
	public PPPPlaceholderInstance getSelectedPlaceholder() {
		return selectedPlaceholder < 0 ? null : placeholders.get(selectedPlaceholder);
	}

	public void setDraggedPlaceholder(int index) {
		draggedPlaceholder = index;
	}

	/**
	 * The placeholder being dragged, or null when there is no drag.
	 */
	public PPPPlaceholderInstance getDraggedPlaceholder() {
		return draggedPlaceholder < 0 ? null : placeholders.get(draggedPlaceholder);
	}

	/**
	 * True when no placeholder holds a video or a GIF: the collage is a still picture.
	 */
	public boolean isImage() {
		for (PPPPlaceholderInstance placeholder : placeholders) {
			if (placeholder.getMedia() != null && placeholder.getMedia().isVideo()) {
				return false;
			}
		}
		return true;
	}
}
