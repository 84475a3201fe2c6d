/*
 * Stand-in for the push platform's server (see README, "Stand-in server"), JDK only: the endpoints
 * that the push SDK (com.melvarel.sdk) calls under its web service URL, which ShopServer serves
 * under PATH. It registers devices, keeps their events and uploaded pictures, hands out the in-app
 * messages and contents added to it and each device's encryption key. Every call must carry the
 * bearer JWT that the SDK signs: HS256 with the app's private key, for the app's client id, for
 * this very URL and method, and not expired.
 * Pushes themselves go through the push provider, not this server.
 */
package com.beldaza.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PushServer implements HttpHandler {
    /** Where the endpoints live on the server, as in the app's web service URL. */
    public static final String PATH = "/mobilepush/api";

    private final String clientId;
    private final String privateKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        final String encryptionKey;
        String info;
        final List<byte[]> media = new ArrayList<>();

        Device(String encryptionKey) {
            this.encryptionKey = encryptionKey;
        }
    }

    private static final class Message {
        final long created = System.currentTimeMillis();
        final String id;
        final String json;

        Message(String id, String json) {
            this.id = id;
            this.json = json;
        }
    }

    /** The platform account of one app: its client id and the private key that signs its calls. */
    public PushServer(String clientId, String privateKey) {
        this.clientId = clientId;
        this.privateKey = privateKey;
    }

    /** Adds an in-app message for every device: the "sm" object of its JSON. */
    public synchronized void addInAppMessage(String id, String sm) {
        messages.add(new Message(id, "{\"sm\":" + sm + "}"));
    }

    /** Adds an in-app content for every device: the "sm" object of its JSON. */
    public synchronized void addInAppContent(String sm) {
        contents.add("{\"sm\":" + sm + "}");
    }

    /** Registered device ids and the device information each last sent. */
    public synchronized Map<String, String> devices() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Device device : devices.values()) result.put(device.id, device.info);
        return result;
    }

    /** The events received, in order, as the JSON that came. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** The pictures a device uploaded. */
    public synchronized List<byte[]> media(String deviceId) {
        Device device = device(deviceId);
        return device == null ? new ArrayList<byte[]>() : new ArrayList<>(device.media);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            String[] parts = path.split("/");
            if (!authorized(exchange, method)) {
                send(exchange, 401, error("Security problem"));
            } else if (method.equals("POST") && path.equals("/Devices/Register")) {
                send(exchange, 200, Json.write(Map.of("Id", register(new String(body, StandardCharsets.UTF_8)))));
            } else if (parts.length < 3 || device(parts[2]) == null) {
                send(exchange, 404, error("Unknown device"));
            } else if (method.equals("POST") && parts.length == 3 && parts[1].equals("Events")) {
                event(new String(body, StandardCharsets.UTF_8));
                send(exchange, 201, "");
            } else if (method.equals("POST") && parts.length == 3 && parts[1].equals("Medias")) {
                send(exchange, 200, media(parts[2], body, exchange.getRequestHeaders().getFirst("Content-Type")));
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("Devices")) {
                send(exchange, 200, Json.write(Map.of("EncryptionKey", device(parts[2]).encryptionKey)));
            } else if (method.equals("GET") && parts[1].equals("IAM") && parts.length == 5 && parts[3].equals("id")) {
                String message = message(parts[4]);
                send(exchange, message == null ? 404 : 200, message == null ? error("Unknown message") : message);
            } else if (method.equals("GET") && parts[1].equals("IAM") && (parts.length == 3 || parts.length == 5 && parts[3].equals("date"))) {
                send(exchange, 200, messagesAfter(parts.length == 3 ? 0 : Long.parseLong(parts[4])));
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("IAC")) {
                send(exchange, 200, contents());
            } else {
                send(exchange, 404, error("No such endpoint"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /**
     * The bearer JWT: signature over "header.claims" with HMAC-SHA256 and the private key, alg HS256,
     * aud the client id, now between nbf and exp, url and method those of this request.
     */
    private boolean authorized(HttpExchange exchange, String method) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) return false;
        String[] jwt = authorization.substring(7).trim().split("\\.");
        if (jwt.length != 3) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
            Base64.Decoder decoder = Base64.getUrlDecoder();
            if (!MessageDigest.isEqual(expected, decoder.decode(jwt[2]))) return false;
            Map<String, Object> header = Json.object(new String(decoder.decode(jwt[0]), StandardCharsets.UTF_8));
            Map<String, Object> claims = Json.object(new String(decoder.decode(jwt[1]), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
            return "HS256".equals(header.get("alg")) && clientId.equals(claims.get("aud"))
                    && ((Number) claims.get("nbf")).longValue() <= now && now <= ((Number) claims.get("exp")).longValue()
                    && url.equals(claims.get("url")) && method.equals(claims.get("method"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A device is known by the id it was given (DeviceID) or by its Guid (the Android id) when it sends one; a new one
     * gets an id and a key.
     */
    private synchronized String register(String info) {
        Map<String, Object> fields = Json.object(info);
        Object guid = fields.get("Guid");
        Device device = devices.get(String.valueOf(fields.get("DeviceID")));
        for (Device known : devices.values()) {
            if (guid != null && guid.equals(Json.object(known.info).get("Guid"))) device = known;
        }
        if (device == null) {
            byte[] key = new byte[24];
            random.nextBytes(key);
            device = new Device(Base64.getEncoder().encodeToString(key));
            devices.put(device.id, device);
        }
        device.info = info;
        return device.id;
    }

    private synchronized Device device(String id) {
        return devices.get(id);
    }

    private synchronized void event(String json) {
        events.add(json);
    }

    /** Keeps the picture of a multipart upload and answers the JSON array that names it. */
    private synchronized String media(String deviceId, byte[] body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) throw new IllegalArgumentException("no multipart boundary");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("--" + boundary.group(1)));
        int end = text.indexOf("\r\n--" + boundary.group(1) + "--", start);
        if (start < 0 || end < 0) throw new IllegalArgumentException("no uploaded file");
        Device device = device(deviceId);
        device.media.add(text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        return Json.write(List.of(PATH + "/Medias/" + deviceId + "/" + device.media.size() + ".jpg"));
    }

    private synchronized String message(String id) {
        for (Message message : messages) if (message.id.equals(id)) return message.json;
        return null;
    }

    private synchronized String messagesAfter(long time) {
        List<String> result = new ArrayList<>();
        for (Message message : messages) if (message.created > time) result.add(message.json);
        return "[" + String.join(",", result) + "]";
    }

    private synchronized String contents() {
        return "[" + String.join(",", contents) + "]";
    }

    /** The error body that the SDK reads its description from. */
    private static String error(String description) {
        return Json.write(Map.of("description", description));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
