// Stand-in for Firebase JobDispatcher's Job and its builder (not served by any registry).
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final Builder builder;

    private Job(Builder builder) {
        this.builder = builder;
    }

    @Override
    public String getTag() {
        return builder.tag;
    }

    boolean shouldReplaceCurrent() {
        return builder.replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private Trigger trigger;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * These three setters ignore their argument in this stub, unlike JobDispatcher, whose Job
         * keeps each.
         */
        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            if (service == null || tag == null || trigger == null) throw new IllegalStateException("A job needs a service, a tag and a trigger");
            return new Job(this);
        }
    }
}
