/*
 * Drives every social share target through ShareViewModel and ShareManager under Robolectric with
 * native graphics, recording what each target does with a rendered picture, a rendered clip and a
 * link. openEditor builds a FrameEditActivity host and subscribes to the view model's error and
 * exporting streams. share seeds lastRendered so that renderAndShare reuses the given file, and
 * outcome reads the started intents, the toast and the errors back as a single letter. Further
 * tests cover target order, the missing-app toast, render reuse between targets, video progress,
 * and how Facebook and RenRen deliver results.
 */
package com.cyrotro.picplaypost.manager.share;

import static com.cyrotro.picplaypost.ShareTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.cyrotro.chinasdk.renren.RenRenSDKApi;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.ui.FrameEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTargetsTest {
    /**
     * This is the link used in the link pass; outcome expects it as EXTRA_TEXT, or as the sms_body
     * of a VIEW intent.
     */
    private static final String LINK = "http://example.com/v/1";
    /**
     * This is the session exception's message, the only error text outcome accepts; it maps to
     * letter E.
     */
    private static final String SIGN_IN = FlambeSDKException.sessionException().getLocalizedMessage(null);

    private Activity host;
    private ShareViewModel viewModel;
    /**
     * The error stream fills this list, and outcome consumes the entries from the front.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * This holds the latest value from the exporting stream, which the waits poll.
     */
    private Boolean exporting;

    private void openEditor() {
        host = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        viewModel = new ShareViewModel(host);
        viewModel.error().subscribe(errors::add);
        viewModel.exporting().subscribe(value -> exporting = value);
    }

    /** Shares the file through the view model's chain, as after a render made for this target. */
    private void share(Share share, String file) throws Exception {
        // A lastRendered matching this share lets renderAndShare reuse the file;
        // renderIsReusedForTargetsThatRenderTheSame shows that a match skips rendering.
        viewModel.lastRendered = new ShareViewModel$UrlShare(file, share);
        viewModel.renderAndShare(share);
        // The wait stops as soon as the export finishes or an activity has been started for
        // result, with a 10000 ms limit.
        waitFor(() -> !exporting || shadowOf(host).peekNextStartedActivityForResult() != null, 10000);
    }

    /**
     * What the share did, as a letter: S sent to its package, C opened the chooser, G saved to the
     * gallery, L launched its app with the path, E the sign-in error, F the Facebook chooser whose
     * result on request 4 counts as shared, V the messaging chooser, - nothing.
     */
    private char outcome(Share share, String file, String type) {
        // Both started-activity queues are popped so the next call starts from empty queues, even
        // though only the for-result entry is read.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).getNextStartedActivity();
        Intent intent = started == null ? null : started.intent;
        String toast = ShadowToast.getTextOfLatestToast();
        // Errors are checked first, so any error gives E whatever else was started.
        if (!errors.isEmpty()) {
            assertEquals(SIGN_IN, errors.remove(0));
            return 'E';
        }
        if (intent == null) {
            // With no intent, a gallery toast gives G and no toast gives '-'. Any other toast
            // gives '?', so it shows up in the expected string.
            return toast == null ? '-' : toast.equals("Saved to the gallery") ? 'G' : '?';
        }
        boolean link = type.equals("text/plain");
        // ACTION_MAIN means the target launched its own app with the file path and toasted its own
        // name.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            assertEquals(file, intent.getStringExtra("EXTRA_MEDIA_PATH"));
            assertTrue(toast, toast.contains(share.getName()));
            return 'L';
        }
        // A chooser wraps the real share intent in EXTRA_INTENT; otherwise the started intent is
        // the one checked.
        Intent sent = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        // The messaging route uses a VIEW intent carrying the link in sms_body, with no typed
        // stream.
        if (Intent.ACTION_VIEW.equals(sent.getAction())) {
            assertEquals(LINK, sent.getStringExtra("sms_body"));
            return 'V';
        }
        assertEquals(type, sent.getType());
        if (link) {
            assertEquals(LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
        } else {
            assertEquals(Uri.fromFile(new File(file)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // An unwrapped intent must be addressed to the target's package. A chooser on request code
        // 4 is Facebook's (F), and any other chooser is C.
        if (sent == intent) {
            assertEquals(share.getPackageName(), intent.getPackage());
            return 'S';
        }
        return started.requestCode == 4 ? 'F' : 'C';
    }

    @Test
    public void everyTargetSharesImageVideoAndLinkAsItsClassSays() throws Exception {
        // There are three letters per SocialService in ordinal order: image, video, then link,
        // with X marking a link share that threw. For example, the first group CCC means the first
        // service opened the chooser for all three.
        String expected = "CCC SSS GG- SSS FEX CEV -L- SSS CCC EEE SSS SSS SSS SSS SSS SSS SSS SLS SSS CCC";
        PPPFrameInstance frame = frame();
        putPicture(frame.getPlaceholder(0), Color.RED);
        String picture = frame.getPlaceholder(0).getMedia().getPath();
        openEditor();
        ShareManager manager = PicPlayPostModule.getInstance().createShareManager(host, null);
        for (SocialService service : SocialService.values()) {
            // Every target that names a package gets a fake install, so its package-addressed
            // shares are not stopped by a missing app.
            if (manager.getShare(service).getPackageName() != null) {
                installApp(manager.getShare(service).getPackageName(), manager.getShare(service).getName());
            }
        }
        String[] outcomes = new String[SocialService.values().length];
        for (SocialService service : SocialService.values()) {
            Share share = manager.getShare(service);
            // The toast is reset for each target so a toast from the previous share cannot be read
            // as this one's.
            ShadowToast.reset();
            share(share, picture);
            char image = outcome(share, picture, "image/*");
            // Facebook's share counts as done only when request 4 returns OK. That must end the
            // export and log the shared-to-Facebook event under the Crashlytics tag.
            if (image == 'F') {
                manager.onActivityResult(4, Activity.RESULT_OK, null);
                waitFor(() -> !exporting, 5000);
                assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.msg.equals("Event: shared to Facebook")));
            }
            outcomes[service.ordinal()] = String.valueOf(image);
        }
        String clip = putClip(frame.getPlaceholder(1), 1000, 440);
        for (SocialService service : SocialService.values()) {
            Share share = manager.getShare(service);
            ShadowToast.reset();
            // This is cleared before each video share so no target starts with a value an earlier
            // share left there.
            viewModel.lastUploadedToPlayground = null;
            share(share, clip);
            outcomes[service.ordinal()] += outcome(share, clip, "video/*");
            ShadowToast.reset();
            char link;
            try {
                // Errors from the link observable go into the same list, so a failing link share
                // reads as E; a RuntimeException thrown straight from the call is recorded as X.
                share.shareLink(LINK, "", false).subscribe(event -> { }, error -> errors.add(error.getMessage()));
                waitFor(() -> true, 0);
                link = outcome(share, LINK, "text/plain");
            } catch (RuntimeException e) {
                link = 'X';
            }
            outcomes[service.ordinal()] += link;
        }
        assertEquals(expected, String.join(" ", outcomes));
    }

    @Test
    public void targetsFollowTheSocialServiceOrder() {
        frame();
        openEditor();
        ShareManager manager = PicPlayPostModule.getInstance().createShareManager(host, null);
        // There are twenty services, and each target's name, upper-cased in the root locale, must
        // equal its enum constant's name.
        assertEquals(20, SocialService.values().length);
        for (SocialService service : SocialService.values()) {
            assertEquals(service.name(), manager.getShare(service).getName().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * LINE is not installed in this test, so sharing shows the store toast, starts no activity and
     * reports no error.
     */
    @Test
    public void missingAppGetsToastNamingAppAndStoreAndNoIntent() throws Exception {
        PPPFrameInstance frame = frame();
        putPicture(frame.getPlaceholder(0), Color.RED);
        openEditor();
        Share line = PicPlayPostModule.getInstance().createShareManager(host, null).getShare(SocialService.LINE);
        share(line, frame.getPlaceholder(0).getMedia().getPath());
        assertEquals("Line is not installed. Get it from Google Play.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(errors.isEmpty());
    }

    /** Tumblr and Line render alike, so Line reuses Tumblr's picture; square Instagram renders anew. */
    @Test
    public void renderIsReusedForTargetsThatRenderTheSame() throws Exception {
        PPPFrameInstance frame = frame();
        putPicture(frame.getPlaceholder(0), Color.RED);
        openEditor();
        // A target counts as rendered (R) when its status text reached "Rendering photo 100%", and
        // as reusing (-) otherwise.
        List<String> status = new ArrayList<String>();
        viewModel.getStatusText().subscribe(status::add);
        ShareManager manager = PicPlayPostModule.getInstance().createShareManager(host, null);
        String rendered = "";
        // Tumblr renders, Line reuses that picture, and Instagram's square output needs a new
        // render, which gives R-R.
        for (SocialService service : new SocialService[]{SocialService.TUMBLR, SocialService.LINE, SocialService.INSTAGRAM}) {
            installApp(manager.getShare(service).getPackageName(), service.name());
            status.clear();
            viewModel.renderAndShare(manager.getShare(service));
            waitFor(() -> !exporting, 10000);
            rendered += status.contains("Rendering photo 100%") ? "R" : "-";
        }
        assertEquals("R-R", rendered);
        assertEquals(manager.getShare(SocialService.INSTAGRAM), viewModel.lastRendered.share);
        // The last render belongs to Instagram and must decode as a square bitmap.
        Bitmap square = BitmapFactory.decodeFile(viewModel.lastRendered.url);
        assertEquals(square.getWidth(), square.getHeight());
    }

    /**
     * Video progress is the render time against the collage's length, shown as "label N%".
     * Instagram's 15 s limit leaves a 2 s collage whole, in Instagram's square.
     */
    @Test
    public void videoStatusFollowsProgressUnderTheTargetsLimit() throws Exception {
        PPPFrameInstance frame = frame();
        putClip(frame.getPlaceholder(0), 2000, 440);
        openEditor();
        List<String> status = new ArrayList<String>();
        List<Integer> progress = new ArrayList<Integer>();
        viewModel.getStatusText().subscribe(status::add);
        viewModel.getProgress().subscribe(progress::add);
        installApp(ExternalIntentShare.PACKAGE_NAME_INSTAGRAM, "Instagram");
        // This uses a fresh InstagramShare on its own IntentSharingManager rather than the
        // manager's instance.
        viewModel.renderAndShare(new InstagramShare(host, new IntentSharingManager(), null));
        waitFor(() -> !exporting, 30000);
        // The first status is the label alone, and each progress value then adds one status, so
        // there is exactly one more status than there are progress values.
        assertEquals("Rendering video ", status.get(0));
        assertEquals(status.size() - 1, progress.size());
        for (int i = 0; i < progress.size(); i++) {
            assertEquals("Rendering video " + progress.get(i) + "%", status.get(i + 1));
            // Progress must never go down, and it must end at 100.
            assertTrue(progress.get(i) >= (i == 0 ? 0 : progress.get(i - 1)));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The probed fields compared are kind, width, height and duration: a 640 by 640 video
        // lasting about 2 s, within 0.1.
        String[] video = probe(viewModel.lastRendered.url).split(" ");
        assertEquals("video 640 640", video[0] + " " + video[1] + " " + video[2]);
        assertEquals(2.0, Double.parseDouble(video[3]), 0.1);
    }

    /** A second Facebook picture share still delivers its result. */
    @Test
    public void facebookDeliversTheResultOfEachPictureShare() {
        frame();
        openEditor();
        FacebookShare facebook = new FacebookShare(host, null, null);
        List<Share.Event> events = new ArrayList<Share.Event>();
        // Each round subscribes and then answers request 4 with OK. Both rounds must emit SHARED,
        // so the second share's result is not lost.
        for (int i = 0; i < 2; i++) {
            facebook.shareImage("/p.jpg").subscribe(events::add);
            facebook.onActivityResult(4, Activity.RESULT_OK, null);
        }
        assertEquals("[SHARED, SHARED]", events.toString());
    }

    /** RenRen asks for a caption at each share and posts a video as a video, here with a sign-in. */
    @Test
    public void renRenAsksAtEachShareAndPostsVideosAsVideos() {
        frame();
        openEditor();
        RenRen renRen = new RenRen(host, null);
        StringBuilder posted = new StringBuilder();
        renRen.renRenSDKApi = new RenRenSDKApi(host) {
            @Override public void onPresentShareImageUICompleted(String caption, File file, Action1<String> onShared, Action1<Throwable> onError) {
                posted.append('I');
                onShared.call(caption);
            }

            @Override public void onPresentShareVideoUICompleted(String caption, String path, Action1<String> onShared, Action1<Throwable> onError) {
                posted.append('V');
                onShared.call(caption);
            }
        };
        // The looper is idled once so work posted while RenRen was being built has run before the
        // first share.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            ShadowAlertDialog.reset();
            if (i < 2) {
                renRen.shareImage("/p.jpg");
            } else {
                renRen.shareVideo("/p.mp4");
            }
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("IIVV", posted.toString());
    }
}
