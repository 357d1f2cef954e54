/*
 * Builds the config URL with the install's unique ID and package name as query parameters and GETs
 * it. A 200 body is parsed with Gson into SdkConfig and saved with the request time; a 404 clears
 * the saved config and saves its own timestamp; other codes and errors change nothing.
 */
package com.bradania.android.sdk.ssdp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.bradania.android.sdk.model.geofence.SdkConfig;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches this install's SdkConfig and keeps it in AppPreferences. Runs on the calling thread.
 */
public class ConfigFetcher {

    private static final String configUrl = "https://probe-config.example/sdk/config";

    public void fetch(Context context) {
        HttpURLConnection connection = null;
        AppPreferences preferences = AppPreferences.getInstance(context);
        try {
            // Uri.Builder encodes the query values, so IDs with spaces or symbols reach the server
            // intact.
            String url = Uri.parse(configUrl).buildUpon()
                    .appendQueryParameter("UniqueID", preferences.getUniqueId())
                    .appendQueryParameter("PackageName", context.getPackageName())
                    .build().toString();
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // readLine drops line breaks, so the lines are joined without them; JSON needs
                // none between tokens.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
                // An empty body makes Gson return null, which is passed on as the config;
                // malformed JSON throws, and nothing is saved.
                preferences.setGeofenceConfig(new Gson().fromJson(body.toString(), SdkConfig.class));
                // Set only after the config was saved, so a failed parse leaves the last request
                // time unchanged.
                preferences.setConfigLastRequestTime(System.currentTimeMillis());
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // No config for this install: drop the stored one
                preferences.clearGeofenceConfig();
                preferences.setConfigNotFoundLastTimestamp(System.currentTimeMillis());
            }
        } catch (Exception e) {
            CrashReporter.log(e, context);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
