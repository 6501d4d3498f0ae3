// Replacement for the iTunes music SDK's ItemITune: one track, read from its JSON (iTunes Search API field names).
package com.mixcord.itunesmusicsdk.model;

import org.json.JSONObject;

/**
 * Reads one track's fields from an iTunes Search API JSON object; an absent string field gives
 * null, and an absent trackId gives 0, never null.
 */
public class ItemITune {
    private final Long trackId;
    private final String previewUrl;
    private final String trackViewUrl;
    private final String trackCensoredName;
    private final String artistName;
    private final String collectionCensoredName;
    private final String artworkUrl60;
    private final String artworkUrl100;

    public ItemITune(JSONObject json) {
        trackId = json.optLong("trackId");
        previewUrl = json.optString("previewUrl", null);
        trackViewUrl = json.optString("trackViewUrl", null);
        trackCensoredName = json.optString("trackCensoredName", null);
        artistName = json.optString("artistName", null);
        collectionCensoredName = json.optString("collectionCensoredName", null);
        artworkUrl60 = json.optString("artworkUrl60", null);
        artworkUrl100 = json.optString("artworkUrl100", null);
    }

    public Long getTrackId() {
        return trackId;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getTrackViewUrl() {
        return trackViewUrl;
    }

    public String getTrackCensoredName() {
        return trackCensoredName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getCollectionCensoredName() {
        return collectionCensoredName;
    }

    public String getArtworkUrl60() {
        return artworkUrl60;
    }

    public String getArtworkUrl100() {
        return artworkUrl100;
    }
}
