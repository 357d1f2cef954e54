// Stand-in for the Hivex positioning client (not served by any registry): keeps its position mode and
// whether it was started.
package com.hivex.client;

import android.content.Context;

import com.hivex.smartposition.SmartPosition;

public class Hivex {
    private static Hivex client;

    private SmartPosition.Mode positionMode;
    private boolean started;

    public static synchronized void init(Context context) {
        if (client == null) client = new Hivex();
    }

    public static synchronized Hivex client() {
        if (client == null) throw new IllegalStateException("Hivex.init must be called first");
        return client;
    }

    public static void start() {
        client().started = true;
    }

    public void setPositionMode(SmartPosition.Mode mode) {
        positionMode = mode;
    }

    public SmartPosition.Mode getPositionMode() {
        return positionMode;
    }

    public boolean isStarted() {
        return started;
    }
}
