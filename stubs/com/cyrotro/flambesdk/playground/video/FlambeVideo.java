// Stand-in for the maker's SDK uploaded-video record: the address of the video on the Playground.
package com.cyrotro.flambesdk.playground.video;

public class FlambeVideo {
    private final String url;

    public FlambeVideo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
