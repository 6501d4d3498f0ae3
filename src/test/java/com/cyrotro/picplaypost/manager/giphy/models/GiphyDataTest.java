/*
 * Checks that GiphyData.fromJson reads an item's id, source and original image fields. It also
 * checks that the Optional getters come back empty when a field is an empty string, JSON null or
 * missing altogether.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiphyDataTest {

    @Test
    public void fieldsTheApiSendsArePresentAndMissingNullOrEmptyOnesAbsent() throws Exception {
        // The full item has both an original and an original_still node, so the GIF, MP4 and still
        // URLs each come from their own node.
        GiphyData full = GiphyData.fromJson(new JSONObject("{\"id\":\"x1\",\"source\":\"http://s\",\"images\":{"
                + "\"original\":{\"url\":\"http://o.gif\",\"mp4\":\"http://o.mp4\",\"width\":\"480\",\"height\":\"270\",\"size\":\"1234\"},"
                + "\"original_still\":{\"url\":\"http://o.jpg\"}}}"));
        assertEquals("x1", full.id);
        assertEquals("http://s", full.getSource().get());
        assertEquals("http://o.gif", full.getOriginalUrl().get());
        assertEquals("http://o.mp4", full.getVideoUrl().get());
        assertEquals("http://o.jpg", full.getStillUrl().get());
        // Width, height and size are joined with slashes so that one assertion covers all three;
        // here that gives 480/270/1234.
        assertEquals("480/270/1234", full.images.original.width + "/" + full.images.original.height + "/" + full.images.original.size);

        // An empty source and a null url must both read as absent, and the missing mp4 and
        // original_still entries leave the video and still URLs empty as well.
        GiphyData sparse = GiphyData.fromJson(new JSONObject("{\"id\":\"x2\",\"source\":\"\",\"images\":{\"original\":{\"url\":null}}}"));
        assertFalse(sparse.getSource().isPresent());
        assertFalse(sparse.getOriginalUrl().isPresent());
        assertFalse(sparse.getVideoUrl().isPresent());
        assertFalse(sparse.getStillUrl().isPresent());
        assertNull(sparse.images.original.width);
        // An item with no images node at all must still parse and give an empty still URL rather
        // than throw.
        assertFalse(GiphyData.fromJson(new JSONObject("{\"id\":\"x3\"}")).getStillUrl().isPresent());
    }
}
