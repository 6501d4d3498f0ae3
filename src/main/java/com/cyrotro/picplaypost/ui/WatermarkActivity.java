package com.cyrotro.picplaypost.ui;

/**
 * Keeps the watermark screen's instance between visits; clearInstance drops it.
 */
public class WatermarkActivity {

	private static WatermarkActivity instance;

	public static void clearInstance() {
		instance = null;
	}
}
