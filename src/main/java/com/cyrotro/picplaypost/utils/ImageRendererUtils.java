/*
 * Derives a picture size limit from the device's cameras and turns a limit into a scale factor for
 * an AspectRatio.
 */
package com.cyrotro.picplaypost.utils;

import android.hardware.Camera;

import com.cyrotro.picplaypost.bo.AspectRatio;

public class ImageRendererUtils {
	
	private static int maxPictureSize = 1280;
	
	/**
	 * The result lies between 1280 and 4096: it is raised to the largest width or height any
	 * camera reports, then capped. A camera that fails to open is skipped, and each opened camera
	 * is released in finally.
	 */
	public static int getMaxPictureSize() {
		int maxSize = maxPictureSize;
		int numberOfCameras = Camera.getNumberOfCameras();
		
		for(int i=0; i<numberOfCameras; i++) {
			Camera c = openCamera(i);
			if(c != null) {
				try {
					maxSize = Math.max(maxSize, getMaxSupportedPictureSize(c));
				} finally {
					c.release();
				}
			}
		}
		if(maxSize > 4096) {
			maxSize = 4096;
		}
		return maxSize;
	}

	public static float getNormalizedSize(AspectRatio aspectRatio, int maxSize) {
		// The scale makes the longer side equal maxSize; for example, 1024 by 768 with 2048 gives
		// 2.0.
		return maxSize / (float) Math.max(aspectRatio.getHeight(), aspectRatio.getWidth());
	}
	
	private static Camera openCamera(int id) {
		Camera c;
		try {
			c = Camera.open(id);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		return c;
	}

	private static int getMaxSupportedPictureSize(Camera c) {
		int maxSize = 0;
		
		for(Camera.Size s : c.getParameters().getSupportedPictureSizes()) {
			maxSize = Math.max(s.width, maxSize);
			maxSize = Math.max(s.height, maxSize);
		}
		
		return maxSize;
	}
}
