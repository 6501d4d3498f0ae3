/*
 * Builds the frame catalogue and the size presets. loadFrames parses a JSON asset into PPPFrame
 * objects, each with its placeholders and optional watermarks. The aspect-ratio and frame-size
 * methods read parallel static tables. The six-entry tables are read by aspect index 0 to 5,
 * following aspectRatioLabels. The seven-entry frame tables are read by the index
 * findClosestRatioIndex picks from ratioValues. The UIUtils device checks choose which table pair
 * applies, tested in a fixed order with low resolution first, and createBackgroundPatterns pairs
 * each pattern drawable with an asset path.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.china.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameUtils {
	
	/**
	 * Log tag used when loadFrames logs a read or parse failure.
	 */
	private static final String TAG = FrameUtils.class.getName();
	
	/**
	 * A label's position is the aspect index that every six-entry width and height table below is
	 * read with, so all those arrays must keep the same length and order.
	 */
	private static String[] aspectRatioLabels = new String[] {"1:1", "4:3", "3:4", "3:2", "2:3", "16:9"};
	/**
	 * First size pair on devices that match none of the UIUtils checks; index 1 gives 1024 by 768.
	 */
	private static int[] tabletWidths = new int[]{960, 1024, 768, 1080, 720, 1280};
	private static int[] tabletHeights = new int[]{960, 768, 1024, 720, 1080, 720};
	/**
	 * Second size pair on every branch except low resolution; index 5 gives 320 by 180.
	 */
	private static int[] thumbnailWidths = new int[]{480, 512, 384, 480, 320, 320};
	private static int[] thumbnailHeights = new int[]{480, 384, 512, 320, 480, 180};
	/**
	 * First size pair for low-resolution devices, read both by getAspectRatioByIndex and by
	 * createAspectRatioFromLabel.
	 */
	private static int[] largeTabletWidths = new int[]{852, 1152, 864, 1152, 768, 1280};
	private static int[] largeTabletHeights = new int[]{852, 864, 1152, 768, 1152, 720};


	/**
	 * Second size pair for low-resolution devices, always paired with the largeTablet tables.
	 */
	private static int[] phoneWidths = new int[]{416, 640, 416, 240, 160, 320};
	private static int[] phoneHeights = new int[]{416, 480, 554, 160, 240, 180};
	
	/**
	 * First size pair on reduced-size devices; it holds the same values as thumbnailWidths and
	 * thumbnailHeights.
	 */
	private static int[] altThumbnailWidths = new int[]{480, 512, 384, 480, 320, 320};
	private static int[] altThumbnailHeights = new int[]{480, 384, 512, 320, 480, 180}; 
	/**
	 * First size pair on alternate-size devices.
	 */
	private static int[] altWidths = new int[]{960, 1024, 768, 960, 640, 1280};
	private static int[] altHeights = new int[]{960, 768, 1024, 640, 960, 720};
	
	
	/**
	 * Approximate width-to-height ratios searched by findClosestRatioIndex; the position found
	 * indexes the four frame tables below, which must keep the same seven entries in the same
	 * order.
	 */
	private static double[] ratioValues = new double[]{
		1.0d, 1.33d, 0.75d, 1.5d, 0.66d, 1.77d, 0.56d
	};
	
	/**
	 * getFrameWidth returns frameWidths, or frameHeights on low-resolution devices. getFrameHeight
	 * returns frameAltWidths, or frameAltHeights on low-resolution devices.
	 */
	private static int[] frameWidths = new int[]{
		480, 640, 480, 720, 480, 800, 480
	};
	
	private static int[] frameAltWidths = new int[]{
		480, 480, 640, 480, 720, 480, 854
	};
	
	private static int[] frameHeights = new int[]{
		416, 640, 416, 640, 416, 852, 416
	};
	
	private static int[] frameAltHeights = new int[]{
		416, 480, 554, 427, 630, 480, 739
		
	};
	
	
	/**
	 * Position i holds the thumbnail drawable for pattern number i + 1.
	 */
	private static int[] patternDrawables = new int[]{
		R.drawable.w_thumbnail_pattern1, R.drawable.w_thumbnail_pattern2,
		R.drawable.w_thumbnail_pattern3, R.drawable.w_thumbnail_pattern4,
		R.drawable.w_thumbnail_pattern5, R.drawable.w_thumbnail_pattern6,
		R.drawable.w_thumbnail_pattern7, R.drawable.w_thumbnail_pattern8,
		R.drawable.w_thumbnail_pattern9, R.drawable.w_thumbnail_pattern10,
		R.drawable.w_thumbnail_pattern11, R.drawable.w_thumbnail_pattern12,
		R.drawable.w_thumbnail_pattern13, R.drawable.w_thumbnail_pattern14,
		R.drawable.w_thumbnail_pattern15, R.drawable.w_thumbnail_pattern16,
		R.drawable.w_thumbnail_pattern17, R.drawable.w_thumbnail_pattern18,
		R.drawable.w_thumbnail_pattern19, R.drawable.w_thumbnail_pattern20,
		R.drawable.w_thumbnail_pattern21, R.drawable.w_thumbnail_pattern22,
		R.drawable.w_thumbnail_pattern23, R.drawable.w_thumbnail_pattern24,
		R.drawable.w_thumbnail_pattern25, R.drawable.w_thumbnail_pattern26,
		R.drawable.w_thumbnail_pattern27, R.drawable.w_thumbnail_pattern28,
		R.drawable.w_thumbnail_pattern29, R.drawable.w_thumbnail_pattern30,
		R.drawable.w_thumbnail_pattern31, R.drawable.w_thumbnail_pattern32,
		R.drawable.w_thumbnail_pattern33, R.drawable.w_thumbnail_pattern34,
		R.drawable.w_thumbnail_pattern35, R.drawable.w_thumbnail_pattern36,
		R.drawable.w_thumbnail_pattern37, R.drawable.w_thumbnail_pattern38,
		R.drawable.w_thumbnail_pattern39, R.drawable.w_thumbnail_pattern40,
		R.drawable.w_thumbnail_pattern41, R.drawable.w_thumbnail_pattern42,
		R.drawable.w_thumbnail_pattern43, R.drawable.w_thumbnail_pattern44,
		R.drawable.w_thumbnail_pattern45, R.drawable.w_thumbnail_pattern46,
		R.drawable.w_thumbnail_pattern47, R.drawable.w_thumbnail_pattern48,
		R.drawable.w_thumbnail_pattern49, R.drawable.w_thumbnail_pattern50,
		R.drawable.w_thumbnail_pattern51, R.drawable.w_thumbnail_pattern52,
		R.drawable.w_thumbnail_pattern53, R.drawable.w_thumbnail_pattern54,
		R.drawable.w_thumbnail_pattern55, R.drawable.w_thumbnail_pattern56,
		R.drawable.w_thumbnail_pattern57, R.drawable.w_thumbnail_pattern58,
		R.drawable.w_thumbnail_pattern59, R.drawable.w_thumbnail_pattern60,
		R.drawable.w_thumbnail_pattern61, R.drawable.w_thumbnail_pattern62,
		R.drawable.w_thumbnail_pattern63, R.drawable.w_thumbnail_pattern64,
		R.drawable.w_thumbnail_pattern65, R.drawable.w_thumbnail_pattern66,
		R.drawable.w_thumbnail_pattern67, R.drawable.w_thumbnail_pattern68,
		R.drawable.w_thumbnail_pattern69, R.drawable.w_thumbnail_pattern70,
		R.drawable.w_thumbnail_pattern71, R.drawable.w_thumbnail_pattern72
	};
	
	/**
	 * createBackgroundPatterns builds this many patterns, so it must not exceed the length of
	 * patternDrawables, or that loop throws ArrayIndexOutOfBoundsException.
	 */
	private static int patternCount = 72;
	
	
	
	
	

	/**
	 * Returns an empty list rather than null when the asset cannot be read or its JSON is
	 * malformed; in that case it also drops any frames already parsed.
	 */
	public static List<PPPFrame> loadFrames(Context context) {
		List<PPPFrame> frames;
		try {
			// Lines are joined with no separator, which is enough for JSON because line breaks
			// only separate tokens as whitespace.
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("frames_dec")));
            String line = br.readLine();
            StringBuffer json = new StringBuffer();

			while (line != null) {
            json.append(line);
            line = br.readLine();
			}
			br.close();
			frames = new ArrayList<PPPFrame>();
			// The asset must be an object whose frames array holds entries with an integer id and
			// a placeholders array; a missing key throws JSONException and empties the result.
			JSONArray framesJson = (new JSONObject(json.toString())).getJSONArray("frames");
			if(framesJson != null) {
				for(int i=0; i < framesJson.length(); i++) {
					JSONObject frame = framesJson.getJSONObject(i);
					PPPFrame frameBO = new PPPFrame();
					JSONArray placeHoldersJson = frame.getJSONArray("placeholders");
					for(int j=0; j<placeHoldersJson.length(); j++) {
						JSONObject placeholderJson = placeHoldersJson.getJSONObject(j);
						// Each placeholder needs numeric x, y, w and h, read as doubles and
						// narrowed to float, plus a colour string c in a form Color.parseColor
						// accepts.
						PPPPlaceholder pphBO = new PPPPlaceholder((float)placeholderJson.getDouble("x"), (float)placeholderJson.getDouble("y"), (float)placeholderJson.getDouble("w"), (float)placeholderJson.getDouble("h"), Color.parseColor(placeholderJson.getString("c")));
						// The index records the placeholder's position in the JSON array, so the
						// order in the asset matters.
						pphBO.setIndex(j);
						frameBO.getPlaceholders().add(pphBO);
						// The watermark is optional; when present, p and o are passed unchanged to
						// PPPWatermark as its id and gravity.
						if(placeholderJson.has("watermark")) {
							JSONObject watermarkJson = placeholderJson.getJSONObject("watermark");
							int watermarkId = watermarkJson.getInt("p");
							int gravity = watermarkJson.getInt("o");
							PPPWatermark watermarkBO = new PPPWatermark(context, watermarkId, gravity);
							
							pphBO.setWatermark(watermarkBO);
						}
						
					}
					
					// prepare runs only after all placeholders and the id are set, so it sees the
					// complete frame.
					frameBO.setId(frame.getInt("id"));
					frameBO.prepare();
					frames.add(frameBO);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
			frames = new ArrayList<PPPFrame>();
		} catch (IOException e) {
			Log.d(TAG, e.getMessage(), e);
			frames = new ArrayList<PPPFrame>();
		}
		return frames;
	}
	
	/**
	 * An i of -1 is treated as 0, and any other value outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException. A device may pass more than one UIUtils check, and the first
	 * matching branch wins.
	 */
	public static AspectRatio getAspectRatioByIndex(Context appContext, int i) {
		AspectRatio aspectRatio = null;
		
		if(i == -1) {
			i = 0;
		}
				
		if(UIUtils.isLowResolution(appContext)) {
			// For example, i = 1 on a low-resolution device uses 1152 by 864 and 640 by 480.
			aspectRatio = new AspectRatio(i, aspectRatioLabels[i], largeTabletWidths[i], largeTabletHeights[i], phoneWidths[i], phoneHeights[i]);
		} else if(UIUtils.isReducedSizeDevice()) {
			aspectRatio = new AspectRatio(i, aspectRatioLabels[i], altThumbnailWidths[i], altThumbnailHeights[i], thumbnailWidths[i], thumbnailHeights[i]);
		} else if(UIUtils.isAlternateSizeDevice()) {
			aspectRatio = new AspectRatio(i, aspectRatioLabels[i], altWidths[i], altHeights[i], thumbnailWidths[i], thumbnailHeights[i]);
		} else {
			// For example, i = 1 here uses 1024 by 768 and 512 by 384.
			aspectRatio = new AspectRatio(i, aspectRatioLabels[i], tabletWidths[i], tabletHeights[i], thumbnailWidths[i], thumbnailHeights[i]);
		}
		return aspectRatio;
	}

	/**
	 * Maps one of the six button label strings to an AspectRatio, or returns null when the label
	 * matches none; a null label throws NullPointerException. Low-resolution devices go through
	 * createAspectRatioFromLabel, which keeps the caller's label. Other devices get their label
	 * from aspectRatioLabels through getAspectRatioByIndex.
	 */
	public static AspectRatio getAspectRatioByLabel(Context appContext, String currentAspectRatioLabel) {
		AspectRatio aspectRatio = null;
		if(UIUtils.isLowResolution(appContext)) {
			aspectRatio = createAspectRatioFromLabel(appContext,  currentAspectRatioLabel);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio1))) {
			aspectRatio = getAspectRatioByIndex(appContext, 0);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio2))) {
			aspectRatio = getAspectRatioByIndex(appContext, 1);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio3))) {
			aspectRatio = getAspectRatioByIndex(appContext, 2);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio4))) {
			aspectRatio = getAspectRatioByIndex(appContext, 3);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio5))) {
			aspectRatio = getAspectRatioByIndex(appContext, 4);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio6))) {
			aspectRatio = getAspectRatioByIndex(appContext, 5);
		}
		return aspectRatio;
	}
	
	/**
	 * Every branch uses the low-resolution tables whatever the device, giving the same sizes as
	 * the low-resolution branch of getAspectRatioByIndex. button_aspectratio1 to 6 map to indices
	 * 0 to 5, and an unmatched label gives null.
	 */
	public static AspectRatio createAspectRatioFromLabel(Context appContext, String currentAspectRatioLabel) {
		AspectRatio aspectRatio = null;
		if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio1))) {
			aspectRatio = new AspectRatio(0, currentAspectRatioLabel, largeTabletWidths[0], largeTabletHeights[0], phoneWidths[0], phoneHeights[0]);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio2))) {
			aspectRatio = new AspectRatio(1, currentAspectRatioLabel, largeTabletWidths[1], largeTabletHeights[1], phoneWidths[1], phoneHeights[1]);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio3))) {
			aspectRatio = new AspectRatio(2, currentAspectRatioLabel, largeTabletWidths[2], largeTabletHeights[2], phoneWidths[2], phoneHeights[2]);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio4))) {
			aspectRatio = new AspectRatio(3, currentAspectRatioLabel, largeTabletWidths[3], largeTabletHeights[3], phoneWidths[3], phoneHeights[3]);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio5))) {
			aspectRatio = new AspectRatio(4, currentAspectRatioLabel, largeTabletWidths[4], largeTabletHeights[4], phoneWidths[4], phoneHeights[4]);
		} else if(currentAspectRatioLabel.equals(appContext.getString(R.string.button_aspectratio6))) {
			aspectRatio = new AspectRatio(5, currentAspectRatioLabel, largeTabletWidths[5], largeTabletHeights[5], phoneWidths[5], phoneHeights[5]);
		}
		return aspectRatio;

	}

	/**
	 * Returns a new list of patternCount entries numbered from 1; for example, the first has id 1,
	 * asset path patterns/pattern1.jpg and drawable w_thumbnail_pattern1.
	 */
	public static ArrayList<BackgroundPattern> createBackgroundPatterns() {
		ArrayList<BackgroundPattern> patterns = new ArrayList<BackgroundPattern>();
		for(int i=0; i < patternCount; i++) {
			patterns.add(new BackgroundPattern(i + 1, "patterns/pattern" + (i + 1) + ".jpg", patternDrawables[i]));
		}
		return patterns;
	}
	
	/**
	 * Linear search for the ratioValues entry nearest to ratio. The strict comparison keeps the
	 * earlier index on a tie. For example, 0.7 is 0.05 from 0.75 but 0.04 from 0.66, so index 4
	 * wins, and 1.4 picks 1.33 at index 1.
	 */
	private static int findClosestRatioIndex(float ratio) {
		int index = 0;
		// A ratio that is 100 or more away from every entry, or a NaN ratio, never beats this
		// value, so index stays 0.
		double ratioDiff = 100;

		for(int i=0; i<ratioValues.length; i++) {
			if(ratioDiff > Math.abs(ratioValues[i] - ratio)) {
				ratioDiff = Math.abs(ratioValues[i] - ratio);
				index = i;
			}
		}
		
		return index;
	}

	/**
	 * For a ratio of 1.77, index 5 gives 852 on low-resolution devices and 800 otherwise.
	 */
	public static int getFrameWidth(Context appContext, float ratio) {
		int frameWidth = 0;
		int index = findClosestRatioIndex(ratio);
		if(UIUtils.isLowResolution(appContext)) {
			frameWidth = frameHeights[index];
		} else {
			frameWidth = frameWidths[index];
		}
		return frameWidth;
	}

	/**
	 * For a ratio of 0.56, index 6 gives 739 on low-resolution devices and 854 otherwise.
	 */
	public static int getFrameHeight(Context appContext, float ratio) {
		int frameHeight = 0;
		int index = findClosestRatioIndex(ratio);
		if(UIUtils.isLowResolution(appContext)) {
			frameHeight = frameAltHeights[index];
		} else {
			frameHeight = frameAltWidths[index];
		}
		return frameHeight;
	}

}
