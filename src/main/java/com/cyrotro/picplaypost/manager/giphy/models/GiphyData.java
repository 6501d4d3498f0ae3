/*
 * Holds one GIF object of a Giphy answer. fromJson copies the id, the source and the "original"
 * and "original_still" renditions into public fields, leaving null where the JSON lacks a value.
 * The Optional getters treat null and empty strings alike as absent, so callers check presence
 * instead of string contents.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.json.JSONObject;

/**
 * One GIF of a Giphy API answer: its id, source page and renditions. Empty or missing strings
 * read as absent.
 */
public class GiphyData {

    public String id;
    public String source;
    /**
     * Never null after construction or fromJson, because missing image objects leave empty Image
     * instances. The getters can therefore read images.original without null checks.
     */
    public Images images = new Images();

    public static class Images {
        public Image original = new Image();
        public Image originalStill = new Image();
    }

    /**
     * Width, height and size are kept as the strings the API sends.
     */
    public static class Image {
        public String url;
        public String mp4;
        public String width;
        public String height;
        public String size;
    }

    public static GiphyData fromJson(JSONObject json) {
        GiphyData data = new GiphyData();
        data.id = string(json, "id");
        data.source = string(json, "source");
        JSONObject images = json.optJSONObject("images");
        // Without an "images" object both renditions keep their empty defaults.
        if (images != null) {
            data.images.original = image(images.optJSONObject("original"));
            data.images.originalStill = image(images.optJSONObject("original_still"));
        }
        return data;
    }

    private static Image image(JSONObject json) {
        Image image = new Image();
        if (json != null) {
            image.url = string(json, "url");
            image.mp4 = string(json, "mp4");
            image.width = string(json, "width");
            image.height = string(json, "height");
            image.size = string(json, "size");
        }
        return image;
    }

    private static String string(JSONObject json, String name) {
        // A missing key and JSON null both give null, and any other value comes back as its string
        // form.
        return json.isNull(name) ? null : json.optString(name);
    }

    public Optional<String> getVideoUrl() {
        // The MP4 rendition of the original, absent when the API sent no mp4 or an empty one.
        return Optional.fromNullable(Strings.emptyToNull(images.original.mp4));
    }

    public Optional<String> getOriginalUrl() {
        return Optional.fromNullable(Strings.emptyToNull(images.original.url));
    }

    public Optional<String> getSource() {
        return Optional.fromNullable(Strings.emptyToNull(source));
    }

    public Optional<String> getStillUrl() {
        return Optional.fromNullable(Strings.emptyToNull(images.originalStill.url));
    }
}
