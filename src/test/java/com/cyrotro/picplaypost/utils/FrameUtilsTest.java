/*
 * Robolectric tests of FrameUtils: the frames parsed from the app's assets, and the AspectRatio
 * chosen by a label string or an index, including the sizes used on a large screen.
 */
package com.cyrotro.picplaypost.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.china.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void framesAreParsedInAssetOrderWithAWatermarkPlaceholder() {
        List<PPPFrame> frames = FrameUtils.loadFrames(context);
        assertEquals(5, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            PPPFrame frame = frames.get(i);
            assertEquals(i + 1, frame.getId());
            // Frames 1 to 5 hold 1, 2, 2, 3 and 4 placeholders, indexed from 0 in list order.
            assertEquals(new int[]{1, 2, 2, 3, 4}[i], frame.getPlaceholders().size());
            for (int j = 0; j < frame.getPlaceholders().size(); j++) {
                assertEquals(j, frame.getPlaceholders().get(j).getIndex());
            }
            // The watermark placeholder is the same object as the last placeholder, not an equal
            // copy.
            assertSame(frame.getPlaceholders().get(frame.getPlaceholders().size() - 1), frame.getWatermarkPlaceholder());
            assertNotNull(frame.getWatermarkPlaceholder().getWatermark());
        }
    }

    @Test
    public void everyLabelPicksItsRatio() {
        int[] labels = {R.string.button_aspectratio1, R.string.button_aspectratio2, R.string.button_aspectratio3,
                R.string.button_aspectratio4, R.string.button_aspectratio5, R.string.button_aspectratio6};
        for (int i = 0; i < labels.length; i++) {
            String label = context.getString(labels[i]);
            AspectRatio ratio = FrameUtils.getAspectRatioByLabel(context, label);
            String[] parts = label.split(":");
            // A ratio's id equals its label's position among the six strings.
            assertEquals(i, ratio.getId());
            // Cross-multiplying avoids division: for 4:3 at 1024 x 768, both 4 x 768 and 3 x 1024
            // are 3072. The label serves as the failure message.
            assertEquals(label, Integer.parseInt(parts[0]) * ratio.getHeight(), Integer.parseInt(parts[1]) * ratio.getWidth());
        }
        // An index of -1 falls back to the ratio with id 0.
        assertEquals(0, FrameUtils.getAspectRatioByIndex(context, -1).getId());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void largeScreensUseTheTabletSizes() {
        AspectRatio ratio = FrameUtils.getAspectRatioByLabel(context, "4:3");
        assertEquals(1024, ratio.getWidth());
        assertEquals(768, ratio.getHeight());
    }
}
