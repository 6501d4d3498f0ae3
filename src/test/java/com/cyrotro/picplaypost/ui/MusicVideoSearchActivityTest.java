/*
 * Tests the music video search opened from the editor's menu, its preview player and the video
 * handed back to the editor. setUp serves a search for "clip" with two videos; only the first has
 * 100x100 artwork and only the second has a preview file. searchAndSelect runs the search and taps
 * the second result, which caches its file and asks for the preview. The tests then play that
 * preview, rebind recycled list rows, and send the chosen video back through search to the
 * editor's trim screen.
 */
package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.ui.MusicServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicVideoSearchActivityTest {

    MusicServer server;
    FrameEditActivity editor;
    Intent searchIntent;

    @Before
    public void setUp() throws Exception {
        server = new MusicServer();
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(app, 0));
        app.setCurrentFrameIndex(0);
        // Only track 1's 100x100 artwork is served; track 2's gets 404.
        server.bodies.put("/a1/100x100bb.png", MusicServer.PNG);
        // Track 2's album name is blanked so the empty-album subtitle and extras can be checked.
        server.put("/p2.m4a", "video bytes").put("/search?entity=musicVideo&term=clip", "{\"resultCount\":2,\"results\":["
                + server.item(1, "One") + "," + server.item(2, "Two").replace("Album Two", "") + "]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * From the editor's menu: searches "clip" and taps the second video.
     */
    MusicVideoSearchActivity searchAndSelect() throws Exception {
        editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.idMenuMusicVideo);
        searchIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        MusicVideoSearchActivity search = Robolectric.buildActivity(MusicVideoSearchActivity.class, searchIntent).setup().get();
        ((SearchView) search.findViewById(R.id.idMVSSearch)).setQuery("clip", true);
        ListView list = (ListView) search.findViewById(R.id.idMVSList);
        // Waits for both results of the submitted query to appear as rows.
        waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("One", ItunesMusicActivityTest.text(first, R.id.idMIVTextView1));
        // List rows join artist and album with "-" and no spaces.
        assertEquals("Artist One-Album One", ItunesMusicActivityTest.text(first, R.id.idMIVTextView2));
        waitFor(() -> ((ImageView) first.findViewById(R.id.idMIVImageView)).getDrawable() instanceof BitmapDrawable);
        list.getChildAt(1).performClick();
        // Peeks so the preview request stays on the stack for the tests that open it.
        waitFor(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
        return search;
    }

    @Test
    public void selectingAVideoCachesAndOpensItsPreview() throws Exception {
        MusicVideoSearchActivity search = searchAndSelect();
        View selected = search.findViewById(R.id.idMVSSelected);
        assertEquals("Two", ItunesMusicActivityTest.text(selected, R.id.idMIVTextView1));
        // With an empty album the subtitle is the artist alone.
        assertEquals("Artist Two", ItunesMusicActivityTest.text(selected, R.id.idMIVTextView2));
        ImageView artwork = (ImageView) selected.findViewById(R.id.idMIVImageView);
        // Track 2 has no artwork on the server, so the selected view shows ppp_profile_icon.
        waitFor(() -> artwork.getDrawable() != null && shadowOf(artwork.getDrawable()).getCreatedFromResId() == R.drawable.ppp_profile_icon);
        Intent preview = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(MusicVideoPlayerActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(server.url + "/p2.m4a", preview.getStringExtra("url.preview"));
        assertEquals("Artist Two", preview.getStringExtra("album.artist.name"));
        assertEquals("", preview.getStringExtra("album.title"));
        // The preview's bytes are cached in videoFile before the player opens.
        assertEquals("video bytes", new String(Files.readAllBytes(search.videoFile.toPath())));
    }

    static Drawable artwork(View row) {
        return ((ImageView) row.findViewById(R.id.idMIVImageView)).getDrawable();
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnArtwork() throws Exception {
        ListView list = (ListView) searchAndSelect().findViewById(R.id.idMVSList);
        ListAdapter adapter = list.getAdapter();
        // A row bound to item 0 and then rebound at once to item 1, whose artwork never arrives.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        View other = adapter.getView(0, null, list);
        // A fresh row for item 0 getting its artwork shows item 0's load has finished; the rebound
        // row must still have none.
        waitFor(() -> artwork(other) != null);
        assertNull(artwork(row));
        // Bound to item 0 again it gets the artwork, and rebinding to item 1 clears it at once.
        adapter.getView(0, row, list);
        waitFor(() -> artwork(row) != null);
        adapter.getView(1, row, list);
        assertNull(artwork(row));
    }

    /**
     * Opens the preview the search asked for, hands it a surface as the view would, and waits
     * until the video plays.
     */
    ActivityController<MusicVideoPlayerActivity> preview(MusicVideoSearchActivity search) throws Exception {
        Intent intent = shadowOf(search).peekNextStartedActivityForResult().intent;
        // The cached file is described to ShadowMediaPlayer as 5000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(search.videoFile.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<MusicVideoPlayerActivity> controller = Robolectric.buildActivity(MusicVideoPlayerActivity.class, intent).setup();
        play(controller.get());
        return controller;
    }

    static boolean playing(MusicVideoPlayerActivity player) {
        // mediaPlayer is read by reflection; while it is null the preview counts as not playing.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    static void play(MusicVideoPlayerActivity player) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The listener gets a 10x10 SurfaceTexture, as the TextureView would give it once its
        // surface exists.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 10);
        waitFor(() -> playing(player));
    }

    @Test
    public void previewPlaysPausesAndPlaysAgainAfterLeaving() throws Exception {
        ActivityController<MusicVideoPlayerActivity> controller = preview(searchAndSelect());
        MusicVideoPlayerActivity player = controller.get();
        assertEquals("Artist Two", player.label1.getText().toString());
        assertEquals(View.GONE, player.progressBar.getVisibility());
        // The first tap pauses; the second, after the looper idles, plays again.
        player.playButton.performClick();
        assertFalse(playing(player));
        shadowOf(Looper.getMainLooper()).idle();
        player.playButton.performClick();
        assertTrue(playing(player));
        // After pause and resume the player waits for a surface again before it plays.
        controller.pause().resume();
        play(player);
    }

    /**
     * What the media framework tells of the cached video: an H.264 track with a decoder, 5 s, a frame.
     */
    static void register(File video) {
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video));
        // A 64x48 H.264 track with empty sample data, a decoder that accepts it, a 5000 ms
        // duration and a frame at time 0.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.h264.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void useReturnsTheVideoAndBackCancels() throws Exception {
        MusicVideoSearchActivity search = searchAndSelect();
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        // The returned video goes into placeholder 0.
        app.getFrameInstance().setSelectedPlaceholder(0);
        register(search.videoFile);
        Intent intent = shadowOf(search).peekNextStartedActivityForResult().intent;
        MusicVideoPlayerActivity back = Robolectric.buildActivity(MusicVideoPlayerActivity.class, intent).setup().get();
        // Back on the player cancels, and search stays open for another try.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(search).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(back).getResultIntent());
        assertFalse(search.isFinishing());
        MusicVideoPlayerActivity use = preview(search).get();
        // Use returns RESULT_OK, which search forwards with the cached file's URI as data.
        shadowOf(use).clickMenuItem(R.id.idSingleItem);
        assertEquals(Activity.RESULT_OK, shadowOf(use).getResultCode());
        shadowOf(search).receiveResult(intent, Activity.RESULT_OK, shadowOf(use).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(Uri.fromFile(search.videoFile), shadowOf(search).getResultIntent().getData());
        while (shadowOf(editor).getNextStartedActivity() != null) ;
        // The editor's earlier started activities are drained just above, so the wait below sees
        // only what this result starts.
        shadowOf(editor).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        assertEquals(VideoTrimActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The editor takes the video to the trim screen and records its URI as the current video.
        assertEquals(Uri.fromFile(search.videoFile), app.getCurrentVideoInfo().getVideoUri());
    }
}
