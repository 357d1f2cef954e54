// Stand-in for Firebase's InstanceIdResult (not served by any registry): the token of one app.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
