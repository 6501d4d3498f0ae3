/*
 * Checks two application-level contracts under Robolectric. First, Timber calls are mirrored into
 * the platform log under one tag, with the message formatted and errors prefixed. Second, an
 * ApplicationCache written with save reads back field for field when a fresh instance calls load
 * on the same context.
 */
package com.cyrotro.picplaypost.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    @Test
    public void appLogsGoToCrashReporting() {
        // The format argument must be applied before logging, so the expected text is "frame 3
        // chosen", not the pattern.
        Timber.i("frame %d chosen", 3);
        Timber.e(new IllegalStateException("boom"), "render failed");
        // Each flag is OR-accumulated over every log item, so order and extra entries don't
        // matter; each expected entry only has to appear once.
        boolean info = false, error = false, exception = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            info |= item.msg.equals("frame 3 chosen");
            error |= item.msg.equals("ERROR: render failed");
            // The exception entry must be logged at ERROR level and carry the thrown exception
            // itself, matched by its message.
            exception |= item.type == Log.ERROR && "boom".equals(item.throwable.getMessage());
        }
        assertTrue(info && error && exception);
    }

    @Test
    public void cacheComesBackAfterSaving() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationCache cache = new ApplicationCache();
        cache.setLastAspectRatioId(4);
        cache.setSelectedModel(2);
        cache.setExplorerFeedVersion(7);
        cache.setExplorerFeedCount(12);
        cache.setExplorerTimeStamp(1234L);
        cache.setPlaySequentially(true);
        cache.setFadeEnabled(true);
        cache.save(context);

        // A separate instance shows the values come from what save persisted through the context,
        // not from the first object's fields.
        ApplicationCache loaded = new ApplicationCache();
        loaded.load(context);
        assertEquals(4, loaded.getLastAspectRatioId());
        assertEquals(2, loaded.getSelectedModel());
        assertEquals(7, loaded.getExplorerFeedVersion());
        assertEquals(12, loaded.getExplorerFeedCount());
        assertEquals(1234L, loaded.getExplorerTimeStamp());
        assertTrue(loaded.isPlaySequentially() && loaded.isFadeEnabled());
    }
}
