/*
 * Measures page-load performance in an off-screen WebView and reports it by local broadcast.
 * startProbe reads options from an Intent, then on the main thread builds and sizes the view,
 * installs a JavaScript bridge and a client, and loads the URL. As resources load, the client adds
 * URLs, hosts and errors to shared synchronized collections. When the requested page finishes, the
 * client injects script that reads navigation timing and calls SetResult on a bridge thread;
 * SetResult adds the total time and the collected data and broadcasts everything. A separate
 * thread can sample app traffic counters for getTopSpeedAverage until stopTrafficMonitoring clears
 * its flag.
 */
package com.bradania.android.sdk.diagnostics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradania.android.sdk.util.CrashReporter;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WebViewProbe {
    private final String logTag = "ProbeWebView";

    /**
     * Static, so it holds the default user agent captured by the latest startProbe, taken before
     * any custom agent is applied. Every result broadcast sends this value.
     */
    public static String userAgent = "";

    private WebView webView;
    /**
     * Starts as the requested URL. onPageStarted appends "<URL>" plus each started URL, so this
     * becomes the chain that onPageFinished matches against.
     */
    private String url = null;
    /**
     * Filled on the main thread and read on the bridge thread, so each is synchronized.
     */
    private Set<String> domains = Collections.synchronizedSet(new HashSet<String>());
    private List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    private List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Parallel lists filled by the traffic thread, one entry per interval: index i holds the bytes
     * moved and the milliseconds that interval actually took. They must stay the same length.
     */
    private List<Long> transferredBytes = new ArrayList<>();
    private List<Long> sampleDurations = new ArrayList<>();
    public int afterFrameLoadTimeout;

    /**
     * Loop flag for the sampling thread. It is static, so stopTrafficMonitoring on any instance
     * stops every running sampler.
     */
    private static boolean trafficMonitoring = false;
    /**
     * Set just before loadUrl; SetResult reports fullyLoaded as the milliseconds since this
     * moment.
     */
    private long startTime = 0;     //in ms
    private boolean collectErrors = false;
    private boolean collectDomains = false;
    private boolean collectUrls = false;

    /**
     * Stamped by every client callback with the time of the most recent WebView activity.
     */
    private long lastLoadTime = 0;

    private Context context;
    private Intent intent;

 
    /**
     * Reads its options from the intent with these defaults: cache false, ignoreCertificateErrors
     * true, browserErrors true, getDomains and getURLs false, size 720x1280. Collections are reset
     * on the calling thread. Creating the WebView has to happen on the main looper, so that work
     * is posted, and this method returns before loading starts.
     */
    public void startProbe(final Context context,
                           final Intent intent) {


        this.context = context;
        this.intent = intent;

        this.url = this.intent.getStringExtra("url");
        final String customUserAgent = this.intent.getStringExtra("userAgent");
        final boolean cache = this.intent.getBooleanExtra("cache", false);
        final boolean ignoreCertificateErrors = this.intent.getBooleanExtra("ignoreCertificateErrors", true);

        this.collectErrors = this.intent.getBooleanExtra("browserErrors", true);
        this.collectDomains = this.intent.getBooleanExtra("getDomains", false);
        this.collectUrls = this.intent.getBooleanExtra("getURLs", false);
        final int width = this.intent.getIntExtra("width", 720);
        final int height = this.intent.getIntExtra("height", 1280);
        this.afterFrameLoadTimeout = this.intent.getIntExtra("afterFrameLoadTimeout", 0);


        // Clearing means a reused instance does not mix data from an earlier page into this
        // result. The two sample lists are cleared together so their indexes stay aligned.
        this.domains.clear();
        this.urls.clear();
        this.errors.clear();
        this.transferredBytes.clear();
        this.sampleDurations.clear();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(context);
                // The argument decides whether disk files are removed too; with cache=false only
                // the in-memory cache is cleared.
                webView.clearCache(cache);
                webView.setDrawingCacheEnabled(true);
                // The view has no parent layout, so it is measured and laid out by hand to give
                // the page bounds of width by height.
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.getSettings().setJavaScriptEnabled(true);


                // lets the page script report its timing results back; below API 17 page script
                // could reach any method through the bridge by reflection, so it is added from 17
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webView.addJavascriptInterface(new JsBridge(), "SPEEDCHECKEROBJECT");
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Lets page media start without a tap, since no one touches this off-screen
                    // view.
                    webView.getSettings().setMediaPlaybackRequiresUserGesture( false );
                }

                // remember the default user agent before a custom one is applied
                WebViewProbe.userAgent = webView.getSettings().getUserAgentString();
                // A custom agent is applied only when the intent carries one; otherwise the page
                // sees the default captured above.
                if (customUserAgent != null) webView.getSettings().setUserAgentString(customUserAgent);
                webView.setWebViewClient(new ProbeWebViewClient(ignoreCertificateErrors));


                // The clock starts right before loadUrl, so fullyLoaded covers the whole
                // navigation.
                startTime = System.currentTimeMillis();
                webView.loadUrl(url);

            }
        });
    }

    /**
     * Starts a background thread that loops until the flag is cleared. Each pass reads the app
     * UID's received-plus-sent byte total, sleeps for delay ms, reads the total again and records
     * the difference with the elapsed time. The counters are per app, so traffic from any other
     * part of the app is included. The elapsed time is measured rather than taken as delay, so a
     * stretched sleep still gives the right rate.
     */
    void startTrafficMonitoring(final int delay) {
        trafficMonitoring = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int uid = android.os.Process.myUid();
                    while (trafficMonitoring) {
                        long prevTraffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        long startTime = System.currentTimeMillis();
                        try {
                            Thread.sleep(delay); // interval between readings
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Holds received plus sent bytes for this interval.
                        long receivedBytes = (TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)) - prevTraffic;

                        sampleDurations.add(System.currentTimeMillis() - startTime);
                        transferredBytes.add(receivedBytes);
                    }

                } catch(Throwable t) {
                    CrashReporter.log(new Exception(t));
                }
            }
        }).start();
    }



    /**
     * Only clears the flag. The thread finishes its current sleep and records one last sample, so
     * the lists can grow by one entry after this returns.
     */
    void stopTrafficMonitoring() {
        trafficMonitoring = false;
    }

    /**
     * Averages the fastest top samples in Mbit/s: bytes*8 divided by ms gives kbit/s, and dividing
     * by 1000 gives Mbit/s. For example, 1,250,000 bytes in 1000 ms gives 10,000,000 bits / 1000 /
     * 1000 = 10.0. Samples with zero bytes or zero duration are dropped. Returns null if nothing
     * is left, if top is 0 or less, or on an exception.
     */
    Float getTopSpeedAverage(int top) {
        try {
            int counter = 0;
            float speedTop = 0;
            long timeDiff = 0, bytesRead = 0;
            ArrayList<Float> speedList = new ArrayList<Float>();

            for (int i = 0; i < transferredBytes.size(); i++) {
                bytesRead = transferredBytes.get(i);
                timeDiff = sampleDurations.get(i);
                if (bytesRead != 0 && timeDiff != 0) {
                    speedList.add(bytesRead * 8.0f / timeDiff / 1000.0f);
                }
            }
            // Sorting in descending order puts the fastest samples first. If there are fewer
            // samples than top, all of them are averaged.
            Collections.sort(speedList, Collections.reverseOrder());
            for (int i = 0; i < speedList.size() && i < top; i++) {
                speedTop += speedList.get(i);
                counter++;
            }

            if (speedTop == 0 || counter == 0) return null;
            return speedTop / counter;
        } catch (Exception e) {
            CrashReporter.log(e);
            return null;
        }
    }


    /**
     * Posted to the main thread because the WebView must be destroyed on the thread that created
     * it. Afterwards webView is null, so executeJavascript returns early.
     */
    void destroyWebView() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView = null;
            }
        });
    }


    /**
     * Runs script in the current page by loading a javascript: URL on the main thread. Null or
     * empty code is ignored, and so is a call made before the posted creation in startProbe has
     * run, because webView is still null then.
     */
    void executeJavascript(final String jsCode) {
        if ((jsCode == null) || jsCode.isEmpty() || (webView == null)) return;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl( "javascript:" + jsCode);}
        });
    }


    final class JsBridge {
        public JsBridge() {}

        /**
         * Resolves each host to all of its addresses with blocking lookups. Entries take the form
         * domain:addr1,addr2 and are joined by "#". A host that fails to resolve adds "#" plus its
         * bare name. Order follows the set's iteration. For example, host a with addresses x and y
         * and an unresolvable host b give "a:x,y#b".
         */
        public String resolveDomains(HashSet<String> domainList) {
            String result = "";
            try {
                for (String domain : domainList) {
                    try {

                        InetAddress[] ips = InetAddress.getAllByName(domain);
                        String ipList = "";
                        for (int i = 0; i < ips.length; i++) {
                            ipList += ips[i].getHostAddress();
                            if (i < ips.length-1) ipList += ",";
                        }
                        result += (result.isEmpty() ? "" : "#") + domain + ":" + ipList;
                    } catch (Exception e) {
                        result += "#" + domain;
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }


        /**
         * Receives the |key=value timing string from page script and appends fullyLoaded.
         * Depending on the options, it then appends the errors joined by "^" (only if there are
         * any), "|domains=" with the resolved hosts, and "|urls=" with the URLs joined by "§".
         * Each collection is read inside its own lock because the client keeps adding to it on the
         * main thread. Domains are copied first, so the slow lookups run outside the lock and off
         * the main thread.
         */
        @JavascriptInterface
        public void SetResult(String result) {
            result += "|fullyLoaded=" + (System.currentTimeMillis() - startTime);
            String errorsStr = "";
            if (collectErrors) {
                synchronized (errors) {
                    errorsStr = (errors.size() > 0) ? "|errors=" + TextUtils.join("^", errors) : "";
                }
            }
            String domainsStr = "";
            if (collectDomains) {
                HashSet<String> domainsCopy;
                synchronized (domains) {
                    domainsCopy = new HashSet<>(domains);
                }
                domainsStr = "|domains=" + resolveDomains(domainsCopy);
            }
            String urlsStr = "";
            if (collectUrls) {
                synchronized (urls) {
                    urlsStr = "|urls=" + TextUtils.join("\u00a7", urls);
                }
            }

            sendResultBroadcast(result, errorsStr, domainsStr, urlsStr);
        }

        /**
         * Sends action Probe.PAGELOAD within the process through LocalBroadcastManager, with the
         * extras result, userAgent, errors, domains and urls. Each fragment already carries its
         * "|key=" prefix or is empty. Exceptions are dropped.
         */
        public void sendResultBroadcast(String result, String errors, String domains, String urls) {
            try {
                Intent resultIntent = new Intent("Probe.PAGELOAD");
                resultIntent.putExtra("result", result);
                resultIntent.putExtra("userAgent", userAgent);
                resultIntent.putExtra("errors", errors);
                resultIntent.putExtra("domains", domains);
                resultIntent.putExtra("urls", urls);
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            }
            catch (Exception e) {}
        }


    }

    /**
     * Every callback first stamps lastLoadTime. Resource URLs and hosts are always recorded;
     * errors are recorded as url#description or url#status.
     */
    private final class ProbeWebViewClient extends WebViewClient {
        private boolean ignoreCertificateErrors = true;

        public ProbeWebViewClient(boolean ignoreCertificateErrors) {
            this.ignoreCertificateErrors = ignoreCertificateErrors;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            lastLoadTime = System.currentTimeMillis();
            super.onLoadResource(view, url);

            Log.i(logTag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":onLoadResource:" + url);

            // These are recorded whatever the options say; the flags only decide what SetResult
            // reports. getHost returns null for URLs without a host, such as data: URLs, and that
            // null goes into the set.
            urls.add(url);
            Uri uri = Uri.parse(url);
            domains.add(uri.getHost());
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            lastLoadTime = System.currentTimeMillis();
            // On Lollipop and later, the default request-based overload calls this one as well, so
            // each overload logs only on its own API range, and each request is logged once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(logTag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":shouldInterceptRequest1:" + url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            lastLoadTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(logTag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":shouldInterceptRequest2:" + request.getUrl());
            }
            return super.shouldInterceptRequest(view, request);
        }



        @Override
        @TargetApi(Build.VERSION_CODES.M)
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            lastLoadTime = System.currentTimeMillis();
            super.onReceivedError(view, request, error);
            // Records every failed resource from API 23 as url#description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errors.add(request.getUrl().toString() + "#" + error.getDescription());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorcode, String description, String failingUrl) {
            lastLoadTime = System.currentTimeMillis();
            super.onReceivedError(view, errorcode, description, failingUrl);
            // The request-based overload's super call passes main-frame errors to this deprecated
            // method. The version check keeps those from being added twice on API 23 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                errors.add(failingUrl + "#" + description);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            lastLoadTime = System.currentTimeMillis();
            // The default handling cancels the request that hit the certificate error.
            super.onReceivedSslError(view, handler, error);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            lastLoadTime = System.currentTimeMillis();
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Records the URL followed by "#" and the status code, for example an image URL
                // ending in #404.
                errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
            }
        }

        @Override
        public void onPageStarted(WebView view, String startedUrl, Bitmap favicon) {
            lastLoadTime = System.currentTimeMillis();
            super.onPageStarted(view, startedUrl, favicon);
            // If requested page a starts and then page b starts, this becomes "a<URL>a<URL>b".
            url = url + "<URL>" + startedUrl;
            Log.i(logTag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":onPageStarted:" + startedUrl);
        }

        @Override
        public void onPageFinished(WebView view, String finishedUrl) {
            lastLoadTime = System.currentTimeMillis();
            super.onPageFinished(view, finishedUrl);
            Log.i(logTag, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ":onPageFinished:" + finishedUrl);

            // Only finished pages whose URL appears as a substring of that chain get the timing
            // script; other finish events stop here.
            if (!url.contains(finishedUrl)) return;

            // Builds script that reads window.performance.timing and produces |key=ms pairs:
            // durations for DNS, connect, TLS and download, and offsets from navigationStart for
            // later milestones. A zero timestamp means the event has not happened, so its key is
            // left out. For example, responseStart 1340 with navigationStart 1000 gives |TTFB=340.
            String jsCode = "(function() {";
            // Without the timing API the script returns an error string but never calls SetResult,
            // so nothing is broadcast.
            jsCode += "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) return '|ERROR:Performance API is not supported';";
            jsCode += "var result = '';";

            jsCode += "var timing = window.performance.timing;";
            jsCode += "if ((timing.domainLookupStart != 0) && (timing.domainLookupEnd != 0)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);";
            jsCode += "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);";
            jsCode += "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);";
            jsCode += "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);";
            jsCode += "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);";

            jsCode += "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);";
            jsCode += "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);";
            jsCode += "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);";
            jsCode += "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);";
            jsCode += "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);";

            // Reports through the bridge only once DOMContentLoaded or load has ended; for an
            // earlier finish event nothing is sent.
            jsCode += "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);";
            jsCode += "return result;";
            // Ending with void(0) stops the string returned by the function from replacing the
            // page content.
            jsCode += "})();void(0);";
            view.loadUrl("javascript:" + jsCode);
        }
    }
}
