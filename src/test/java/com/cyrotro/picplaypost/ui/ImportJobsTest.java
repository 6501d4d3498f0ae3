/*
 * Drives each media import from the frame editor's menu through to the selected placeholder:
 * pictures, a refused non-media file, a trimmed video and a GIF. Each test opens the editor and
 * takes its selected placeholder. It then builds an input file and hands it to a menu item. Before
 * checking the stored copy, its size or its streams, it waits until the placeholder holds media
 * and has stopped loading. The video test also walks the trim screen, whose next intent the editor
 * receives as a new intent.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ImportTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Each import started from the frame editor's menu as a user does it.
 */
public class ImportJobsTest extends ImportTestSupport {

    @Test
    public void pictureIsCopiedScaledToTheLargestCameraPictureAndDrawn() throws Exception {
        ActivityController<FrameEditActivity> editor = editor();
        PPPPlaceholderInstance placeholder = app.getFrameInstance().getSelectedPlaceholder();
        // A single 2000x400 frame of solid red, five times wider than high, so any scaling shows
        // in the width.
        File picture = ffmpeg("wide.png", "-f", "lavfi", "-i", "color=red:size=2000x400", "-frames:v", "1");
        pick(editor.get(), R.id.action_import_picture, "image/*", picture);
        // Waiting on both the media and the loading flag lets the busy check that follows see the
        // finished job.
        await(() -> placeholder.getMedia() != null && !placeholder.isLoading());
        assertFalse(placeholder.getProject().isBusy());
        // The picture is kept as a copy under the app's files directory, not read from where it
        // was picked.
        assertTrue(placeholder.getMedia().getPath().startsWith(app.getFilesDir().getPath()));
        Bitmap drawn = app.getMediaCache().getBitmap(placeholder.getMedia());
        // If the 5:1 shape is kept, 2000 px scaled to 1280 wide gives 1280x256, so (640, 128)
        // below is the bitmap's centre.
        assertEquals(1280, drawn.getWidth());
        // The mask keeps alpha and the top three bits of each colour channel, so rounding from
        // scaling or encoding is tolerated: pure red 0xFFFF0000 masks to 0xFFE00000.
        assertEquals(0xFFE00000, drawn.getPixel(640, 128) & 0xFFE0E0E0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoPictureOrGifIsRefusedWithoutNamingAVideo() throws Exception {
        ActivityController<FrameEditActivity> editor = editor();
        PPPPlaceholderInstance placeholder = app.getFrameInstance().getSelectedPlaceholder();
        File notes = tmp.newFile("notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        // The same text file goes through both menu items; the GIF item asks for image/gif, the
        // picture item for any image.
        for (int item : new int[]{R.id.action_import_picture, R.id.action_import_gif}) {
            pick(editor.get(), item, item == R.id.action_import_gif ? "image/gif" : "image/*", notes);
            // A refusal ends with a toast rather than media, so the wait is on the toast and the
            // loading flag.
            await(() -> ShadowToast.getLatestToast() != null && !placeholder.isLoading());
            assertEquals("The file could not be imported.", ShadowToast.getTextOfLatestToast());
            assertFalse(placeholder.getProject().isBusy());
            // Clears the toast so the second pass waits for its own refusal instead of seeing the
            // first one's.
            ShadowToast.reset();
        }
    }

    @Test
    public void videoIsTrimmedOnTheTrimScreenAndLoadedOnUse() throws Exception {
        ActivityController<FrameEditActivity> editor = editor();
        PPPPlaceholderInstance placeholder = app.getFrameInstance().getSelectedPlaceholder();
        File clip = clip("clip.mp4", 320, 240, 4);
        register(clip.getPath(), "audio/mp4a-latm", 4000, 320, 240);
        pick(editor.get(), R.id.action_import_video, "video/*", clip);
        VideoTrimActivity trim = trimScreen(editor);
        await(() -> ((ImageView) trim.gallery.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The trim screen starts at 15 s, which on this 4000 ms clip is cut down to the whole
        // 4000.
        assertEquals("15 s, capped at the clip's end", 4000, trim.seekBar.getProgress());
        // A drag on the thumbnail strip: down at x=100, then move and up at x=40 half a second
        // later, 60 px to the left.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            trim.gallery.dispatchTouchEvent(MotionEvent.obtain(0, action == MotionEvent.ACTION_DOWN ? 0 : 500, action,
                    action == MotionEvent.ACTION_DOWN ? 100 : 40, 10, 0));
        }
        assertEquals("strip dragged one thumbnail on", 2000, trim.trimStartMs);
        // Tapping the second thumbnail moves the start to 1000 ms; the 15 s button then limits the
        // length to the 3000 ms left before the clip's 4000 ms end.
        trim.gallery.performItemClick(trim.gallery.getChildAt(1), 1, 1);
        trim.btn15Secs.performClick();
        assertEquals(1000 + "+" + 3000, trim.trimStartMs + "+" + trim.seekBar.getProgress());
        shadowOf(trim).clickMenuItem(R.id.action_use);
        // The trim screen's started intent is delivered to the existing editor, which then imports
        // the chosen range.
        editor.newIntent(shadowOf(trim).getNextStartedActivity());
        await(() -> placeholder.getMedia() != null && !placeholder.isLoading());
        PlaceholderMedia media = placeholder.getMedia();
        // The stored file is 3.0 s long with a video and an audio stream, matching the 1000 to
        // 4000 ms range.
        assertEquals("3.0 video audio", probe(media.getPath()));
        assertFalse(placeholder.getProject().isBusy());

        pick(editor.get(), R.id.action_import_video, "video/*", clip);
        VideoTrimActivity second = trimScreen(editor);
        second.onBackPressed();
        editor.newIntent(shadowOf(second).getNextStartedActivity());
        // Leaving the second trim screen with back keeps the earlier media object and records no
        // trim result.
        assertSame(media, placeholder.getMedia());
        assertEquals(VideoTrimActivity.resultNone, app.getVideoTrimResult());
    }

    /**
     * Waits until the editor has started the trim screen and builds it from that intent; the
     * one-element array lets the lambda keep the intent it polled.
     */
    private VideoTrimActivity trimScreen(ActivityController<FrameEditActivity> editor) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(editor.get()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(VideoTrimActivity.class, started[0]).setup().get();
    }

    @Test
    public void gifBecomesAFifteenSecondVideoThroughPngFrames() throws Exception {
        ActivityController<FrameEditActivity> editor = editor();
        PPPPlaceholderInstance placeholder = app.getFrameInstance().getSelectedPlaceholder();
        // A one-second 64x48 test pattern at 10 frames per second, so the GIF has ten frames.
        File gif = ffmpeg("anim.gif", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1");
        // Files of the placeholder's storage directory already registered, so each is registered
        // once however often the wait polls.
        Set<File> written = new HashSet<>();
        shadowOf(editor.get()).clickMenuItem(R.id.action_import_gif);
        // The result is delivered by hand below with the picker's request code, so the lowered SDK
        // level is in force when the import starts.
        int request = shadowOf(editor.get()).getNextStartedActivityForResult().requestCode;
        // The import runs as on API 17; the finally block sets the level to 35 for later tests
        // even if the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            editor.get().onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
            // the media framework answers for the video as soon as it is being written
            await(() -> {
                // Each new file in the storage directory is taken as the video being written and
                // described to the media framework as 15000 ms, 64x48, with audio.
                for (File video : new File(placeholder.getStorageDir()).listFiles()) {
                    if (written.add(video)) {
                        register(video.getPath(), "audio/mp4a-latm", 15000, 64, 48);
                    }
                }
                return placeholder.getMedia() != null;
            });
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The placeholder still counts as a GIF although its media is now a 15 s video with no
        // audio stream.
        assertTrue(placeholder.isGif());
        assertEquals("15.0 video", probe(placeholder.getMedia().getPath()));
    }
}
