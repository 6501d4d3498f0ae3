/*
 * Keeps an in-memory copy of seven settings (playback options, last aspect ratio, selected model
 * and explorer feed state) backed by a private SharedPreferences file. load reads every value with
 * a default, setters change only memory, and save writes all seven back synchronously. Until load
 * is called, the fields hold Java defaults (0 or false), not the -1 defaults that load uses.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationCache {	

	public static final String KEY_RATE_INITIATED = "KEY_RATE_INITIATED";
	public static final String KEY_EXPLORER_FEED_VERSION = "KEY_EXPLORER_FEED_VERSION";	
	public static final String KEY_EXPLORER_FEED_COUNT = "KEY_EXPLORER_FEED_COUNT";
	public static final String KEY_EXPLORER_TIME_STAMP = "KEY_EXPLORER_TIME_STAMP";
	/**
	 * Some stored strings differ from the constant names; renaming a string value would orphan
	 * data already saved under the old key.
	 */
	public static final String KEY_LAST_ASPECTRATIO_ID = "KEY_LAST_ASPECT_RATIO_ID";
	public static final String KEY_PLAY_SEQUENTIALLY = "KEY_IS_PLAY_SEQUENTIALLY";
	public static final String KEY_FADE_ENABLED = "KEY_IS_FADE_ENABLED";	
    public static final String KEY_SELECTED_MODEL="KEY_SELECTED_MODEL";
    public static final String KEY_SHARES_NO= "KEY_SHARES_NO";

	public static String PREFS_NAME = "MEDIA_CACHE_PREFS";
	private int lastAspectRatioId, selectedModel, explorerFeedCount, explorerFeedVersion;
	private long explorerTimeStamp;
	private boolean isPlaySequentially, isFadeEnabled; 

	public ApplicationCache() {
	}

	/**
	 * Reads saved prefs
	 */
	public void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		this.isPlaySequentially=prefs.getBoolean(KEY_PLAY_SEQUENTIALLY, false);
		this.lastAspectRatioId=prefs.getInt(KEY_LAST_ASPECTRATIO_ID,0);
		this.selectedModel=prefs.getInt(KEY_SELECTED_MODEL,-1);
		this.explorerFeedCount=prefs.getInt(KEY_EXPLORER_FEED_COUNT,-1);
		this.explorerFeedVersion=prefs.getInt(KEY_EXPLORER_FEED_VERSION,-1);
		this.explorerTimeStamp=prefs.getLong(KEY_EXPLORER_TIME_STAMP,-1);	
		this.isFadeEnabled= prefs.getBoolean(KEY_FADE_ENABLED, false);
	}

	/**
	 * Saves given editor's prefs
	 */
	private void savePrefs(SharedPreferences.Editor edit)  {
		edit.putInt(KEY_LAST_ASPECTRATIO_ID,lastAspectRatioId);	
		edit.putInt(KEY_SELECTED_MODEL,selectedModel);	
		edit.putInt(KEY_EXPLORER_FEED_VERSION,explorerFeedVersion);	
		edit.putInt(KEY_EXPLORER_FEED_COUNT,explorerFeedCount);	
		edit.putLong(KEY_EXPLORER_TIME_STAMP,explorerTimeStamp);	
		edit.putBoolean(KEY_PLAY_SEQUENTIALLY, isPlaySequentially);
		edit.putBoolean(KEY_FADE_ENABLED, isFadeEnabled);
	}

	/**
	 * Saves prefs
	 */
	public void save(Context context)  {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		savePrefs(editor);
		// commit writes to storage before returning, unlike apply, so values are persisted when
		// save returns.
		editor.commit();
	}
	
	/**
	 * @return whether media is played sequentially
	 */
	public boolean isPlaySequentially() {
		return isPlaySequentially;
	}

	/**
	 * @param isPlaySequentially whether media is played sequentially
	 */
	public void setPlaySequentially(boolean isPlaySequentially) {
		this.isPlaySequentially = isPlaySequentially;
	}
	
	public boolean isFadeEnabled() {
		return isFadeEnabled;
	}

	public void setFadeEnabled(boolean isFadeEnabled) {
		this.isFadeEnabled = isFadeEnabled;
	}

	/**
	 * @return last aspect ratio id
	 */
	public int getLastAspectRatioId() {
		return lastAspectRatioId;
	}

	/** 
	 * @param lastAspectRatioId last aspect ratio id
	 */
	public void setLastAspectRatioId(int lastAspectRatioId) {
		this.lastAspectRatioId = lastAspectRatioId  ;
	}

    public int getSelectedModel() {
        return this.selectedModel;
    }
    
    public void setSelectedModel(int selectedModel) {
        this.selectedModel=selectedModel;
    }
    
    public void setExplorerFeedVersion(int explorerFeedVersion){    	
    	this.explorerFeedVersion=explorerFeedVersion;
    }
    
    public void setExplorerFeedCount(int explorerFeedCount){   	
    	this.explorerFeedCount=explorerFeedCount;
    }
    
    public void setExplorerTimeStamp(long explorerTimeStamp){    
    	this.explorerTimeStamp=explorerTimeStamp;
    }

	/**
	 * @return explorer feed count saved in local storage
	 */
	public int getExplorerFeedCount(){
		return explorerFeedCount;
	}

	/**
	 * @return explorer's feed version saved locally 
	 */
	public int getExplorerFeedVersion(){
		return explorerFeedVersion;
	}

	/**
	 * @return explorer's time stamp saved locally
	 */
	public long getExplorerTimeStamp(){
		return explorerTimeStamp;
	}
}
