/*
 * Robolectric tests of the featured feed on MainActivity. startWithFeed writes a three-item feed
 * to a temporary JSON file and stores its address in the default shared preferences before the
 * activity is built, then waits until the ListView has an adapter. The tests call the adapter's
 * getView directly to check the bound text, the play icon and the holder fields. They also check
 * what an ApplicationCache reads back after the load, and the ACTION_VIEW intent that each tapped
 * row starts.
 */
package com.cyrotro.picplaypost.ui.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.explorer.ExplorerFeed;
import com.cyrotro.picplaypost.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The featured feed on the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerFeedAdapterTest {

    /**
     * The cast requires the Robolectric application to be an ApplicationState, and
     * ApplicationCache.load is handed this object.
     */
    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Starts the app with the feed pointed at a local file and waits for the rows. */
    private ListView startWithFeed() throws Exception {
        File feed = File.createTempFile("feed", ".json");
        // Three items: Ann with a video and every field, Bob whose videourl is the word none and
        // who has no description, and an empty object.
        Files.writeString(feed.toPath(), "{\"version\": 7, \"featureditems\": ["
                + "{\"username\": \"Ann\", \"userdescription\": \"Beach\", \"videourl\": \"file:///feed/beach.mp4\","
                + " \"originalurl\": \"file:///feed/beach.jpg\", \"mediathumburl\": \"file:///feed/t.jpg\", \"profileurl\": \"file:///feed/ann.jpg\"},"
                + "{\"username\": \"Bob\", \"videourl\": \"none\", \"originalurl\": \"file:///feed/hills.jpg\"},"
                + "{}]}");
        // commit writes at once, so the address is stored before setup makes the activity load the
        // feed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ExplorerFeed.KEY_FEED_URL, feed.toURI().toString()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.explorer_feed);
        // The feed result arrives from another thread, so this polls up to 500 times at 10 ms,
        // about five seconds. Each pass idles the main looper so a posted result can set the
        // adapter; after a timeout the list comes back with no adapter.
        for (int i = 0; list.getAdapter() == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsTheFeedAndOpensTappedItems() throws Exception {
        ListView list = startWithFeed();
        // The empty object still counts as a row.
        assertEquals(3, list.getAdapter().getCount());
        View video = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", text(video, R.id.idTextViewProfileName));
        assertEquals("Beach", text(video, R.id.idTextViewDescription));
        assertEquals(View.VISIBLE, video.findViewById(R.id.idImageViewPlayController).getVisibility());

        // A fresh cache read from the application sees the version, count and time that the feed
        // load stored.
        ApplicationCache cache = new ApplicationCache();
        cache.load(app);
        assertEquals(7, cache.getExplorerFeedVersion());
        assertEquals(3, cache.getExplorerFeedCount());
        assertTrue(cache.getExplorerTimeStamp() > 0);

        video.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("file:///feed/beach.mp4", opened.getDataString());
        // Bob's videourl of none means there is no video, so tapping his row opens his
        // originalurl.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("file:///feed/hills.jpg", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void rowsBindPresentAndAbsentValues() throws Exception {
        ListView list = startWithFeed();
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        ExplorerFeedAdapter$Holder holder = (ExplorerFeedAdapter$Holder) row.getTag();
        assertEquals("VIDEO", holder.mediaType);

        // Passing the row back as convertView must reuse it, so the same holder is rebound.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("Bob", text(row, R.id.idTextViewProfileName));
        assertEquals("", text(row, R.id.idTextViewDescription));
        assertNull(holder.videoUrl);
        assertEquals(View.GONE, holder.playIcon.getVisibility());

        // Binding the full row 0 and then the empty row 2 into one view shows that missing values
        // reset the name, video address, media type, icon and frame type instead of keeping row
        // 0's values.
        adapter.getView(0, row, list);
        adapter.getView(2, row, list);
        assertEquals("", text(row, R.id.idTextViewProfileName));
        assertEquals(2, holder.position);
        assertNull(holder.videoUrl);
        assertEquals("IMAGE", holder.mediaType);
        assertEquals(View.GONE, holder.playIcon.getVisibility());
        assertEquals(-1, holder.frameType);
    }
}
