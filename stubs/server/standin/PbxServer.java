/*
 * Stand-in for the hosted PBX's API server, which can't be had here. Written from the app's own
 * calls: form posts to <base>/ns-api/ (object=…&action=…&format=json…), the OAuth token endpoint
 * <base>/oauth2/token/ (also reached as <base>/ns-api/oauth2/token/) and <base>/oauth2/ssoEnroll/.
 * It listens over HTTPS on 127.0.0.1, loads a small data file at start (stubs/server/pbx-data.json)
 * and keeps every change in memory while it runs. Tokens are issued and checked for real; every
 * ns-api call needs a live Bearer token (401 otherwise), except the API version and the UI config
 * of all domains, which the login screen reads before it holds one; a token issued before its
 * subscriber's scope changed gets a 401 with the warning "Invalid Scope". ssoEnroll checks the subscriber's
 * password itself, as the app sends it before it holds any token; /media/ serves only what a
 * record's remotepath names, as a media player sends no token.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public final class PbxServer {

    /** Request fields that steer a call rather than name record fields. */
    private static final Set<String> CONTROL = Set.of("object", "action", "format", "start", "limit", "order",
            "includeDomain", "is_asc", "start_date", "end_date", "noNDP", "role", "send_update_message", "uid");
    /** The field that tells one record of an object from another (with its owner's user and domain). */
    private static final Map<String, String> KEYS = Map.ofEntries(Map.entry("contact", "contact_id"),
            Map.entry("device", "device"), Map.entry("push", "device"), Map.entry("message", "id"),
            Map.entry("messagesession", "session_id"), Map.entry("answerrule", "time_frame"),
            Map.entry("audio", "index"), Map.entry("subscriber", "user"), Map.entry("dialrule", "matchrule"),
            Map.entry("uiconfig", "config_name"), Map.entry("smsnumber", "number"), Map.entry("domain", "domain"));
    /** Subscriber fields that never leave the server. */
    private static final Set<String> SECRET = Set.of("password", "mfa_passcode", "sso");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("now-(\\d+)");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, List<JsonObject>> store = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** MFA logins waiting for a passcode, by the first-step token and by vendor:identity. */
    private final Map<String, String> pendingMfa = new HashMap<>();
    /** Uploaded recordings by the remotepath that serves them. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** The object/action requests that a test has the server turn down. */
    private final Set<String> refused = new HashSet<>();
    private final long tokenLifetimeSeconds;
    private final String base;
    private int nextId = 1000;
    /** The server that started last in this JVM, for the test-only calls. */
    private static PbxServer running;

    private static final class Grant {
        final String login;
        final long expiresAt;
        /** The subscriber's scope when the token was issued. */
        final String scope;
        Grant(String login, long expiresAt, String scope) { this.login = login; this.expiresAt = expiresAt; this.scope = scope; }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        Reply(int status, String json) { this(status, json.getBytes(StandardCharsets.UTF_8), "application/json"); }
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    /** Loads the data file and starts listening on 127.0.0.1:port. */
    public static void start(int port, Path dataFile, SSLContext tls) throws IOException {
        new PbxServer(port, dataFile, tls);
    }

    private PbxServer(int port, Path dataFile, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        data = JsonParser.parseString(Files.readString(dataFile).replace("{base}", base)).getAsJsonObject();
        tokenLifetimeSeconds = data.has("access_token_lifetime") ? data.get("access_token_lifetime").getAsLong() : 3600;
        for (String object : data.keySet()) {
            if (!data.get(object).isJsonArray() || object.equals("clients")) continue;
            List<JsonObject> records = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray(object)) records.add(resolveTimes(e.getAsJsonObject()));
            store.put(object, records);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        running = this;
    }

    /**
     * Test-only: the access tokens issued to a login end now, as when their lifetime is up; with
     * refreshToo its refresh tokens end as well (the session can then no longer be renewed).
     */
    public static void expireTokens(String login, boolean refreshToo) {
        synchronized (running) {
            running.accessTokens.values().removeIf(grant -> grant.login.equals(login));
            if (refreshToo) running.refreshTokens.values().removeIf(login::equals);
        }
    }

    /** Test-only: the server turns down each request for this object and action from now on. */
    public static void refuse(String object, String action) {
        synchronized (running) {
            running.refused.add(object + "/" + action);
        }
    }

    /** Test-only: an administrator gives the login's subscriber another scope. */
    public static void changeScope(String login, String scope) {
        synchronized (running) {
            running.subscriberByLogin(login).addProperty("scope", scope);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            synchronized (this) {
                if (path.endsWith("/oauth2/token/") || path.endsWith("/oauth2/token")) {
                    reply = token(p, bearer(ex));
                } else if (path.contains("/oauth2/ssoEnroll")) {
                    reply = enroll(p);
                } else if (path.startsWith("/ns-api")) {
                    JsonObject sub = liveSubscriber(bearer(ex));
                    // the login screen reads the API version and the UI config of all domains before it holds a token
                    boolean open = "version".equals(p.get("object"))
                            || "uiconfig".equals(p.get("object")) && "read".equals(p.get("action")) && "*".equals(p.get("domain"));
                    if (sub != null && !str(sub, "scope").equals(accessTokens.get(bearer(ex)).scope)) {
                        // the subscriber's scope changed since the token was issued
                        ex.getResponseHeaders().set("Warning", "Invalid Scope");
                        reply = error(401, "invalid_scope");
                    } else {
                        reply = sub == null && !open ? error(401, "invalid_token") : api(p, sub == null ? new JsonObject() : sub);
                    }
                } else if (path.startsWith("/media/")) {
                    reply = media(path);
                } else {
                    reply = error(404, "not_found");
                }
            }
        } catch (RuntimeException e) {
            reply = error(400, "bad_request: " + e.getMessage());
        }
        byte[] body = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The query string and the form body, decoded; the body wins on a repeated name. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decodeInto(p, ex.getRequestURI().getRawQuery());
        decodeInto(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return p;
    }

    private static void decodeInto(Map<String, String> p, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private Reply ok(JsonElement body) {
        return new Reply(200, gson.toJson(body));
    }

    private Reply error(int status, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return new Reply(status, gson.toJson(o));
    }

    /**
     * The media that a record's remotepath names, made on request (such paths are the grant, as a
     * media player sends no token): a voicemail or greeting is a silent WAV of its length in
     * seconds (an uploaded greeting is its recording as sent), an MMS image a plain PNG.
     */
    private Reply media(String path) {
        if (uploads.containsKey(base + path)) return new Reply(200, uploads.get(base + path), "audio/mp4");
        for (JsonObject a : records("audio")) {
            if (!str(a, "remotepath").endsWith(path)) continue;
            String digits = str(a, "length").replaceAll("\\D", "");
            int rate = 8000, samples = rate * (digits.isEmpty() ? 1 : Math.max(1, Integer.parseInt(digits)));
            ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                    .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            return new Reply(200, wav.array(), "audio/wav");
        }
        for (JsonObject m : records("message")) {
            if (!str(m, "remotepath").endsWith(path) || !str(m, "media_type").startsWith("image/")) continue;
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0x3366cc);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                return error(500, "no_image");
            }
            return new Reply(200, png.toByteArray(), "image/png");
        }
        return error(404, "not_found");
    }

    // ---- OAuth ----

    private Reply token(Map<String, String> p, String bearer) {
        if (!knownClient(p.get("client_id"), p.get("client_secret"))) return error(400, "invalid_client");
        String grant = p.getOrDefault("grant_type", "");
        switch (grant) {
            case "password": {
                JsonObject sub = subscriberByLogin(p.get("username"));
                if (!passwordMatches(sub, p.get("password"))) return error(400, "invalid_grant");
                return issueOrAskMfa(sub, null);
            }
            case "refresh_token": {
                String login = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
                JsonObject sub = subscriberByLogin(login);
                return sub == null ? error(400, "invalid_grant") : issue(sub);
            }
            case "mfa": {
                String first = p.getOrDefault("access_token", bearer == null ? "" : bearer);
                String key = pendingMfa.containsKey(first) ? first : p.get("mfa_vendor") + ":" + identity(first);
                JsonObject sub = subscriberByLogin(pendingMfa.get(key));
                if (sub == null || !str(sub, "mfa_passcode").equals(p.get("passcode"))) return error(400, "invalid_grant");
                pendingMfa.values().removeIf(login -> login.equals(str(sub, "login")));
                return issue(sub);
            }
            case "google":
            case "office": {
                String id = identity(p.get("idtoken"));
                if (id == null) return error(400, "invalid_grant");
                List<JsonObject> linked = new ArrayList<>();
                for (JsonObject sub : records("subscriber")) {
                    if (sub.has("sso") && sub.getAsJsonArray("sso").contains(new JsonPrimitive(grant + ":" + id))) linked.add(sub);
                }
                JsonObject reply = new JsonObject();
                if (linked.isEmpty()) {
                    reply.addProperty("scope", "no_subscriber");
                    return ok(reply);
                }
                JsonObject chosen = linked.size() == 1 ? linked.get(0) : null;
                for (JsonObject sub : linked) {
                    if (str(sub, "login").equalsIgnoreCase(p.getOrDefault("username", ""))) chosen = sub;
                }
                if (chosen != null) return issueOrAskMfa(chosen, grant + ":" + id);
                JsonArray list = new JsonArray();
                for (JsonObject sub : linked) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", str(sub, "first_name") + " " + str(sub, "last_name"));
                    entry.addProperty("subscriber_login", str(sub, "login"));
                    entry.addProperty("domain", str(sub, "domain"));
                    list.add(entry);
                }
                reply.add("subscribers", list);
                return ok(reply);
            }
            default:
                return error(400, "unsupported_grant_type");
        }
    }

    /** Links an SSO identity to the subscriber whose login and password are given. */
    private Reply enroll(Map<String, String> p) {
        JsonObject sub = subscriberByLogin(p.get("username"));
        String id = identity(p.get("idtoken"));
        String vendor = p.getOrDefault("vendor", "");
        if (!passwordMatches(sub, p.get("password")) || id == null
                || !(vendor.equals("google") || vendor.equals("office"))) {
            return error(400, "invalid_grant");
        }
        if (!sub.has("sso")) sub.add("sso", new JsonArray());
        JsonPrimitive link = new JsonPrimitive(vendor + ":" + id);
        if (!sub.getAsJsonArray("sso").contains(link)) sub.getAsJsonArray("sso").add(link);
        JsonObject reply = new JsonObject();
        reply.addProperty("login", str(sub, "login"));
        return ok(reply);
    }

    private Reply issueOrAskMfa(JsonObject sub, String ssoKey) {
        if (str(sub, "mfa_passcode").isEmpty()) return issue(sub);
        String first = newToken();
        pendingMfa.put(first, str(sub, "login"));
        if (ssoKey != null) pendingMfa.put(ssoKey, str(sub, "login"));
        JsonObject reply = new JsonObject();
        reply.addProperty("mfa", "mfa_required");
        reply.addProperty("mfa_type", "authenticator");
        reply.addProperty("scope", str(sub, "scope"));
        reply.addProperty("access_token", first);
        reply.addProperty("uid", str(sub, "login"));
        reply.addProperty("login", str(sub, "login"));
        return ok(reply);
    }

    private Reply issue(JsonObject sub) {
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, new Grant(str(sub, "login"), System.currentTimeMillis() + tokenLifetimeSeconds * 1000,
                str(sub, "scope")));
        refreshTokens.put(refresh, str(sub, "login"));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", tokenLifetimeSeconds);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("scope", str(sub, "scope"));
        reply.addProperty("uid", str(sub, "login"));
        reply.addProperty("login", str(sub, "login"));
        reply.addProperty("user", str(sub, "user"));
        reply.addProperty("domain", str(sub, "domain"));
        return ok(reply);
    }

    private JsonObject liveSubscriber(String token) {
        Grant grant = token == null ? null : accessTokens.get(token);
        if (grant == null) return null;
        if (grant.expiresAt < System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        return subscriberByLogin(grant.login);
    }

    private static boolean passwordMatches(JsonObject sub, String password) {
        return sub != null && !str(sub, "password").isEmpty() && str(sub, "password").equals(password);
    }

    private boolean knownClient(String id, String secret) {
        for (JsonElement c : data.getAsJsonArray("clients")) {
            JsonObject client = c.getAsJsonObject();
            if (str(client, "client_id").equals(id) && str(client, "client_secret").equals(secret)) return true;
        }
        return false;
    }

    /**
     * The identity an SSO id token names: the email (or preferred_username, upn, sub) claim of a
     * JWT, or the token itself when it is not one. Signatures can't be checked here.
     */
    private static String identity(String idToken) {
        if (idToken == null || idToken.isBlank() || idToken.equals("null")) return null;
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                for (String claim : new String[] {"email", "preferred_username", "upn", "sub"}) {
                    if (claims.has(claim)) return claims.get(claim).getAsString().toLowerCase();
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return idToken.trim().toLowerCase();
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- ns-api ----

    private Reply api(Map<String, String> p, JsonObject caller) {
        String object = p.getOrDefault("object", ""), action = p.getOrDefault("action", "");
        // the caller's own user and domain stand where a request leaves them out
        String uid = p.getOrDefault("uid", "");
        if (uid.contains("@") && !p.containsKey("user")) {
            p.put("user", uid.substring(0, uid.indexOf('@')));
            p.put("domain", uid.substring(uid.indexOf('@') + 1));
        }
        p.putIfAbsent("user", str(caller, "user"));
        p.putIfAbsent("domain", str(caller, "domain"));
        if (object.equals("version")) return ok(data.get("version"));
        if (object.equals("voicemail") && action.equals("count")) {
            JsonObject count = new JsonObject();
            count.addProperty("count", voicemails(p.get("user"), p.get("domain"), p.get("type")).size());
            return ok(count);
        }
        if (!store.containsKey(object)) return error(400, "unknown object " + object);
        if (refused.contains(object + "/" + action)) return error(400, object + " " + action + " refused");
        switch (object + "/" + action) {
            case "subscriber/read": return ok(page(subscribersMatching(p), p));
            case "contact/read": return ok(page(contacts(p), p));
            case "cdr2/read": return ok(page(callRecords(p), p));
            case "audio/read": return audioRead(p);
            case "audio/create": return audioCreate(p);
            case "audio/upload": return audioUpload(p);
            case "audio/update": return audioUpdate(p);
            case "audio/delete": return audioDelete(p);
            case "answerrule/read": return ok(page(answerRules(p), p));
            case "answerrule/reorder": return reorder(p);
            case "messagesession/read": return ok(page(sessions(p), p));
            case "messagesession/update": return sessionUpdate(p);
            case "message/read": return ok(page(messages(p), p));
            case "message/create": return messageCreate(p);
            default: break;
        }
        switch (action) {
            case "read": return ok(page(matching(object, criteria(p)), p));
            case "count": {
                JsonObject count = new JsonObject();
                count.addProperty("count", matching(object, criteria(p)).size());
                return ok(count);
            }
            case "create": return create(object, p);
            case "update": return update(object, p);
            case "delete": {
                String key = KEYS.get(object);
                Map<String, String> select = key != null && p.containsKey(key) ? Map.of(key, p.get(key)) : criteria(p);
                List<JsonObject> gone = exact(owned(object, p, select), key, p.get(key));
                if (gone.isEmpty()) return error(400, "no such " + object);
                store.get(object).removeAll(gone);
                return counted(gone.size());
            }
            default: return error(400, "unknown action " + action);
        }
    }

    private Reply create(String object, Map<String, String> p) {
        JsonObject record = new JsonObject();
        criteria(p).forEach(record::addProperty);
        String key = KEYS.get(object);
        if (object.equals("contact")) {
            record.remove("user");
            record.addProperty("owner", p.get("user") + "@" + p.get("domain"));
        }
        if (key != null && !record.has(key)) record.addProperty(key, String.valueOf(nextId++));
        if (object.equals("device")) {
            JsonObject sub = subscriberByLogin(p.get("user") + "@" + p.get("domain"));
            record.addProperty("aor", str(record, "device"));
            record.addProperty("aor_user", p.get("user"));
            if (sub != null) record.addProperty("sub_fullname", str(sub, "first_name") + " " + str(sub, "last_name"));
        }
        // a create for a key that exists replaces that record (a device or push registration again)
        if (key != null) {
            store.get(object).removeAll(exact(owned(object, p, Map.of(key, str(record, key))), key, str(record, key)));
        }
        store.get(object).add(record);
        return new Reply(201, gson.toJson(clean(record)));
    }

    private Reply update(String object, Map<String, String> p) {
        String key = KEYS.get(object);
        Map<String, String> select = new HashMap<>();
        if (key != null && p.containsKey(key)) select.put(key, p.get(key));
        else if ("contact".equals(object)) return error(400, "no such " + object); // a contact is updated by its id alone
        List<JsonObject> targets = exact(owned(object, p, select), key, p.get(key));
        if (targets.isEmpty()) return error(400, "no such " + object);
        for (JsonObject record : targets) {
            for (Map.Entry<String, String> e : criteria(p).entrySet()) {
                if (!e.getKey().equals(key) && !Set.of("user", "domain", "login").contains(e.getKey()) && !SECRET.contains(e.getKey())) {
                    record.addProperty(e.getKey(), e.getValue());
                }
            }
        }
        return counted(targets.size());
    }

    /**
     * The records of an object that the request's user (or, for domain-wide objects, its domain)
     * owns and that match the given fields; a record without the owner field is nobody's here.
     */
    private List<JsonObject> owned(String object, Map<String, String> p, Map<String, String> select) {
        Map<String, String> owner = new HashMap<>();
        switch (object) {
            case "contact": owner.put("owner", p.get("user") + "@" + p.get("domain")); break;
            case "uiconfig": case "dialrule": case "domain": case "smsnumber": owner.put("domain", p.get("domain")); break;
            default: owner.put("user", p.get("user")); owner.put("domain", p.get("domain")); break;
        }
        Map<String, String> c = new HashMap<>(select);
        c.remove("user");
        c.putAll(owner);
        List<JsonObject> list = matching(object, c);
        owner.forEach((field, value) -> exact(list, field, value));
        return list;
    }

    private Reply counted(int n) {
        JsonObject o = new JsonObject();
        o.addProperty("count", n);
        return new Reply(202, gson.toJson(o));
    }

    // subscribers

    private JsonObject subscriberByLogin(String login) {
        if (login == null) return null;
        for (JsonObject sub : records("subscriber")) {
            if (str(sub, "login").equalsIgnoreCase(login)
                    || (str(sub, "user") + "@" + str(sub, "domain")).equalsIgnoreCase(login)) return sub;
        }
        return null;
    }

    private List<JsonObject> subscribersMatching(Map<String, String> p) {
        Map<String, String> c = criteria(p);
        // a login names its subscriber wherever it is; a domain that is no domain here (the app may
        // send its API host name) filters nothing
        if (c.containsKey("login")) c.remove("user");
        if (matching("domain", Map.of("domain", c.getOrDefault("domain", ""))).isEmpty()) c.remove("domain");
        String login = c.remove("login");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sub : matching("subscriber", c)) {
            if (login == null || login.equals("*") || sub == subscriberByLogin(login)) out.add(clean(sub));
        }
        return out;
    }

    // contacts: the owner's own, the domain's shared ones, and with includeDomain the domain's users

    private List<JsonObject> contacts(Map<String, String> p) {
        String owner = p.get("user") + "@" + p.get("domain");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : records("contact")) {
            boolean shared = c.has("shared") && c.get("shared").getAsBoolean() && str(c, "domain").equals(p.get("domain"));
            if (str(c, "owner").equals(owner) || shared) out.add(clean(c));
        }
        if ("yes".equals(p.get("includeDomain"))) {
            for (JsonObject sub : records("subscriber")) {
                if (!str(sub, "domain").equals(p.get("domain")) || str(sub, "user").equals(p.get("user"))) continue;
                JsonObject c = new JsonObject();
                for (String f : new String[] {"user", "domain", "first_name", "last_name", "email", "message"}) {
                    c.addProperty(f, str(sub, f));
                }
                c.addProperty("work_phone", str(sub, "user"));
                boolean registered = !matching("device", Map.of("user", str(sub, "user"), "domain", str(sub, "domain"))).isEmpty();
                c.addProperty("presence", registered ? "open" : "inactive");
                out.add(c);
            }
        }
        return out;
    }

    // call history

    private List<JsonObject> callRecords(Map<String, String> p) {
        String from = p.getOrDefault("start_date", ""), to = p.getOrDefault("end_date", "");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records("cdr2")) {
            boolean mine = str(r, "orig_sub").equals(p.get("user")) || str(r, "term_sub").equals(p.get("user"));
            String t = str(r, "time_start");
            if (mine && str(r, "domain").equals(p.get("domain")) && (from.isEmpty() || t.compareTo(from) >= 0)
                    && (to.isEmpty() || t.compareTo(to) <= 0)) {
                out.add(r);
            }
        }
        p.putIfAbsent("order", "time_start " + ("true".equals(p.get("is_asc")) ? "asc" : "desc"));
        return out;
    }

    // voicemail and greetings (audio): read answers an object keyed by index

    private List<JsonObject> voicemails(String user, String domain, String type) {
        return matching("audio", Map.of("owner", user, "owner_domain", domain, "type", type == null ? "*" : type));
    }

    private Reply audioRead(Map<String, String> p) {
        String type = p.getOrDefault("type", "vmail/new");
        p.putIfAbsent("order", type.equals("greeting") ? "index asc" : "RecordTime desc");
        JsonObject out = new JsonObject();
        for (JsonElement a : page(voicemails(p.get("user"), p.get("domain"), type), p)) {
            out.add(str(a.getAsJsonObject(), "index"), a);
        }
        return ok(out);
    }

    private JsonObject audio(Map<String, String> p) {
        String owner = p.getOrDefault("owner", p.get("user")), domain = p.getOrDefault("owner_domain", p.get("domain"));
        for (JsonObject a : voicemails(owner, domain, p.getOrDefault("type", "*"))) {
            if (str(a, "index").equals(p.get("index"))) return a;
        }
        return null;
    }

    /** A new greeting (or voicemail) of the owner; a greeting takes the owner's next greeting index. */
    private Reply audioCreate(Map<String, String> p) {
        String owner = p.getOrDefault("owner", p.get("user")), domain = p.getOrDefault("owner_domain", p.get("domain"));
        String type = p.getOrDefault("type", "greeting");
        int index = type.equals("greeting") ? 1 : nextId++;
        for (JsonObject a : voicemails(owner, domain, type)) {
            if (type.equals("greeting")) index = Math.max(index, Integer.parseInt(str(a, "index")) + 1);
        }
        JsonObject a = new JsonObject();
        criteria(p).forEach(a::addProperty);
        a.remove("user");
        a.remove("domain");
        a.addProperty("owner", owner);
        a.addProperty("owner_domain", domain);
        a.addProperty("type", type);
        a.addProperty("index", String.valueOf(index));
        a.addProperty("filedate", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
        a.addProperty("remotepath", base + "/media/" + type.replace('/', '-') + "-" + owner + "-" + index + ".wav");
        if (!a.has("length")) a.addProperty("length", "0");
        if (!a.has("filename")) a.addProperty("filename", type.replace('/', '-') + "-" + index + ".wav");
        if (!a.has("moh_script")) a.addProperty("moh_script", p.getOrDefault("script", ""));
        records("audio").add(a);
        return new Reply(201, gson.toJson(a));
    }

    /**
     * An uploaded recording (file, in base64): with an index it replaces that greeting's
     * recording and script, else it is a new greeting; the recording is kept as sent (no
     * conversion here) and served at the greeting's remotepath.
     */
    private Reply audioUpload(Map<String, String> p) {
        byte[] file = Base64.getMimeDecoder().decode(p.remove("file"));
        p.remove("convert");
        JsonObject a = p.containsKey("index") ? audio(p) : null;
        if (a == null) {
            audioCreate(p);
            a = records("audio").get(records("audio").size() - 1);
        } else if (p.containsKey("script")) {
            a.addProperty("moh_script", p.get("script"));
        }
        uploads.put(str(a, "remotepath"), file);
        return new Reply(201, gson.toJson(a));
    }

    /** Forwards a voicemail to another user's new folder, or else moves it to the saved folder. */
    private Reply audioUpdate(Map<String, String> p) {
        JsonObject a = audio(p);
        if (a == null) return error(400, "no such audio");
        String forward = p.get("forward");
        if (forward != null) {
            JsonObject target = subscriberByLogin(forward.contains("@") ? forward : forward + "@" + str(a, "owner_domain"));
            if (target == null) return error(400, "no such user " + forward);
            JsonObject copy = a.deepCopy();
            copy.addProperty("owner", str(target, "user"));
            copy.addProperty("owner_domain", str(target, "domain"));
            copy.addProperty("type", "vmail/new");
            copy.addProperty("index", String.valueOf(nextId++));
            copy.addProperty("VmailForwarded", str(a, "owner"));
            records("audio").add(copy);
        } else if (!str(a, "type").equals("greeting")) {
            a.addProperty("type", "vmail/save");
        }
        return counted(1);
    }

    /** A greeting or a voicemail in the trash is removed; any other voicemail goes to the trash. */
    private Reply audioDelete(Map<String, String> p) {
        JsonObject a = audio(p);
        if (a == null) return error(400, "no such audio");
        if (str(a, "type").equals("greeting") || str(a, "type").equals("trash")) records("audio").remove(a);
        else a.addProperty("type", "trash");
        return counted(1);
    }

    // answering rules: in priority order, the first enabled one whose time frame holds now is active

    private List<JsonObject> answerRules(Map<String, String> p) {
        List<JsonObject> rules = owned("answerrule", p, Map.of());
        rules.sort(Comparator.comparingInt(r -> r.get("priority").getAsInt()));
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        boolean found = false;
        for (JsonObject r : rules) {
            boolean active = !found && str(r, "enable").equals("yes") && holds(r, now);
            r.addProperty("active", active);
            found |= active;
        }
        return rules;
    }

    private static boolean holds(JsonObject rule, LocalDateTime now) {
        if (str(rule, "time_frame").equals("*") || !rule.has("time_range_data")) return true;
        String date = now.toLocalDate().toString(), time = String.format("%02d:%02d", now.getHour(), now.getMinute());
        int day = now.getDayOfWeek().getValue() % 7; // 0 is Sunday
        for (JsonElement e : rule.getAsJsonArray("time_range_data")) {
            JsonObject range = e.getAsJsonObject();
            String days = str(range, "days"), from = str(range, "date_from"), to = str(range, "date_to");
            boolean inDates = (from.equals("now") || from.compareTo(date) <= 0) && (to.equals("never") || to.compareTo(date) >= 0);
            boolean inDay = days.equals("*") || days.equals(String.valueOf(day));
            boolean inTime = days.equals("*") || (str(range, "tod_from").compareTo(time) <= 0 && time.compareTo(str(range, "tod_to")) < 0);
            if (inDates && inDay && inTime) return true;
        }
        return false;
    }

    /** priority[i]=p gives the rule now at priority p the priority i. */
    private Reply reorder(Map<String, String> p) {
        List<JsonObject> rules = answerRules(p);
        Map<JsonObject, Integer> moved = new IdentityHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = Pattern.compile("priority\\[(\\d+)]").matcher(e.getKey());
            if (!m.matches()) continue;
            for (JsonObject r : rules) {
                if (str(r, "priority").equals(e.getValue())) moved.put(r, Integer.parseInt(m.group(1)));
            }
        }
        moved.forEach((r, priority) -> r.addProperty("priority", String.valueOf(priority)));
        return counted(moved.size());
    }

    // chat: each user has own copies of the sessions that the user takes part in

    private List<JsonObject> sessions(Map<String, String> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : owned("messagesession", p, Map.of())) {
            JsonObject session = s.deepCopy();
            List<JsonObject> msgs = matching("message", Map.of("session_id", str(s, "session_id"), "domain", str(s, "domain")));
            msgs.sort(Comparator.comparing(m -> str(m, "timestamp")));
            if (!msgs.isEmpty()) {
                JsonObject last = msgs.get(msgs.size() - 1);
                session.addProperty("last_timestamp", str(last, "timestamp"));
                session.addProperty("last_mesg", str(last, "text"));
                session.addProperty("last_sender", str(last, "from_uid").isEmpty() ? str(last, "from_num") : str(last, "from_uid"));
            }
            out.add(session);
        }
        p.putIfAbsent("order", "last_timestamp desc");
        return out;
    }

    /** New participants go to every copy of the session; other fields to the caller's copy. */
    private Reply sessionUpdate(Map<String, String> p) {
        List<JsonObject> mine = owned("messagesession", p, Map.of("session_id", p.getOrDefault("session_id", "")));
        if (mine.isEmpty()) return error(400, "no such messagesession");
        if (p.containsKey("participants")) {
            // a participant of this domain who has no copy of the session gets one
            for (String who : p.get("participants").split(",")) {
                JsonObject sub = subscriberByLogin(who.trim());
                if (sub == null || !str(sub, "domain").equals(p.get("domain"))
                        || !matching("messagesession", Map.of("user", str(sub, "user"), "domain", p.get("domain"),
                        "session_id", p.get("session_id"))).isEmpty()) continue;
                JsonObject copy = mine.get(0).deepCopy();
                copy.addProperty("user", str(sub, "user"));
                copy.addProperty("remote", p.get("user"));
                copy.addProperty("last_status", "unread");
                records("messagesession").add(copy);
            }
            for (JsonObject s : matching("messagesession", Map.of("session_id", p.get("session_id"), "domain", p.get("domain")))) {
                s.addProperty("participants", p.get("participants"));
            }
        }
        for (Map.Entry<String, String> e : criteria(p).entrySet()) {
            if (!Set.of("user", "domain", "session_id", "participants").contains(e.getKey())) mine.get(0).addProperty(e.getKey(), e.getValue());
        }
        return counted(mine.size());
    }

    private List<JsonObject> messages(Map<String, String> p) {
        Map<String, String> c = criteria(p);
        c.remove("user");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : matching("message", c)) {
            if (!matching("messagesession", Map.of("user", p.get("user"), "domain", p.get("domain"),
                    "session_id", str(m, "session_id"))).isEmpty()) out.add(m);
        }
        return out;
    }

    /**
     * A message that the caller sends, stamped now: a chat goes to the destination's users (a
     * comma-separated list for a group), an SMS from the caller's number (from_num). Whoever of
     * the caller and the domain's recipients has no copy of the session gets one; the recipients'
     * copies turn unread.
     */
    private Reply messageCreate(Map<String, String> p) {
        String me = p.get("user") + "@" + p.get("domain"), type = p.getOrDefault("type", "chat");
        JsonObject m = new JsonObject();
        for (String f : new String[] {"media_type", "remotepath", "smsani", "participants", "direction"}) m.addProperty(f, "");
        criteria(p).forEach(m::addProperty);
        m.remove("user");
        m.addProperty("id", String.valueOf(nextId++));
        m.addProperty("timestamp", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
        m.addProperty("from_uid", me);
        if (type.equals("chat")) m.addProperty("from_num", p.get("user"));
        else m.addProperty("smsani", str(m, "from_num"));
        records("message").add(m);
        List<String> to = new ArrayList<>();
        for (String d : p.getOrDefault("destination", "").split(",")) {
            if (!d.isBlank() && !d.trim().equalsIgnoreCase(me)) to.add(type.equals("chat") && !d.contains("@") ? d.trim() + "@" + p.get("domain") : d.trim());
        }
        List<String> members = new ArrayList<>(to);
        members.add(me);
        for (String who : members) {
            JsonObject sub = subscriberByLogin(who);
            if (sub == null || !str(sub, "domain").equals(p.get("domain"))) continue;
            List<JsonObject> copy = matching("messagesession", Map.of("user", str(sub, "user"), "domain", p.get("domain"),
                    "session_id", p.getOrDefault("session_id", "")));
            if (copy.isEmpty()) {
                JsonObject s = new JsonObject();
                s.addProperty("user", str(sub, "user"));
                s.addProperty("domain", p.get("domain"));
                s.addProperty("session_id", p.getOrDefault("session_id", ""));
                s.addProperty("session_type", type);
                s.addProperty("session_name", "");
                // an SMS group's participants are numbers, the caller's being the one it sends from
                s.addProperty("participants", to.size() > 1 ? String.join(",", to) + "," + (type.equals("chat") ? me : str(m, "from_num")) : "");
                String remote = who.equals(me) ? to.isEmpty() ? "" : to.get(0) : me;
                s.addProperty("remote", remote.contains("@") ? remote.substring(0, remote.indexOf('@')) : remote);
                s.addProperty("smsani", str(m, "smsani"));
                s.addProperty("muted", "no");
                records("messagesession").add(s);
                copy.add(s);
            }
            copy.get(0).addProperty("last_status", who.equals(me) ? "read" : "unread");
        }
        return new Reply(201, gson.toJson(m));
    }

    // ---- records ----

    private List<JsonObject> records(String object) {
        return store.computeIfAbsent(object, k -> new ArrayList<>());
    }

    /** The request's fields that name record fields. */
    private static Map<String, String> criteria(Map<String, String> p) {
        Map<String, String> c = new HashMap<>();
        p.forEach((k, v) -> { if (!CONTROL.contains(k) && !k.startsWith("priority[")) c.put(k, v); });
        return c;
    }

    /** The records whose fields match every given field they hold; "*" on either side matches all. */
    private List<JsonObject> matching(String object, Map<String, String> criteria) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records(object)) {
            boolean all = true;
            for (Map.Entry<String, String> e : criteria.entrySet()) {
                if (!r.has(e.getKey()) || !r.get(e.getKey()).isJsonPrimitive()) continue;
                String v = r.get(e.getKey()).getAsString();
                if (!v.equals(e.getValue()) && !v.equals("*") && !"*".equals(e.getValue())) { all = false; break; }
            }
            if (all) out.add(r);
        }
        return out;
    }

    /** The records whose key field is exactly the given value ("*" is a value here, not a wildcard). */
    private static List<JsonObject> exact(List<JsonObject> records, String key, String value) {
        records.removeIf(r -> key != null && value != null && !str(r, key).equals(value));
        return records;
    }

    /** Sorts by the request's order ("field [asc|desc]"), then applies start and limit. */
    private static JsonArray page(List<JsonObject> list, Map<String, String> p) {
        List<JsonObject> sorted = new ArrayList<>(list);
        String order = p.get("order");
        if (order != null && !order.isBlank()) {
            String[] parts = order.trim().split("\\s+");
            Comparator<JsonObject> cmp = (a, b) -> compareValues(str(a, parts[0]), str(b, parts[0]));
            sorted.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
        }
        int start = Math.max(0, Integer.parseInt(p.getOrDefault("start", "0")));
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : Integer.MAX_VALUE;
        JsonArray out = new JsonArray();
        for (int i = start; i < sorted.size() && out.size() < limit; i++) out.add(sorted.get(i));
        return out;
    }

    private static int compareValues(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static JsonObject clean(JsonObject record) {
        JsonObject copy = record.deepCopy();
        for (String f : SECRET) copy.remove(f);
        copy.remove("owner");
        return copy;
    }

    /** Data-file times written "now-<seconds>" become UTC times that many seconds before the start. */
    private static JsonObject resolveTimes(JsonObject record) {
        for (String key : new ArrayList<>(record.keySet())) {
            JsonElement v = record.get(key);
            if (!v.isJsonPrimitive()) continue;
            Matcher m = RELATIVE.matcher(v.getAsString());
            if (m.matches()) {
                record.addProperty(key, LocalDateTime.now(ZoneOffset.UTC).minusSeconds(Long.parseLong(m.group(1))).format(TIME));
            }
        }
        return record;
    }

    private static String str(JsonObject o, String field) {
        return o != null && o.has(field) && o.get(field).isJsonPrimitive() ? o.get(field).getAsString() : "";
    }
}
