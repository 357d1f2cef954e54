// Stand-in for Crashlytics (not served by any registry): a reported exception goes to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
