// Stand-in for Firebase Performance's FirebasePerfUrlConnection (not served by any registry): no tracing,
// the connection is handed back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
