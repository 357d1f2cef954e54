// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (not served by any registry).
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * policy is ignored here; JobDispatcher builds its strategy from it.
     */
    public RetryStrategy newRetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        if (initialBackoff < 0 || maximumBackoff < initialBackoff) throw new IllegalArgumentException("Bad backoff");
        return new RetryStrategy();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
