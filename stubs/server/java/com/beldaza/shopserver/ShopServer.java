/*
 * Stand-in for the shop's server (see README, "Stand-in server"), which cannot be had: a small
 * working replacement on the JDK's HTTP server, following the shop API contract of the app
 * (core.api.ApiClient, core.util.ApiUrls). Its data is read from stubs/server/data.
 *
 *   java com.beldaza.shopserver.ShopServer [port]    starts it (port 8080 by default)
 *   ShopServer.start(0)                              starts it in-process on a free port (tests)
 *
 * Billing and subscriptions are not rebuilt: a paid purchase is refused unless a test has called
 * markPaid, and only subscribe() subscribes a user. The static calls below "Test-only calls" are
 * for tests alone.
 */
package com.beldaza.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beldaza.shopserver.Store.obj;

public final class ShopServer {

    private static final Pattern API = Pattern.compile("^/api/v2/[^/]+/[^/]+/user/[^/]+/([^/]+)(/.*)$");
    private static final Pattern BOOK = Pattern.compile("^/book/([^/]+)(/.*)?$");

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;
    private static int port;
    private static PushServer push;

    private ShopServer() {
    }

    public static void main(String[] args) throws IOException {
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in shop server on http://localhost:" + p + " (data: " + store.dir + ")");
    }

    /** Starts the server with fresh data on the given port (0: a free one) and answers the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = new Store(dataDir());
        // The server listens on the loopback address only, so, unlike the shop, it cannot be
        // reached from another machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ShopServer::handle);
        // The push platform, for the app's client id and private key (ZenneNixApplication's placeholders).
        push = new PushServer("YOUR_CLIENT_ID", "YOUR_PRIVATE_KEY");
        server.createContext(PushServer.PATH, push);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        ShopServer.port = server.getAddress().getPort();
        return ShopServer.port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The address of the running server, e.g. http://localhost:8080. */
    public static String baseUrl() {
        return "http://localhost:" + port;
    }

    /** stubs/server/data, looked for above the working directory and above these classes. */
    static File dataDir() {
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(ShopServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // the working directory alone is searched
        }
        for (File start : starts) {
            for (File d = start; d != null; d = d.getParentFile()) {
                File data = new File(d, "stubs/server/data");
                if (new File(data, "catalogue.json").isFile()) return data;
            }
        }
        throw new IllegalStateException("stubs/server/data is not found above " + starts);
    }

    // ---- Test-only calls -------------------------------------------------------------------

    /** The push platform's endpoints of the running server. */
    public static PushServer push() {
        return push;
    }

    /** Does what the login form does: links the device (installation id, Base64 X.509 public key) to the user with that email. */
    public static String registerDevice(String appKey, String publicKey, String email, String name, String surname) {
        synchronized (store) {
            return (String) store.register(appKey, publicKey, email, name, surname).get("id");
        }
    }

    /** Lets the billing stand-in accept this user's paid purchases. */
    public static void markPaid(String email) {
        synchronized (store) {
            store.markPaid(store.userByEmail(email));
        }
    }

    /** Subscribes the user to the premium plan. */
    public static void subscribe(String email) {
        synchronized (store) {
            store.subscribe(store.userByEmail(email));
        }
    }

    /** Subscribes the user to the premium plan for the given number of days from now. */
    public static void subscribe(String email, int days) {
        synchronized (store) {
            store.userByEmail(email).put("subscribedUntil", System.currentTimeMillis() + days * Store.DAY);
        }
    }

    /** Makes the version check answer this newest release, oldest version still allowed and lowest OS level. */
    public static void setVersion(String newReleaseVersion, String minAppVersion, int minOSVersion) {
        synchronized (store) {
            Map<String, Object> version = Store.map(store.shop.get("version"));
            version.put("newReleaseVersion", newReleaseVersion);
            version.put("minAppVersion", minAppVersion);
            version.put("minOSVersion", (long) minOSVersion);
        }
    }

    /** Turns on or off the switch that sends the users to the new app. */
    public static void setMigration(boolean enabled) {
        synchronized (store) {
            Store.map(store.shop.get("migration")).put("enabled", enabled);
        }
    }

