/*
 * Keeps one shared instance whose tracking methods write each event as an info line to the log,
 * and builds the property map for a share event from the share name and the calling screen's class
 * name.
 */
package com.cyrotro.picplaypost.utils.analytics;

import android.app.Activity;
import android.content.Context;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * The app's usage events: what was imported, which frame was chosen, where collages were shared.
 */
public class MixPanelManager {

	private static MixPanelManager instance;

	/**
	 * Synchronized so two first calls cannot make two instances.
	 */
	public static synchronized MixPanelManager getInstance(Context context) {
		if (instance == null) {
			instance = new MixPanelManager();
		}
		return instance;
	}

	public void trackFrameSelected(Context context) {
		Timber.i("Event: frame selected");
	}

	public void trackPictureImported(Context context) {
		Timber.i("Event: picture imported");
	}

	public void trackVideoImported(Context context, ImportVideoInfo info) {
		// Logs the kept length, trim end minus trim start; e.g. 2000 to 9500 logs 7500 ms.
		Timber.i("Event: video imported, %d ms", info.getTrimEndMs() - info.getTrimStartMs());
	}

	public void trackShare(Context context, String target) {
		Timber.i("Event: shared to %s", target);
	}

	/**
	 * The properties sent with a share event.
	 */
	public Map<String, Object> getMetaData(Activity activity, String shareName) {
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("Share", shareName);
		metaData.put("Screen", activity.getClass().getSimpleName());
		return metaData;
	}
}
