/*
 * Tests the trim screen's limits by putting an ImportVideoInfo on the application, building the
 * activity, and then driving its gallery, seek bar, length buttons and video taps directly. The
 * seek bar's progress holds the chosen length in milliseconds, and trimStartMs holds the start.
 * The Use menu item writes start and end back onto the application's current video info, which is
 * where the assertions read them.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ImportTestSupport;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

/**
 * The trim bounds: a start leaves 2 s after it, the length stays between 2 s, the chosen cap and
 * the clip's end, and "Use" hands on start and end.
 */
public class TrimScreenTest extends ImportTestSupport {

    /**
     * The trim screen reads its clip from the application's current video info, so that must be
     * set before setup.
     */
    private VideoTrimActivity open(String name, long durationMs) {
        ImportVideoInfo info = new ImportVideoInfo();
        info.setVideoUri(Uri.fromFile(new File(tmp.getRoot(), name)));
        info.setDurationMs(durationMs);
        app.setCurrentVideoInfo(info);
        return Robolectric.buildActivity(VideoTrimActivity.class).setup().get();
    }

    /**
     * The view passed to onItemClick carries the chosen second as its tag.
     */
    private static View second(VideoTrimActivity trim, int second) {
        View thumbnail = new View(trim);
        thumbnail.setTag(second);
        return thumbnail;
    }

    /** A touch on the given view at x, or a tap on the video once the double-tap wait is over. */
    private static void touch(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private long use(VideoTrimActivity trim) {
        shadowOf(trim).clickMenuItem(R.id.action_use);
        // Only the end is returned; when the start is 0 it equals the chosen length.
        return app.getCurrentVideoInfo().getTrimEndMs();
    }

    @Test
    public void startLengthAndCapsStayInBounds() {
        VideoTrimActivity trim = open("clip.mp4", 20000);
        // A 20 s clip opens at the 15 s cap.
        assertEquals(15000, trim.seekBar.getProgress());
        trim.btn1Min.performClick();
        // The 1 min cap is cut to the clip's 20 s.
        assertEquals(20000, trim.seekBar.getProgress());
        trim.btn15Secs.performClick();
        // A start at 12 s leaves 8 s until the end, so the length becomes 8000.
        trim.onItemClick(trim.gallery, second(trim, 12), 12, 12);
        assertEquals(12000, trim.trimStartMs);
        assertEquals(8000, trim.seekBar.getProgress());
        // 19 s would leave 1 s, under the 2 s minimum, so the start stays at 12 s.
        trim.onItemClick(trim.gallery, second(trim, 19), 19, 19);
        assertEquals(12000, trim.trimStartMs);
        trim.onLeftItemChanged(4);
        assertEquals(5000, trim.trimStartMs);
        // A length under 2 s is raised back to 2000.
        trim.seekBar.setProgress(1000);
        assertEquals(2000, trim.seekBar.getProgress());
        shadowOf(trim).clickMenuItem(R.id.action_use);
        // Use hands on the start of 5000 and an end of 5000 plus the 2000 length.
        assertEquals(5000 + "-" + 7000, app.getCurrentVideoInfo().getTrimStartMs() + "-" + app.getCurrentVideoInfo().getTrimEndMs());
    }

    @Test
    public void aClipUnderTwoSecondsKeepsItsWholeLength() {
        // A 1.5 s clip is shorter than the 2 s minimum, so it keeps its whole length.
        assertEquals(1500, open("clip.mp4", 1500).seekBar.getProgress());
    }

    @Test
    public void aDragCountsOnlyForTheMaximumAndVideoItWasMadeOn() {
        VideoTrimActivity trim = open("youtube.mp4", 70000);
        SeekBar bar = trim.seekBar;
        // A drag on the 70 s clip under the default cap sets the length that Use reports.
        touch(bar, bar.getWidth() / 2f);
        assertEquals(bar.getProgress(), use(trim));
        // Switching to 1 min sets the length to that cap, and the earlier drag no longer counts.
        trim.btn1Min.performClick();
        assertEquals(60000, use(trim));
        trim.btn15Secs.performClick();
        touch(bar, bar.getWidth() / 2f);
        // A new intent means the drag was made on a different video, so Use reports the 15 s cap.
        trim.onNewIntent(new Intent());
        assertEquals(15000, use(trim));
    }

    @Test
    public void playFromALateStartStopsAtTheLimitAndThenPlaysFromTheRewind() {
        VideoTrimActivity trim = open("clip.mp4", 40000);
        trim.onItemClick(trim.gallery, second(trim, 14), 14, 14);
        // After the first tap the video is stopped and the length reads 2000; a second tap makes
        // it play.
        touch(trim.videoView, 10);
        assertFalse(trim.videoView.isPlaying());
        assertEquals(2000, trim.seekBar.getProgress());
        touch(trim.videoView, 10);
        assertTrue(trim.videoView.isPlaying());
    }
}
