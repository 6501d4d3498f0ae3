// Replacement for the iTunes music SDK's ItemVideo: a music video found by a search.
package com.mixcord.itunesmusicsdk.model;

import org.json.JSONObject;

public class ItemVideo extends ItemITune {
    public ItemVideo(JSONObject json) {
        super(json);
    }
}
