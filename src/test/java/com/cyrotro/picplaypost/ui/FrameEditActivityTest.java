/*
 * Tests FrameEditActivity's FrameEditView with touches on a 400 by 400 layout, and the activity's
 * exit when no frame is set. chooseFrame puts the first aspect ratio and frame index 4 in
 * ApplicationState before each test, and open builds the activity and lays the view out. touch
 * sends a down event, advances the main looper by the hold time, then sends an up event at the
 * drop point.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FrameEditActivityTest {

    private ApplicationState state;

    @Before
    public void chooseFrame() {
        state = (ApplicationState) RuntimeEnvironment.getApplication();
        // The frame has to be chosen in the application state before open builds the activity that
        // edits it.
        state.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(state, 0));
        state.setCurrentFrameIndex(4);
    }

    private FrameEditView open() {
        FrameEditActivity activity = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        FrameEditView view = (FrameEditView) activity.findViewById(R.id.fev_frame_edit);
        view.measure(400, 400);
        // The fixed 400 by 400 layout decides which placeholder each touch coordinate below lands
        // in.
        view.layout(0, 0, 400, 400);
        return view;
    }

    private static void touch(FrameEditView view, float x, float y, float toX, float toY, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold longer than the long-press timeout turns the gesture into a drag and drop instead
        // of a tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void tapSelectsAndDraggingOntoAnotherPlaceholderSwapsMediaAndZIndex() {
        FrameEditView view = open();
        PPPFrameInstance frame = state.getFrameInstance();
        // Distinct z indexes of 0 and 3 let the test show that a swap exchanges them too.
        PlaceholderMedia a = new PlaceholderMedia(PlaceholderMedia.TYPE_PICTURE, "/a.jpg", 0);
        PlaceholderMedia b = new PlaceholderMedia(PlaceholderMedia.TYPE_VIDEO, "/b.mp4", 3000);
        a.getDisplayInfo().setZIndex(0);
        b.getDisplayInfo().setZIndex(3);
        frame.getPlaceholder(0).setMedia(a);
        frame.getPlaceholder(3).setMedia(b);

        // With frame 4 at this size, (100,100) lies in placeholder 0 and (390,5) in placeholder 1,
        // and a short press only selects.
        touch(view, 100, 100, 100, 100, 10);
        assertSame(frame.getPlaceholder(0), frame.getSelectedPlaceholder());
        touch(view, 390, 5, 390, 5, 10);
        assertSame(frame.getPlaceholder(1), frame.getSelectedPlaceholder());

        // Long press on the top-left placeholder, drop on the bottom-right one.
        touch(view, 100, 100, 300, 300, ViewConfiguration.getLongPressTimeout() + 100);
        assertSame(b, frame.getPlaceholder(0).getMedia());
        assertSame(a, frame.getPlaceholder(3).getMedia());
        // The z indexes follow the placeholders: b, now in placeholder 0, gets 0, and a, now in
        // placeholder 3, gets 3.
        assertEquals(0, b.getDisplayInfo().getZIndex());
        assertEquals(3, a.getDisplayInfo().getZIndex());
        // A finished drag leaves neither a selected nor a dragged placeholder.
        assertNull(frame.getSelectedPlaceholder());
        assertNull(frame.getDraggedPlaceholder());

        // Dropping on an empty placeholder, or back on the dragged one itself, changes nothing.
        touch(view, 100, 100, 300, 100, ViewConfiguration.getLongPressTimeout() + 100);
        // The drop point (300,100) is in placeholder 1, which stays empty while placeholder 0
        // keeps b.
        assertSame(b, frame.getPlaceholder(0).getMedia());
        assertNull(frame.getPlaceholder(1).getMedia());
        // The drop point (110,110) is still inside placeholder 0, the one being dragged.
        touch(view, 100, 100, 110, 110, ViewConfiguration.getLongPressTimeout() + 100);
        assertSame(b, frame.getPlaceholder(0).getMedia());
        // With a video in the frame it is no longer an image, and a sample bitmap is still
        // available.
        assertFalse(frame.isImage());
        assertNotNull(FrameEditActivity.getSampleBitmap());
    }

    @Test
    public void withoutAFrameTheEditorRestartsTheApp() {
        // Setting the field directly leaves the application with no frame, so the editor must
        // finish and start MainActivity.
        ReflectionHelpers.setField(state, "frameInstance", null);
        FrameEditActivity activity = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
