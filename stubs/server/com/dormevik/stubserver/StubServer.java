// The replacement of the app's server for runs and tests: both APIs on a localhost port, state in memory.
package com.dormevik.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Serves two JSON APIs from one in-memory state: legacy form-posted endpoints that name the user
 * by a token parameter, and v1 endpoints that find the user by session cookie or bearer token.
 * Each request is parsed without the lock and then dispatched while holding this object's monitor,
 * so handlers and the synchronized getters used by tests see each other's changes whole.
 */
public class StubServer {
    /**
     * Sent on every passes answer with the value of passesState, so a client can later send it
     * back as client_reference_id.
     */
    public static final String PASSES_STATE_HEADER = "Token-Transit-Passes-State";
    /**
     * Five minutes of grace after a ticket ends, and 90 days to activate a bought pass; the 90L
     * makes the product long, since 90 * 24 * 3600_000 as an int would pass 2^31 - 1.
     */
    public static final long GRACE_MS = 5 * 60_000L, ACTIVATION_WINDOW_MS = 90L * 24 * 3600_000L;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    /**
     * Each agency is stored twice, under its id and its gtfs id, so lookups accept either;
     * iterating this map would yield every agency twice, which is why agencyObjects reads the data
     * array instead.
     */
    private final Map<String, JsonObject> agencies = new LinkedHashMap<>(); // by id and by gtfs id
    /**
     * pendingCodes holds the code still waiting for verify and loses it once used; lastCodes keeps
     * the latest code for getLastCode.
     */
    private final Map<String, String> pendingCodes = new HashMap<>(), lastCodes = new HashMap<>();
    /**
     * sessions maps a user_session_id cookie value to its user; usersByToken serves both the
     * legacy token parameter and the bearer header.
     */
    private final Map<String, User> usersByPhone = new HashMap<>(), usersByToken = new HashMap<>(), sessions = new HashMap<>();
    private final Map<String, Cart> carts = new HashMap<>();
    /**
     * Keyed by the user's token followed by the client's idempotency_key, so the same key sent by
     * two users does not collide.
     */
    private final Map<String, Resp> idempotent = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<String> declinedPaymentTypes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    /**
     * passesVersion rises each time passes are issued or one is activated, and is part of the
     * passes state string.
     */
    static class User {
        String phone, token, customerId, email, name, acceptedPrivacyUrl, acceptedTermsUrl;
        final List<String> announcementsSent = new ArrayList<>(), redeemed = new ArrayList<>();
        final List<Pass> passes = new ArrayList<>();
        int passesVersion;
    }

    /**
     * activatedAt stays null until activation; validUntil is the last moment an unactivated pass
     * can still be activated.
     */
    static class Pass {
        String id, bookId, processor, source;
        JsonObject agency, fare;
        long purchasedAt, validUntil;
        Long activatedAt;
    }

    /**
     * items maps fare id to quantity and keeps only positive quantities, in the order fares were
     * first added.
     */
    static class Cart {
        String token;
        User user;
        JsonObject agency;
        final Map<String, Integer> items = new LinkedHashMap<>();
    }

