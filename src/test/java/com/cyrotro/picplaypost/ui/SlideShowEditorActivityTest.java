/*
 * Covers the slideshow flow: the editor asks for several images, the result opens the slideshow
 * editor, and that screen builds an animated file at a fixed external-storage path and hands it
 * back for import. Temp files, probing, awaiting and the editor come from ImportTestSupport; test
 * pictures come from SlideShowUtilTest.picture. Every build writes to the same output path, so one
 * test plants an old file there and checks that a failed build does not hand it back.
 */
package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.utils.SlideShowUtilTest.picture;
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
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ImportTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Native graphics let the test pictures be written and decoded for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowEditorActivityTest extends ImportTestSupport {

    /**
     * The slideshow editor writes its output to this path under the package folder; tests probe it
     * or plant an old file there.
     */
    private File slideshowGif() {
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName()
                + "/photoslideshow/slideshow.gif");
    }

    @Test
    public void picturesPickedInTheEditorBecomeASlideshowGifInTheSelectedPlaceholder() throws Exception {
        FrameEditActivity editor = editor().get();
        shadowOf(editor).clickMenuItem(R.id.action_slideshow);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // A single string compares action, type and the multi-select extra together.
        assertEquals(Intent.ACTION_GET_CONTENT + " image/* true", pick.getAction() + " " + pick.getType() + " "
                + pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Each picked picture arrives as one ClipData item; one is landscape and one portrait.
        ClipData pictures = new ClipData("pictures", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST},
                new ClipData.Item(Uri.fromFile(new File(picture(tmp.getRoot(), "a.png", 640, 480, Color.GREEN)))));
        pictures.addItem(new ClipData.Item(Uri.fromFile(new File(picture(tmp.getRoot(), "b.png", 480, 640, Color.BLUE)))));
        Intent picked = new Intent();
        picked.setClipData(pictures);
        // Delivering the result makes the editor start the slideshow editor for a result, and that
        // request code is needed later for import.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
        SlideShowEditorActivity slideshow = Robolectric.buildActivity(SlideShowEditorActivity.class, open.intent).setup().get();

        // The first build is the 15 s slideshow; the grid then shows both pictures.
        GridView grid = (GridView) slideshow.findViewById(R.id.idGridView);
        // Building runs in the background; each poll advances the main looper by 20 ms until both
        // thumbnails have images.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null;
        });
        assertEquals("Vine(6 sec)", slideshow.vine.getText().toString());
        // probe reports duration and kind, so the first build is a 15 s video.
        assertEquals("15.0 video", probe(slideshowGif().getPath()));

        // The 6 s option starts a rebuild, and the button is not clickable while that runs.
        slideshow.vine.performClick();
        assertFalse(slideshow.vine.isClickable());
        View progress = slideshow.findViewById(R.id.idEditorSlideShowProgress);
        await(() -> progress.getVisibility() == View.GONE);
        // The single menu item returns the built file as the result data and finishes.
        shadowOf(slideshow).clickMenuItem(R.id.idSingleItem);
        assertTrue(slideshow.isFinishing());
        Intent result = shadowOf(slideshow).getResultIntent();
        assertEquals("6.0 video", probe(result.getData().getPath()));

        // The returned intent goes back to the editor with the original request code, just as a
        // real result would.
        GiphyActivityTest.importGif(editor, open.requestCode, result);
    }

    @Test
    public void useAfterAFailedBuildHandsBackNoEarlierSlideshow() throws Exception {
        // An old output is planted, and the only input is a text file, so the build cannot produce
        // a slideshow.
        File earlier = slideshowGif();
        earlier.getParentFile().mkdirs();
        Files.copy(Paths.get(picture(tmp.getRoot(), "earlier.png", 48, 48, Color.RED)), earlier.toPath());
        File notes = tmp.newFile("notes.txt");
        Intent intent = new Intent();
        intent.setClipData(ClipData.newRawUri("pictures", Uri.fromFile(notes)));
        SlideShowEditorActivity slideshow = Robolectric.buildActivity(SlideShowEditorActivity.class, intent).setup().get();
        View progress = slideshow.findViewById(R.id.idEditorSlideShowProgress);
        await(() -> progress.getVisibility() == View.GONE);
        // After the failed build, Use neither finishes the screen nor leaves the old file in
        // place.
        shadowOf(slideshow).clickMenuItem(R.id.idSingleItem);
        assertFalse(slideshow.isFinishing());
        assertFalse(earlier.exists());
    }

    @Test
    public void playWithoutPicturesDoesNothing() {
        // An intent without ClipData carries no pictures, so both length options do nothing and
        // the button stays clickable.
        SlideShowEditorActivity slideshow = Robolectric.buildActivity(SlideShowEditorActivity.class, new Intent()).setup().get();
        slideshow.vine.performClick();
        slideshow.instagram.performClick();
        assertTrue(slideshow.vine.isClickable());
    }
}
