/*
 * Sends caught exceptions to Crashlytics through Fabric. Fabric is started on demand when a
 * Context is supplied; without one, the report is dropped.
 */
package com.bradania.android.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashReporter {
    /**
     * Built once when the class loads, so the date in the file name is the date of that load.
     */
    private static File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LOG_ProbeLib_4.2.16_" + Build.MODEL + "_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");

    public static Listener listener = null;

    /**
     * Without a Context, this logs only if Fabric has already been started somewhere else.
     */
    public static void log(Exception err) {
        log(err, null);
    }

    /**
     * Any failure inside, including during Fabric setup, is swallowed, so reporting never throws
     * into the caller.
     */
    public static void log(Exception err, Context context) {
        try {
            // If Fabric is not initialized and context is null, don't initialize it
            if (!Fabric.isInitialized() && context == null) return;

            // Initialize Fabric if was not initialized before
            if (!Fabric.isInitialized() && context != null) Fabric.with(context, new Kit[]{new Crashlytics()});

            // Log exception
            Crashlytics.logException(err);
        } catch (Throwable ignored) { }
    }

    public interface Listener {
    }
}
