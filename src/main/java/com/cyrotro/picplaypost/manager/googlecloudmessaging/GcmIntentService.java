/*
 * Turns incoming push messages into a system notification that opens the main screen. The
 * IntentService runs onHandleIntent on its worker thread. That method keeps only ordinary data
 * messages, takes the text from the "default" extra or else the "message" extra, and passes it to
 * sendNotification. sendNotification posts a notification whose tap delivers the text to
 * MainActivity. The wakeful intent from GcmBroadcastReceiver is released at the end of
 * onHandleIntent, whether or not a notification was shown.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final String tag = GcmIntentService.class.getSimpleName();

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    /**
     * Every notification is posted under this single id, so a new message replaces the one already
     * shown instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Extra key under which the message text reaches MainActivity when the user taps the
     * notification.
     */
    public static final String GOOGLE_CLOUD_MESSAGING_NOTIFICATION = "GOOGLE_CLOUD_MESSAGING_NOTIFICATION";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        // Messages whose type is not MESSAGE_TYPE_MESSAGE, such as deleted or send-error notices,
        // fall through here without a notification, and so do messages with an empty extras
        // bundle.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // When both keys are present, "default" wins. A message that carries neither key shows
            // nothing.
            if (extras.containsKey("default")) {
                String message = extras.getString("default");
                sendNotification(message);
            } else if (extras.containsKey("message")) {
                String message = extras.getString("message");
                sendNotification(message);
            }
        }
        // This is the last step on every path, so the wake lock that the receiver took is
        // released; skipping it would keep the device awake.
        GcmBroadcastReceiver.completeWakefulIntent(intent);


    }

    private void sendNotification(String message) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP lets a MainActivity already on top receive the text through onNewIntent
        // instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(GOOGLE_CLOUD_MESSAGING_NOTIFICATION, message);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap always carries the latest message text.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("PicPlayPost")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        builder.setContentIntent(pendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
