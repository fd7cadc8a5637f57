/*
 * Stand-in for the maker's web server, for the start command and the tests. It runs on
 * 127.0.0.1 and serves what the app calls: registration (contact), serial/PI upload, usage
 * statistics (users_data) and the firmware-version page. Everything it accepts is kept in
 * memory, and every answer is built from what it stored.
 */
package com.renrinix.minikitneo2.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    /**
     * Paths are matched exactly with equals, trailing slash included, so "/api/minikit/contact"
     * without the slash gets a 404.
     */
    public static final String CONTACT_PATH = "/api/minikit/contact/";
    public static final String SERIAL_PATH = "/api/minikit/serial/";
    public static final String USERS_DATA_PATH = "/api/minikit/users_data/";
    public static final String FIRMWARE_PATH = "/firmware/";

    /** Same simple shape the app checks before sending. */
    private static final String EMAIL_REGEX = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,7}";

    /**
     * usersData requires each of these and parses each as a long; the stored row keeps them in
     * this order.
     */
    private static final String[] USAGE_FIELDS = {
            "calls_wideband", "calls_narrowband", "noise_level", "noise_reduction",
            "max_noise_level", "max_noise_reduction", "time_wideband", "time_narrowband",
            "time_fake_wideband", "calls_fake_wideband"};

    /**
     * HTML escaping is off, so characters such as < or = in stored values come back unescaped in
     * the JSON.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String login;
    private final String password;
    /**
     * One monitor guards all four stores, since HttpServer runs handlers on its own thread while
     * callers read through contacts(), serials() and usageRows().
     */
    private final Object lock = new Object();

    // All guarded by lock.
    private final Map<String, Map<String, Object>> contacts = new LinkedHashMap<>();
    /**
     * Maps each serial to its id, which is its 1-based position in first-seen order and never
     * changes for a serial already stored.
     */
    private final Map<String, Integer> serials = new LinkedHashMap<>();
    private final List<Map<String, Object>> usageRows = new ArrayList<>();
    /**
     * Maps a language value to its versions in insertion order; duplicates are kept, and
     * firmwarePage picks the highest.
     */
    private final Map<String, List<String>> firmware = new HashMap<>();

    /**
     * Null before start and after stop; baseUrl needs a started server.
     */
    private HttpServer server;

    public ApiServer(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public ApiServer start() throws IOException {
        // Port 0 lets the system choose a free port, which baseUrl then reads back.
        return start(0);
    }

    public ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context for every path, so unknown paths still reach dispatch and get a JSON
        // 404 rather than the server's built-in reply.
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes at once, without waiting for exchanges in progress.
            server.stop(0);
            server = null;
        }
    }

    /** Adds a firmware version (digits separated by dots) for a language server value. */
    public void addFirmware(String lang, String version) {
        // compareVersions parses each dotted part with Long.parseLong, so "2.1.0" is accepted here
        // and "2.1-beta" is refused.
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("bad version: " + version);
        }
        synchronized (lock) {
            firmware.computeIfAbsent(lang, k -> new ArrayList<>()).add(version);
        }
    }

    public List<Map<String, Object>> contacts() {
        synchronized (lock) {
            // Copied under the lock, so the caller gets a snapshot that later requests do not
            // change.
            return copyRows(contacts.values());
        }
    }

    public List<String> serials() {
        synchronized (lock) {
            return List.copyOf(serials.keySet());
        }
    }

    public List<Map<String, Object>> usageRows() {
        synchronized (lock) {
            return copyRows(usageRows);
        }
    }

    private static List<Map<String, Object>> copyRows(Iterable<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Each row is copied and wrapped, so callers cannot alter the stored maps; the values
            // are strings, numbers and booleans.
            out.add(Collections.unmodifiableMap(new LinkedHashMap<>(row)));
        }
        return Collections.unmodifiableList(out);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = dispatch(ex);
        } catch (RuntimeException e) {
            // Only runtime failures become a 500; an IOException from the exchange propagates to
            // HttpServer.
            status = sendJson(ex, 500, detail("server error: " + e));
        }
        // Logs the method, the path and the status that was sent, e.g. "POST /api/minikit/serial/
        // 201".
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
    }

    private int dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean api = path.equals(CONTACT_PATH) || path.equals(SERIAL_PATH) || path.equals(USERS_DATA_PATH);
        if (!api && !path.equals(FIRMWARE_PATH)) {
            return sendJson(ex, 404, detail("not found: " + path));
        }
        // Only the three API paths need credentials, and the firmware page is open. The order of
        // checks means an unknown path gets 404 before 401, and bad credentials get 401 before a
        // wrong method gets 400.
        if (api && !authorized(ex)) {
            return sendJson(ex, 401, detail("invalid or missing credentials"));
        }
        // POST is required on every path, firmware included; the firmware page takes lang from the
        // query string, not from the body.
        if (!ex.getRequestMethod().equals("POST")) {
            return sendJson(ex, 400, detail("method " + ex.getRequestMethod() + " not allowed, use POST"));
        }
        // The body is read as UTF-8 before routing; contact parses it as JSON, while serial and
        // users_data parse it as a form.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case CONTACT_PATH:
                return contact(ex, body);
            case SERIAL_PATH:
                return serial(ex, parseForm(body));
            case USERS_DATA_PATH:
                return usersData(ex, parseForm(body));
            default:
                return firmwarePage(ex, parseForm(ex.getRequestURI().getRawQuery()));
        }
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme name is compared case-insensitively, so "basic " also passes; 6 is the length
        // of "Basic ".
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String pair;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which counts as
            // unauthorized.
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The whole decoded text must equal login:password, e.g. login "a" and password "b" need
        // the header "Basic YTpi".
        return pair.equals(login + ":" + password);
    }

    private int contact(HttpExchange ex, String body) throws IOException {
        JsonObject json;
        try {
            // Text that fails to parse goes to the catch, and a value that is not an object gets
            // the other 400; both leave nothing stored.
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                return sendJson(ex, 400, detail("body must be a JSON object"));
            }
            json = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return sendJson(ex, 400, detail("malformed JSON body"));
        }
        JsonElement email = json.get("email");
        if (!isString(email) || !email.getAsString().matches(EMAIL_REGEX)) {
            return sendJson(ex, 400, detail("email is missing or not a valid email address"));
        }
        JsonElement optin = json.get("optin");
        // optin must be a JSON boolean; the string "true" or the number 1 is refused.
        if (optin == null || !optin.isJsonPrimitive() || !optin.getAsJsonPrimitive().isBoolean()) {
            return sendJson(ex, 400, detail("optin is missing or not a boolean"));
        }
        JsonElement lang = json.get("lang");
        // lang may be absent or JSON null, and either is stored as an empty string below.
        if (lang != null && !lang.isJsonNull() && !isString(lang)) {
            return sendJson(ex, 400, detail("lang must be a string"));
        }
        String key = email.getAsString();
        Map<String, Object> stored;
        boolean created;
        synchronized (lock) {
            stored = contacts.get(key);
            // Contacts are keyed by the exact email string, so the same address in different
            // letter case makes separate entries.
            created = stored == null;
            if (created) {
                stored = new LinkedHashMap<>();
                // Ids are 1-based in creation order; entries are never removed, so size() + 1 does
                // not repeat.
                stored.put("id", contacts.size() + 1);
                stored.put("email", key);
                contacts.put(key, stored);
            }
            // For an email already stored, id and email stay the same and optin and lang are
            // overwritten by this request.
            stored.put("optin", optin.getAsBoolean());
            stored.put("lang", isString(lang) ? lang.getAsString() : "");
            // The copy is made inside the lock, so Gson serializes a snapshot and not a map that
            // another request may be updating.
            stored = new LinkedHashMap<>(stored);
        }
        return sendJson(ex, created ? 201 : 200, stored);
    }

    private int serial(HttpExchange ex, Map<String, String> form) throws IOException {
        String serial = form.get("serial");
        // isBlank also refuses values made only of whitespace, such as "  ".
        if (serial == null || serial.isBlank()) {
            return sendJson(ex, 400, detail("serial is missing or empty"));
        }
        Integer id;
        boolean created;
        synchronized (lock) {
            id = serials.get(serial);
            created = id == null;
            if (created) {
                id = serials.size() + 1;
                serials.put(serial, id);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", id);
        answer.put("serial", serial);
        return sendJson(ex, created ? 201 : 200, answer);
    }

    private int usersData(HttpExchange ex, Map<String, String> form) throws IOException {
        String productId = form.get("product_id");
        if (productId == null || productId.isBlank()) {
            return sendJson(ex, 400, detail("product_id is missing or empty"));
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("product_id", productId);
        // Stops at the first missing or non-integer field, so the reply names only that field and
        // no row is stored.
        for (String field : USAGE_FIELDS) {
            String value = form.get(field);
            if (value == null) {
                return sendJson(ex, 400, detail(field + " is missing"));
            }
            try {
                // Parsed as a long, so "3.5" or an empty value is refused while "-2" is accepted.
                fields.put(field, Long.parseLong(value));
            } catch (NumberFormatException e) {
                return sendJson(ex, 400, detail(field + " must be an integer"));
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        synchronized (lock) {
            // Key order is id, then product_id and the usage fields in USAGE_FIELDS order, then
            // received_at as an ISO-8601 UTC instant.
            row.put("id", usageRows.size() + 1);
            row.putAll(fields);
            row.put("received_at", Instant.now().toString());
            usageRows.add(row);
        }
        // Always 201, since each accepted post adds a new row, even one identical to an earlier
        // row.
        return sendJson(ex, 201, row);
    }

    private int firmwarePage(HttpExchange ex, Map<String, String> query) throws IOException {
        String lang = query.get("lang");
        // An empty lang ("?lang=") counts as present and just finds no versions, giving the 404
        // page.
        if (lang == null) {
            return sendJson(ex, 400, detail("lang query parameter is missing"));
        }
        String newest = null;
        synchronized (lock) {
            for (String v : firmware.getOrDefault(lang, List.of())) {
                // Keeps the numerically highest version, e.g. "2.10" beats "2.9" although it sorts
                // lower as text.
                if (newest == null || compareVersions(v, newest) > 0) {
                    newest = v;
                }
            }
        }
        String html;
        int status;
        if (newest == null) {
            status = 404;
            html = "<html><head><title>Firmware</title></head><body>"
                    + "<p>No firmware for this language.</p></body></html>";
        } else {
            status = 200;
            // The version appears twice, once as visible text and once as the value of a hidden
            // input named num_version.
            html = "<html><head><title>Firmware</title></head><body>"
                    + "<p>Latest firmware: " + newest + "</p>"
                    + "<input type=\"hidden\" name=\"num_version\" value=\"" + newest + "\">"
                    + "</body></html>";
        }
        // Sent as HTML for both 200 and 404, unlike the JSON replies of the other paths.
        return send(ex, status, "text/html; charset=utf-8", html);
    }

    /** Compares dotted versions numerically part by part; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // E.g. "2.1" against "2.1.0": 2 equals 2, 1 equals 1, then 0 is compared with the missing
        // part counted as 0, so the result is 0; "2.1.1" against "2.1" gives 1.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static boolean isString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    /** Parses application/x-www-form-urlencoded text (also used for the query string). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> out = new HashMap<>();
        // A missing query (getRawQuery gives null) or an empty body gives an empty map, so every
        // field reads as missing.
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String pair : text.split("&")) {
            // A pair without = gets an empty value, e.g. "flag" gives flag as ""; a repeated name
            // keeps its last value.
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A badly escaped pair is left out, so its field reads as missing.
            }
        }
        return out;
    }

    private static Map<String, Object> detail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("detail", message);
        return m;
    }

    private int sendJson(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, e.g. "é" counts as 2.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    public static void main(String[] args) throws IOException {
        // Takes a fixed port from the argument if one is given; otherwise the system picks one and
        // the printed base URL shows it.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = new ApiServer("YOUR_API_LOGIN", "YOUR_API_PASSWORD");
        // Each listed language gets 2.1.0, so the firmware page answers 200 for these and 404 for
        // any other lang.
        for (String lang : new String[] {"en", "fr", "de", "es", "it", "nl", "pt", "ru", "pl"}) {
            server.addFirmware(lang, "2.1.0");
        }
        server.start(port);
        System.out.println(server.baseUrl());
    }
}
