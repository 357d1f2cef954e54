// Stand-in for Firebase's FirebaseApp (not served by any registry): keeps the initialised apps by name.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final Context context;
    private final String name;

    private FirebaseApp(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /** Builds the default app from the host's resources; null when they hold no default options. */
    public static FirebaseApp initializeApp(Context context) {
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        return options == null ? null : initializeApp(context, options, DEFAULT_APP_NAME);
    }

    /**
     * options is ignored in this stub, unlike Firebase, whose app keeps it for getOptions.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), name);
            apps.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (apps) {
            FirebaseApp app = apps.get(name);
            if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            return app;
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getName() {
        return name;
    }
}
