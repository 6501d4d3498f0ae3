/*
 * Runs GiphyActivity against a local JDK HttpServer that serves the bytes the served map holds for
 * a path, and 404 for any other path. GiphyManager's API URL preference is pointed at this server.
 * openGiphy serves a trending list of two GIFs, opens the screen from the editor's menu and waits
 * for both rows. The tests then preview, inspect and download a GIF into the editor through
 * importGif, or make each download fail and check that the screen stays open. app, editor, await,
 * ffmpeg, probe and register are inherited from ImportTestSupport.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportTestSupport;
import com.cyrotro.picplaypost.manager.giphy.GiphyManager;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GiphyActivityTest extends ImportTestSupport {

    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the URL is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; a 200 sends exactly the stored bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The preference is committed before any activity is built, so GiphyManager requests this
        // server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(GiphyManager.KEY_API_URL, url).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Hands the screen's result to the editor and waits until its GIF import fills the selected
     * placeholder. The import runs its API 17 path, as ImportJobsTest does: on API 18 and above the
     * host's MediaCodec never ends GifDataVideoEncodingAndMuxing.drainEncoder. The media framework
     * learns of the converted video when the import logs it, before the import opens it.
     */
    static void importGif(FrameEditActivity editor, int request, Intent result) throws Exception {
        // The placeholder is read before the result is delivered, so the test watches the one that
        // was selected when the import began.
        PPPPlaceholderInstance placeholder = ((ApplicationState) editor.getApplication()).getFrameInstance().getSelectedPlaceholder();
        // The first log argument is cast to Uri, and its path is registered as soon as the
        // conversion is logged.
        Timber.Tree converted = new Timber.HollowTree() {
            @Override
            public void i(String message, Object... args) {
                if (message.startsWith("Converted GIF")) register(((Uri) args[0]).getPath(), "audio/mp4a-latm", 15000, 64, 48);
            }
        };
        Timber.plant(converted);
        // SDK_INT is forced to JELLY_BEAN_MR1 only around the import. The finally block sets it to
        // 35 and removes the tree even when the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            editor.onActivityResult(request, Activity.RESULT_OK, result);
            // The placeholder must report loading right after the result, and the await runs until
            // media is set and loading has ended.
            assertTrue(placeholder.isLoading());
            await(() -> placeholder.getMedia() != null && !placeholder.isLoading());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            Timber.uproot(converted);
        }
        assertTrue(placeholder.isGif());
        assertFalse(placeholder.isLoading());
        // The media placed in the placeholder must be the converted file that was registered when
        // the import logged it.
        assertEquals("15.0 video", probe(placeholder.getMedia().getPath()));
    }

    private String gif(String name, String original) {
        // Builds one Giphy item with the given id, a source page named after it, and the given
        // original URL. It also carries an MP4 URL that the preview test compares as a string, and
        // a size of 32 by 24 px and 900 bytes.
        return "{\"id\":\"" + name + "\",\"source\":\"http://example.org/" + name + "\",\"images\":{\"original\":{\"url\":\"" + original
                + "\",\"mp4\":\"http://127.0.0.1/" + name + ".mp4\",\"width\":\"32\",\"height\":\"24\",\"size\":\"900\"}}}";
    }

    /** The Giphy screen opened from the editor's menu, once it lists the two served GIFs. */
    private ListView openGiphy(Activity editor, String original) throws Exception {
        // The first item has an empty original URL, so only the second points at a downloadable
        // address.
        served.put("/v1/gifs/trending", ("{\"data\":[" + gif("first", "") + "," + gif("second", original) + "]}").getBytes("UTF-8"));
        shadowOf(editor).clickMenuItem(R.id.action_giphy);
        // Peeking leaves the intent queued, so importGif can later take its request code with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals(GiphyActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = (ListView) Robolectric.buildActivity(GiphyActivity.class, intent).setup().get().findViewById(R.id.idGiphyList);
        // The wait runs until the list has built both rows.
        await(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void aGifPreviewedAndDownloadedGoesIntoTheSelectedPlaceholder() throws Exception {
        // ffmpeg makes a one-second, 10 fps, 32 by 24 test-pattern GIF, served at the path the
        // second item names.
        byte[] gif = Files.readAllBytes(ffmpeg("served.gif", "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10", "-t", "1").toPath());
        served.put("/media/second.gif", gif);
        FrameEditActivity editor = editor().get();
        ListView list = openGiphy(editor, url + "media/second.gif");

        View row = list.getChildAt(1);
        // Clicking the row starts the MP4 preview. The controls stay hidden until the player
        // reports it is prepared, which then hides the still image and shows them.
        row.performClick();
        VideoView video = (VideoView) row.findViewById(R.id.idGiphyVideoView);
        assertEquals("http://127.0.0.1/second.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.GONE, row.findViewById(R.id.idGiphyControlGroup).getVisibility());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, row.findViewById(R.id.idGiphyImageView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.idGiphyControlGroup).getVisibility());

        row.findViewById(R.id.idGiphyDetial).performClick();
        // The detail toast combines width, height and size with the item's source page.
        assertEquals("32 × 24 px, 900 bytes\nSource: http://example.org/second", ShadowToast.getTextOfLatestToast());
        // Downloading finishes the screen with RESULT_OK and the file's Uri as data. The file lies
        // under a giphy folder, is named after the item's id plus .gif, and matches the served
        // bytes exactly.
        row.findViewById(R.id.idGiphyDownLoad).performClick();
        Activity giphy = (Activity) list.getContext();
        await(giphy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(giphy).getResultCode());
        File downloaded = new File(shadowOf(giphy).getResultIntent().getData().getPath());
        assertTrue(downloaded.getPath().endsWith("/giphy/second.gif"));
        assertArrayEquals(gif, Files.readAllBytes(downloaded.toPath()));

        // The request code the editor used to open the screen routes the result into its GIF
        // import.
        importGif(editor, shadowOf(editor).getNextStartedActivityForResult().requestCode, shadowOf(giphy).getResultIntent());
    }

    @Test
    public void failuresAreToldAndTheScreenStays() throws Exception {
        ListView list = openGiphy(editor().get(), url + "media/gone.gif");
        // The first GIF has no original URL, the second is no longer served, then is served but a
        // folder holds its file name.
        for (int i = 0; i < 3; i++) {
            // In the third round the file is served, but a directory created at the GIF's path in
            // the Giphy cache makes saving it fail.
            if (i == 2) {
                served.put("/media/gone.gif", "GIF89a".getBytes("UTF-8"));
                assertTrue(new File(new OnlineContentCachingUtil(app, Environment.getExternalStorageDirectory().getPath()).getGiphyDir().get(), "second.gif").mkdirs());
            }
            // Round 0 uses the first row, and rounds 1 and 2 both use the second.
            View row = list.getChildAt(Math.min(i, 1));
            ShadowToast.reset();
            row.findViewById(R.id.idGiphyDownLoad).performClick();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.toast_giphy_failed), ShadowToast.getTextOfLatestToast());
            // Each failure shows the same toast and hides the row's progress bar.
            assertEquals(View.GONE, row.findViewById(R.id.idGiphyPb).getVisibility());
        }
        assertFalse(((Activity) list.getContext()).isFinishing());

        // With nothing served, the trending request gets a 404, so the list progress hides and no
        // adapter is ever set.
        served.clear();
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        View progress = giphy.findViewById(R.id.idGiphyListProgress);
        await(() -> progress.getVisibility() == View.GONE);
        assertNull(((ListView) giphy.findViewById(R.id.idGiphyList)).getAdapter());
    }
}
