// Replacement for the SDK's remote hosts, which can't be had here: the server list and result API, the
// trace host, the test server's download and upload paths, the log hosts, the public IP lookup and the
// config and registration endpoints. One HTTP server on a free loopback port does each endpoint's work
// from what it is sent; routeSdkHosts() sends the SDK's https hosts to it over plain http.
package com.bradania.android.sdk.replacement;

import com.bradania.android.sdk.Public.Server;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ReplacementServer {

    /** The hosts that routeSdkHosts() sends here; the domains of the served test servers join them. */
    public static final Set<String> sdkHosts = Collections.synchronizedSet(new HashSet<>(Arrays.asList(
            "www.speedcheckerapi.com", "uk.loadingtest.com", "telemetry.example", "logs.example",
            "edns.ip-api.com", "probe-config.example", "probe-register.example")));
    private static final String portProperty = "bradania.replacement.port";

    /** The test servers that GetServers lists. */
    public final List<Server> servers = Collections.synchronizedList(new ArrayList<Server>());
    /** The airport code that the trace reports, null for none. */
    public volatile String colo;
    public volatile String providerTitle = "Loopback Provider";
    /** The SdkConfig JSON that the config endpoint answers; null answers 404. */
    public volatile String config;
    public volatile long downloadBytes = 16L * 1024 * 1024;
    /** How many of the next log posts are answered 500. */
    public final AtomicInteger failingLogPosts = new AtomicInteger();

    /** The bodies received, by path (GET requests keep their query). */
    public final Map<String, List<String>> received = new ConcurrentHashMap<>();
    public final AtomicLong downloadedBytes = new AtomicLong();
    public final AtomicLong uploadedBytes = new AtomicLong();

    private final HttpServer httpServer;

    public ReplacementServer(String colo) throws IOException {
        this.colo = colo;
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.createContext("/", this::handle);
        addServer("127.0.0.1", "Loopback", "Local", "LO");
    }

    public Server addServer(String domain, String city, String country, String countryCode) {
        Server server = new Server();
        server.Scheme = "https";
        server.Domain = domain;
        server.DownloadFolderPath = "/speedtest/";
        server.UploadFolderPath = "/speedtest/";
        server.Script = "php";
        server.Location.City = city;
        server.Location.Country = country;
        server.Location.CountryCode = countryCode;
        servers.add(server);
        sdkHosts.add(domain);
        return server;
    }

    public ReplacementServer start() {
        httpServer.start();
        System.setProperty(portProperty, String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public List<String> received(String path) {
        return received.getOrDefault(path, Collections.<String>emptyList());
    }

    /**
     * The one switch: https requests to the SDK's hosts reach the running server over plain http.
     * Any other https host is refused, so nothing leaves this machine.
     */
    public static synchronized void routeSdkHosts() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(portProperty);
                    if (port == null || !sdkHosts.contains(url.getHost())) throw new IOException("Not served here: " + url.getHost());
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier call in this JVM
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        try {
            if (path.endsWith("/image31")) {
                exchange.sendResponseHeaders(200, downloadBytes);
                byte[] chunk = new byte[64 * 1024];
                Random random = new Random();
                OutputStream out = exchange.getResponseBody();
                for (long left = downloadBytes; left > 0; left -= chunk.length) {
                    random.nextBytes(chunk);
                    int length = (int) Math.min(chunk.length, left);
                    out.write(chunk, 0, length);
                    downloadedBytes.addAndGet(length);
                }
                out.close();
                return;
            }
            if (path.contains("/upload.")) {
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) uploadedBytes.addAndGet(read);
                answer(exchange, 200, "OK");
                return;
            }

            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<String>()))
                    .add("GET".equals(exchange.getRequestMethod()) ? String.valueOf(query) : body);

            switch (path) {
                case "/Servers.svc/json/GetServers":
                    answer(exchange, 200, new Gson().toJson(servers));
                    break;
                case "/cdn-cgi/trace":
                    answer(exchange, 200, "h=" + exchange.getRequestHeaders().getFirst("Host") + "\nip=" + caller
                            + "\nts=" + System.currentTimeMillis() / 1000 + (colo == null ? "" : "\ncolo=" + colo) + "\n");
                    break;
                case "/TakenTests.svc/json/SaveMobileTakenTest":
                    answer(exchange, 200, "{\"SaveMobileTakenTestResult\":{\"User\":{\"Location\":{\"IPAddress\":\"" + caller
                            + "\"}},\"Provider\":{\"Title\":\"" + providerTitle + "\"}}}");
                    break;
                case "/logs":
                case "/logw":
                    answer(exchange, failingLogPosts.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 500 : 200, "");
                    break;
                case "/sdk/config":
                    String held = config;
                    answer(exchange, held == null ? 404 : 200, held == null ? "" : held);
                    break;
                case "/sdk/register":
                    answer(exchange, 200, "");
                    break;
                case "/json":
                    answer(exchange, 200, "{\"dns\": {\"ip\": \"" + caller + "\"}}");
                    break;
                default:
                    answer(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }
}
