// Stand-in for Firebase JobDispatcher's Trigger (not served by any registry): an execution window in seconds.
package com.firebase.jobdispatcher;

public final class Trigger {
    public final int windowStart;
    public final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) throw new IllegalArgumentException("Bad execution window");
        return new Trigger(windowStart, windowEnd);
    }
}
