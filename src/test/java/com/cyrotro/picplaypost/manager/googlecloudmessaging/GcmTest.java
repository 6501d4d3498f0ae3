/*
 * Tests GCM push handling under Robolectric. Registration at start depends on Play services and on
 * the app version stored with the token. A RECEIVE broadcast takes a wake-locked start of
 * GcmIntentService and ends in a notification that opens MainActivity with the message. deliver
 * and handle split that path in two, so a test can check the broadcast leg, the service leg, or
 * call handle alone with an intent that was never broadcast.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cyrotro.picplaypost.ui.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** Push registration at start, and GCM messages turned into the notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    /**
     * This is the action the app's receiver answers; deliver asserts that it leads to
     * GcmIntentService.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * This replaces the static check so that tests configured with this shadow see Play
         * services as available. Without it the real check does not report SUCCESS, which
         * startWithoutPlayServicesSendsNothing asserts.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * This is the preferences file where GcmManager keeps its token and app version; the tests
     * both seed it and read it.
     */
    private SharedPreferences gcmPrefs() {
        return app.getSharedPreferences(GcmManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void startWithoutPlayServicesSendsNothing() {
        // No shadow is installed here, so the real check fails. The application is created before
        // the test body runs, so its start-up log lines are already in ShadowLog.
        assertNotEquals(ConnectionResult.SUCCESS, GooglePlayServicesUtil.isGooglePlayServicesAvailable(app));
        boolean checked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            checked |= item.msg.contains("Please install Google Play Service APK");
            assertFalse(item.msg, item.msg.contains("@Registration"));
        }
        // At least one log line must ask for the Play services APK, no line may mention
        // registration, and nothing may have been stored.
        assertTrue(checked);
        assertTrue(gcmPrefs().getAll().isEmpty());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void registersOncePerAppVersion() {
        // The paused executor holds AsyncTask work, so the test can see whether register queued a
        // background registration before anything runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A stored token with version 1 counts as up to date, so register queues no task.
        gcmPrefs().edit().putString(GcmManager.TOKEN, "token").putInt("APP_VERSION", 1).commit();
        new GcmManager(app).register();
        assertFalse(background.hasQueuedTasks());
        // Once the stored version drops to 0, register queues a task, and running it leaves 0 as
        // the stored version.
        gcmPrefs().edit().putInt("APP_VERSION", 0).commit();
        new GcmManager(app).register();
        assertTrue(background.hasQueuedTasks());
        background.runAll();
        assertEquals(0, gcmPrefs().getInt("APP_VERSION", -1));
    }

    /** Delivers the message as GCM does and returns the service intent, its wake lock taken. */
    private Intent deliver(Intent message) {
        // The broadcast is ordered, as GCM sends it, and the main looper is then drained so the
        // receiver runs and starts the service.
        app.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // The wake lock must be held while the service is pending; the tests then check that
        // handling the intent releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        return service;
    }

    private List<Notification> handle(Intent service) {
        // This runs the service's intent handling synchronously on the given intent, then returns
        // every notification posted so far.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void messageNotificationOpensTheApp() {
        List<Notification> shown = handle(deliver(new Intent(RECEIVE).putExtra("message", "New frames!")));
        // The wake lock taken on delivery is released once the service has handled the intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shown.size());
        assertEquals("New frames!", shadowOf(shown.get(0)).getContentText());

        // The notification's PendingIntent must target MainActivity, and launching that activity
        // with it must show the message in an alert dialog.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("New frames!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void messageKeysAndIntentsWithoutAMessage() {
        // A message without a message or default key posts no notification, but the wake lock is
        // still released.
        assertTrue(handle(deliver(new Intent(RECEIVE).putExtra("from", "sender"))).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Here handle is called without deliver, so no wake lock is involved. When both keys are
        // present, the default value is shown rather than message.
        List<Notification> shown = handle(new Intent(RECEIVE).putExtra("message", "second").putExtra("default", "first"));
        assertEquals("first", shadowOf(shown.get(0)).getContentText());
    }
}
