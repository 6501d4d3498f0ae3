// Replacement for the iTunes music SDK's ItemSearch: a track found by a search.
package com.mixcord.itunesmusicsdk.model;

import org.json.JSONObject;

public class ItemSearch extends ItemITune {
    public ItemSearch(JSONObject json) {
        super(json);
    }
}
