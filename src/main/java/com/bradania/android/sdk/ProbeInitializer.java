/*
 * Sets up the probe side of the SDK: Firebase apps and instance-id token registration, two
 * recurring FirebaseJobDispatcher jobs, Hivex passive positioning, and routing of incoming
 * Firebase messages. Each init step first asks PermissionChecker whether its feature is allowed
 * and returns early if not. The sender id, application id and secondary app name are decoded once
 * when the class loads and are shared by all methods: the first two build the FirebaseOptions for
 * every app created here, and the sender id also filters incoming messages. Apart from
 * getSenderId, each method wraps its work in a try block that reports failures to CrashReporter
 * rather than throwing to the host app.
 */
package com.bradania.android.sdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.hivex.client.Hivex;
import com.hivex.smartposition.SmartPosition;
import com.bradania.android.sdk.Services.ConfigCommandJobService;
import com.bradania.android.sdk.Services.ConnectionChangedJobService;
import com.bradania.android.sdk.Services.ProbeFirebaseMessagingService;
import com.bradania.android.sdk.ssdp.ConfigFetcher;
import com.bradania.android.sdk.speedtest.PermissionChecker;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;
import com.bradania.android.sdk.util.NetworkUtils;

public final class ProbeInitializer {

    /**
     * Decoded once at class load; the same value is the GCM sender id in every FirebaseOptions
     * built here, the only sender dispatchMessage accepts, and what getSenderId returns.
     */
    private static final String senderId = NetworkUtils.decodeBinary("100111 110011 101011 001011 011011 001011 100011 111011 010011 110011 001011 000111");
    /**
     * Application id put into the FirebaseOptions built by initFirebaseApp; decoded at class load
     * like the sender id.
     */
    private static final String applicationId = NetworkUtils.decodeBinary("000011 111011 101011 1000011" +
            " 0100011 000111 000111 100011 1000011 101011 000011 0100011 110011 0100011 010011 1100011" +
            " 010111 0010011 1001011 1111011 0100111 0010011 0111011 1000011 010111 100111 110011" +
            " 101011 001011 011011 001011 100011 111011 010011 110011 001011 000111 010111 100011");
    /**
     * Name of the second FirebaseApp that initConnectionJob reuses or creates for the instance-id
     * lookup, kept apart from the default app.
     */
    private static final String secondaryAppName = NetworkUtils.decodeBinary("1001101 0100101 1000001 0100101 0100001 1001001 0011001 1111101 1010001 0100001 1111001 0100101 0000101");

    /**
     * Creates the default-named app with this SDK's options and returns null on failure, including
     * when a default app already exists, since initializeApp rejects a duplicate name and that
     * exception is caught in initFirebaseApp.
     */
    public static FirebaseApp initDefaultApp(@NonNull Context context) {
        try {
            context = context.getApplicationContext();
            return initFirebaseApp(context, FirebaseApp.DEFAULT_APP_NAME);
        } catch (Exception e) {
            CrashReporter.log(e, context);
            return null;
        }
    }

    /**
     * Registers the decoded application and sender ids under appName; any failure, such as a name
     * already in use, is logged and turned into null, so callers must cope with a null app.
     */
    private static FirebaseApp initFirebaseApp(Context context, String appName) {
        try {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(applicationId)
                    .setGcmSenderId(senderId)
                    .build();
            return FirebaseApp.initializeApp(context, options, appName);
        } catch (Exception e) {
            CrashReporter.log(e, context);
            return null;
        }
    }

