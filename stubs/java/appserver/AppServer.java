/*
 * Stand-in for the app's backend: the server behind server_host (https://localhost/user/...,
 * /fortune/..., /app/..., /push/..., /images/...) and the menu host menu-assets.example, which no
 * machine here can reach. It listens with HTTPS on this machine and does the real work from the
 * requests (see Backend). Started by tests and the app's start with ensureStarted(), or alone with
 * main().
 */
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Entry points, settings and the records tests can read.
 * <ul>
 * <li>{@link #ensureStarted()}: binds HTTPS on the address of "localhost" (as the JVM resolves it,
 * e.g. through -Djdk.net.hosts.file) and port 443 (-Dstub.port), with the PKCS12 keystore named by
 * -Dstub.keystore (password changeit). Once per JVM; later calls return the same address.</li>
 * <li>Settings: latest app version (-Dstub.latestVersion, default 1.0.0, or {@link #setLatestVersion})
 * and menu version (data.json, -Dstub.menuVersion, or {@link #setMenuVersion}).</li>
 * <li>Records: requests per path, push registrations, device tokens, click flags, track events,
 * receipts, users, results and book read flags. {@link #reset()} clears them.</li>
 * </ul>
 */
public final class AppServer {

    /** Latest app version when nothing else is set. */
    public static final String DEFAULT_LATEST_VERSION = "1.0.0";

    /** Keystore password. */
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** The request records kept (oldest dropped first). */
    private static final int MAX_REQUESTS = 5000;

    private static volatile Backend backend;

    private AppServer() {
    }

    /**
     * Starts the server and blocks. Needs -Dstub.keystore (and -Djdk.net.hosts.file to choose the
     * address of "localhost").
     */
    public static void main(String[] args) throws Exception {
        InetSocketAddress address = ensureStarted();
        System.out.println("appserver: https://" + address.getAddress().getHostAddress() + ":" + address.getPort()
                + "/ (server_host localhost, menu host menu-assets.example)");
        new CountDownLatch(1).await();
    }

    /**
     * Starts the server unless it already runs in this JVM.
     *
     * @return the address it listens on
     * @throws IllegalStateException the keystore is missing or the port cannot be bound
     */
    public static InetSocketAddress ensureStarted() {
        Map<String, Object> g = State.global();
        synchronized (g) {
            if (g.get("server") != null) {
                return (InetSocketAddress) g.get("address");
            }
            try {
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("localhost"),
                        Integer.getInteger("stub.port", 443));
                HttpsServer server = HttpsServer.create(address, 50);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                    Thread t = new Thread(r, "appserver");
                    t.setDaemon(true);
                    return t;
                });
                server.setExecutor(pool);
                server.createContext("/", AppServer::exchange);
                server.start();
                g.put("server", server);
                g.put("pool", pool);
                g.put("address", server.getAddress());
                return server.getAddress();
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("appserver cannot start: " + e, e);
            } catch (Exception e) {
                throw new IllegalStateException("appserver cannot load its keystore: " + e, e);
            }
        }
    }

    /** Stops the server (if it runs); ensureStarted() starts it again. The state stays. */
    public static void stop() {
        Map<String, Object> g = State.global();
        synchronized (g) {
            HttpsServer server = (HttpsServer) g.remove("server");
            ExecutorService pool = (ExecutorService) g.remove("pool");
            g.remove("address");
            if (server != null) {
                server.stop(0);
            }
            if (pool != null) {
                pool.shutdownNow();
            }
        }
    }

    /** Forgets users, results, receipts, records and the settings set by code. The server keeps running. */
    public static void reset() {
        Map<String, Object> g = State.global();
        synchronized (g) {
            State.clear();
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore");
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("-Dstub.keystore=<PKCS12 keystore> is not set");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static Backend backend() {
        Backend b = backend;
        if (b == null) {
            synchronized (AppServer.class) {
                if (backend == null) {
                    backend = new Backend(ServerData.load());
                }
                b = backend;
            }
        }
        return b;
    }

    // ---------------------------------------------------------------- HTTP

    private static void exchange(HttpExchange ex) throws IOException {
        Backend.Reply reply;
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String[]> pairs = parseForm(query);
            pairs.addAll(parseForm(body));
            Map<String, String> params = new LinkedHashMap<>();
            for (String[] pair : pairs) {
                params.putIfAbsent(pair[0], pair[1]);
            }
            record(method, path, query, body, params);
            reply = backend().handle(method, path, params, pairs);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Backend.ng("server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Decoded name/value pairs of a query or form body; empty parts (as in "?&a=1&") are skipped. */
    static List<String[]> parseForm(String text) {
        List<String[]> pairs = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return pairs;
        }
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[] {decode(name), decode(value)});
        }
        return pairs;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void record(String method, String path, String query, String body, Map<String, String> params) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("method", method);
        r.put("path", path);
        r.put("query", query);
        r.put("body", body);
        r.put("params", params);
        r.put("time", System.currentTimeMillis());
        Map<String, Object> g = State.global();
        synchronized (g) {
            List<Object> requests = State.list("requests");
            requests.add(r);
            if (requests.size() > MAX_REQUESTS) {
                requests.remove(0);
            }
        }
    }

    // ---------------------------------------------------------------- settings

    /** Sets the latest app version of version_info.json; null goes back to -Dstub.latestVersion / 1.0.0. */
    public static void setLatestVersion(String version) {
        Map<String, Object> g = State.global();
        if (version == null) {
            g.remove("latestVersion");
        } else {
            g.put("latestVersion", version);
        }
    }

    /** The latest app version served now. */
    public static String latestVersion() {
        Object v = State.global().get("latestVersion");
        return v != null ? (String) v : System.getProperty("stub.latestVersion", DEFAULT_LATEST_VERSION);
    }

    /** Sets the menu version of both menu files; null goes back to -Dstub.menuVersion / data.json. */
    public static void setMenuVersion(Integer version) {
        Map<String, Object> g = State.global();
        if (version == null) {
            g.remove("menuVersion");
        } else {
            g.put("menuVersion", version);
        }
    }

    /** The menu version served now. */
    public static int menuVersion() {
        return menuVersion(backend().data);
    }

    static int menuVersion(ServerData data) {
        Object v = State.global().get("menuVersion");
        if (v != null) {
            return (Integer) v;
        }
        Integer prop = Integer.getInteger("stub.menuVersion");
        return prop != null ? prop : data.menuVersion();
    }

    /** The price of the menu whose store product id (purchase_code) is the SKU, or null when no menu names it. */
    public static Integer menuPrice(String sku) {
        for (Map<String, Object> menu : backend().data.menus()) {
            if (sku != null && !sku.isEmpty() && sku.equals(ServerData.serviceId(menu))) {
                return ServerData.price(menu);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- records

    /** Every recorded request (method, path, query, body, params: first value per name, time), oldest first. */
    public static List<Map<String, Object>> requests() {
        return requests(null);
    }

    /** The recorded requests to one path (e.g. "/user/track_event.html"), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> requests(String path) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> g = State.global();
        synchronized (g) {
            for (Object o : State.list("requests")) {
                Map<String, Object> r = (Map<String, Object>) o;
                if (path == null || path.equals(r.get("path"))) {
                    Map<String, Object> copy = new LinkedHashMap<>(r);
                    copy.put("params", new LinkedHashMap<>((Map<String, String>) r.get("params")));
                    out.add(copy);
                }
            }
        }
        return out;
    }

    /** The parameters of the last request to a path, or null when there was none. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> lastParams(String path) {
        List<Map<String, Object>> list = requests(path);
        return list.isEmpty() ? null : (Map<String, String>) list.get(list.size() - 1).get("params");
    }

    /** Every push registration POST (old_device_id, device_type, app_package, device_id, status, access_token, version, flag). */
    public static List<Map<String, String>> pushRegistrations() {
        return records("push");
    }

    /** The registered push devices now: device_id to its last registration (an update drops old_device_id). */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> pushDevices() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        Map<String, Object> g = State.global();
        synchronized (g) {
            for (Map.Entry<String, Object> e : State.map("pushDevices").entrySet()) {
                out.put(e.getKey(), new LinkedHashMap<>((Map<String, String>) e.getValue()));
            }
        }
        return out;
    }

    /** Every accepted update_device_token (user_id, device_token, env, aws_push_app_arn_select, api_version). */
    public static List<Map<String, String>> deviceTokens() {
        return records("deviceTokens");
    }

    /** Every accepted update_click_flag (user_id, link_tag). */
    public static List<Map<String, String>> clickFlags() {
        return records("clicks");
    }

    /** Every accepted track_event (user_id, category, action, label, value as received). */
    public static List<Map<String, String>> trackEvents() {
        return records("events");
    }

    /**
     * Every registered receipt, once each (user_id, result_id, menu_id, product_id, purchase_token,
     * signature, receipt, is_deep_link, extras: the deep-link fields).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> receipts() {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> g = State.global();
        synchronized (g) {
            for (Object o : State.list("receipts")) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) o);
                copy.put("extras", new LinkedHashMap<>((Map<String, String>) copy.get("extras")));
                out.add(copy);
            }
        }
        return out;
    }

    /** The ids of the registered users, oldest first. */
    public static List<String> userIds() {
        Map<String, Object> g = State.global();
        synchronized (g) {
            return new ArrayList<>(State.map("users").keySet());
        }
    }

    /** The user document (JSON text, as update_*_profile answers it), or null. */
    public static String userDocument(String userId) {
        Map<String, Object> g = State.global();
        synchronized (g) {
            Object doc = State.map("users").get(userId);
            return doc == null ? null : Json.write(doc);
        }
    }

    /** The user's results (JSON text, with their items even when not yet viewable), newest first. */
    public static List<String> results(String userId) {
        List<String> out = new ArrayList<>();
        Map<String, Object> g = State.global();
        synchronized (g) {
            Map<String, Object> owners = State.map("resultOwners");
            for (Map.Entry<String, Object> e : State.map("results").entrySet()) {
                if (userId != null && userId.equals(owners.get(e.getKey()))) {
                    out.add(0, Json.write(e.getValue()));
                }
            }
        }
        return out;
    }

    /** The menu codes of book menus the user has read. */
    @SuppressWarnings("unchecked")
    public static Set<String> bookReads(String userId) {
        Map<String, Object> g = State.global();
        synchronized (g) {
            Object reads = State.map("bookReads").get(userId);
            return reads == null ? new LinkedHashSet<>() : new LinkedHashSet<>((Set<String>) reads);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> records(String key) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, Object> g = State.global();
        synchronized (g) {
            for (Object o : State.list(key)) {
                out.add(new LinkedHashMap<>((Map<String, String>) o));
            }
        }
        return out;
    }
}
