package com.cyrotro.picplaypost.ui.adapters;

/**
 * The host's answer to a row's detail and download buttons.
 */
public interface GiphyAdapter$ItemClicked {
    void onDetailClicked(GiphyAdapter$Holder holder);

    void onDownloadClicked(GiphyAdapter$Holder holder);
}
