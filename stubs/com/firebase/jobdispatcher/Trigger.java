// Stand-in for Firebase JobDispatcher's Trigger (not served by any registry): an execution window in seconds.
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) throw new IllegalArgumentException("Bad execution window");
        return new Trigger();
    }
}
