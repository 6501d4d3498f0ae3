package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.ui.GiphyActivityTest.waitFor;
import static com.cyrotro.picplaypost.utils.SlideShowUtilTest.picture;
import static com.cyrotro.picplaypost.utils.SlideShowUtilTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SlideShowEditorActivityTest {

    private static String duration(String gif) throws Exception {
        return new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", gif)).trim();
    }

    @Test
    public void picturesPickedInTheEditorBecomeASlideshowGifInTheSelectedPlaceholder() throws Exception {
        ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
        state.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(state, 0));
        state.setCurrentFrameIndex(4);
        state.getFrameInstance().setSelectedPlaceholder(2);
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_slideshow);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        File dir = state.getCacheDir();
        ClipData pictures = new ClipData("pictures", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST},
                new ClipData.Item(Uri.fromFile(new File(picture(dir, "a.png", 640, 480, Color.GREEN)))));
        pictures.addItem(new ClipData.Item(Uri.fromFile(new File(picture(dir, "b.png", 480, 640, Color.BLUE)))));
        Intent picked = new Intent();
        picked.setClipData(pictures);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        SlideShowEditorActivity slideshow = Robolectric.buildActivity(SlideShowEditorActivity.class, open).setup().get();

        // The first build is the 15 s slideshow; the grid then shows both pictures.
        GridView grid = (GridView) slideshow.findViewById(R.id.idGridView);
        waitFor(() -> grid.getAdapter() != null);
        waitFor(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        assertEquals("Vine(6 sec)", slideshow.vine.getText().toString());
        assertEquals("15.000000", duration(Environment.getExternalStorageDirectory() + "/Android/data/"
                + state.getPackageName() + "/photoslideshow/slideshow.gif"));

        slideshow.vine.performClick();
        assertFalse(slideshow.vine.isClickable());
        View progress = slideshow.findViewById(R.id.idEditorSlideShowProgress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        shadowOf(slideshow).clickMenuItem(R.id.idSingleItem);
        assertTrue(slideshow.isFinishing());
        Intent result = shadowOf(slideshow).getResultIntent();
        assertEquals("6.000000", duration(result.getData().getPath()));

        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, result);
        // LOADGIF
    }
}
