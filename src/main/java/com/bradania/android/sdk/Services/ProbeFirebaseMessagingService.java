/*
 * Forwards each received push message to ProbeInitializer.runConfigTestAsync, using the context
 * given at construction, and registers the messaging token with a server. sendRegistrationId posts
 * on a new thread, so the caller never waits on the network, and its stored login time decides
 * whether a later call posts again.
 */
package com.bradania.android.sdk.Services;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.ProbeInitializer;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles the push messages that ProbeInitializer accepts, and registers the SDK's token.
 */
public class ProbeFirebaseMessagingService {

    private static final String registrationUrl = "https://probe-register.example/sdk/register";

    private final Context context;

    public ProbeFirebaseMessagingService(Context context) {
        this.context = context;
    }

    /**
     * A message from the SDK's sender asks for a new config.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ProbeInitializer.runConfigTestAsync(context);
    }

    /**
     * Posts the token, off the calling thread, when it is new or no probe login is recorded yet.
     */
    public static void sendRegistrationId(final Context context, boolean isTokenNew, final String token) {
        final AppPreferences preferences = AppPreferences.getInstance(context);
        // Skips only when the token is unchanged and an earlier post has succeeded; a login time
        // of 0 means none has, so even an old token is sent again.
        if (!isTokenNew && preferences.getLastProbeLogin() != 0) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("Token", token);
                    body.put("UniqueID", preferences.getUniqueId());
                    body.put("PackageName", context.getPackageName());

                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(registrationUrl).openConnection());
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);

                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // The body is the JSON text written as UTF-8 bytes.
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();

                    // Only HTTP 200 records the login time; any other code leaves it as it was, so
                    // a failed registration is tried again on the next call.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        preferences.setLastProbeLogin(System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    // Errors are logged, not thrown, since nothing on this thread could catch
                    // them, and the finally block disconnects after success or failure alike.
                    CrashReporter.log(e, context);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }
}
