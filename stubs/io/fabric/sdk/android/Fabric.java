// Stand-in for Fabric (not served by any registry): with() marks it initialised.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Kit... kits) {
        initialized = true;
    }
}
