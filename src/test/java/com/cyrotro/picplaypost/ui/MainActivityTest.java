/*
 * Checks the start screen: frames open only after an aspect ratio is picked, the picked frame sets
 * up the application's frame, and the ratio survives a fresh application start. start lays the
 * grid out at 1000x1000 so its children exist to be clicked.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.frame_grid);
        // Without a measure and layout pass the grid has no child views to click.
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        return activity;
    }

    @Test
    public void framesOpenOnlyAfterARatioIsChosenAndTheRatioIsRemembered() {
        MainActivity activity = start();
        ViewGroup ratios = (ViewGroup) activity.findViewById(R.id.aspect_ratios);
        GridView grid = (GridView) activity.findViewById(R.id.frame_grid);
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        // Six ratio buttons and five frames in the grid.
        assertEquals(6, ratios.getChildCount());
        assertEquals(5, grid.getAdapter().getCount());

        grid.getChildAt(1).performClick();
        // With no ratio picked, tapping a frame starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ratios.getChildAt(5).performClick();
        assertEquals(5, state.getCurrentAspectRatio().getId());
        assertTrue(ratios.getChildAt(5).isSelected());
        grid.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FrameEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, state.getFrameInstance().getPlaceholders().size());
        // Width times 9 equals height times 16, so the frame is 16:9.
        assertEquals(state.getFrameInstance().getWidth() * 9, state.getFrameInstance().getHeight() * 16);

        // A new run of the app chooses the same ratio again.
        ReflectionHelpers.setField(state, "currentAspectRatio", null);
        // onCreate reloads the ratio stored when it was picked, after the field is cleared by
        // reflection.
        state.onCreate();
        assertEquals(5, state.getCurrentAspectRatio().getId());
    }
}
