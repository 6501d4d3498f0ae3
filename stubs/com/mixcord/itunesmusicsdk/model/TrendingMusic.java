// Replacement for the iTunes music SDK's TrendingMusic: the featured tracks and whether every one may be used.
package com.mixcord.itunesmusicsdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TrendingMusic {
    private final List<ItemTrending> featuredMusic = new ArrayList<ItemTrending>();
    private final boolean useAllMusic;

    /**
     * An entry that is not an object stays in the list as null.
     */
    public TrendingMusic(JSONObject json) {
        JSONArray items = json.optJSONArray("featuredMusic");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            featuredMusic.add(item == null ? null : new ItemTrending(item));
        }
        useAllMusic = json.optBoolean("useAllMusic");
    }

    public List<ItemTrending> getFeaturedMusic() {
        return featuredMusic;
    }

    public boolean isUseAllMusic() {
        return useAllMusic;
    }
}
