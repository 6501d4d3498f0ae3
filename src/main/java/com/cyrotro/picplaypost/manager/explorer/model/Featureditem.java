/*
 * Wraps one JSONObject of the featured feed and reads each field when its getter is called. The
 * integer and string getters return Optional, absent when the key is missing or holds JSON null.
 * socialtype is read directly as an int.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import com.google.common.base.Optional;

import org.json.JSONObject;

/**
 * One collage of the featured feed, read from its JSON object. A field the feed leaves out or
 * sets to null is absent.
 */
public class Featureditem {

    private final JSONObject json;

    public Featureditem(JSONObject json) {
        this.json = json;
    }

    public Optional<Integer> getFrametype() {
        return integer("frametype");
    }

    public Optional<Integer> getFrameratiotype() {
        return integer("frameratiotype");
    }

    public Optional<String> getUserdescription() {
        return string("userdescription");
    }

    public Optional<String> getUsername() {
        return string("username");
    }

    public Optional<String> getOriginalurl() {
        return string("originalurl");
    }

    public Optional<String> getId() {
        return string("id");
    }

    public Optional<String> getVideourl() {
        return string("videourl");
    }

    public Optional<String> getMediathumburl() {
        return string("mediathumburl");
    }

    public Optional<String> getProfileurl() {
        return string("profileurl");
    }

    /**
     * A missing or non-numeric socialtype reads as 0.
     */
    public int getSocialtype() {
        return json.optInt("socialtype");
    }

    private Optional<Integer> integer(String key) {
        // isNull is true both for a missing key and for JSON null, so both give absent. A present
        // value that is not a number gives Optional.of(0) through optInt.
        return json.isNull(key) ? Optional.<Integer>absent() : Optional.of(json.optInt(key));
    }

    private Optional<String> string(String key) {
        // optString returns numbers and other present values in their string form.
        return json.isNull(key) ? Optional.<String>absent() : Optional.of(json.optString(key));
    }
}
