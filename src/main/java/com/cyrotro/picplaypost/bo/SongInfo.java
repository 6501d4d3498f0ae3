/*
 * Plain holder for a chosen song: where it came from, its tags and artwork, and the window of it
 * that plays. The window runs from startMs for lengthMs. The only way to set lengthMs is
 * setDuration, which resets it to the whole song. Volume starts at 100 and looping starts on.
 */
package com.cyrotro.picplaypost.bo;

import android.net.Uri;

/**
 * A song chosen as the collage's soundtrack: where it comes from, what it is, and the section of
 * it that plays.
 */
public class SongInfo {
	/**
	 * A plain int; no value of it is checked here.
	 */
	private int sourceType;
	/**
	 * Uses the same unit as lengthMs (ms), because setDuration copies this value into lengthMs.
	 */
	private int duration;
	private String artworkUrl;
	/**
	 * Artwork can be held as a URL, as bytes or as a file path, and nothing here keeps the three
	 * in step.
	 */
	private byte[] artwork;
	private String artworkPath;
	private String artist, album, title;
	private Uri uri;
	private String downloadUrl;
	private String path;
	/**
	 * Offset of the played window into the song.
	 */
	private int startMs;
	private int lengthMs;
	private int volume = 100;
	private boolean looped = true;

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Also makes the whole song the section that plays.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
		// Calling this after a window length was set throws that length away. For example, startMs
		// 0 with duration 180000 gives getEndMs 180000.
		this.lengthMs = duration;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public byte[] getArtwork() {
		return artwork;
	}

	public void setArtwork(byte[] artwork) {
		this.artwork = artwork;
	}

	public String getArtworkPath() {
		return artworkPath;
	}

	public void setArtworkPath(String artworkPath) {
		this.artworkPath = artworkPath;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Path of the song imported into the app's storage.
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getStartMs() {
		return startMs;
	}

	public void setStartMs(int startMs) {
		this.startMs = startMs;
	}

	public int getLengthMs() {
		return lengthMs;
	}

	/**
	 * Worked out on each call instead of stored. For example, start 5000 and length 30000 give
	 * 35000.
	 */
	public int getEndMs() {
		return startMs + lengthMs;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isLooped() {
		return looped;
	}
}
