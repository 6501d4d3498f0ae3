/*
 * Registers the device for push messages once per app version and publishes the token to Amazon
 * SNS as a platform endpoint. register first checks Google Play services. It then compares the
 * token and version code stored in the "google_cloud_messaging" preferences with the current
 * build. Only when the token is empty or the version differs does it start a background task. That
 * task gets a token from GCM, creates the SNS endpoint through sendRegistrationIdToBackend, and
 * then records the token and version with saveData. A failure before saveData leaves the stored
 * values unchanged, so the next register call tries again.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

import timber.log.Timber;

public class GcmManager {

    /**
     * Public preference file and key, so other code can read the stored token.
     */
    public static final String PREFERENCES_NAME = "google_cloud_messaging";
    public static final String TOKEN = "token";

    private final String tag = GcmManager.class.getSimpleName();

    Context context;
    private final String APP_VERSION = "APP_VERSION";

    public GcmManager(Context context) {
        super();
        Timber.tag(tag);
        this.context = context;
    }

    public void register() {
        if (checkPlayServices()) {

            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Restore preferences
            String registrationId = preferences.getString(TOKEN, "");
            int existingVersion = preferences.getInt(APP_VERSION, 0);
            int currentVersion = getApplicationVersion();

            // Example: a stored version of 12 and a current version of 13 force a new registration
            // even though a token exists. A never-saved token reads back as the empty default and
            // also triggers one.
            if (registrationId.length() <= 0 || existingVersion != currentVersion) {
                // gcm.register and the SNS call both block on the network, so they run on an
                // AsyncTask thread. The returned result is always null and onPostExecute does
                // nothing with it.
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {

                        try {
                            String regid = "";
                            String GOOGLE_CLOUD_MESSAGING_SENDER_ID = "YOUR_GCM_SENDER_ID";
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                            // Blocks until GCM answers. On failure it throws, the catch below logs
                            // the exception, and nothing is saved.
                            regid = gcm.register(GOOGLE_CLOUD_MESSAGING_SENDER_ID);

                            if (regid != null) {
                                // Send the registration ID to server and persist the data
                                sendRegistrationIdToBackend(regid);
                                // Runs only after the endpoint call returns. If SNS throws, the
                                // token is not stored and the next register repeats the whole
                                // registration.
                                saveData(regid);
                            }

                        } catch (Exception e) {
                            Timber.e(e, "Exception @Registration");
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(String result) {}

                }.execute(null, null, null);

            }
        }
    }

    /**
     * Builds a comma-separated description of the device and creates an SNS platform endpoint for
     * the token. The endpoint is created with Cognito identity credentials in the US_EAST_1
     * region. This is a synchronous network call, so it must not run on the main thread.
     */
    final void sendRegistrationIdToBackend(String regid) {

        String phoneType = "Phone";

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices with no telephony radio are labelled "Tablet"; all other devices keep "Phone".
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneType = "Tablet";
        }

        String language = Locale.getDefault().getLanguage();
        String osVersion = Build.VERSION.RELEASE;
        String shortOsVersion = osVersion;
        // Keeps the first three characters of the release string. Example: "4.4.2" becomes "4.4",
        // while "5.0" stays as it is.
        if(osVersion.length() > 3) {
            shortOsVersion = osVersion.substring(0,3);
        }
        // Device description stored as the endpoint's custom user data
        String userData = language+","+Build.MANUFACTURER+"("+Build.MODEL+")-"+phoneType+",OS:"+ shortOsVersion+",OS:"+ osVersion+","+context.getResources().getConfiguration().locale.getCountry();

        // The endpoint request carries the token plus the description built above, for example
        // "en,Maker(Model)-Phone,OS:4.4,OS:4.4.2,US".
        CreatePlatformEndpointRequest endPointRequest = new CreatePlatformEndpointRequest();
        endPointRequest.setCustomUserData(userData);
        endPointRequest.setToken(regid);
        endPointRequest.setPlatformApplicationArn("YOUR_SNS_PLATFORM_APPLICATION_ARN");

        //Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.US_EAST_1);
        AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);

        // The endpoint result is converted to a string and dropped. Any exception from this call
        // propagates to the catch in register's task.
        snsClient.createPlatformEndpoint(endPointRequest).toString();
    }

    /**
     * Returns the installed versionCode. If the lookup throws, it logs and returns 0.
     */
    private int getApplicationVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            Timber.e("Could not get package name: " + e);
        }
        return 0;
    }

    final void saveData(String registrationId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TOKEN, registrationId);
        editor.putInt(APP_VERSION, getApplicationVersion());
        // commit writes synchronously. saveData is called from the background task, so this does
        // not block the UI.
        editor.commit();
    }

    /**
     * Returns true only when Play services reports SUCCESS. Any other status is logged and
     * registration is skipped.
     */
    private boolean checkPlayServices() {
        boolean flag = false;
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Timber.e("This device is not supported. Please install Google Play Service APK");
        } else {
            flag = true;
        }
        return flag;
    }
}
