// Stand-in for Firebase JobDispatcher's RetryStrategy (not served by any registry).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    final int policy;
    final int initialBackoff;
    final int maximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }
}
