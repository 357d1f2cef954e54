// Stand-in for Firebase's FirebaseInstanceId (not served by any registry): a token made for an app and
// kept for the install in the host's private preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        if (app == null) throw new NullPointerException("FirebaseApp is null");
        return new FirebaseInstanceId(app);
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String key = "token|" + app.getName();
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
