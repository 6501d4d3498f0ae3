package com.cyrotro.picplaypost.manager.share;

/**
 * A file or address made for a share, with the share it was made for.
 */
class ShareViewModel$UrlShare {
    final String url;
    final Share share;

    ShareViewModel$UrlShare(String url, Share share) {
        this.url = url;
        this.share = share;
    }
}
