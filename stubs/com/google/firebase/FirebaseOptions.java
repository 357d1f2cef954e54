// Stand-in for Firebase's FirebaseOptions (not served by any registry): the options an app is built with.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    /** The host's default options come from its google_app_id string resource; null without one. */
    static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return id == 0 ? null : new FirebaseOptions();
    }

    public static final class Builder {
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