    /**
     * Runs only when the Wifi-test permission is granted. The order is: make sure a default
     * Firebase app exists, get or create the secondary app, request its instance-id token
     * asynchronously, then schedule the recurring connection job, which does not wait for the
     * token callback.
     */
    static void initConnectionJob(@NonNull Context context) {
        try {
            context = context.getApplicationContext();

            if (!PermissionChecker.getPermissions(context).getCanWifiTest()){
                Log.d("BRADANIA_SDK_LOG", "ProbeCommands - permission denied! Please, contact us to get more information -> https://www.sdk-provider.example");
                return;
            }

            // initializeApp(context) reads options from the host app's resources and returns null
            // when none are configured; in that case the default app is built from this SDK's
            // options instead.
            FirebaseApp defaultApp = FirebaseApp.initializeApp(context);
            if (defaultApp == null) {
                initFirebaseApp(context, FirebaseApp.DEFAULT_APP_NAME);
            }

            FirebaseApp firebaseApp = null;
            // getInstance throws IllegalStateException when no app has this name yet, the normal
            // case on first run; the exception is logged and the app is then created below.
            try {
                firebaseApp = FirebaseApp.getInstance(secondaryAppName);
            } catch (IllegalStateException e) {
                CrashReporter.log(e, context);
            }
            if (firebaseApp == null) {
                firebaseApp = initFirebaseApp(context, secondaryAppName);
            }

            // Final copy so the anonymous listener can capture the application context.
            final Context appContext = context;

            FirebaseInstanceId
                    .getInstance(firebaseApp)
                    .getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // Compares the fresh token with the one stored last time, stores the
                            // fresh one, then passes the token and whether it changed to
                            // sendRegistrationId; a fresh token equal to the stored one gives
                            // isTokenNew false, any other gives true.
                            try {
                                if (task.getResult() == null) {
                                    return;
                                }
                                String freshToken = task.getResult().getToken();
                                String lastToken = AppPreferences.getInstance(appContext).getLastFcmToken();
                                boolean isTokenNew = !freshToken.contentEquals(lastToken);

                                // Stored before sending, so the next comparison uses this token
                                // even if sendRegistrationId throws.
                                AppPreferences.getInstance(appContext).setLastFcmToken(freshToken);

                                ProbeFirebaseMessagingService.sendRegistrationId(appContext, isTokenNew, freshToken);
                            } catch (Exception e) {
                                CrashReporter.log(e, appContext);
                            }
                        }
                    });


            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context)); // Create a new dispatcher using the Google Play driver.
            // Runs ConnectionChangedJobService repeatedly in a window 300 to 900 seconds out; with
            // replaceCurrent false, calling init again keeps an already scheduled job with this
            // tag instead of resetting its timing.
            Job myJob = dispatcher.newJobBuilder()
                    .setService(ConnectionChangedJobService.class) // the JobService that will be called
                    .setTag("CONNECTION_CHANGED_JOB_SERVICE")        // uniquely identifies the job
                    .setRecurring(true)             // recurring job
                    .setReplaceCurrent(false)       // don't replace similar existing jobs
                    .setLifetime(Lifetime.FOREVER)   // might still be delivered (and re-scheduled) across app / device restarts
                    .setTrigger(Trigger.executionWindow(60 * 5,    // window start after 5 min
                            60 * 15))                              // and 15 min
                    // Retry strategy with backoff border times of 30 sec and 5 min.
                    .setRetryStrategy(dispatcher.newRetryStrategy(1, 30, 60 * 5))
                    .build();

            // mustSchedule throws when scheduling fails, which lands in the outer catch.
            dispatcher.mustSchedule(myJob);

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK-Connection successfully initialized");
        } catch (Throwable e) {
            // Throwable is caught here, so errors as well as exceptions are wrapped and reported
            // instead of reaching the host app.
            CrashReporter.log(new Exception(e), context);
        }
    }

    /**
     * Schedules ConfigCommandJobService only when speed tests are permitted, with the same
     * settings as the connection job except a shorter window of 300 to 400 seconds.
     */
    public static void initConfigJob(@NonNull Context context) {
        try {
            if (!PermissionChecker.getPermissions(context).getCanSpeedTest()){
                Log.d("BRADANIA_SDK_LOG", "ProbeConfig - permission denied! Please, contact us to get more information -> https://www.sdk-provider.example");
                return;
            }

            context = context.getApplicationContext();
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context)); // Create a new dispatcher using the Google Play driver.
            Job probeCommandsJob = dispatcher.newJobBuilder()
                    .setService(ConfigCommandJobService.class) // the JobService that will be called
                    .setTag("CONFIG_COMMAND_JOB_SERVICE")        // uniquely identifies the job
                    .setRecurring(true)             // recurring job
                    .setReplaceCurrent(false)       // don't replace similar existing jobs
                    .setLifetime(Lifetime.FOREVER)    // might still be delivered (and re-scheduled) across app / device restarts
                    .setTrigger(Trigger.executionWindow(60 * 5,    // window start after 5 min
                            400))                                  // and end after 400 sec
                    .setRetryStrategy(dispatcher.newRetryStrategy(1, 30, 60 * 5)) //backoff border times (30 sec and 5min)
                    .build();

            dispatcher.mustSchedule(probeCommandsJob);

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK-Config successfully initialized");
        } catch (Exception e) {
            CrashReporter.log(e, context);
        }
    }

    /**
     * Returns at once; each call starts a new plain thread running ConfigFetcher.fetch, so calls
     * can overlap, and exceptions thrown inside run are outside this try block.
     */
    public static void runConfigTestAsync(@NonNull final Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ConfigFetcher().fetch(context);
                }
            }).start();
        } catch (Exception e) {
            CrashReporter.log(e, context);
        }
    }

    /**
     * Forwards a message to ProbeFirebaseMessagingService only when its sender equals the decoded
     * sender id; messages with no sender or another sender are dropped silently, so the host app
     * may pass all its messages here.
     */
    static void dispatchMessage(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getFrom() == null) {
                return;
            }
            if (!senderId.contentEquals(remoteMessage.getFrom())) {
                return;
            }
            new ProbeFirebaseMessagingService(context).onMessageReceived(remoteMessage);
        } catch (Exception e) {
            CrashReporter.log(e, context);
        }
    }

    static String getSenderId() {
        return senderId;
    }

    /**
     * Starts Hivex only when location permission is granted; init must come first, and the passive
     * mode is set before start so the client runs in that mode from the beginning.
     */
    static void initHivex(@NonNull Context context) {
        try {
            if (!PermissionChecker.getPermissions(context).getCanLocation()) {
                return;
            }

            Hivex.init(context);
            Hivex.client().setPositionMode(SmartPosition.Mode.PASSIVE);
            Hivex.start();

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK-Hivex successfully initialized");
        } catch (Exception e) {
            CrashReporter.log(e, context);
        }
    }
}
