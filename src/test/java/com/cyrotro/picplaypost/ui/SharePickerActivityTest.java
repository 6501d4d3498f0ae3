/*
 * Tests sharing: a frame's collage is rendered as a picture or a video, installed send targets are
 * listed, and the tapped target receives the file; the cancel dialog is also covered. Frame setup,
 * placeholder media, app installs, polling and media probing come from the static ShareTestSupport
 * helpers. Rendering runs off the main thread, so the tests poll until the grid turns visible
 * instead of idling once. Rendered output is decoded and its pixels or streams are checked, not
 * just its existence.
 */
package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.ShareTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.manager.share.ShareViewModel;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.china.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Native graphics give real bitmap encoding and decoding, so rendered files can be read back pixel
 * by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePickerActivityTest {

    @Test
    public void shareFromEditorRendersPictureListsAppsAndSendsToTheTappedOne() throws Exception {
        PPPFrameInstance frame = frame();
        putPicture(frame.getPlaceholder(0), Color.RED);
        putPicture(frame.getPlaceholder(1), Color.BLUE);
        // Two apps are installed but the grid ends up with one entry, so the picker filters the
        // installed targets rather than listing them all.
        installApp("com.tencent.mm", "WeChat");
        installApp("com.example.notes", "Notes");
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_share);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(SharePickerActivity.class.getName(), started.getComponent().getClassName());

        final SharePickerActivity picker = Robolectric.buildActivity(SharePickerActivity.class, started).setup().get();
        // The grid turning visible marks the end of rendering; the wait allows up to 10 s.
        waitFor(() -> picker.bouncyGridView.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Rendering photo 100%", picker.textView.getText().toString());
        assertEquals(100, picker.progressBar.getProgress());
        Bitmap rendered = BitmapFactory.decodeFile(picker.mediaPath);
        // 1280x960 keeps a 4:3 shape.
        assertEquals("1280x960", rendered.getWidth() + "x" + rendered.getHeight());
        // On the 1280-wide image, x 100 falls in the left half and x 900 in the right, where the
        // red and blue pictures go; the loose thresholds allow for compression.
        int left = rendered.getPixel(100, 300), right = rendered.getPixel(900, 300);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60 && Color.blue(right) > 200 && Color.red(right) < 60);
        assertEquals(1, picker.bouncyGridView.getAdapter().getCount());

        // getView builds the grid cell, and its click listener is what sends the share.
        picker.bouncyGridView.getAdapter().getView(0, null, picker.bouncyGridView).performClick();
        Intent sent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("image/*", sent.getType());
        // The stream is the rendered file itself, as a file URI.
        assertEquals(Uri.fromFile(new File(picker.mediaPath)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share is also logged under a fixed tag, together with the target package.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.msg.equals("Shared to com.tencent.mm")));
    }

    /** One renderer renders twice to cache files, the second time for a premium user with the default watermark text. */
    @Test
    public void cacheFileRendersStayAndOneRendererRendersTwice() throws Exception {
        PPPFrameInstance frame = frame();
        putPicture(frame.getPlaceholder(0), Color.RED);
        putPicture(frame.getPlaceholder(1), Color.BLUE);
        // One renderer instance serves both premium states, so it must still work when it renders
        // a second time.
        ImageRenderer renderer = new ImageRenderer(app(), frame, false);
        for (boolean premium : new boolean[]{false, true}) {
            // commit, so the flag is in place before the render reads it.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", premium).commit();
            String url = renderer.renderToCacheFile();
            assertNotNull("premium " + premium, url);
            // The render returns a URI string, so its path is taken before the file is decoded.
            assertEquals(1280, BitmapFactory.decodeFile(Uri.parse(url).getPath()).getWidth());
        }
    }

    @Test
    public void withoutFrameTheErrorShowsAsToast() {
        // app() prepares the application but no frame is set, so the picker fails and shows the
        // session exception text as a toast.
        app();
        Robolectric.buildActivity(SharePickerActivity.class).setup();
        // The toast is posted, and idling lets it appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlambeSDKException.sessionException().getLocalizedMessage(app()), ShadowToast.getTextOfLatestToast());
    }

    /** A video collage renders through ffmpeg into a playable file; Cancel pauses and asks: No resumes, Yes cancels. */
    @Test
    public void videoRendersToShareFileAndCancelAsksThenResumesOrCancels() throws Exception {
        PPPFrameInstance frame = frame();
        // With a clip in a placeholder the share becomes a video; the output is later expected to
        // last about 2 s.
        putClip(frame.getPlaceholder(0), 2000, 440);
        putPicture(frame.getPlaceholder(1), Color.BLUE);
        installApp("com.tencent.mm", "WeChat");

        SharePickerActivity resumed = Robolectric.buildActivity(SharePickerActivity.class).setup().get();
        resumed.findViewById(R.id.idPSCancelButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel sharing?", shadowOf(dialog).getTitle().toString());
        assertEquals(app().getString(R.string.dialog_summary_cancel_share_video), shadowOf(dialog).getMessage().toString());
        // No resumes rendering, and this same picker then reaches the visible grid within 30 s.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> resumed.bouncyGridView.getVisibility() == View.VISIBLE, 30000);
        assertEquals(PPPShareFileUtils.getSharePath(), resumed.mediaPath);
        assertEquals("Rendering video 100%", resumed.textView.getText().toString());
        // probe returns space-separated fields, read here as stream kind, width, height, duration
        // and then a second stream kind.
        String[] streams = probe(resumed.mediaPath).split(" ");
        assertEquals("video 640 480", streams[0] + " " + streams[1] + " " + streams[2]);
        assertEquals(2.0, Double.parseDouble(streams[3]), 0.1);
        assertEquals("audio", streams[4]);
        assertEquals(1, resumed.bouncyGridView.getAdapter().getCount());

        // A second picker on the same frame tests the Yes path.
        SharePickerActivity canceled = Robolectric.buildActivity(SharePickerActivity.class).setup().get();
        canceled.findViewById(R.id.idPSCancelButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A cancel has no event to wait on, so the looper is pumped for 4 s and the grid must
        // still not have appeared.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, canceled.bouncyGridView.getVisibility());
    }

    /** Back on the cancel dialog resumes the render, as No does. */
    @Test
    public void backOnCancelDialogResumes() {
        frame();
        SharePickerActivity picker = Robolectric.buildActivity(SharePickerActivity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        // The view model is swapped after setup, so only resume calls are recorded and no real
        // render is resumed.
        picker.viewModel = new ShareViewModel(picker) {
            @Override public void resume() {
                calls.append("resume");
            }
        };
        picker.findViewById(R.id.idPSCancelButton).performClick();
        // Back on the dialog takes its cancel path, which must lead to resume.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resume", calls.toString());
    }
}
