package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.giphy.GiphyManager;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.SlideShowUtilTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GiphyActivityTest {

    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private HttpServer server;
    private ApplicationState state;

    @Before
    public void startServerAndEditor() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        state = (ApplicationState) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(state).edit()
                .putString(GiphyManager.KEY_API_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        state.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(state, 0));
        state.setCurrentFrameIndex(4);
        state.getFrameInstance().setSelectedPlaceholder(1);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String gif(String name, String original) {
        return "{\"id\":\"" + name + "\",\"source\":\"http://example.org/" + name + "\",\"images\":{\"original\":{\"url\":\"" + original
                + "\",\"mp4\":\"http://127.0.0.1/" + name + ".mp4\",\"width\":\"32\",\"height\":\"24\",\"size\":\"900\"}}}";
    }

    private GiphyActivity openGiphyFromEditor(FrameEditActivity editor, String original) throws Exception {
        served.put("/v1/gifs/trending", ("{\"data\":[" + gif("first", "") + "," + gif("second", original) + "]}").getBytes("UTF-8"));
        shadowOf(editor).clickMenuItem(R.id.action_giphy);
        Intent intent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals(GiphyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GiphyActivity.class, intent).setup().get();
    }

    @Test
    public void aGifPreviewedAndDownloadedGoesIntoTheSelectedPlaceholder() throws Exception {
        File gifFile = new File(state.getCacheDir(), "served.gif");
        SlideShowUtilTest.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10:duration=1", gifFile.getPath());
        byte[] gif = Files.readAllBytes(gifFile.toPath());
        served.put("/media/second.gif", gif);
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        GiphyActivity giphy = openGiphyFromEditor(editor, "http://127.0.0.1:" + server.getAddress().getPort() + "/media/second.gif");
        ListView list = (ListView) giphy.findViewById(R.id.idGiphyList);
        waitFor(() -> list.getChildCount() == 2);

        View row = list.getChildAt(1);
        row.performClick();
        VideoView video = (VideoView) row.findViewById(R.id.idGiphyVideoView);
        assertEquals("http://127.0.0.1/second.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.GONE, row.findViewById(R.id.idGiphyControlGroup).getVisibility());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, row.findViewById(R.id.idGiphyImageView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.idGiphyControlGroup).getVisibility());

        row.findViewById(R.id.idGiphyDetial).performClick();
        assertEquals("32 × 24 px, 900 bytes\nSource: http://example.org/second", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.idGiphyDownLoad).performClick();
        waitFor(giphy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(giphy).getResultCode());
        File downloaded = new File(shadowOf(giphy).getResultIntent().getData().getPath());
        assertTrue(downloaded.getPath().endsWith("/giphy/second.gif"));
        assertArrayEquals(gif, Files.readAllBytes(downloaded.toPath()));

        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(giphy).getResultIntent());
        // LOADGIF
    }

    @Test
    public void failuresAreToldAndTheScreenStays() throws Exception {
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        GiphyActivity giphy = openGiphyFromEditor(editor, "http://127.0.0.1:" + server.getAddress().getPort() + "/media/gone.gif");
        ListView list = (ListView) giphy.findViewById(R.id.idGiphyList);
        waitFor(() -> list.getChildCount() == 2);
        // The first GIF has no original URL, the second is no longer served.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            list.getChildAt(i).findViewById(R.id.idGiphyDownLoad).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(giphy.getString(R.string.toast_giphy_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.idGiphyPb).getVisibility());
        }
        assertFalse(giphy.isFinishing());

        served.clear();
        giphy = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        View progress = giphy.findViewById(R.id.idGiphyListProgress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(null, ((ListView) giphy.findViewById(R.id.idGiphyList)).getAdapter());
    }
}
