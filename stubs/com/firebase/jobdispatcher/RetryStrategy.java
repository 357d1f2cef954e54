// Stand-in for Firebase JobDispatcher's RetryStrategy (not served by any registry).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    RetryStrategy() {
    }
}
