/*
 * Holds a watermark's text, font index and color, plus a width and height fixed at construction.
 * Text, font and color can be reset to defaults, saved to the default shared preferences, and read
 * back from them. Width and height are never persisted. Equality compares all five fields.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.cyrotro.picplaypost.china.R;

public class PPPWatermark {
	private int font;
	private int color;
	private int width;
	private int height;
	private String text; 
	
	public PPPWatermark(Context context, int width, int height){
		this.width = width;
		this.height = height;
		// Running the defaults here means text is never null right after construction.
		resetDefaults(context);
	}

	
	public void resetDefaults(Context context){
		text = context.getText(R.string.watermark_default).toString();
		// Font 0 and white are the defaults that loadFromPreferences falls back to when a key is
		// absent.
		font = 0;
		color = Color.WHITE;
	}
	
	
	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}


	public int getFont() {
		return font;
	}


	public void setFont(int font) {
		this.font = font;
	}


	public int getColor() {
		return color;
	}


	public void setColor(int color) {
		this.color = color;
	}

		
	public int getWidth() {
		return width;
	}


	public int getHeight() {
		return height;
	}


	/**
	 * Saves this object to preferences
	 * @param context
	 */
	public void saveToPreferences(Context context){
		Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		// These keys must match the ones read in loadFromPreferences.
		e.putString("watermark_text", this.text);
		e.putInt("watermark_font", this.font);
		e.putInt("watermark_color", this.color);
	
		// commit writes synchronously, so the values are stored before this method returns.
		e.commit();
	}
	
	
	/**
	 * Loads the last used watermark from preferences
	 * @param context
	 */
	public void loadFromPreferences(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Reset all the values to defaults first
		resetDefaults(context);
		
		// Now load the stored values, falling back to the defaults
		this.text 	= prefs.getString("watermark_text", this.text);
		this.font 	= prefs.getInt("watermark_font", this.font);
		this.color 	= prefs.getInt("watermark_color", this.color);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if(o instanceof PPPWatermark){
			PPPWatermark w = (PPPWatermark) o;
			
			// If setText(null) was called, this call throws a NullPointerException.
			if(text.equals(w.text)
					&& font 	== w.font
					&& color 	== w.color
					&& width 	== w.width
					&& height	== w.height){
				result = true;
			}
		}
		return result;
	}

}
