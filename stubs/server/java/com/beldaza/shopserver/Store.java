/*
 * Stand-in for the shop's server (see README, "Stand-in server"): the shop's data and rules.
 * The catalogue, categories, layouts and the first users, libraries, reading metadata and ratings
 * are read from the JSON files in stubs/server/data; what the app changes is kept in memory for as
 * long as the server runs. Billing is not rebuilt: a paid purchase is refused (PaymentRefused)
 * unless a test has marked the user paid, and only a test can subscribe a user.
 */
package com.beldaza.shopserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    /** A shop error: the server answers HTTP 500 with {"detail":…,"message":…}. */
    static final class Fail extends RuntimeException {
        final String detail;

        Fail(String detail, String message) {
            super(message);
            this.detail = detail;
        }
    }

    static final long DAY = 24L * 3600 * 1000;

    final File dir;
    final Map<String, Map<String, Object>> books = new LinkedHashMap<>();
    final Map<String, Object> categories;
    final Map<String, Object> layouts;
    final Map<String, Object> shop;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Object> libraries;
    private final Map<String, Object> metadata;
    private final Map<String, Object> ratings;
    private final Map<String, String> deviceUser = new HashMap<>();
    private final Map<String, PublicKey> deviceKey = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Store(File dir) throws IOException {
        this.dir = dir;
        for (Object b : (List<?>) Json.parse(read("catalogue.json"))) {
            Map<String, Object> book = map(b);
            books.put((String) book.get("isbn"), book);
        }
        categories = Json.object(read("categories.json"));
        layouts = Json.object(read("layouts.json"));
        shop = Json.object(read("shop.json"));
        for (Object u : (List<?>) Json.parse(read("users.json"))) users.put((String) map(u).get("id"), map(u));
        libraries = Json.object(read("libraries.json"));
        metadata = Json.object(read("metadata.json"));
        ratings = Json.object(read("ratings.json"));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        return map(parent.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static double num(Object o) {
        return o == null ? 0 : ((Number) o).doubleValue();
    }

    /** Lower case, accents and other non-ASCII marks dropped, as the app sends its search text. */
    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
    }

    // ---- users and devices ---------------------------------------------------------------

    Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users.values()) if (email.equalsIgnoreCase((String) u.get("email"))) return u;
        throw new Fail("UserNotFound", "No user with the email " + email);
    }

    Map<String, Object> userForDevice(String appKey) {
        String id = deviceUser.get(appKey);
        if (id == null) throw new Fail("UserNotFound", "No user has registered the device " + appKey);
        return users.get(id);
    }

    /** The login form's work: binds the installation id and its public key to the user with that email, made if new. */
    Map<String, Object> register(String appKey, String publicKey, String email, String name, String surname) {
        PublicKey key = decodeKey(publicKey);
        Map<String, Object> user;
        try {
            user = userByEmail(email);
        } catch (Fail notFound) {
            String id = "u" + (users.size() + 1);
            while (users.containsKey(id)) id += "x";
            user = obj("id", id, "email", email, "name", "", "surname", "", "pin", null);
            users.put(id, user);
        }
        if (name != null && !name.isEmpty()) user.put("name", name);
        if (surname != null && !surname.isEmpty()) user.put("surname", surname);
        deviceUser.put(appKey, (String) user.get("id"));
        deviceKey.put(appKey, key);
        return user;
    }

    static PublicKey decodeKey(String text) {
        try {
            String b64 = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
            byte[] der = Base64.getMimeDecoder().decode(b64);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalArgumentException("The public key is not a Base64 X.509 RSA key");
        }
    }

    void unlink(String appKey) {
        deviceUser.remove(appKey);
        deviceKey.remove(appKey);
    }

    /** Checks the X-Signature header: SHA256withRSA over path, query and body with the device's key. */
    void verify(String appKey, String signed, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(deviceKey.get(appKey));
            s.update(signed.getBytes(StandardCharsets.UTF_8));
            if (signature != null && s.verify(Base64.getMimeDecoder().decode(signature))) return;
        } catch (Exception e) {
            // a signature that cannot be read does not verify
        }
        throw new Fail("SignatureInvalid", "The request signature does not verify");
    }

    String newToken(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, (String) user.get("id"));
        return token;
    }

    Map<String, Object> userForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    boolean ownsDevice(Map<String, Object> user, String appKey) {
        return user.get("id").equals(deviceUser.get(appKey));
    }

    void markPaid(Map<String, Object> user) {
        paid.add((String) user.get("id"));
    }

    boolean subscribed(Map<String, Object> user) {
        Object until = user.get("subscribedUntil");
        return until != null && (Long) until > System.currentTimeMillis();
    }

    long maxSubscriptionBooks() {
        return (long) num(map(shop.get("subscriptionPlan")).get("maxSubscriptionBooks"));
    }

    void subscribe(Map<String, Object> user) {
        long days = (long) num(map(shop.get("subscriptionPlan")).get("days"));
        user.put("subscribedUntil", System.currentTimeMillis() + days * DAY);
    }

    Map<String, Object> userInfo(Map<String, Object> user) {
        boolean sub = subscribed(user);
        Object until = user.get("subscribedUntil");
        Map<String, Object> subscription = obj("status", sub ? "subscribed" : "unsubscribed", "cancelled", !sub,
                "pendingPayments", false, "subscriptionEndDateTimestamp", until,
                "canReadSubscriptionBooksEndDateTimestamp", until,
                "maxSubscriptionBooks", sub ? maxSubscriptionBooks() : 0L,
                "latestOperation", obj("isGift", false, "isCoupon", false, "fromTrial", false),
                "subscriptionPlan", obj("externalPayments", false));
        return obj("user", obj("id", user.get("id"), "email", user.get("email"), "name", user.get("name"),
                "surname", user.get("surname"),
                "paymentData", obj("adyen", obj("card", user.get("card") != null, "expiring", false)),
                "subscription", subscription));
    }

    void setCard(Map<String, Object> user, String holder, String number, String month, String year) {
        Date now = new Date();
        user.put("card", obj("id", UUID.randomUUID().toString(), "holderName", holder,
                "number", number.substring(number.length() - 4),
                "expiryMonth", month, "expiryYear", year, "cvc", "***",
                "creationDate", new SimpleDateFormat("yyyy-MM-dd").format(now), "creationDateTimestamp", now.getTime()));
    }

    void setPin(Map<String, Object> user, String pin) {
        if (pin == null || !pin.matches("\\d{4}")) throw new Fail("InvalidPin", "The PIN must have four digits");
        user.put("pin", pin);
    }

    // ---- catalogue ------------------------------------------------------------------------

    Map<String, Object> book(String isbn) {
        Map<String, Object> b = books.get(isbn);
        if (b == null) throw new Fail("BookNotFound", "No book with the ISBN " + isbn);
        return b;
    }

    static double price(Map<String, Object> book) {
        Object p = book.get("storePrice");
        return p == null ? -1 : Double.parseDouble((String) p);
    }

    /** The price facet term of a book, e.g. 0 gives "0price" and 4.99 gives "2to5". */
    static String priceTerm(Map<String, Object> book) {
        double p = price(book);
        return p <= 0 ? "0price" : p < 2 ? "0to2" : p < 5 ? "2to5" : p < 10 ? "5to10" : "from10";
    }

    double[] rating(String isbn) {
        Map<String, Object> info = map(books.get(isbn).get("ratingInfo"));
        double count = num(info.get("ratingsNumber"));
        double sum = num(info.get("rating")) * count;
        for (Object perUser : ratings.values()) {
            Object r = map(perUser).get(isbn);
            if (r != null) {
                sum += num(map(r).get("rating"));
                count++;
            }
        }
        return new double[] {count == 0 ? 0 : Math.round(sum / count * 10) / 10.0, count};
    }

    private List<Object> categoryRefs(Map<String, Object> book, String type) {
        List<Object> refs = new ArrayList<>();
        for (Object id : list(book.get(type))) {
            Map<String, Object> c = category(type, (Long) id);
            refs.add(obj("id", id, "name", c.get("name")));
        }
        return refs;
    }

    Map<String, Object> category(String type, long id) {
        for (Object c : list(categories.get(type))) if (num(map(c).get("id")) == id) return map(c);
        throw new IllegalStateException("catalogue.json names a missing category " + id);
    }

    /** A book as the app reads it; with a user, the book's state in that user's library. */
    Map<String, Object> bookJson(String isbn, Map<String, Object> user, String base) {
        Map<String, Object> b = book(isbn);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : b.entrySet()) {
            if (!Set.of("file", "cek", "genre", "special", "weight", "productType", "ratingInfo").contains(e.getKey())) {
                out.put(e.getKey(), e.getValue() instanceof Map ? new LinkedHashMap<>(map(e.getValue())) : e.getValue());
            }
        }
        out.put("categories", obj("genre", categoryRefs(b, "genre"), "special", categoryRefs(b, "special")));
        out.put("coverUrl190", base + "/covers/" + isbn + ".png");
        out.put("size", String.valueOf(file(isbn).length));
        double[] r = rating(isbn);
        out.put("ratingInfo", obj("rating", r[0], "ratingsNumber", (long) r[1]));
        Map<String, Object> entry = user == null ? null : libraryEntry(user, isbn);
        out.put("ownership", entry == null ? "none" : entry.get("ownership"));
        if (entry != null) {
            out.put("dateTimestamp", entry.get("dateTimestamp"));
            out.put("filed", entry.get("filed"));
        }
        return out;
    }

    /** The book file, encrypted with the book's own key (cek), made once. */
    byte[] file(String isbn) {
        return files.computeIfAbsent(isbn, k -> {
            Map<String, Object> b = book(k);
            try {
                return BookFiles.encrypt(BookFiles.content(new File(dir, (String) b.get("file"))), (String) b.get("cek"));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the book file of " + k, e);
            }
        });
    }

    /** Books of one product type and collection ("all", or "anyAndSale": those for sale). */
    private List<Map<String, Object>> collection(Map<String, String> q) {
        String productType = q.getOrDefault("productType", "book");
        boolean forSaleOnly = !"all".equals(q.get("subscriptionType"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : books.values()) {
            if (productType.equals(b.get("productType")) && (!forSaleOnly || price(b) >= 0)) out.add(b);
        }
        return out;
    }

    private static boolean matches(Map<String, Object> b, String search) {
        String text = fold(b.get("title") + " " + b.get("author") + " " + b.get("publisher"));
        for (String word : fold(search).split("\\s+")) if (!text.contains(word)) return false;
        return true;
    }

    Map<String, Object> search(Map<String, String> q, Map<String, Object> user, String base) {
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Object> library = library(user);
        for (Map<String, Object> b : collection(q)) {
            String isbn = (String) b.get("isbn");
            if (q.get("search") != null && !matches(b, q.get("search"))) continue;
            if (q.get("categoryId") != null && !inCategory(b, q.get("categoryId"))) continue;
            if (q.get("language") != null && !q.get("language").equals(b.get("language"))) continue;
            if (q.get("price") != null && !"all".equals(q.get("price")) && !q.get("price").equals(priceTerm(b))) continue;
            if ("false".equals(q.get("includeUserLibrary")) && library.containsKey(isbn)) continue;
            found.add(b);
        }
        Comparator<Map<String, Object>> order = sortKey(q.getOrDefault("sort", "publishTime"));
        if ("desc".equals(q.getOrDefault("order", "asc"))) order = order.reversed();
        found.sort(order);

        Map<String, Map<String, Long>> facets = new LinkedHashMap<>();
        for (String f : List.of("language", "price", "rating", "publishTimeSince")) facets.put(f, new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        for (Map<String, Object> b : found) {
            facets.get("language").merge((String) b.get("language"), 1L, Long::sum);
            facets.get("price").merge(priceTerm(b), 1L, Long::sum);
            facets.get("rating").merge(String.valueOf((long) rating((String) b.get("isbn"))[0]), 1L, Long::sum);
            long published = (long) num(b.get("publishTimeTimestamp"));
            String since = published > now ? "comingSoon" : now - published <= 30 * DAY ? "last30" : now - published <= 60 * DAY ? "last60" : null;
            if (since != null) facets.get("publishTimeSince").merge(since, 1L, Long::sum);
        }
        Map<String, Object> facetJson = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> f : facets.entrySet()) {
            long total = f.getValue().values().stream().mapToLong(Long::longValue).sum();
            facetJson.put(f.getKey(), obj("totalCount", total, "terms", f.getValue()));
        }

        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "20"));
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + pageSize); i++) {
            page.add(bookJson((String) found.get(i).get("isbn"), user, base));
        }
        return obj("books", obj("totalCount", (long) found.size(), "bookList", page, "facets", facetJson));
    }

    private static boolean inCategory(Map<String, Object> b, String id) {
        for (Object c : list(b.get("genre"))) if (String.valueOf(c).equals(id)) return true;
        for (Object c : list(b.get("special"))) if (String.valueOf(c).equals(id)) return true;
        return false;
    }

    private Comparator<Map<String, Object>> sortKey(String sort) {
        switch (sort) {
            case "title":
            case "author":
                return Comparator.comparing(b -> fold((String) b.get(sort)));
            case "price":
                return Comparator.comparingDouble(Store::price);
            case "rating":
                return Comparator.comparingDouble(b -> rating((String) b.get("isbn"))[0]);
            case "weight":
            case "readingScoreRegulartotal":
            case "readingScoreSubscriptiontotal":
                return Comparator.comparingDouble(b -> num(b.get("weight")));
            default:
                return Comparator.comparingDouble(b -> num(b.get("publishTimeTimestamp")));
        }
    }

    Map<String, Object> autocomplete(Map<String, String> q) {
        Set<String> titles = new LinkedHashSet<>();
        Set<String> authors = new LinkedHashSet<>();
        String s = fold(q.getOrDefault("search", ""));
        for (Map<String, Object> b : collection(q)) {
            if (fold((String) b.get("title")).contains(s) && titles.size() < 5) titles.add((String) b.get("title"));
            if (fold((String) b.get("author")).contains(s) && authors.size() < 5) authors.add((String) b.get("author"));
        }
        return obj("books", obj("title", new ArrayList<>(titles), "author", new ArrayList<>(authors)));
    }

    /** The book with up to howMany related books: same product type, shared category or author first. */
    Map<String, Object> details(String isbn, int howMany, Map<String, Object> user, String base) {
        Map<String, Object> b = book(isbn);
        List<Map<String, Object>> others = new ArrayList<>();
        for (Map<String, Object> o : books.values()) {
            if (o != b && o.get("productType").equals(b.get("productType"))) others.add(o);
        }
        others.sort(Comparator.comparingInt(o -> -related(b, o)));
        List<Object> recs = new ArrayList<>();
        for (Map<String, Object> o : others.subList(0, Math.min(howMany, others.size()))) {
            recs.add(bookJson((String) o.get("isbn"), user, base));
        }
        Map<String, Object> out = bookJson(isbn, user, base);
        out.put("recommendations", recs);
        return out;
    }

    private static int related(Map<String, Object> a, Map<String, Object> b) {
        int score = a.get("author").equals(b.get("author")) ? 2 : 0;
        for (Object g : list(a.get("genre"))) if (list(b.get("genre")).contains(g)) score++;
        return score;
    }

    List<Object> categories(String type) {
        if (!categories.containsKey(type)) throw new Fail("CategoryTypeNotFound", "No category type " + type);
        return list(categories.get(type));
    }

    Map<String, Object> layout(String name) {
        Object ids = layouts.get(name);
        if (ids == null) return null;
        List<Object> content = new ArrayList<>();
        for (Object id : list(ids)) {
            for (String type : List.of("genre", "special")) {
                for (Object c : list(categories.get(type))) {
                    if (num(map(c).get("id")) == num(id)) content.add(obj("type", "category", "object", c));
                }
            }
        }
        return obj("contentList", content);
    }

    Map<String, Object> shopInfo() {
        Set<String> languages = new LinkedHashSet<>();
        for (Map<String, Object> b : books.values()) languages.add((String) b.get("language"));
        Map<String, Object> info = new LinkedHashMap<>(map(shop.get("shop")));
        info.put("bookLanguages", new ArrayList<>(languages));
        return obj("shop", info);
    }

    // ---- library --------------------------------------------------------------------------

    Map<String, Object> library(Map<String, Object> user) {
        return child(libraries, (String) user.get("id"));
    }

    Map<String, Object> libraryEntry(Map<String, Object> user, String isbn) {
        Object e = library(user).get(isbn);
        return e == null ? null : map(e);
    }

    void addToLibrary(Map<String, Object> user, String isbn, String ownership) {
        book(isbn);
        library(user).put(isbn, obj("ownership", ownership, "dateTimestamp", System.currentTimeMillis(), "filed", false));
    }

    Map<String, Object> libraryJson(Map<String, Object> user, String isbnFilter, String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String isbn : library(user).keySet()) {
            if (isbnFilter != null && !isbnFilter.equals(isbn)) continue;
            Map<String, Object> b = bookJson(isbn, user, base);
            Object m = child(metadata, (String) user.get("id")).get(isbn);
            if (m != null && map(m).get("timestamp") != null) {
                b.put("lastMetadataUpdatedTimestamp", map(m).get("timestamp"));
                b.put("readingProgress", map(m).get("readingProgress"));
            }
            out.put(isbn, b);
        }
        return obj("library", out);
    }

    private long unfiledSubscriptionBooks(Map<String, Object> user) {
        return library(user).values().stream()
                .filter(e -> "subscription".equals(map(e).get("ownership")) && !Boolean.TRUE.equals(map(e).get("filed"))).count();
    }

    /** The operations {operations: {"<isbn>": {filed: bool} or {deleted: bool}}}. */
    void libraryOperations(Map<String, Object> user, String text) {
        if (text == null) throw new Fail("InvalidParameters", "libraryFiledOperations is missing");
        Map<String, Object> ops = map(Json.object(text).get("operations"));
        for (Map.Entry<String, Object> op : ops.entrySet()) {
            Map<String, Object> entry = libraryEntry(user, op.getKey());
            if (entry == null) throw new Fail("BookNotFound", "The book " + op.getKey() + " is not in the library");
            Map<String, Object> change = map(op.getValue());
            if (Boolean.TRUE.equals(change.get("deleted"))) library(user).remove(op.getKey());
            if (change.get("filed") != null) {
                boolean filed = (Boolean) change.get("filed");
                if (!filed && Boolean.TRUE.equals(entry.get("filed")) && "subscription".equals(entry.get("ownership"))
                        && unfiledSubscriptionBooks(user) >= maxSubscriptionBooks()) {
                    throw new Fail("MaximumSubscriptionBooksCountReached", "No more subscription books can be kept");
                }
                entry.put("filed", filed);
            }
        }
    }

    /** The entry that a download needs: in the library and not filed. */
    Map<String, Object> downloadable(Map<String, Object> user, String isbn) {
        Map<String, Object> entry = libraryEntry(user, isbn);
        if (entry == null) throw new Fail("BookNotFound", "The book " + isbn + " is not in the library");
        if (Boolean.TRUE.equals(entry.get("filed"))) throw new Fail("BookFiled", "The book " + isbn + " is filed");
        return entry;
    }

    // ---- getting books --------------------------------------------------------------------

    void addSample(Map<String, Object> user, String isbn) {
        Map<String, Object> b = book(isbn);
        Map<String, Object> entry = libraryEntry(user, isbn);
        if (entry != null && !"sample".equals(entry.get("ownership"))) {
            throw new Fail("BookAlreadyPurchased", "The book " + isbn + " is already in the library");
        }
        if (!Boolean.TRUE.equals(b.get("hasSample"))) throw new Fail("SampleNotAvailable", "The book " + isbn + " has no sample");
        if (entry == null) addToLibrary(user, isbn, "sample");
    }

    void buy(Map<String, Object> user, String isbn, String pin) {
        Map<String, Object> b = book(isbn);
        Map<String, Object> entry = libraryEntry(user, isbn);
        if (entry != null && "purchase".equals(entry.get("ownership"))) {
            throw new Fail("BookAlreadyPurchased", "The book " + isbn + " is already bought");
        }
        if (price(b) < 0) throw new Fail("BookNotForSale", "The book " + isbn + " is not for sale");
        if (price(b) > 0) {
            if (user.get("pin") == null || !user.get("pin").equals(pin)) throw new Fail("WrongPin", "The PIN is not right");
            if (!paid.contains(user.get("id"))) throw new Fail("PaymentRefused", "The payment was refused");
        }
        addToLibrary(user, isbn, "purchase");
    }

    void subscriptionBuy(Map<String, Object> user, String isbn) {
        Map<String, Object> b = book(isbn);
        if (!subscribed(user) || !Boolean.TRUE.equals(map(b.get("subscription")).get("available"))) {
            throw new Fail("SubscriptionOperationNotAllowed", "The book " + isbn + " cannot be taken with the subscription");
        }
        Map<String, Object> entry = libraryEntry(user, isbn);
        if (entry != null && "purchase".equals(entry.get("ownership"))) {
            throw new Fail("BookAlreadyPurchased", "The book " + isbn + " is already bought");
        }
        if (unfiledSubscriptionBooks(user) >= maxSubscriptionBooks()) {
            throw new Fail("MaximumSubscriptionBooksCountReached", "No more subscription books can be kept");
        }
        addToLibrary(user, isbn, "subscription");
    }

    // ---- ratings --------------------------------------------------------------------------

    Map<String, Object> userRating(Map<String, Object> user, String isbn) {
        book(isbn);
        Object r = child(ratings, (String) user.get("id")).get(isbn);
        if (r == null) throw new Fail("RatingNotFound", "The book " + isbn + " has no rating from this user");
        return map(r);
    }

    void rate(Map<String, Object> user, String isbn, String value) {
        book(isbn);
        int rating = value == null ? 0 : Integer.parseInt(value);
        if (rating < 1 || rating > 5) throw new Fail("InvalidRating", "A rating goes from 1 to 5");
        child(ratings, (String) user.get("id")).put(isbn, obj("rating", (long) rating, "comment", "",
                "lastUpdated", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date())));
    }

    // ---- reading metadata -----------------------------------------------------------------

    Map<String, Object> metadataJson(Map<String, Object> user, String isbn) {
        Map<String, Object> all = child(metadata, (String) user.get("id"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (isbn != null && !isbn.equals(e.getKey())) continue;
            Map<String, Object> m = new LinkedHashMap<>(map(e.getValue()));
            m.remove("readingRanges");
            m.putIfAbsent("timestamp", -1L);
            m.putIfAbsent("readingPercentage", 0.0);
            m.putIfAbsent("readingProgress", 0.0);
            m.putIfAbsent("lastLinkRead", null);
            m.putIfAbsent("bookmarks", new ArrayList<>());
            m.putIfAbsent("notes", new ArrayList<>());
            out.put(e.getKey(), m);
        }
        return obj("serverTimestamp", System.currentTimeMillis(), "metadata", out);
    }

    /**
     * Merges what a device sends: a newer position replaces the older one, the highest reading
     * percentage is kept, reading time adds up, bookmarks and notes are added or deleted one by one
     * (an item is known by its lastUpdated time and path), reading ranges are appended.
     */
    void applyMetadata(Map<String, Object> user, String isbn, Map<String, Object> in) {
        Map<String, Object> m = child(child(metadata, (String) user.get("id")), isbn);
        if (in.get("timestamp") != null) {
            long timestamp = ((Number) in.get("timestamp")).longValue();
            Object old = m.get("timestamp");
            if (old == null || timestamp >= ((Number) old).longValue()) {
                m.put("timestamp", timestamp);
                if (in.containsKey("readingProgress")) m.put("readingProgress", num(in.get("readingProgress")));
                if (in.containsKey("lastLinkRead")) m.put("lastLinkRead", in.get("lastLinkRead"));
            }
            m.put("readingPercentage", Math.max(num(m.get("readingPercentage")), num(in.get("readingPercentage"))));
        }
        if (in.get("readingPeriod") != null) m.put("readingPeriod", (long) (num(m.get("readingPeriod")) + num(in.get("readingPeriod"))));
        for (String kind : List.of("bookmarks", "notes")) {
            if (in.get(kind) == null) continue;
            List<Object> items = list(m.computeIfAbsent(kind, k -> new ArrayList<>()));
            for (Object o : list(in.get(kind))) {
                Map<String, Object> item = new LinkedHashMap<>(map(o));
                Object op = item.remove("operation");
                item.remove("percentage");
                items.removeIf(x -> num(map(x).get("lastUpdated")) == num(item.get("lastUpdated"))
                        && String.valueOf(map(x).get("path")).equals(String.valueOf(item.get("path"))));
                if (!"DELETE".equals(op)) items.add(item);
            }
        }
        Object range = in.get("readingRange");
        if (range != null && !range.toString().isEmpty()) list(m.computeIfAbsent("readingRanges", k -> new ArrayList<>())).add(range);
    }

    List<Object> readingRanges(Map<String, Object> user, String isbn) {
        return list(child(child(metadata, (String) user.get("id")), isbn).getOrDefault("readingRanges", new ArrayList<>()));
    }

    /** A test's change of the stored metadata: the given keys replace the stored ones. */
    void changeMetadata(Map<String, Object> user, String isbn, Map<String, Object> changes) {
        child(child(metadata, (String) user.get("id")), isbn).putAll(changes);
    }
}
