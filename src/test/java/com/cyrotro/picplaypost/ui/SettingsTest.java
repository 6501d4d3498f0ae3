/*
 * Drives the settings and watermark screens the way a user would: each screen is built from the
 * intent the previous screen started, so a test follows real navigation and not hand-made intents.
 * The helpers wrap one pattern: click something, then read or build what it started.
 * getNextStartedActivity removes each recorded intent as it returns it, so the order of clicks and
 * reads matters. AsyncTask work goes to a paused executor, so a test decides when the logs task
 * runs, and clicks are followed by explicit main-looper idling. The application object, default
 * shared preferences and the shadows' latest dialog and toast are state that the tests read across
 * screens.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings, its pages and the logs email; the watermark screen and its purchase prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Cast to ApplicationState, so the test application must be that class; fromEditor sets the
     * current aspect ratio and frame on it before the editor starts.
     */
    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
    /**
     * Queued background tasks wait here until runAll, which lets a test see the progress dialog
     * showing before the logs are gathered.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Runs before each test, so every AsyncTask started afterwards lands on the paused
        // executor and none runs by itself.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Opens the editor on the first frame, picks the menu item and starts the screen it asks for. */
    private <T extends Activity> T fromEditor(int menuItem, Class<T> screen) {
        // The editor needs a current aspect ratio and frame index before setup; index 0 picks the
        // first of each.
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(app, 0));
        app.setCurrentFrameIndex(0);
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        // The menu click goes through the editor's option handling, and the resulting
        // startActivity is recorded for the next line to take.
        shadowOf(editor).clickMenuItem(menuItem);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the recorded intent carries over whatever extras the editor put on it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Unlike fromEditor, this helper does not assert which class was started; the caller's class
     * argument decides what gets built.
     */
    private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        from.findViewById(item).performClick();
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Only the VIEW intent is returned and nothing is built, so the caller can compare its data
     * URI.
     */
    private static Intent viewed(Activity from, int item) {
        from.findViewById(item).performClick();
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    /** The email inside the chooser the activity started last. */
    private static Intent email(Activity activity) {
        // Idling first lets posted work reach startActivity before the chooser is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; unwrapping it lets callers check
        // the attachment.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"support@app-vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return email;
    }

    /**
     * Button 0 means no button is pressed and the dialog stays open for inspection; the
     * DialogInterface button constants are all negative, so 0 never matches one.
     */
    private static AlertDialog answer(Activity activity, int item, int button) {
        activity.findViewById(item).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (button != 0) press(dialog, button);
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work, and idling runs it before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenFromTheEditor() {
        SettingsActivity settings = fromEditor(R.id.action_settings, SettingsActivity.class);
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.txVersion)).getText().toString());

        WebView terms = open(settings, R.id.txToS, TermsOfServiceActivity.class).findViewById(R.id.idTermsOfService);
        assertEquals("https://www.app-vendor.example/tos/android/TOS_en.html", shadowOf(terms).getLastLoadedUrl());
        // The terms page must load with JavaScript enabled, and so must the privacy page below.
        assertTrue(terms.getSettings().getJavaScriptEnabled());
        WebView privacy = open(settings, R.id.txPP, PrivacyPolicyActivity.class).findViewById(R.id.idPrivacyPolicyActivity);
        assertEquals("https://www.app-vendor.example/pp/android/PP_en.html", shadowOf(privacy).getLastLoadedUrl());
        assertTrue(privacy.getSettings().getJavaScriptEnabled());

        assertEquals("http://www.app-vendor.example/", viewed(settings, R.id.txAbout).getDataString());
        assertEquals("http://www.renren.com/", viewed(settings, R.id.txRenRen).getDataString());
        assertEquals("http://weibo.com/", viewed(settings, R.id.txWeibo).getDataString());
        assertEquals("http://www.app-vendor.example/help/", viewed(settings, R.id.txHelp).getDataString());

        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // Registers one decoder with the shadow codec list, so the codec dialog has a single known
        // name to show first.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.h264.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        AlertDialog codecs = answer(settings, R.id.txCodec, 0);
        assertEquals("OMX.google.h264.decoder", codecs.getListView().getAdapter().getItem(0));

        // Negative on the email prompt sends without logs: the chooser appears at once with no
        // stream attached.
        answer(settings, R.id.txEmail, DialogInterface.BUTTON_NEGATIVE);
        assertNull(email(settings).getParcelableExtra(Intent.EXTRA_STREAM));
        // Positive starts the logs task: the progress dialog shows first, the email appears only
        // after the executor runs, and then the dialog is gone.
        answer(settings, R.id.txEmail, DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.progressDialog.isShowing());
        background.runAll();
        email(settings);
        assertFalse(settings.progressDialog.isShowing());

        // Up from settings finishes the screen rather than starting another.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void upArrowGoesToTheParentScreen() {
        // Each page's up target comes from getParentActivityIntent: the watermark screen goes back
        // to the editor, the other two go to settings.
        for (Class<? extends Activity> page : List.of(TermsOfServiceActivity.class, PrivacyPolicyActivity.class, WatermarkPersonalizeActivity.class)) {
            Activity screen = Robolectric.buildActivity(page).setup().get();
            // clickMenuItem returns true only when the screen handled the item.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            Class<?> parent = page == WatermarkPersonalizeActivity.class ? FrameEditActivity.class : SettingsActivity.class;
            assertEquals(parent.getName(), screen.getParentActivityIntent().getComponent().getClassName());
        }
    }

    @Test
    public void logsTaskAttachesTheFileWhenThereIsOne() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File logs = File.createTempFile("logs", ".txt");
        // Calls the completion callback directly, without running the background work, so both the
        // file case and the null case can be driven.
        new SettingsActivity$GetLogsAsyncTask(settings, settings).onLogsCreated(logs.getPath());
        // A logs path becomes a file URI attached as EXTRA_STREAM.
        assertEquals(Uri.fromFile(logs), email(settings).getParcelableExtra(Intent.EXTRA_STREAM));
        // A null path means no logs, and the email goes without an attachment.
        new SettingsActivity$GetLogsAsyncTask(settings, settings).onLogsCreated(null);
        assertNull(email(settings).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void watermarkPurchaseFromTheEditorIsRefusedUnpaid() {
        WatermarkPersonalizeActivity watermark = fromEditor(R.id.action_watermark, WatermarkPersonalizeActivity.class);
        // Without premium, the positive button shows the premium summary dialog, but nothing is
        // granted: no preference flag, no toast and no new screen.
        AlertDialog dialog = answer(watermark, R.id.btn_purchase, DialogInterface.BUTTON_POSITIVE);
        assertEquals(watermark.getString(R.string.dialog_summary_premium), shadowOf(dialog).getMessage().toString());
        assertFalse(watermark.isPremium());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(watermark).getNextStartedActivity());
    }

    @Test
    public void purchaseDialogBranches() {
        // Each callback appends to this list, so its contents record which callback ran and with
        // what value.
        final List<Boolean> results = new ArrayList<Boolean>();
        PPPBaseActivity$WatermarkPurchasingListener listener = new PPPBaseActivity$WatermarkPurchasingListener() {
            @Override public void onPurchaseCompleted() { results.add(true); }
            @Override public void onPurchaseFinished(boolean purchased) { results.add(purchased); }
        };
        WatermarkPersonalizeActivity unpaid = Robolectric.buildActivity(WatermarkPersonalizeActivity.class).setup().get();
        unpaid.promptWatermarkPurchase(listener);
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Positive stores the listener for a later purchase result and calls neither callback yet.
        assertSame(listener, unpaid.watermarkPurchasingListener);
        assertTrue(results.isEmpty());
        unpaid.promptWatermarkPurchase(listener);
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Negative reports onPurchaseFinished(false) at once.
        assertEquals(List.of(false), results);

        // commit writes the flag synchronously, so the activity built next reads it as premium.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", true).commit();
        WatermarkPersonalizeActivity premium = Robolectric.buildActivity(WatermarkPersonalizeActivity.class).setup().get();
        answer(premium, R.id.btn_purchase, DialogInterface.BUTTON_POSITIVE);
        // Once premium is set, a purchase attempt only shows this toast.
        assertEquals("You have already purchased the watermark.", ShadowToast.getTextOfLatestToast());
        // A completed purchase sends the user back to the editor with isBackAction set to 1.
        premium.purchaseListener.onPurchaseCompleted();
        Intent back = shadowOf(premium).getNextStartedActivity();
        assertEquals(FrameEditActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("isBackAction", 0));
    }

    @Test
    public void watermarkPreferencesRoundTrip() {
        // Both watermarks are built with the same arguments, so equality depends only on what
        // loading restores.
        PPPWatermark saved = new PPPWatermark(app, 10, 20);
        saved.loadFromPreferences(app);
        // With nothing saved yet, loading falls back to the default watermark text resource.
        assertEquals(app.getString(R.string.watermark_default), saved.getText());
        saved.setText("Mine");
        saved.setFont(2);
        saved.setColor(Color.RED);
        saved.saveToPreferences(app);
        PPPWatermark loaded = new PPPWatermark(app, 10, 20);
        loaded.loadFromPreferences(app);
        // Text, font and colour all survive the save and load; colour is also checked on its own.
        assertEquals(saved, loaded);
        assertEquals(Color.RED, loaded.getColor());
    }
}