    /**
     * The body is turned into JSON by Gson in handle, and a null body is sent as an empty object.
     */
    static class Resp {
        int code = 200;
        Object body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int code, Object body) { this.code = code; this.body = body; }
    }

    /**
     * p merges the query string and the form body; a key present in both takes the body's value,
     * since the body is decoded second.
     */
    static class Req {
        String method;
        String[] path;
        final Map<String, String> p = new LinkedHashMap<>();
        HttpExchange ex;
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    }

    /** A server with the data of stubserver/data.json on the class path. */
    public StubServer() {
        // Throws IllegalStateException through readResource when the resource is not on the class
        // path.
        this(readResource("/stubserver/data.json"));
    }

    /**
     * The JSON must hold an "agencies" array; the fields read later (agreement, announcements,
     * redemption_links) are looked up on each request, not here.
     */
    public StubServer(String dataJson) {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
        for (JsonElement a : data.getAsJsonArray("agencies")) {
            agencies.put(s(a.getAsJsonObject(), "id"), a.getAsJsonObject());
            agencies.put(s(a.getAsJsonObject(), "gtfs_id"), a.getAsJsonObject());
        }
    }

    // ------------------------------------------------------------------ public API for runs and tests

    /** Starts on 127.0.0.1 at the given port (0 = a free one). */
    public synchronized StubServer start(int port) throws IOException {
        // Binds to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads let the JVM exit while the server still runs; the cached pool gives each
        // concurrent request its own thread, but dispatch still runs one at a time under the lock.
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        // Called after start so that port 0 has been resolved to the real port in the logged URL.
        log("listening on " + getBaseUrl());
        return this;
    }

    public static StubServer startNew() throws IOException { return new StubServer().start(0); }

    public synchronized void stop() {
        // Clearing http makes a second stop do nothing and lets start be called again; getBaseUrl
        // needs a started server, since it reads the bound address.
        if (http != null) { http.stop(0); executor.shutdownNow(); http = null; }
    }

    /** The base URL for the dormevik.api_base_url property, e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /** The last one-time code sent to a phone number, or null. */
    public synchronized String getLastCode(String phoneNumber) { return lastCodes.get(phoneNumber); }

    /** Records of a kind: use_ticket, ticket_event, debug_log, deeplink, purchase, redemption, ephemeral_key, login. */
    public synchronized List<Map<String, String>> getRecords(String kind) {
        // Returns a copy, so later records do not change a list a test holds; an unknown kind
        // gives an empty list.
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    public synchronized List<String> getLog() { return new ArrayList<>(log); }

    public synchronized String getUserToken(String phoneNumber) {
        User u = usersByPhone.get(phoneNumber);
        return u == null ? null : u.token;
    }

    /**
     * A phone number with no user gives null, because passesState returns null for a missing user.
     */
    public synchronized String getPassesState(String phoneNumber) { return passesState(usersByPhone.get(phoneNumber)); }

    private long now() { return new Date().getTime(); } // the app reads its time through new Date()

    /** Purchases paid with this payment type are refused as declined. */
    public synchronized void declinePaymentType(String paymentType) { declinedPaymentTypes.add(paymentType); }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        // Any exception while parsing or dispatching becomes a 500 with the usual error body, so
        // the client always gets JSON.
        Resp resp;
        try {
            Req r = parse(ex);
            synchronized (this) { resp = dispatch(r); }
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, "api_error", "server_error", String.valueOf(e));
        }
        // The body length is known before sending, so sendResponseHeaders gets an exact
        // Content-Length.
        byte[] body = gson.toJson(resp.body == null ? new HashMap<>() : resp.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Headers collected by the handler, such as Set-Cookie and the passes state, are added
        // after the content type.
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(resp.code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        // Leading and trailing slashes are stripped before splitting:
        // "/v1/passes/pass_x/activate/" becomes v1, passes, pass_x, activate; "/" becomes a single
        // empty segment.
        String[] raw = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
        r.path = new String[raw.length];
        for (int i = 0; i < raw.length; i++) r.path[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
        // Query first, body second, so body values win for the same name.
        decodeForm(ex.getRequestURI().getRawQuery(), r.p);
        try (InputStream in = ex.getRequestBody()) {
            decodeForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    /**
     * "a=1&b" gives a="1" and b=""; names and values are percent-decoded and "+" becomes a space;
     * a repeated name keeps its last value.
     */
    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Routes single-segment POSTs to the legacy API, "state" for any method, and everything under
     * v1 to the developer API; other paths get a 404.
     */
    private Resp dispatch(Req r) {
        String[] p = r.path;
        boolean post = r.method.equals("POST");
        if (p.length == 1 && post) {
            switch (p[0]) {
                case "login": return login(r);
                case "verify": return verify(r);
                case "add_details": return addDetails(r);
                case "accept_agreement": return acceptAgreement(r);
                case "use_ticket": return legacyRecord(r, "use_ticket");
                case "ticket_event": return legacyRecord(r, "ticket_event");
            }
        }
        // Matched for any HTTP method, unlike the other legacy endpoints, which need POST.
        if (p.length == 1 && p[0].equals("state")) return state(r);
        if (p.length < 2 || !p[0].equals("v1")) return error(404, "invalid_request_error", "not_found", "No such endpoint: " + r.method + " /" + String.join("/", p));
        Resp out = new Resp(200, null);
        // Authentication runs before routing so a Set-Cookie from a bearer login can be merged
        // into the answer.
        User u = devAuth(r, out);
        String what = p[1] + (p.length > 2 ? "/" + (p[1].equals("passes") || p[1].equals("agencies") ? "*" : p[2]) : "")
                + (p.length > 3 ? "/" + p[3] : "");
        // These two accept callers without a session; the record then has no phone number.
        if (what.equals("debug_logs") || what.equals("deeplinks")) {
            record(what.equals("debug_logs") ? "debug_log" : "deeplink", r, u);
            return merge(out, new Resp(200, m("message", "Logged")));
        }
        if (u == null) return error(401, "authentication_error", "unauthorized", "Not signed in.");
        switch (what) {
            case "passes": return merge(out, passesAnswer(u, r, null));
            case "passes/*": return merge(out, getPass(u, p[2], r));
            case "passes/*/activate": return merge(out, idempotently(u, r, () -> activate(u, p[2], r)));
            case "carts": return merge(out, updateCart(u, r));
            case "purchases": return merge(out, idempotently(u, r, () -> purchase(u, r)));
            case "stripe/ephemeral_keys": return merge(out, ephemeralKey(u, r));
            case "agencies/*": return merge(out, agency(p[2], false));
            case "agencies/*/fares": return merge(out, agency(p[2], true));
            case "redemption_links": return merge(out, linkInfo(u, r));
            case "redemption_links/redeem": return merge(out, redeem(u, r));
        }
        return error(404, "invalid_request_error", "not_found", "No such endpoint: " + r.method + " /" + String.join("/", p));
    }

    /**
     * Returns a new Resp instead of adding to the answer, so a response cached by idempotently is
     * not changed by a later request's Set-Cookie; on the same header name the auth header wins.
     */
    private static Resp merge(Resp withHeaders, Resp answer) {
        Resp copy = new Resp(answer.code, answer.body);
        copy.headers.putAll(answer.headers);
        copy.headers.putAll(withHeaders.headers);
        return copy;
    }

    // ------------------------------------------------------------------ legacy API

    private Resp login(Req r) {
        // A missing or empty phone number is refused; any other string is accepted as is.
        String phone = r.p.get("phone_number");
        if (phone == null || phone.isEmpty()) return error(400, "invalid_request_error", "invalid_phone_number", "Invalid phone number");
        // Six digits with leading zeros, from 000000 to 999999: a draw of 42 gives "000042". A new
        // login replaces the pending code for that phone.
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(phone, code);
        lastCodes.put(phone, code);
        log("one-time code for " + phone + ": " + code);
        record("login", r, null);
        return new Resp(200, m("phone_number", phone, "device_id", r.p.get("device_id")));
    }

    private Resp verify(Req r) {
        String phone = r.p.get("phone_number"), code = r.p.get("code");
        // A missing code or a phone with no pending code fails here; removing the code afterwards
        // makes each code usable once.
        if (code == null || !code.equals(pendingCodes.get(phone))) return error(401, "invalid_request_error", "invalid_code", "The code is not valid.");
        pendingCodes.remove(phone);
        // A returning phone keeps its user, so verify gives back the same token and customer id as
        // before.
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            u.phone = phone;
            u.token = "tok_" + randomId();
            u.customerId = "cus_" + randomId();
            usersByPhone.put(phone, u);
            usersByToken.put(u.token, u);
        }
        return new Resp(200, m("user_token", u.token, "phone_number", u.phone, "email_address", u.email, "name", u.name,
                "stripe_customer_id", u.customerId, "user_state", userState(u)));
    }

    /**
     * Only fields that are sent are changed; an invalid email is refused before anything is saved,
     * so the name is not saved on that request either.
     */
    private Resp addDetails(Req r) {
        User u = usersByToken.get(r.p.get("token"));
        if (u == null) return badToken();
        String email = r.p.get("email_address");
        if (email != null && !EMAIL.matcher(email).matches()) return error(400, "invalid_request_error", "invalid_email", "Invalid email address");
        if (email != null) u.email = email;
        if (r.p.get("name") != null) u.name = r.p.get("name");
        return new Resp(200, m("email_address", u.email, "name", u.name));
    }

    private Resp acceptAgreement(Req r) {
        User u = usersByToken.get(r.p.get("token"));
        if (u == null) return badToken();
        JsonObject ag = data.getAsJsonObject("agreement");
        String privacy = r.p.get("privacy"), terms = r.p.get("terms");
        // Each document may be confirmed by its version or by its URL from the agreement data.
        boolean privacyOk = privacy != null && (privacy.equals(s(ag, "privacy_version")) || privacy.equals(s(ag, "privacy_url")));
        boolean termsOk = terms != null && (terms.equals(s(ag, "terms_version")) || terms.equals(s(ag, "terms_url")));
        if (!privacyOk || !termsOk) return error(400, "invalid_request_error", "agreement_outdated", "The agreement has changed, please review it again.");
        // Matching versions without without_confirmation=true still answer 200 with the unchanged
        // state, so the agreement stays pending.
        if (!"true".equals(r.p.get("without_confirmation"))) {
            log("agreement declined by " + u.phone);
            return new Resp(200, m("user_state", userState(u)));
        }
        // The URLs are stored, not the versions, whichever the client sent; userState treats the
        // agreement as accepted once both are set.
        u.acceptedPrivacyUrl = s(ag, "privacy_url");
        u.acceptedTermsUrl = s(ag, "terms_url");
        log("agreement accepted by " + u.phone);
        return new Resp(200, m("user_state", userState(u)));
    }

    private Resp state(Req r) {
        User u = usersByToken.get(r.p.get("token"));
        return u == null ? badToken() : new Resp(200, m("user_state", userState(u)));
    }

    /**
     * Serves use_ticket and ticket_event; record drops the token parameter, so the user's token is
     * not kept in the record.
     */
    private Resp legacyRecord(Req r, String kind) {
        User u = usersByToken.get(r.p.get("token"));
        if (u == null) return badToken();
        record(kind, r, u);
        return new Resp(200, m());
    }

    private Resp badToken() { return error(401, "authentication_error", "invalid_token", "Your session has ended, please sign in again."); }

    /**
     * Builds the legacy account state from the data on each call; the "updated" times are the
     * current time, not stored times.
     */
    private Map<String, Object> userState(User u) {
        List<Object> fareStructures = new ArrayList<>(), ticketSettings = new ArrayList<>(), agencyList = new ArrayList<>(), news = new ArrayList<>();
        String updated = iso(now());
        // agencyObjects is used because the agencies map holds each agency twice.
        for (JsonObject a : agencyObjects()) {
            fareStructures.add(fareStructure(a, updated));
            JsonObject ts = a.getAsJsonObject("ticket_settings");
            ticketSettings.add(m("id", s(ts, "id"), "lang", s(a, "lang"), "updated", updated, "configurations", ts.get("configurations")));
            agencyList.add(m("id", s(a, "id"), "gtfs_id", s(a, "gtfs_id"), "name", s(a, "name"), "region", s(a, "region"),
                    "timezone", s(a, "timezone"), "lang", s(a, "lang"), "default_ticket_settings_id", s(ts, "id"),
                    "default_fare_structure_id", "fs-" + s(a, "gtfs_id"), "last_updated", updated, "logo_url", s(a, "logo_url"),
                    "phone_number", s(a, "phone_number"), "website", s(a, "website"), "geo_location", a.get("geo_location")));
        }
        // Each announcement is delivered once per user: it is marked sent while being listed, so
        // the next state call leaves it out.
        for (JsonElement e : data.getAsJsonArray("announcements")) {
            JsonObject n = e.getAsJsonObject();
            if (u.announcementsSent.contains(s(n, "id"))) continue;
            u.announcementsSent.add(s(n, "id"));
            news.add(m("id", s(n, "id"), "seen", false, "header", n.get("header"), "message", n.get("message")));
        }
        // The agreement is sent only until both URLs are stored by acceptAgreement.
        boolean accepted = u.acceptedPrivacyUrl != null && u.acceptedTermsUrl != null;
        return m("user", m("phone_number", u.phone, "stripe_customer_id", u.customerId, "accepted_privacy_url", u.acceptedPrivacyUrl,
                        "accepted_terms_url", u.acceptedTermsUrl, "email_address", u.email, "name", u.name),
                "agreement", accepted ? null : data.get("agreement"),
                "farestructures", m("data", fareStructures), "ticketsettings", m("data", ticketSettings),
                "agencies", m("data", agencyList), "announcements", m("data", news));
    }

    /** The legacy fare structure of an agency, derived from its fare options ("rider", "zone", "fare") and fares. */
    private Map<String, Object> fareStructure(JsonObject a, String updated) {
        // Option types "rider", "zone" and "fare" become riders, zones and passes; every other
        // type becomes an option type whose values are options. The first value of each type is
        // marked as the default.
        List<Object> riders = new ArrayList<>(), zones = new ArrayList<>(), passes = new ArrayList<>(), types = new ArrayList<>(),
                options = new ArrayList<>(), fares = new ArrayList<>();
        for (JsonElement d : a.getAsJsonArray("fare_options")) {
            JsonObject def = d.getAsJsonObject();
            String type = s(def, "type");
            boolean first = true;
            if (!type.equals("rider") && !type.equals("zone") && !type.equals("fare")) types.add(m("id", type, "name", s(def, "name")));
            for (JsonElement v : def.getAsJsonArray("values")) {
                JsonObject val = v.getAsJsonObject();
                String id = s(val, "id"), name = s(val, "name");
                if (type.equals("rider")) riders.add(m("id", id, "name", name, "name_official", name, "is_default", first, "restricted", false));
                else if (type.equals("zone")) zones.add(m("id", id, "name", name));
                else if (type.equals("fare")) {
                    // A pass takes its duration and pass count from the first fare whose "fare"
                    // option is this value; with no such fare, duration is 0 and quantity and
                    // description are null. A fare of 90 minutes gives 5400 seconds.
                    JsonObject f = fareWithOption(a, type, id);
                    Map<String, Object> seconds = m("seconds", (f == null ? 0 : i(f, "minutes", 0)) * 60);
                    passes.add(m("id", id, "name", name, "name_official", name, "is_default", first,
                            "quantity", f == null ? null : i(f, "passes_count", 1), "transfer_time", seconds,
                            "description", f == null ? null : s(f, "description"), "span", m("duration", seconds, "base", "minute")));
                } else options.add(m("id", id, "name", name, "type_id", type));
                first = false;
            }
        }
        for (JsonElement e : a.getAsJsonArray("fares")) {
            JsonObject f = e.getAsJsonObject(), o = f.getAsJsonObject("options");
            List<String> optionIds = new ArrayList<>();
            // option_ids lists only the values of the extra option types, in the order of the
            // fare's keys.
            for (String k : o.keySet()) if (!k.equals("rider") && !k.equals("zone") && !k.equals("fare")) optionIds.add(s(o, k));
            // total_discount is the discounted price divided by the full price: 150 of 200 gives
            // 0.75; a fare with no price divides by 1.
            Integer disc = f.has("discounted_price") ? i(f, "discounted_price", 0) : null;
            fares.add(m("id", s(f, "fare_id"), "zone_id", s(o, "zone"), "rider_id", s(o, "rider"), "pass_id", s(o, "fare"),
                    "headers", List.of(m("color", "#1565C0", "text", s(f, "fare_name"))), "price", price(a, i(f, "price", 0)),
                    "ticket_settings_id", s(f, "config"), "option_ids", optionIds, "alert_text", s(f, "alert_text"),
                    "discount", disc == null ? null : m("total_discount", disc / (double) i(f, "price", 1), "id", "promo", "type", "promo")));
        }
        // The id "fs-" plus the gtfs id matches the default_fare_structure_id given in the agency
        // list.
        return m("id", "fs-" + s(a, "gtfs_id"), "lang", s(a, "lang"), "updated", updated,
                "metadata", m("unavailable", false, "zones_name", "Zone"), "riders", riders, "zones", zones,
                "options", options, "option_types", types, "passes", passes, "fares", fares);
    }

    /**
     * Linear search that returns the first fare whose options hold this id under this type, or
     * null.
     */
    private static JsonObject fareWithOption(JsonObject a, String type, String id) {
        for (JsonElement e : a.getAsJsonArray("fares"))
            if (id.equals(s(e.getAsJsonObject().getAsJsonObject("options"), type))) return e.getAsJsonObject();
        return null;
    }

    // ------------------------------------------------------------------ developer API

    /** The user of the user_session_id cookie, else of the bearer token (then a new session cookie is set). */
    private User devAuth(Req r, Resp out) {
        // A known session cookie wins; an unknown one falls through to the bearer token.
        // "user_session_id=" is 16 characters and "Bearer " is 7.
        String cookies = r.header("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith("user_session_id=") && sessions.containsKey(c.substring(16))) return sessions.get(c.substring(16));
            }
        }
        String auth = r.header("Authorization");
        User u = auth != null && auth.startsWith("Bearer ") ? usersByToken.get(auth.substring(7)) : null;
        // Each request that authenticates by bearer token alone gets a new session and a
        // Set-Cookie, so a client that keeps the cookie authenticates by session from then on.
        if (u != null) {
            String sid = "sess_" + randomId();
            sessions.put(sid, u);
            out.headers.put("Set-Cookie", "user_session_id=" + sid + "; Path=/; HttpOnly");
        }
        return u;
    }

    interface Action { Resp run(); }

    /**
     * With an idempotency_key, the first answer for that user and key is stored and replayed as
     * is, error answers included; without a key the action runs every time.
     */
    private Resp idempotently(User u, Req r, Action action) {
        String key = r.p.get("idempotency_key");
        if (key != null && idempotent.containsKey(u.token + key)) return idempotent.get(u.token + key);
        Resp resp = action.run();
        if (key != null) idempotent.put(u.token + key, resp);
        return resp;
    }

    /**
     * Returns null to go ahead. A missing or empty client_reference_id skips the check; otherwise
     * it must equal the current passes state, or the answer is 409.
     */
    private Resp outOfSync(User u, Req r) {
        String ref = r.p.get("client_reference_id");
        if (ref == null || ref.isEmpty() || ref.equals(passesState(u))) return null;
        return error(409, "invalid_request_error", "account_state_out_of_sync", "Your passes changed on another device.");
    }

    private Resp passesAnswer(User u, Req r, String activatedPassId) {
        boolean html = "html_raw".equals(r.p.get("display"));
        long now = now();
        List<Object> passes = new ArrayList<>(), books = new ArrayList<>();
        // Pass books appear in the order their first pass appears in the user's list.
        Map<String, Map<String, Object>> bookById = new LinkedHashMap<>();
        for (Pass p : u.passes) {
            passes.add(passJson(p, html, now));
            if (p.bookId == null) continue;
            Map<String, Object> b = bookById.computeIfAbsent(p.bookId, id -> m("pass_book_id", id, "fare", rawFare(p.agency, p.fare),
                    "passes_count", i(p.fare, "passes_count", 1), "unactivated_remaining_count", 0));
            // Counts only passes still unactivated: a book of 10 with 3 activated reports 7.
            if (status(p, now).equals("UNACTIVATED")) b.put("unactivated_remaining_count", (Integer) b.get("unactivated_remaining_count") + 1);
        }
        books.addAll(bookById.values());
        Resp resp = new Resp(200, m("passes", passes, "pass_books", books, "fare_options", mergedFareOptions(),
                "activated_pass_id", activatedPassId));
        resp.headers.put(PASSES_STATE_HEADER, passesState(u));
        return resp;
    }

    private Resp getPass(User u, String passId, Req r) {
        Pass p = findPass(u, passId);
        return p == null ? error(404, "invalid_request_error", "pass_not_found", "No such pass.")
                : new Resp(200, passJson(p, "html_raw".equals(r.p.get("display")), now()));
    }

    /**
     * Checks run in this order: unknown pass 404, stale client state 409, pass not unactivated
     * 400. Only then is the pass activated, so a refused request changes nothing.
     */
    private Resp activate(User u, String passId, Req r) {
        Pass p = findPass(u, passId);
        if (p == null) return error(404, "invalid_request_error", "pass_not_found", "No such pass.");
        Resp sync = outOfSync(u, r);
        if (sync != null) return sync;
        if (!status(p, now()).equals("UNACTIVATED")) return error(400, "invalid_request_error", "pass_not_activatable", "This pass can no longer be activated.");
        p.activatedAt = now();
        // The version bump changes the passes state, so other devices sending the old state get
        // 409.
        u.passesVersion++;
        return passesAnswer(u, r, p.id);
    }

    private Resp updateCart(User u, Req r) {
        Cart cart;
        String token = r.p.get("cart_token");
        // With cart_token the user's existing cart is updated; another user's token gets the same
        // 404 as an unknown one. Without it, a new cart is made for agency_id, given as id or gtfs
        // id.
        if (token != null) {
            cart = carts.get(token);
            if (cart == null || cart.user != u) return error(404, "invalid_request_error", "cart_not_found", "No such cart.");
        } else {
            JsonObject a = agencies.get(r.p.get("agency_id"));
            if (a == null) return error(404, "invalid_request_error", "agency_not_found", "No such agency.");
            cart = new Cart();
            cart.user = u;
            cart.agency = a;
            cart.token = "cart_" + randomId();
        }
        Map<String, Integer> changes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            String k = e.getKey();
            // Parameters look like add_fares[ID]=n or remove_fares[ID]=n; other names are ignored.
            // An empty value counts as 1, and a value that is not a number makes parseInt throw,
            // giving a 500.
            int sign = k.startsWith("add_fares[") ? 1 : k.startsWith("remove_fares[") ? -1 : 0;
            if (sign == 0 || !k.endsWith("]")) continue;
            String fareId = k.substring(k.indexOf('[') + 1, k.length() - 1);
            // Every fare is checked before any change is applied, so an unknown fare leaves the
            // cart as it was and a new cart is not stored.
            if (fare(cart.agency, fareId) == null) return error(400, "invalid_request_error", "fare_not_found", "No such fare: " + fareId);
            changes.merge(fareId, sign * (e.getValue().isEmpty() ? 1 : Integer.parseInt(e.getValue())), Integer::sum);
        }
        // Adds and removes for one fare are summed first: add_fares[f1]=2 with remove_fares[f1]=
        // gives +1. A quantity reaching 0 or below removes the item.
        for (Map.Entry<String, Integer> c : changes.entrySet()) {
            int q = cart.items.getOrDefault(c.getKey(), 0) + c.getValue();
            if (q > 0) cart.items.put(c.getKey(), q); else cart.items.remove(c.getKey());
        }
        // Stores new carts and re-stores existing ones under the same token.
        carts.put(cart.token, cart);
        return new Resp(200, cartJson(cart));
    }

    private Map<String, Object> cartJson(Cart c) {
        List<Object> items = new ArrayList<>(), fares = new ArrayList<>();
        int[] totals = cartTotals(c);
        for (Map.Entry<String, Integer> e : c.items.entrySet()) {
            JsonObject f = fare(c.agency, e.getKey()), cfg = config(c.agency, s(f, "config"));
            items.add(m("fare", rawFare(c.agency, f), "quantity", e.getValue(), "validation", cfg == null ? null : cfg.get("validation"),
                    "monitoring", cfg == null ? null : cfg.get("hardware_monitoring")));
        }
        for (JsonElement f : c.agency.getAsJsonArray("fares")) fares.add(rawFare(c.agency, f.getAsJsonObject()));
        // discounted_total_price is sent only when a discount lowers the total; agency_fares lists
        // every fare of the agency, not just those in the cart.
        return m("cart_token", c.token, "agency_id", s(c.agency, "gtfs_id"), "items", items, "total_price", price(c.agency, totals[0]),
                "discounted_total_price", totals[1] == totals[0] ? null : price(c.agency, totals[1]), "agency_fares", fares,
                "agency_fare_options", c.agency.get("fare_options"), "purchase_alert_text", s(c.agency, "purchase_alert_text"));
    }

    /** {total, total after the fares' discounts}. */
    private static int[] cartTotals(Cart c) {
        int total = 0, discounted = 0;
        for (Map.Entry<String, Integer> e : c.items.entrySet()) {
            JsonObject f = fare(c.agency, e.getKey());
            total += i(f, "price", 0) * e.getValue();
            discounted += i(f, f.has("discounted_price") ? "discounted_price" : "price", 0) * e.getValue();
        }
        return new int[]{total, discounted};
    }

    /**
     * Checks run in this order: unknown or foreign cart 404, empty cart 400, stale client state
     * 409, then for a non-zero total a missing payment type or a declined one, both 402.
     */
    private Resp purchase(User u, Req r) {
        Cart cart = carts.get(r.p.get("cart_token"));
        if (cart == null || cart.user != u) return error(404, "invalid_request_error", "cart_not_found", "No such cart.");
        if (cart.items.isEmpty()) return error(400, "invalid_request_error", "cart_empty", "The cart is empty.");
        Resp sync = outOfSync(u, r);
        if (sync != null) return sync;
        // The charged amount is the discounted total; a total of 0 needs no payment type and
        // issues passes with processor "free".
        int amount = cartTotals(cart)[1];
        String paymentType = r.p.get("payment_type");
        if (amount > 0 && (paymentType == null || paymentType.isEmpty())) return error(402, "card_error", "payment_method_required", "A payment method is required for this purchase.");
        if (amount > 0 && declinedPaymentTypes.contains(paymentType)) return error(402, "card_error", "card_declined", "Your card was declined.");
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Integer> e : cart.items.entrySet())
            for (int n = 0; n < e.getValue(); n++) ids.addAll(issue(u, cart.agency, fare(cart.agency, e.getKey()), amount > 0 ? "stripe" : "free", paymentType));
        // The cart is removed once paid, so a second purchase with the same token gets 404 unless
        // it replays the idempotent answer.
        carts.remove(cart.token);
        Map<String, String> rec = rec(u, "cart_token", cart.token, "payment_type", paymentType, "amount", String.valueOf(amount),
                "currency", currency(cart.agency), "pass_ids", String.join(",", ids));
        records.computeIfAbsent("purchase", k -> new ArrayList<>()).add(rec);
        return passesAnswer(u, r, null);
    }

    /** Makes the passes of one unit of a fare (a pass book's passes share a pass_book_id). */
    private List<String> issue(User u, JsonObject agency, JsonObject fare, String processor, String source) {
        // A fare with passes_count above 1 makes a pass book whose passes share one pb_ id; a
        // single pass has no book id.
        int count = i(fare, "passes_count", 1);
        String bookId = count > 1 ? "pb_" + randomId() : null;
        List<String> ids = new ArrayList<>();
        long at = now();
        for (int n = 0; n < count; n++) {
            Pass p = new Pass();
            p.id = "pass_" + randomId();
            p.bookId = bookId;
            p.agency = agency;
            p.fare = fare;
            p.processor = processor;
            p.source = source;
            p.purchasedAt = at;
            p.validUntil = p.purchasedAt + ACTIVATION_WINDOW_MS;
            u.passes.add(p);
            ids.add(p.id);
        }
        // Raised once per call, however many passes were made.
        u.passesVersion++;
        return ids;
    }

    private Resp ephemeralKey(User u, Req r) {
        // Times are in seconds; the key expires 3600 seconds (one hour) after it is made.
        long sec = now() / 1000;
        records.computeIfAbsent("ephemeral_key", k -> new ArrayList<>()).add(rec(u, "api_version", r.p.get("api_version")));
        return new Resp(200, m("id", "ephkey_" + randomId(), "object", "ephemeral_key",
                "associated_objects", List.of(m("id", u.customerId, "type", "customer")),
                "created", sec, "expires", sec + 3600, "livemode", false, "secret", "ek_test_" + randomId()));
    }

    private Resp agency(String id, boolean faresOnly) {
        // Accepts the agency's id or its gtfs id, as the agencies map holds both.
        JsonObject a = agencies.get(id);
        if (a == null) return error(404, "invalid_request_error", "agency_not_found", "No such agency.");
        if (faresOnly) {
            List<Object> fares = new ArrayList<>();
            for (JsonElement f : a.getAsJsonArray("fares")) fares.add(rawFare(a, f.getAsJsonObject()));
            return new Resp(200, m("fare_options", a.get("fare_options"), "fares", fares));
        }
        return new Resp(200, m("agency_id", s(a, "gtfs_id"), "agency_name", s(a, "name"), "timezone", s(a, "timezone"),
                "logo_url", s(a, "logo_url"), "region", s(a, "region"), "website", s(a, "website"), "phone_number", s(a, "phone_number"),
                "email", s(a, "email"), "location", a.get("geo_location"), "service_alerts", a.get("service_alerts")));
    }

    private Resp linkInfo(User u, Req r) {
        JsonObject link = findLink(r.p.get("link"));
        if (link == null) return error(404, "invalid_request_error", "redemption_link_not_found", "This link is not valid.");
        String message = s(link, "message");
        // Tags are stripped unless message_format is text/html: "<b>Free</b> ride" becomes "Free
        // ride".
        if (!"text/html".equals(r.p.get("message_format"))) message = message.replaceAll("<[^>]+>", "");
        // A link the user already redeemed still answers 200, with the error object filled in.
        return new Resp(200, m("title", s(link, "title"), "message", message, "error",
                u.redeemed.contains(s(link, "code")) ? m("code", "redemption_already_used", "message", "This link has already been used.") : null));
    }

    /**
     * Redeemed codes are kept per user, so the same link can be redeemed once by each user. The
     * pass's source is the link's code.
     */
    private Resp redeem(User u, Req r) {
        JsonObject link = findLink(r.p.get("link"));
        if (link == null) return error(404, "invalid_request_error", "redemption_link_not_found", "This link is not valid.");
        if (u.redeemed.contains(s(link, "code"))) return error(400, "invalid_request_error", "redemption_already_used", "This link has already been used.");
        JsonObject agency = agencies.get(s(link, "agency"));
        List<String> ids = issue(u, agency, fare(agency, s(link, "fare_id")), "redemption", s(link, "code"));
        u.redeemed.add(s(link, "code"));
        records.computeIfAbsent("redemption", k -> new ArrayList<>()).add(rec(u, "code", s(link, "code"), "pass_ids", String.join(",", ids)));
        return new Resp(200, m("message", "Your pass has been added."));
    }

    private JsonObject findLink(String link) {
        if (link == null) return null;
        // Accepts a bare code, a link with a code= parameter ("r?code=ABC&lang=en" gives "ABC"),
        // or the link's full text; the trim applies only to the code comparison.
        String code = link.trim();
        int at = code.indexOf("code=");
        if (at >= 0) code = code.substring(at + 5).split("&")[0];
        for (JsonElement e : data.getAsJsonArray("redemption_links")) {
            JsonObject l = e.getAsJsonObject();
            if (code.equals(s(l, "code")) || link.equals(s(l, "link"))) return l;
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON of passes and fares

    private Map<String, Object> passJson(Pass p, boolean html, long now) {
        // The ticket ends its fare's minutes after activation; it is 0 and unused while the pass
        // is unactivated.
        long ticketEnd = p.activatedAt != null ? p.activatedAt + durationMillis(p) : 0;
        JsonObject cfg = config(p.agency, s(p.fare, "config"));
        return m("pass_id", p.id, "agency_id", s(p.agency, "gtfs_id"), "pass_book_id", p.bookId, "status", status(p, now).toLowerCase(),
                "details", m("agency_name", s(p.agency, "name"), "name", s(p.fare, "fare_name"), "description", s(p.fare, "description"),
                        "alert_text", s(p.fare, "alert_text")),
                "display_html", html ? "<h2>" + s(p.fare, "fare_name") + "</h2><p>" + s(p.agency, "name") + "</p>" : null,
                "fare", rawFare(p.agency, p.fare), "logo_url", s(p.agency, "logo_url"),
                // Unactivated: from the purchase until it can no longer be activated. Active: the ticket, then grace.
                "start_timestamp", iso(p.activatedAt != null ? p.activatedAt : p.purchasedAt),
                "end_timestamp", iso(p.activatedAt != null ? ticketEnd + GRACE_MS : p.validUntil),
                "ticket_expiration_timestamp", p.activatedAt != null ? iso(ticketEnd) : null, "purchase_timestamp", iso(p.purchasedAt),
                "valid_time_ranges", List.of(m("start_timestamp", iso(p.purchasedAt), "end_timestamp", iso(p.validUntil))),
                "payment_processor", p.processor, "stripe_source", p.source,
                "validation", cfg == null ? null : cfg.get("validation"), "monitoring", cfg == null ? null : cfg.get("hardware_monitoring"));
    }

    /**
     * A fare without minutes lasts 60 minutes: 30 minutes gives 1,800,000 ms.
     */
    private static long durationMillis(Pass p) { return i(p.fare, "minutes", 60) * 60_000L; }

    /**
     * Unactivated passes expire when the activation window ends; activated ones stay ACTIVE until
     * ticket end plus grace. A 30-minute ticket activated at 10:00 is ACTIVE until 10:35.
     */
    private static String status(Pass p, long now) {
        if (p.activatedAt == null) return now < p.validUntil ? "UNACTIVATED" : "EXPIRED";
        return now < p.activatedAt + durationMillis(p) + GRACE_MS ? "ACTIVE" : "EXPIRED";
    }

    /** Changes whenever a pass is added or activated, or runs out. */
    private String passesState(User u) {
        // Version 3 with one expired pass gives "ps_3_1"; a pass running out raises the count, so
        // the state changes with no version bump.
        if (u == null) return null;
        int expired = 0;
        for (Pass p : u.passes) if (status(p, now()).equals("EXPIRED")) expired++;
        return "ps_" + u.passesVersion + "_" + expired;
    }

    private Map<String, Object> rawFare(JsonObject a, JsonObject f) {
        List<Object> options = new ArrayList<>();
        JsonObject o = f.getAsJsonObject("options");
        // Options list every key of the fare's options, rider, zone and fare included.
        for (String type : o.keySet()) options.add(m("type", type, "id", s(o, type)));
        return m("agency_id", s(a, "gtfs_id"), "agency_name", s(a, "name"), "fare_id", s(f, "fare_id"), "fare_name", s(f, "fare_name"),
                "description", s(f, "description"), "alert_text", s(f, "alert_text"), "price", price(a, i(f, "price", 0)),
                "discounted_price", f.has("discounted_price") ? price(a, i(f, "discounted_price", 0)) : null,
                "product_type", i(f, "passes_count", 1) > 1 ? "pass_book" : "pass", "passes_count", i(f, "passes_count", 1),
                "restricted_purchase", false, "options", options);
    }

    /** Every agency's fare options, one definition per type (passes of several agencies share the map). */
    private List<Object> mergedFareOptions() {
        // The first agency's name for a type is kept, and values of later agencies are appended to
        // that type's list.
        Map<String, Map<String, Object>> byType = new LinkedHashMap<>();
        for (JsonObject a : agencyObjects()) {
            for (JsonElement d : a.getAsJsonArray("fare_options")) {
                JsonObject def = d.getAsJsonObject();
                Map<String, Object> merged = byType.computeIfAbsent(s(def, "type"), t -> m("type", t, "name", s(def, "name"), "values", new JsonArray()));
                ((JsonArray) merged.get("values")).addAll(def.getAsJsonArray("values"));
            }
        }
        return new ArrayList<>(byType.values());
    }

    private List<JsonObject> agencyObjects() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement a : data.getAsJsonArray("agencies")) list.add(a.getAsJsonObject());
        return list;
    }

    /**
     * Linear search by fare_id; null when the agency has no such fare.
     */
    private static JsonObject fare(JsonObject a, String fareId) {
        for (JsonElement f : a.getAsJsonArray("fares")) if (s(f.getAsJsonObject(), "fare_id").equals(fareId)) return f.getAsJsonObject();
        return null;
    }

    /**
     * Looks in the agency's ticket_settings configurations; null when no configuration has this
     * id.
     */
    private static JsonObject config(JsonObject a, String id) {
        for (JsonElement c : a.getAsJsonObject("ticket_settings").getAsJsonArray("configurations"))
            if (s(c.getAsJsonObject(), "id").equals(id)) return c.getAsJsonObject();
        return null;
    }

    private Pass findPass(User u, String id) {
        for (Pass p : u.passes) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * Agencies without a currency field are priced in USD.
     */
    private static String currency(JsonObject a) { return a.has("currency") ? s(a, "currency") : "USD"; }

    private static Map<String, Object> price(JsonObject a, int amount) { return m("amount", amount, "currency", currency(a)); }

    // ------------------------------------------------------------------ helpers

    /** Error body for APIErrorException: the fields at the top and under "error". */
    private static Resp error(int code, String type, String errorCode, String message) {
        // A 500 from handle carries the exception text as its message.
        return new Resp(code, m("error", m("type", type, "code", errorCode, "message", message)));
    }

    private void record(String kind, Req r, User u) {
        Map<String, String> rec = rec(u);
        // Request parameters are put after time and phone, so a parameter with the same name
        // replaces them.
        if (r.header("X-Api-Key") != null) rec.put("api_key", r.header("X-Api-Key"));
        rec.putAll(r.p);
        rec.remove("token");
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(rec);
        log(kind + " " + rec);
    }

    /**
     * kv holds name and value in turn; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, String> rec(User u, String... kv) {
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("time", iso(now()));
        if (u != null) rec.put("user_phone_number", u.phone);
        for (int n = 0; n < kv.length; n += 2) rec.put(kv[n], kv[n + 1]);
        return rec;
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[stub-server] " + line);
    }

    /**
     * Masking the sign bit keeps the number non-negative, so the base 36 id has no minus sign and
     * at most 13 characters.
     */
    private String randomId() { return Long.toString(random.nextLong() & Long.MAX_VALUE, 36); }

    /**
     * Keys and values alternate and keys must be Strings; the LinkedHashMap keeps the JSON fields
     * in the order given.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) map.put((String) kv[n], kv[n + 1]);
        return map;
    }

    private static String s(JsonObject o, String k) {
        // Missing fields and JSON null both give null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static int i(JsonObject o, String k, int def) {
        // Missing fields and JSON null both give def.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    static String iso(long ms) {
        // A new formatter each call, as SimpleDateFormat keeps mutable state and this static
        // method runs on several server threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String readResource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            // A missing resource gives a null stream, so readAllBytes throws a
            // NullPointerException, which is caught and rethrown as IllegalStateException naming
            // the resource.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }
}
