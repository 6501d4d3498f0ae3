package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ImportTestSupport;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/**
 * The trim bounds: a start leaves 2 s after it, the length stays between 2 s, the chosen cap and
 * the clip's end, and "Use" hands on start and end.
 */
public class TrimScreenTest extends ImportTestSupport {

    private VideoTrimActivity open(long durationMs) {
        ImportVideoInfo info = new ImportVideoInfo();
        info.setVideoUri(Uri.fromFile(new File(tmp.getRoot(), "clip.mp4")));
        info.setDurationMs(durationMs);
        app.setCurrentVideoInfo(info);
        return Robolectric.buildActivity(VideoTrimActivity.class).setup().get();
    }

    private static View second(VideoTrimActivity trim, int second) {
        View thumbnail = new View(trim);
        thumbnail.setTag(second);
        return thumbnail;
    }

    @Test
    public void startLengthAndCapsStayInBounds() {
        VideoTrimActivity trim = open(20000);
        assertEquals(15000, trim.seekBar.getProgress());
        trim.btn1Min.performClick();
        assertEquals(20000, trim.seekBar.getProgress());
        trim.btn15Secs.performClick();
        trim.onItemClick(trim.gallery, second(trim, 12), 12, 12);
        assertEquals(12000, trim.trimStartMs);
        assertEquals(8000, trim.seekBar.getProgress());
        trim.onItemClick(trim.gallery, second(trim, 19), 19, 19);
        assertEquals(12000, trim.trimStartMs);
        trim.onLeftItemChanged(4);
        assertEquals(5000, trim.trimStartMs);
        trim.seekBar.setProgress(1000);
        assertEquals(2000, trim.seekBar.getProgress());
        shadowOf(trim).clickMenuItem(R.id.action_use);
        assertEquals(5000 + "-" + 7000, app.getCurrentVideoInfo().getTrimStartMs() + "-" + app.getCurrentVideoInfo().getTrimEndMs());
    }

    @Test
    public void aClipUnderTwoSecondsKeepsItsWholeLength() {
        assertEquals(1500, open(1500).seekBar.getProgress());
    }
}
