// Stand-in for Firebase's RemoteMessage (not served by any registry): a push message as a host builds it,
// from a Bundle whose "from" key names the sender.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }
}
