// Replacement for the iTunes music SDK's ItemTrending: a trending track.
package com.mixcord.itunesmusicsdk.model;

import org.json.JSONObject;

public class ItemTrending extends ItemITune {
    public ItemTrending(JSONObject json) {
        super(json);
    }
}
