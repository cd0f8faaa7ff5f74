// Stand-in for the app's servers (service.example, log.adstats.example), for local runs and
// tests; not the real services. The app reaches it through the JVM proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive with absolute targets
// such as "GET http://service.example/ads?ad-set=kingo_battery&lang-str=en HTTP/1.1".
package com.zalrazo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrazo.util.Rc4Cipher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final String ADS_HOST = "service.example";
    public static final String LOG_HOST = "log.adstats.example";
    /** RecommendAppPresenter.key: the ad list is encrypted with it. */
    public static final String ADS_KEY = "YOUR_KEY";
    /** NetManager.key: ad events arrive encrypted with it. */
    public static final String EVENT_KEY = "CHANGEME";
    public static final String UTS_SWITCH_PATH = "/uts/switch";
    public static final String UTS_REPORT_PATH = "/uts/report";

    /** Every request seen, as "METHOD absolute-uri". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Decrypted bodies (SendInfo JSON) of POST log.adstats.example/ad/. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Request headers of each event, same order as events (first value of each, lower-case names). */
    public final List<Map<String, String>> eventHeaders = new CopyOnWriteArrayList<>();
    /** Bodies (JSON) of the uts report posts. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** When true every request is answered 500. */
    public volatile boolean failAll;
    /** The switch value the uts switch call answers. */
    public volatile String utsSwitch = "true";

    private final File dataDir = new File("stubs/server/data");
    private HttpServer server;
    private ExecutorService executor;
    private String oldProxyHost, oldProxyPort;

    /** Starts on 127.0.0.1 at port (0: any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's http proxy setting at the server (undone by stop). */
    public void useAsProxy() {
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (oldProxyHost != null) System.setProperty("http.proxyHost", oldProxyHost);
        else System.clearProperty("http.proxyHost");
        if (oldProxyPort != null) System.setProperty("http.proxyPort", oldProxyPort);
        else System.clearProperty("http.proxyPort");
    }

    /** Clears what was received and the failure and switch settings. */
    public void reset() {
        requests.clear();
        events.clear();
        eventHeaders.clear();
        reports.clear();
        failAll = false;
        utsSwitch = "true";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = uri.getPath() == null ? "/" : uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            requests.add(method + " " + (uri.getHost() != null ? uri : "http://" + host + uri));

            if (failAll) {
                byte[] msg = "stand-in server failure".getBytes(StandardCharsets.UTF_8);
                send(ex, 500, "text/plain", ADS_HOST.equals(host) ? Rc4Cipher.encrypt(new String(msg), ADS_KEY) : msg);
            } else if (path.startsWith("/img/") || path.endsWith(".png")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, "icon.png").toPath()));
            } else if (ADS_HOST.equals(host) && path.equals("/ads") && method.equals("GET")) {
                String list = recommendApps(query(uri.getRawQuery()).get("ad-set"));
                send(ex, 200, "application/octet-stream", Rc4Cipher.encrypt(list, ADS_KEY));
            } else if (LOG_HOST.equals(host) && path.equals("/ad/") && method.equals("POST")) {
                Map<String, String> headers = new HashMap<>();
                ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
                eventHeaders.add(headers);
                events.add(Rc4Cipher.decrypt(body, EVENT_KEY));
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (LOG_HOST.equals(host) && path.equals(UTS_SWITCH_PATH)) {
                JsonObject o = new JsonObject();
                o.addProperty("switch", utsSwitch);
                o.addProperty("ip", ex.getRemoteAddress().getAddress().getHostAddress());
                send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            } else if (LOG_HOST.equals(host) && path.equals(UTS_REPORT_PATH) && method.equals("POST")) {
                reports.add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The JSON array of the ad set in recommend_apps.json; "[]" for an unknown set. */
    private String recommendApps(String adSet) throws IOException {
        String json = new String(Files.readAllBytes(new File(dataDir, "recommend_apps.json").toPath()),
                StandardCharsets.UTF_8);
        JsonElement apps = adSet == null ? null : JsonParser.parseString(json).getAsJsonObject().get(adSet);
        return apps == null ? "[]" : apps.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        } catch (IOException | IllegalStateException e) {
            // Headers already sent or the client went away: nothing more to answer.
        }
    }
}
