/*
 * Wraps one shared Volley request queue and the SDK's calls to its backend: fetching the server
 * list, picking the server with the lowest ping, optionally filling in that server's location from
 * a plain-text trace endpoint, and posting a finished test result. Every network method takes an
 * awaitCallback flag. When it is true, the method enqueues the request and returns at once. When
 * it is false, the method adds the request with a RequestFuture, blocks the calling thread for up
 * to 5 or 10 seconds, and then runs the same listeners inline. Server lookups report back through
 * ResultCallback.onResult with either a Server or an error String, while result uploads report
 * through SpeedTestManager.getUserInfo().
 */
package com.bradania.android.sdk.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.speedtest.PermissionChecker;
import com.bradania.android.sdk.speedtest.SpeedTestManager;
import com.bradania.android.sdk.api.model.ClientLicense;
import com.bradania.android.sdk.api.model.ClientNetworkInfo;
import com.bradania.android.sdk.api.model.MobileTestWrapper;
import com.bradania.android.sdk.api.model.ResultCallback;
import com.bradania.android.sdk.api.model.SpeedTestPayload;
import com.bradania.android.sdk.api.model.UserInfoRequest;
import com.bradania.android.sdk.api.model.UserObjectWrapper;
import com.bradania.android.sdk.util.AppPreferences;
import com.bradania.android.sdk.util.CrashReporter;
import com.bradania.android.sdk.util.Pinger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    /**
     * Lazily created singleton; only the Context from the first getInstance call is ever kept.
     */
    private static RequestManager mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Static, so it outlives any one instance; the queue itself is built from its application
     * context.
     */
    private static Context mCtx;

    private RequestManager(Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls cannot build two queues; the context argument is
     * ignored once the instance exists.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestManager(context);
        }
        return mInstance;
    }

    /**
     * Built from the application context so the long-lived queue does not hold on to the Context
     * it was given.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }


    public <T> void addToRequestQueue(Request<T> req) {
        // A max retry count of -1 means Volley makes a single attempt and never retries, with a
        // 60-second timeout for that attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, -1, 1f));
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, int timeout_ms, int retryCount) {
        // retryCount is the total number of attempts, since Volley's max-retries value excludes
        // the first try. For example, 2500 ms and 3 gives maxNumRetries 2, so three attempts are
        // made. A backoff multiplier of 1 doubles the timeout on each retry: 2500, then 5000, then
        // 10000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(timeout_ms, retryCount - 1, 1f));
        getRequestQueue().add(req);
    }

    /**
     * Pings each server one after another on the calling thread, so the time taken grows with the
     * list length. An empty list returns null. The first server is always taken even if its ping
     * failed. For example, pings of -1, 40 and 30 pick the first, then the second, then the third,
     * which is returned.
     */
    public static Server pickBestServer(List<Server> servers) {
        int minPing = -1;
        Server best = null;
        int ping;
        for (Server s : servers) {
            ping = Pinger.ping(s.Domain, 3, 1, 0.3);

            // A server that did not answer (-1) never replaces one already picked.
            if (ping == -1 && best != null) continue;
            // The strict comparison means a tie keeps the server seen earlier.
            if (minPing != -1 && ping >= minPing) continue;

            minPing = ping;
            best = s;
        }
        return best;
    }

    public static void getServers(final Context context, final ResultCallback callback, final boolean awaitCallback) {
        // A mode of 0 is rejected with a message before any request is built.
        if (PermissionChecker.speedTestMode == 0) {
            callback.onResult("Wrong clientId. Please, contact us to get more information.");
            return;
        }
        String url = "https://www.speedcheckerapi.com/Servers.svc/json/GetServers";

        // Stays null if the JSON conversion below throws, and that null is then handed to the
        // request as its body.
        JSONObject requestBody = null;
        try {

            ClientLicense clientLicense = new ClientLicense(PermissionChecker.speedTestMode);
            ClientNetworkInfo clientNetworkInfo = new ClientNetworkInfo(context);

            Gson gson = new Gson();
            UserObjectWrapper userObjectWrapper = new UserObjectWrapper(
                    new UserInfoRequest(
                            AppPreferences.getInstance(context).getUserId(),
                            clientLicense,
                            clientNetworkInfo
                    )
            );

            // Gson output is re-parsed into an org.json object because the request classes used
            // here take a JSONObject body.
            String json = gson.toJson(userObjectWrapper);
            requestBody = new JSONObject(json);
        } catch (JSONException ignore) {
        }

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                callback.onResult("Error: " + e.getMessage());
            }
        };

        // Shared by both modes. It parses the array into Server objects and picks the fastest one.
        // Servers whose domain contains the string tested below are finished by fetchLocation,
        // which makes the callback itself. Any other result goes straight to the callback.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                String json = response.toString();
                Gson gson = new Gson();
                List<Server> servers = gson.fromJson(json, new TypeToken<List<Server>>() {
                }.getType());
                if (servers.size() > 0) {

                    Server server = pickBestServer(servers);

                    if (server != null && server.Domain.contains("loadingtest.com"))
                        fetchLocation(context, server, callback, awaitCallback);
                    else if (server != null)
                        callback.onResult(server);
                    else
                        callback.onResult("Server == null");
                } else
                    callback.onResult("Empty server list");
            }
        };
        if (awaitCallback) {

            // Volley answers on the main thread, and picking the best server pings each one, so
            // that work moves to a thread of its own.
            ApiRequest<JSONArray> request = new ApiRequest<JSONArray>(Request.Method.POST, url, requestBody, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            responseListener.onResponse(response);
                        }
                    }).start();
                }
            }, errorListener);
            // Asynchronous path: up to three attempts starting at 2.5 seconds each.
            RequestManager.getInstance(context.getApplicationContext()).addToRequestQueue(request, 2500, 3);

        } else {

            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            ApiRequest<JSONArray> request = new ApiRequest<JSONArray>(Request.Method.POST, url, requestBody, future, future);
            // Added straight to the queue, so it skips the retry policies that addToRequestQueue
            // sets.
            RequestManager.getInstance(context.getApplicationContext()).getRequestQueue().add(request);

            try {

                // After the wait, the listener, including all the pinging, runs on this caller's
                // thread.
                JSONArray response = future.get(5, TimeUnit.SECONDS); // this will block
                responseListener.onResponse(response);

            } catch (InterruptedException e) {

                // Each failure kind is wrapped in a VolleyError, so the callback always receives a
                // single "Error: ..." string.
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (ExecutionException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            } catch (TimeoutException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            }
        }
    }

    /**
     * Reads a key=value trace text and writes the city, country name and country code into the
     * given server's Location. Because it changes that object in place, the caller's Server
     * reference carries the result. Success hands the same server to the callback; any failure
     * hands it a String.
     */
    public static void fetchLocation(final Context context, final Server server, final ResultCallback callback, final boolean awaitCallback) {
        String url = "https://uk.loadingtest.com/cdn-cgi/trace";
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Map<String, String> map = new HashMap<>();
                    // Accepts both \n and \r\n line endings.
                    String[] lines = response.split("\\r?\\n");
                    for (String line : lines) {
                        // Lines with no '=' or with more than one '=' split into a length other
                        // than 2 and are dropped. For example, "colo=ABC" yields the key "colo"
                        // and the value "ABC".
                        String[] keyValue = line.split("=");
                        if (keyValue.length == 2) {
                            map.put(keyValue[0], keyValue[1]);
                        }
                    }
                    // Only the "colo" code is used; it is looked up in AirportCityMap for both the
                    // city and the country code.
                    String cityCode = map.get("colo");
                    if (cityCode != null) {
                        server.Location.City = AirportCityMap.cities.get(cityCode);
                        String countryCode = AirportCityMap.countries.get(cityCode);
                        // If the country lookup yields null, the Locale constructor throws a
                        // NullPointerException, which the catch below turns into a callback
                        // message.
                        Locale loc = new Locale("", countryCode);
                        // The country name is always rendered in English, whatever the device
                        // locale.
                        server.Location.Country = loc.getDisplayCountry(new Locale("en"));
                        server.Location.CountryCode = countryCode;
                        callback.onResult(server);
                    } else {
                        callback.onResult("Cloudflare cityCode == null");
                    }
                } catch (Exception e) {
                    callback.onResult(e.getMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                callback.onResult("Error: " + e.getMessage());
            }
        };

        if (awaitCallback) {

            StringRequest requestString = new StringRequest(url, responseListener, errorListener);
            // Same retry settings as the server-list request: three attempts starting at 2.5
            // seconds.
            RequestManager.getInstance(context.getApplicationContext()).addToRequestQueue(requestString, 2500, 3);

        } else {

            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest request = new StringRequest(Request.Method.GET, url, future, future);
            RequestManager.getInstance(context.getApplicationContext()).getRequestQueue().add(request);

            try {

                // Blocks for up to 5 seconds, then parses on this thread.
                String response = future.get(5, TimeUnit.SECONDS); // this will block
                responseListener.onResponse(response);

            } catch (InterruptedException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            } catch (ExecutionException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            } catch (TimeoutException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            }
        }
    }

    /**
     * Posts a finished result together with the device's location fix and VPN state. It then
     * reports the IP address and provider title from the reply to the registered user-info
     * listener, if one exists.
     */
    public static void sendTestResult(final Context context, SpeedTestResult result, boolean awaitCallback) {
        String url = "https://www.speedcheckerapi.com/TakenTests.svc/json/SaveMobileTakenTest";

        JSONObject requestBody = null;
        try {

            Gson gson = new Gson();

            MobileTestWrapper mobileTestWrapper = new MobileTestWrapper(
                    new SpeedTestPayload(
                            context,
                            AppPreferences.getInstance(context).getUserId(),
                            new ClientNetworkInfo(
                                    context,
                                    result.getLatitude().floatValue(),
                                    result.getLongitude().floatValue(),
                                    result.getAccuracy()
                            ),
                            result.getServer(),
                            result,
                            RequestManager.isVpnConnected()
                    )
            );

            String json = gson.toJson(mobileTestWrapper);
            requestBody = new JSONObject(json);
        } catch (JSONException e) {
            // The failure is logged and the request is still sent, with a null body.
            CrashReporter.log(e, context);
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The "-" defaults reach the listener when any key in the nested reply is missing,
                // while the error path below passes nulls, so the two cases can be told apart.
                String ip = "-";
                String provider = "-";
                try {
                    ip = response.getJSONObject("SaveMobileTakenTestResult").getJSONObject("User").getJSONObject("Location").getString("IPAddress");
                    provider = response.getJSONObject("SaveMobileTakenTestResult").getJSONObject("Provider").getString("Title");
                } catch (Exception ignore) {
                } finally {
                    // Sits in finally so the listener hears back even when parsing throws.
                    if (SpeedTestManager.getUserInfo() != null)
                        SpeedTestManager.getUserInfo().getUserInfoCallback(ip, provider);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {

                if (SpeedTestManager.getUserInfo() != null)
                    SpeedTestManager.getUserInfo().getUserInfoCallback(null, null);
            }
        };

        if (awaitCallback) {

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    requestBody,
                    responseListener, errorListener);
            // Uses the single-attempt, 60-second policy.
            RequestManager.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);

        } else {

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, future, future);

            RequestManager.getInstance(context.getApplicationContext()).getRequestQueue().add(request);

            try {

                // Waits longer here than in the server lookups: up to 10 seconds.
                JSONObject response = future.get(10, TimeUnit.SECONDS); // this will block
                responseListener.onResponse(response);

            } catch (InterruptedException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            } catch (ExecutionException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            } catch (TimeoutException e) {

                errorListener.onErrorResponse(new VolleyError(e));

            }
        }
    }

    // Returns 1 if an active tun0/ppp0 interface is found, 0 if none, -1 on error.
    public static int isVpnConnected() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Interfaces that are down or have no addresses are skipped, so an idle tunnel
                // device does not count.
                if (intf.isUp() && intf.getInterfaceAddresses().size() != 0) {
                    // A substring match, so names such as "tun01" also count as a VPN.
                    if (intf.getName().contains("tun0")
                            || intf.getName().contains("ppp0")) {
                        return 1;
                    }
                }
            }
            return 0;
        } catch (final SocketException e) {
            return -1;
        }
    }
}
