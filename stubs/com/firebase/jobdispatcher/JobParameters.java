// Stand-in for Firebase JobDispatcher's JobParameters (not served by any registry).
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
