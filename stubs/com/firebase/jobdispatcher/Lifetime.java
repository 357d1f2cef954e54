// Stand-in for Firebase JobDispatcher's Lifetime (not served by any registry).
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;
}