    /** Puts a book in the user's library with the given ownership (purchase, sample, subscription, lending). */
    public static void addToLibrary(String email, String isbn, String ownership) {
        synchronized (store) {
            store.addToLibrary(store.userByEmail(email), isbn, ownership);
        }
    }

    /** Replaces keys of the user's stored reading metadata for a book, e.g. {timestamp:…, lastLinkRead:…, bookmarks:[…]}. */
    public static void changeMetadata(String email, String isbn, String json) {
        synchronized (store) {
            store.changeMetadata(store.userByEmail(email), isbn, Json.object(json));
        }
    }

    /** The reading ranges that the user's devices have sent for a book. */
    public static List<Object> readingRanges(String email, String isbn) {
        synchronized (store) {
            return new ArrayList<>(store.readingRanges(store.userByEmail(email), isbn));
        }
    }

    /** Adds copies of a catalogue book under new ISBNs (the ISBN and "-1", "-2"…) and numbered titles. */
    public static void copyBook(String isbn, int copies) {
        synchronized (store) {
            for (int i = 1; i <= copies; i++) {
                Map<String, Object> copy = new LinkedHashMap<>(store.book(isbn));
                copy.put("isbn", isbn + "-" + i);
                copy.put("title", copy.get("title") + " " + i);
                store.books.put(isbn + "-" + i, copy);
            }
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private static final class Request {
        final String method;
        final String path;
        final String query;
        final String body;
        final String signature;
        final String base;
        final Map<String, String> params = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            signature = ex.getRequestHeaders().getFirst("X-Signature");
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + port);
            form(query);
            form(body);
        }

        private void form(String text) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        String location;

        static Reply json(Object o) {
            return json(200, o);
        }

        static Reply json(int status, Object o) {
            Reply r = new Reply();
            r.status = status;
            r.bytes = Json.write(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply html(String page) {
            Reply r = new Reply();
            r.type = "text/html; charset=utf-8";
            r.bytes = page.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String type, byte[] bytes) {
            Reply r = new Reply();
            r.type = type;
            r.bytes = bytes;
            return r;
        }

        static Reply redirect(String location) {
            Reply r = html(Pages.page("Redirect", "<p><a href=\"" + Pages.esc(location) + "\">Continue</a></p>"));
            r.status = 303;
            r.location = location;
            return r;
        }

        static Reply notFound(String path) {
            Reply r = html(Pages.page("Not found", "<p>" + Pages.esc(path) + "</p>"));
            r.status = 404;
            return r;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Request req = new Request(ex);
            Store s = store;
            synchronized (s) {
                r = route(s, req);
            }
        } catch (Store.Fail f) {
            r = Reply.json(500, obj("detail", f.detail, "message", f.getMessage()));
        } catch (IllegalArgumentException e) {
            r = Reply.json(500, obj("detail", "InvalidParameters", "message", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.json(500, obj("detail", "InternalError", "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.sendResponseHeaders(r.status, r.bytes.length == 0 ? -1 : r.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.bytes);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static Reply route(Store s, Request req) throws IOException {
        String p = req.path;
        Map<String, String> q = req.params;
        Matcher api = API.matcher(p);
        if (api.matches()) return api(s, req, api.group(1), api.group(2));
        if (p.equals("/login")) return login(s, req);
        if (p.equals("/api/v2/catalog/user/popup")) {
            Map<String, Object> banner = new LinkedHashMap<>(Store.map(s.shop.get("banner")));
            String url = (String) banner.get("url");
            if (url.startsWith("/")) banner.put("url", req.base + url);
            return Reply.json(banner);
        }
        if (p.equals("/avc") || p.startsWith("/avc/")) return Reply.json(s.shop.get("version"));
        if (p.equals("/migration") || p.startsWith("/migration/")) return Reply.json(s.shop.get("migration"));
        if (p.startsWith("/covers/") && p.endsWith(".png")) {
            s.book(p.substring("/covers/".length(), p.length() - 4));
            // Every known ISBN gets the same cover.png here, where the shop serves each book's own
            // cover.
            return Reply.bytes("image/png", Files.readAllBytes(new File(s.dir, "cover.png").toPath()));
        }
        if (p.startsWith("/shop/user/landing-subscribe")) return subscribePage(s, req);
        if (p.equals("/shop") || p.startsWith("/shop/")) return Reply.html(Pages.shop(s));
        if (p.startsWith("/adyen.gateway/")) return cardPages(s, req, p.substring("/adyen.gateway/".length()), q);
        return Reply.notFound(p);
    }

    private static Reply login(Store s, Request req) {
        Map<String, String> q = req.params;
        if (!req.method.equals("POST")) return Reply.html(Pages.login(q, null));
        String email = q.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return Reply.html(Pages.login(q, "Please give a valid email."));
        String serial = q.get("serialNumber");
        if (serial == null || serial.isEmpty() || q.get("publicKey") == null) {
            return Reply.html(Pages.login(q, "This page must be opened from the app."));
        }
        try {
            s.register(serial, q.get("publicKey"), email, q.get("name"), q.get("surname"));
        } catch (IllegalArgumentException e) {
            return Reply.html(Pages.login(q, "This page must be opened from the app."));
        }
        Map<String, Object> user = s.userByEmail(email);
        // A page that finishes loading (the app syncs the user when a page finishes); its link goes on to the app.
        return Reply.html(Pages.registered("beldaza://registered?email=" + enc(email) + "&name=" + enc((String) user.get("name"))));
    }

    private static Reply subscribePage(Store s, Request req) {
        String token = req.params.get("token");
        Map<String, Object> user = s.userForToken(token);
        Map<String, Object> plan = Store.map(s.shop.get("subscriptionPlan"));
        if (req.path.endsWith("/done")) return Reply.html(Pages.page("Premium subscription", "<p>Your subscription is active.</p>"));
        if (!req.method.equals("POST") || user == null) return Reply.html(Pages.subscribe(plan, user, token, null));
        // This POST subscribes nobody. It succeeds only for a user that a test has already
        // subscribed, and it shows the refusal for every other user.
        if (s.subscribed(user)) return Reply.redirect(req.base + "/shop/user/landing-subscribe/done?deviceType=android&shopMode=subscription");
        return Reply.html(Pages.subscribe(plan, user, token, "The payment was refused."));
    }

    private static Reply cardPages(Store s, Request req, String page, Map<String, String> q) {
        String token = q.get("token");
        Map<String, Object> user = s.userForToken(token);
        switch (req.method + " " + page) {
            case "POST add":
                if (token == null || q.get("serial") == null) return Reply.redirect(req.base + "/adyen.gateway/invalid-params");
                if (user == null || !s.ownsDevice(user, q.get("serial"))) return Reply.redirect(req.base + "/adyen.gateway/unknown-user");
                return Reply.html(Pages.addCard(token, null));
            case "POST store":
                if (user == null) return Reply.redirect(req.base + "/adyen.gateway/unknown-user");
                String number = q.getOrDefault("number", "").replaceAll("\\s", "");
                if (q.getOrDefault("holderName", "").trim().isEmpty() || !number.matches("\\d{12,19}")
                        || !q.getOrDefault("expiryMonth", "").matches("0?[1-9]|1[0-2]") || !q.getOrDefault("expiryYear", "").matches("\\d{4}")
                        || !q.getOrDefault("cvc", "").matches("\\d{3,4}")) {
                    return Reply.html(Pages.addCard(token, "Please check the card details."));
                }
                // No payment gateway is called. The card is kept as it was typed once it passes
                // these format checks, so any well-formed number is accepted.
                s.setCard(user, q.get("holderName").trim(), number, q.get("expiryMonth"), q.get("expiryYear"));
                return Reply.redirect(req.base + "/adyen.gateway/return?authResult=TOKENSTORED");
            case "GET return":
                return Reply.html(Pages.page("Card", "<p>" + ("TOKENSTORED".equals(q.get("authResult")) ? "The card is saved." : "No card was saved.") + "</p>"));
            case "GET unknown-user":
            case "GET invalid-params":
                return Reply.html(Pages.page("Card", "<p>This page must be opened from the app.</p>"));
            default:
                return Reply.notFound(req.path);
        }
    }

    private static final List<String> SIGNED = List.of("/book/{isbn}", "/card", "/pin");

    private static Reply api(Store s, Request req, String appKey, String rest) {
        Map<String, Object> user = s.userForDevice(appKey);
        Map<String, String> q = req.params;
        String route = rest;
        String isbn = null;
        Matcher book = BOOK.matcher(rest);
        if (book.matches() && !book.group(1).equals("metadata")) {
            isbn = URLDecoder.decode(book.group(1), StandardCharsets.UTF_8);
            route = "/book/{isbn}" + (book.group(2) == null ? "" : book.group(2));
        }
        if (SIGNED.contains(route) || req.signature != null) s.verify(appKey, req.path + "\n" + req.query + "\n" + req.body, req.signature);
        String base = req.base;
        if (req.method.equals("GET") && route.startsWith("/content/categories/")) {
            return Reply.json(s.categories(route.substring("/content/categories/".length())));
        }
        if (req.method.equals("GET") && route.startsWith("/content/layout/")) {
            Map<String, Object> layout = s.layout(route.substring("/content/layout/".length()));
            return layout == null ? Reply.notFound(req.path) : Reply.json(layout);
        }
        switch (req.method + " " + route) {
            case "GET /token":
                return Reply.json(obj("token", s.newToken(user)));
            case "GET /shop/info":
                return Reply.json(s.shopInfo());
            case "GET /content/books":
                return Reply.json(s.search(q, user, base));
            case "GET /content/books/autocomplete":
                return Reply.json(s.autocomplete(q));
            case "GET /user/info":
                return Reply.json(s.userInfo(user));
            case "GET /user/library":
                return Reply.json(s.libraryJson(user, q.get("isbn"), base));
            case "POST /user/library":
                s.libraryOperations(user, q.get("libraryFiledOperations"));
                return Reply.json(obj("message", "Library updated successfully."));
            case "GET /unlink":
                s.unlink(appKey);
                return Reply.json(obj("message", "The device is unlinked."));
            case "GET /card":
                return Reply.json(obj("card", user.get("card")));
            case "POST /pin":
                s.setPin(user, q.get("newPin"));
                // the answer is the same as GET's
            case "GET /pin":
                return Reply.json(obj("email", user.get("email"), "pin", user.get("pin")));
            case "GET /book/metadata":
                return Reply.json(s.metadataJson(user, q.get("isbn")));
            case "POST /book/metadata":
                if (q.get("metadata") != null) {
                    if (q.get("isbn") == null) throw new Store.Fail("InvalidParameters", "isbn is missing");
                    s.applyMetadata(user, q.get("isbn"), Json.object(q.get("metadata")));
                } else if (q.get("metadatas") != null) {
                    for (Map.Entry<String, Object> e : Json.object(q.get("metadatas")).entrySet()) {
                        s.applyMetadata(user, e.getKey(), Store.map(e.getValue()));
                    }
                } else {
                    throw new Store.Fail("InvalidParameters", "metadata or metadatas is missing");
                }
                return Reply.json(obj("message", "Book Metadata updated successfully."));
            case "GET /book/{isbn}":
                return Reply.json(s.details(isbn, Math.max(1, Integer.parseInt(q.getOrDefault("howMany", "10"))), user, base));
            case "GET /book/{isbn}/location":
                s.downloadable(user, isbn);
                return Reply.json(obj("url", base + req.path.replaceAll("/location$", "/file"),
                        "size", (long) s.file(isbn).length, "cek", s.book(isbn).get("cek")));
            case "GET /book/{isbn}/file":
                s.downloadable(user, isbn);
                return Reply.bytes("application/octet-stream", s.file(isbn));
            case "GET /book/{isbn}/buy":
                s.buy(user, isbn, q.get("pin"));
                return Reply.json(obj("message", "The book is in the library.", "book", s.bookJson(isbn, user, base)));
            case "GET /book/{isbn}/subscription/buy":
                s.subscriptionBuy(user, isbn);
                return Reply.json(obj("message", "The book is in the library.", "book", s.bookJson(isbn, user, base)));
            case "GET /book/{isbn}/sample/add":
                s.addSample(user, isbn);
                return Reply.json(obj("message", "The sample is in the library.", "book", s.bookJson(isbn, user, base)));
            case "GET /book/{isbn}/rate":
                return Reply.json(s.userRating(user, isbn));
            case "POST /book/{isbn}/rate":
                s.rate(user, isbn, q.get("rating"));
                return Reply.json(obj("book", s.bookJson(isbn, user, base)));
            default:
                return Reply.notFound(req.path);
        }
    }
}
