/*
 * Exercises the diagnostics code under Robolectric, with a fresh replacement host for each test.
 * It covers WebViewProbe's page-load report, SsdpDiscoverer against a loopback UPnP responder,
 * NetUtils compression and public-IP lookup, and CrashReporter's log output. Where Robolectric
 * does nothing on its own, the test does the work itself. It drives the WebViewClient and
 * JavaScript bridge by hand, and it points the SSDP search at a local socket by writing the
 * discoverer's private fields through reflection.
 */
package com.bradania.android.sdk.diagnostics;

import static com.bradania.android.sdk.HostTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradania.android.sdk.HostTestSupport;
import com.bradania.android.sdk.model.SsdpResponse;
import com.bradania.android.sdk.replacement.ReplacementServer;
import com.bradania.android.sdk.ssdp.SsdpDiscoverer;
import com.bradania.android.sdk.util.CrashReporter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Diagnostics: the page-load probe, UPnP gateway discovery, NetUtils and crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = HostTestSupport.startHost(null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the target's own class, so the named field must be
        // declared there and not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Robolectric's WebView loads no page and runs no script: the test plays the browser's part,
     * calling the client and the page script's bridge as the WebView would.
     */
    @Test
    public void pageLoadProbeBroadcastsTheResult() throws Exception {
        AtomicReference<Intent> broadcast = new AtomicReference<>();
        // Keeps the last intent broadcast locally on "Probe.PAGELOAD"; the asserts read the
        // probe's report from it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.set(intent);
            }
        }, new IntentFilter("Probe.PAGELOAD"));
        String page = "http://127.0.0.1:" + server.getPort() + "/page.html";
        // The extras ask the probe to collect domain and URL lists as well as timing.
        Intent intent = new Intent().putExtra("url", page).putExtra("getDomains", true).putExtra("getURLs", true);

        WebViewProbe probe = new WebViewProbe();
        probe.startProbe(app, intent);
        // Running the main looper lets the probe's posted work create the WebView and load the
        // page before the private webView field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Field webViewField = WebViewProbe.class.getDeclaredField("webView");
        webViewField.setAccessible(true);
        WebView webView = (WebView) webViewField.get(probe);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        String image = "http://127.0.0.1:" + server.getPort() + "/missing.png";
        // Replays a page load: start, the page and one image as resources, a 404 for the image,
        // then finish. After finish, the probe must load a javascript: URL to run its page script.
        client.onPageStarted(webView, page, null);
        client.onLoadResource(webView, page);
        client.onLoadResource(webView, image);
        client.onReceivedHttpError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(image); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.emptyMap(), null));
        client.onPageFinished(webView, page);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));

        Object bridge = shadowOf(webView).getJavascriptInterface("SPEEDCHECKEROBJECT");
        // Calling SetResult on the bridge registered as "SPEEDCHECKEROBJECT" is what leads to the
        // broadcast. The call goes through reflection on the bridge's runtime class.
        bridge.getClass().getMethod("SetResult", String.class).invoke(bridge, "|TTFB=12");
        assertTrue(waitFor(() -> broadcast.get() != null, 5000));

        String result = broadcast.get().getStringExtra("result");
        // The report appends "|fullyLoaded=" and a number to the script's "|TTFB=12". Errors read
        // as "url#status", domains are joined by ':', and URLs are joined by U+00A7.
        assertTrue(result, result.matches("\\|TTFB=12\\|fullyLoaded=\\d+"));
        assertEquals("|errors=" + image + "#404", broadcast.get().getStringExtra("errors"));
        assertEquals("|domains=127.0.0.1:127.0.0.1", broadcast.get().getStringExtra("domains"));
        assertEquals("|urls=" + page + "\u00a7" + image, broadcast.get().getStringExtra("urls"));

        // late resources still load while the bridge thread reports
        Thread late = new Thread(() -> {
            // Loads 5000 resources on a second thread while the test thread keeps calling
            // SetResult until that thread ends. There is no assert, so the test fails only if the
            // concurrent calls throw.
            for (int i = 0; i < 5000; i++) client.onLoadResource(webView, image + "?" + i);
        });
        late.start();
        while (late.isAlive()) bridge.getClass().getMethod("SetResult", String.class).invoke(bridge, "|TTFB=12");
    }

    /**
     * No multicast is sent from here: the search goes to a gateway responder on this machine's loopback.
     */
    @Test
    public void ssdpDiscoveryFindsTheGatewayAndItsWanService() throws Exception {
        // An HTTP server on a free loopback port serves a root description with two services. Only
        // the WANIPConnection service and its /ctl/IPConn control URL must end up on the device.
        HttpServer descriptions = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] description = ("<root><device><serviceList><service><serviceType>urn:schemas-upnp-org:service:Layer3Forwarding:1"
                + "</serviceType><controlURL>/l3f</controlURL></service><service><serviceType>"
                + "urn:schemas-upnp-org:service:WANIPConnection:1</serviceType><controlURL>/ctl/IPConn</controlURL>"
                + "</service></serviceList></device></root>").getBytes(StandardCharsets.UTF_8);
        descriptions.createContext("/rootDesc.xml", exchange -> {
            exchange.sendResponseHeaders(200, description.length);
            exchange.getResponseBody().write(description);
            exchange.close();
        });
        descriptions.start();
        String location = "http://127.0.0.1:" + descriptions.getAddress().getPort() + "/rootDesc.xml";
        // The gateway socket answers one M-SEARCH with a reply whose LOCATION is the description
        // URL. Any other first packet ends the thread with no reply. Closing the socket later ends
        // a receive that is still waiting, which is why its exception is ignored.
        DatagramSocket gateway = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(() -> {
            try {
                DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
                gateway.receive(search);
                if (!new String(search.getData(), 0, search.getLength()).startsWith("M-SEARCH")) return;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                        + "USN: uuid:gw::upnp:rootdevice\r\nLOCATION: " + location + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                gateway.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        responder.start();

        SsdpDiscoverer discoverer = new SsdpDiscoverer(app);
        // Sends the search to the loopback gateway port instead of the multicast group.
        setField(discoverer, "multicastAddress", "127.0.0.1");
        setField(discoverer, "port", gateway.getLocalPort());
        discoverer.start();
        // The discoverer runs as a thread. The join waits at most 10 s, after which both servers
        // close, whatever the result.
        discoverer.join(10000);
        gateway.close();
        descriptions.stop(0);

        // The discoverer's error log serves as the failure message if the device count is not 1.
        assertEquals(discoverer.getErrorLog(), 1, discoverer.getDevices().size());
        SsdpResponse device = discoverer.getDevices().iterator().next();
        assertEquals(location, device.getLocation());
        assertEquals("urn:schemas-upnp-org:service:WANIPConnection:1", device.getServiceType());
        assertEquals("/ctl/IPConn", device.getControlUrl());
    }

    @Test
    public void netUtilsRoundTripsTextAndFindsThePublicIp() {
        // Mixes accented, typographic, symbol and CJK characters, so the round trip checks
        // multi-byte UTF-8 and not only ASCII.
        String text = "Montréal – Medellín ✓ 東京";
        String packed = NetUtils.compressToBase64(text);
        assertEquals(text, NetUtils.decompressFromBase64(packed));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        // Compressing the same UTF-8 bytes from a ByteArrayOutputStream must give exactly the
        // Base64 the String overload gave.
        assertEquals(packed, NetUtils.compressToBase64(bytes));

        // The public IP comes from the running host, which reports 127.0.0.1. Once the host is
        // stopped, the lookup gives an empty string rather than null or an exception.
        assertEquals("127.0.0.1", NetUtils.getPublicIp());
        server.stop();
        assertEquals("", NetUtils.getPublicIp());
    }

    @Test
    public void crashReportReachesCrashlytics() {
        Exception error = new IllegalStateException("reported");
        CrashReporter.log(error, app);

        boolean logged = false;
        // Passes if any entry under the "Crashlytics" tag is at ERROR level and carries the very
        // exception instance that was reported.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            logged |= item.type == Log.ERROR && item.throwable == error;
        }
        assertTrue(logged);
    }
}
