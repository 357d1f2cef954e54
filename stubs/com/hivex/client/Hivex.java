// Stand-in for the Hivex positioning client (not served by any registry): a plain stand-in that lets the
// probe's start run; it positions nothing.
package com.hivex.client;

import android.content.Context;

import com.hivex.smartposition.SmartPosition;

public class Hivex {
    private static Hivex client;

    public static synchronized void init(Context context) {
        if (client == null) client = new Hivex();
    }

    public static synchronized Hivex client() {
        if (client == null) throw new IllegalStateException("Hivex.init must be called first");
        return client;
    }

    public static void start() {
        client();
    }

    public void setPositionMode(SmartPosition.Mode mode) {
    }
}
