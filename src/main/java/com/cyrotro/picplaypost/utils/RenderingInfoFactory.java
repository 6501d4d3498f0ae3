package com.cyrotro.picplaypost.utils;

import android.content.Context;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.RenderingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the rendering info of a frame and works out how long its video lasts.
 */
public class RenderingInfoFactory {

	/**
	 * The frame's placeholders in order, played one after another when the app is set to play
	 * media sequentially, with the collage's soundtrack.
	 */
	public static RenderingInfo create(Context context, PPPFrameInstance frameInstance) {
		ApplicationState state = (ApplicationState) context.getApplicationContext();
		List<GLPlaceholderInfo> placeholders = new ArrayList<GLPlaceholderInfo>();
		for (PPPPlaceholderInstance placeholder : frameInstance.getPlaceholders()) {
			placeholders.add(new GLPlaceholderInfo(placeholder.getBounds(), placeholder.getBackgroundColor(), placeholder.getMedia()));
		}
		return new RenderingInfo(placeholders, state.getApplicationCache().isPlaySequentially(),
				state.getMediaCache().getSoundtrack());
	}

	public static long computeTotalDuration(Context context, PPPFrameInstance frameInstance) {
		return getDuration(context, create(context, frameInstance));
	}

	/**
	 * Length of the video in ms: the clips' lengths added up in concat mode, else the longest clip;
	 * the soundtrack's section when there is no clip; never past the limit of a limited render.
	 */
	public static long getDuration(Context context, RenderingInfo renderingInfo) {
		long duration = 0;
		for (GLPlaceholderInfo placeholder : renderingInfo.getPlaceholders()) {
			duration = renderingInfo.isConcatMode() ? duration + placeholder.getDuration()
					: Math.max(duration, placeholder.getDuration());
		}
		if (duration == 0 && renderingInfo.hasAudioPlugin()) {
			duration = renderingInfo.getSoundtrack().getLengthMs();
		}
		if (renderingInfo.isDurationLimited() && renderingInfo.getDurationLimit() > 0) {
			duration = Math.min(duration, renderingInfo.getDurationLimit());
		}
		return duration;
	}
}
