// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served by any registry): the jobs it has
// scheduled, by tag, for this process.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GooglePlayDriver {
    public static final Map<String, Job> SCHEDULED = new ConcurrentHashMap<>();

    public GooglePlayDriver(Context context) {
    }

    void schedule(Job job) {
        if (job.shouldReplaceCurrent()) SCHEDULED.put(job.getTag(), job);
        else SCHEDULED.putIfAbsent(job.getTag(), job);
    }
}
