// Replacement for the iTunes music SDK's SearchedMusic: the tracks a search found.
package com.mixcord.itunesmusicsdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every entry of the JSON results array as an ItemSearch.
 */
public class SearchedMusic {
    private final List<ItemSearch> results = new ArrayList<ItemSearch>();

    public SearchedMusic(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("results");
        for (int i = 0; i < items.length(); i++) {
            results.add(new ItemSearch(items.getJSONObject(i)));
        }
    }

    public List<ItemSearch> getResults() {
        return results;
    }
}
