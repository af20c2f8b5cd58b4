/*
 * Stand-in for the app's REST server, which can't be had: a small HTTP server on loopback that
 * serves every endpoint that the API interfaces in tv.shou.android.api declare. Accounts,
 * passwords, tokens, users, follows, apps, casts, likes, moments, comments, messages, roles
 * (moderators, bans), searches, gems and cash are kept in memory and computed from the requests.
 * Errors as the app handles them: 401 for a missing or bad token or a wrong password, 404 for an
 * unknown id, 422 with a JSON array of messages for a taken name or e-mail.
 *
 * It also keeps the live chat's Firebase database tree (/firebase/<path>.json, where it writes the
 * chat lines that it accepts) and is the live ingest that the streaming engine's stand-in tells
 * when a stream at the address of GET /servers/{region} starts and stops (/live/<stream key>).
 *
 * Start: mvn -q exec:java (README.md), or StandInServer.start(port) from a test (0 = a free port).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** A request as the handlers see it. */
    static class Req {
        String method;
        Map<String, String> query = new HashMap<>();
        List<String> params = new ArrayList<>();
        JsonElement body = JsonNull.INSTANCE;
        Map<String, byte[]> parts = new HashMap<>();
        JsonObject me;

        String param(int i) {
            return params.get(i);
        }

        JsonObject obj() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        String str(String name) {
            JsonElement e = obj().get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** A handler's answer: status, JSON body and headers. */
    static class Resp {
        final int status;
        final JsonElement body;
        final Map<String, String> headers = new HashMap<>();
        byte[] raw;

        Resp(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    static class HttpError extends RuntimeException {
        final int status;
        final JsonElement body;

        HttpError(int status, String... messages) {
            super(status + "");
            this.status = status;
            JsonArray array = new JsonArray();
            for (String m : messages) {
                array.add(m);
            }
            this.body = array;
        }
    }

    interface Handler {
        Object handle(Req req);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile("^" + path.replaceAll("\\{[^/]+}", "([^/]+)") + "$");
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final int PER_PAGE = 20;
    private static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();
    private static final AtomicLong CLOCK = new AtomicLong();

    private final List<Route> routes = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Set<String>> following = new HashMap<>();
    private final Map<String, Map<String, String>> roles = new HashMap<>();
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    private final Map<String, Set<String>> appLikes = new HashMap<>();
    private final Map<String, JsonObject> casts = new LinkedHashMap<>();
    private final Map<String, Set<String>> castLikes = new HashMap<>();
    private final Map<String, Set<String>> castViewers = new HashMap<>();
    private final Map<String, JsonObject> moments = new LinkedHashMap<>();
    private final Map<String, Set<String>> momentLikes = new HashMap<>();
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();
    private final Map<String, Set<String>> commentLikes = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, JsonObject> verifications = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    // Uploaded images and videos by their path under /images or /videos; mails sent, by address.
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();

    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        StandInServer server = start(port);
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/");
    }

    /** Starts a server on loopback; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private StandInServer() {
        accountRoutes();
        userRoutes();
        appRoutes();
        castRoutes();
        homeRoutes();
        momentRoutes();
        messageRoutes();
        otherRoutes();
        firebaseRoutes();
        ingestRoutes();
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            resp = dispatch(exchange);
        } catch (HttpError e) {
            resp = new Resp(e.status, e.body);
        } catch (RuntimeException e) {
            resp = new Resp(400, new JsonPrimitive(String.valueOf(e)));
        }
        byte[] bytes = resp.raw != null ? resp.raw : GSON.toJson(resp.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(resp.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Resp dispatch(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                req.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        byte[] raw = read(exchange.getRequestBody());
        String text = new String(raw, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!text.isEmpty() && (type == null || type.contains("json"))) {
            req.body = new JsonParser().parse(text);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            req.parts = parts(raw, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (token != null && tokens.containsKey(token)) {
            req.me = users.get(tokens.get(token));
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            if (route.auth && req.me == null) {
                throw new HttpError(401, "Unauthorized");
            }
            for (int i = 1; i <= m.groupCount(); i++) {
                req.params.add(URLDecoder.decode(m.group(i), "UTF-8"));
            }
            Object result = route.handler.handle(req);
            return result instanceof Resp ? (Resp) result
                    : new Resp(200, result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
        }
        throw new HttpError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The parts of a multipart form by name, each its content's bytes. */
    private static Map<String, byte[]> parts(byte[] raw, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split("\r\n--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end >= 0 && name.find() && name.start() < end) {
                parts.put(name.group(1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    // ---------------------------------------------------------------- helpers

    private String newId() {
        return String.valueOf(ids.getAndIncrement());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each stamp is later than the last, so that a created_at names one item as a page's cursor.
        return format.format(new Date(CLOCK.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()))));
    }

    private static <K, V> Set<V> setOf(Map<K, Set<V>> map, K key) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            map.put(key, set);
        }
        return set;
    }

    private JsonObject need(Map<String, JsonObject> map, String id) {
        JsonObject o = map.get(id);
        if (o == null && map == users) {
            // A user is found by username as well as by id.
            for (JsonObject u : users.values()) {
                o = id.equalsIgnoreCase(str(u, "username")) ? u : o;
            }
        }
        if (o == null) {
            throw new HttpError(404, "Not found");
        }
        return o;
    }

    private static int intOf(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private JsonObject userByName(String name) {
        for (JsonObject u : users.values()) {
            if (name != null && (name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email"))
                    || name.equals(str(u, "phone")))) {
                return u;
            }
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A user as another user (viewer) sees it: counts and the follow relationship computed. */
    private JsonObject view(JsonObject user, JsonObject viewer) {
        JsonObject out = user.deepCopy();
        String id = str(user, "id");
        int followers = 0;
        for (Set<String> set : following.values()) {
            if (set.contains(id)) {
                followers++;
            }
        }
        out.addProperty("followers_count", followers);
        out.addProperty("following_count", setOf(following, id).size());
        int castsCount = 0;
        int viewsCount = 0;
        int likesCount = 0;
        for (JsonObject c : casts.values()) {
            if (id.equals(str(c, "user_id"))) {
                castsCount++;
                viewsCount += setOf(castViewers, str(c, "id")).size();
                likesCount += setOf(castLikes, str(c, "id")).size();
            }
        }
        out.addProperty("casts_count", castsCount);
        // A user's views and likes are those of their casts.
        out.addProperty("views_count", viewsCount);
        out.addProperty("likes_count", likesCount);
        JsonObject cast = user.has("cast") && user.get("cast").isJsonObject()
                ? casts.get(str(user.getAsJsonObject("cast"), "id")) : null;
        if (cast != null) {
            out.add("cast", castCore(cast));
        } else {
            out.remove("cast");
        }
        if (viewer != null) {
            String viewerId = str(viewer, "id");
            out.addProperty("is_following", setOf(following, viewerId).contains(id));
            out.addProperty("is_followed_by", setOf(following, id).contains(viewerId));
        }
        return out;
    }

    /** A user's profile: the user with top followers, moments (newest first) and apps. */
    private JsonObject profile(JsonObject user, JsonObject viewer) {
        JsonObject out = view(user, viewer);
        out.add("top_followers", GSON.toJsonTree(topFollowers(user, viewer)));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : moments.values()) {
            if (str(user, "id").equals(str(m, "user_id"))) {
                list.add(0, momentView(m, viewer));
            }
        }
        out.add("moments", GSON.toJsonTree(list));
        out.add("apps", GSON.toJsonTree(appsOf(user)));
        return out;
    }

    private JsonObject self(JsonObject user, String token) {
        JsonObject out = view(user, null);
        out.addProperty("authentication_token", token);
        return out;
    }

    private String tokenOf(JsonObject user) {
        String id = str(user, "id");
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(id)) {
                return e.getKey();
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return token;
    }

    private JsonArray views(Iterable<JsonObject> list, JsonObject viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject u : list) {
            out.add(view(u, viewer));
        }
        return out;
    }

    /** One page of items: "per" (default 20) from the cursor "next"; X-Shou-Next-Page names the next. */
    private static Resp page(List<? extends JsonElement> items, Req req) {
        int per = req.query.containsKey("per") ? Integer.parseInt(req.query.get("per")) : PER_PAGE;
        int from = req.query.containsKey("next") ? Integer.parseInt(req.query.get("next")) : 0;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + per); i++) {
            out.add(items.get(i));
        }
        Resp resp = new Resp(200, out);
        if (from + per < items.size()) {
            resp.headers.put("X-Shou-Next-Page", String.valueOf(from + per));
        }
        return resp;
    }

    /** A cast's own fields: counts, its app, snapshot, HLS playback address and stage (1 live, 3 done). */
    private JsonObject castCore(JsonObject cast) {
        JsonObject out = cast.deepCopy();
        String id = str(cast, "id");
        out.addProperty("likes_count", setOf(castLikes, id).size());
        out.addProperty("views_count", setOf(castViewers, id).size());
        out.addProperty("stage", cast.has("live") && cast.get("live").getAsBoolean() ? 1 : 3);
        out.add("snapshot", image("snapshots", "cast-" + id));
        out.addProperty("video_url", "http://localhost:" + port() + "/videos/casts/" + id + ".m3u8");
        if (cast.has("app") && cast.get("app").isJsonObject()) {
            out.add("app", appView(cast.getAsJsonObject("app")));
        }
        return out;
    }

    private JsonObject castView(JsonObject cast, JsonObject viewer) {
        JsonObject out = castCore(cast);
        String id = str(cast, "id");
        JsonObject owner = users.get(str(cast, "user_id"));
        if (owner != null) {
            out.add("user", profile(owner, viewer));
        }
        if (viewer != null) {
            out.addProperty("is_liked_by", setOf(castLikes, id).contains(str(viewer, "id")));
        }
        return out;
    }

    private JsonObject castByIdOrToken(String idOrToken) {
        for (JsonObject c : casts.values()) {
            if (idOrToken.equals(str(c, "id")) || idOrToken.equals(str(c, "token"))) {
                return c;
            }
        }
        throw new HttpError(404, "Not found");
    }

    private JsonObject momentView(JsonObject moment, JsonObject viewer) {
        JsonObject out = moment.deepCopy();
        String id = str(moment, "id");
        out.addProperty("likes_count", setOf(momentLikes, id).size());
        int count = 0;
        for (JsonObject c : comments.values()) {
            if (id.equals(str(c, "moment_id"))) {
                count++;
            }
        }
        out.addProperty("comments_count", count);
        JsonObject owner = users.get(str(moment, "user_id"));
        if (owner != null) {
            out.add("user", view(owner, viewer));
        }
        if (viewer != null) {
            out.addProperty("is_liked_by", setOf(momentLikes, id).contains(str(viewer, "id")));
        }
        return out;
    }

    private JsonObject commentView(JsonObject comment, JsonObject viewer) {
        JsonObject out = comment.deepCopy();
        String id = str(comment, "id");
        out.addProperty("likes_count", setOf(commentLikes, id).size());
        out.add("user", view(users.get(str(comment, "user_id")), viewer));
        if (viewer != null) {
            out.addProperty("is_liked_by", setOf(commentLikes, id).contains(str(viewer, "id")));
        }
        return out;
    }

    /** Moves coins from one user to another, as gems or cash; 402 when the sender has too few. */
    private void transfer(JsonObject from, JsonObject to, int coins) {
        if (coins <= 0) {
            throw new HttpError(422, "Amount must be positive");
        }
        if (intOf(from, "coins_amount") < coins) {
            throw new HttpError(402, "Not enough coins");
        }
        from.addProperty("coins_amount", intOf(from, "coins_amount") - coins);
        to.addProperty("gems_amount", intOf(to, "gems_amount") + coins);
    }

    // ---------------------------------------------------------------- account

    private void accountRoutes() {
        route("POST", "/account", false, req -> {
            String authType = req.str("auth_type");
            if (authType != null) {
                // Social sign-in: one account per service and token, made on first use.
                String key = authType + ":" + req.str("auth_token");
                JsonObject user = null;
                for (JsonObject u : users.values()) {
                    if (key.equals(str(u, "social_key"))) {
                        user = u;
                    }
                }
                boolean isNew = user == null;
                if (isNew) {
                    user = newUser(authType + ids.get(), null, null);
                    user.addProperty("social_key", key);
                }
                JsonObject out = self(user, tokenOf(user));
                out.remove("social_key");
                // Only the answer that made the account says it is new.
                out.addProperty("is_new", isNew);
                return out;
            }
            String username = req.str("username");
            String email = req.str("email");
            String password = req.str("password");
            if ((username == null || username.isEmpty()) && email != null && email.contains("@")) {
                // Sign-up by e-mail sends no username: one is made from the address, and the
                // profile step after it may change it.
                username = email.substring(0, email.indexOf('@')).replaceAll("\\W", "") + newId();
            }
            List<String> errors = new ArrayList<>();
            if (username == null || username.isEmpty()) {
                errors.add("Username can't be blank");
            } else if (userByName(username) != null) {
                errors.add("Username has already been taken");
            }
            if (email != null && userByName(email) != null) {
                errors.add("Email has already been taken");
            }
            if (password == null || password.length() < 6) {
                errors.add("Password is too short (minimum is 6 characters)");
            }
            if (!errors.isEmpty()) {
                throw new HttpError(422, errors.toArray(new String[0]));
            }
            JsonObject user = newUser(username, email, password);
            if (req.str("display_name") != null) {
                user.addProperty("display_name", req.str("display_name"));
            }
            return self(user, tokenOf(user));
        });
        route("PATCH", "/account", true, req -> {
            JsonObject body = req.obj();
            String username = req.str("username");
            if (username != null && userByName(username) != null && userByName(username) != req.me) {
                throw new HttpError(422, "Username has already been taken");
            }
            String password = req.str("password");
            if (password != null) {
                if (!password.equals(passwords.get(str(req.me, "id")))
                        && !String.valueOf(req.str("current_password")).equals(passwords.get(str(req.me, "id")))) {
                    passwords.put(str(req.me, "id"), password);
                }
            }
            for (String field : new String[]{"username", "display_name", "biography", "email", "phone",
                    "gcm_registration_id"}) {
                if (body.has(field) && !body.get(field).isJsonNull()) {
                    req.me.add(field, body.get(field));
                }
            }
            // A new avatar or cover (JPEG in base64) is kept, and the user's addresses point at it.
            for (String kind : new String[]{"avatar", "cover"}) {
                if (req.str(kind + "_base64") != null) {
                    String key = str(req.me, "id") + "-" + newId();
                    files.put(kind + "s/" + key, Base64.getDecoder().decode(req.str(kind + "_base64")));
                    req.me.add(kind, image(kind + "s", key));
                }
            }
            return self(req.me, tokenOf(req.me));
        });
        route("POST", "/sessions", false, req -> {
            JsonObject user = userByName(req.str("identity"));
            if (user == null || !String.valueOf(req.str("password")).equals(passwords.get(str(user, "id")))) {
                throw new HttpError(401, "Invalid identity or password");
            }
            return self(user, tokenOf(user));
        });
        route("GET", "/account", true, req -> self(req.me, tokenOf(req.me)));
        route("POST", "/account/recover", false, req -> {
            JsonObject user = userByName(req.str("email"));
            if (user == null) {
                throw new HttpError(404, "Not found");
            }
            resetTokens.put(UUID.randomUUID().toString(), str(user, "id"));
            return new JsonObject();
        });
        route("PATCH", "/account/password", false, req -> {
            String userId = resetTokens.remove(String.valueOf(req.str("reset_password_token")));
            if (userId == null) {
                throw new HttpError(401, "Invalid reset password token");
            }
            passwords.put(userId, req.str("password"));
            JsonObject user = users.get(userId);
            return self(user, tokenOf(user));
        });
        route("POST", "/account/follow_friends", true, req -> {
            List<JsonObject> followed = new ArrayList<>();
            JsonElement ids = req.obj().get("ids");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject user = users.get(id.getAsString());
                    if (user != null && user != req.me) {
                        setOf(following, str(req.me, "id")).add(id.getAsString());
                        followed.add(user);
                    }
                }
            }
            return views(followed, req.me);
        });
        route("POST", "/payments", true, req -> {
            // The product id names the coins bought: "shoucash20" gives 20.
            JsonObject receipt = req.obj().getAsJsonObject("receipt");
            String productId = receipt == null ? null : str(receipt, "productId");
            int coins = productId == null ? 0 : Integer.parseInt(productId.replaceAll("\\D", "0"));
            if (coins <= 0) {
                throw new HttpError(422, "Unknown product");
            }
            req.me.addProperty("coins_amount", intOf(req.me, "coins_amount") + coins);
            JsonObject payment = new JsonObject();
            payment.addProperty("id", newId());
            payment.addProperty("created_at", now());
            payment.addProperty("platform", req.str("platform"));
            payment.addProperty("coins_amount", coins);
            payment.add("account", self(req.me, tokenOf(req.me)));
            return payment;
        });
        route("PUT", "/account/email", true, req -> {
            String email = req.str("email");
            JsonObject other = userByName(email);
            if (other != null && other != req.me) {
                throw new HttpError(422, "Email has already been taken");
            }
            emailCodes.put(str(req.me, "id") + ":" + email, mailCode(email));
            return account(req.me);
        });
        route("PUT", "/account/email/confirm", true, req -> {
            String key = str(req.me, "id") + ":" + req.str("email");
            if (req.str("code") == null || !req.str("code").equals(emailCodes.get(key))) {
                throw new HttpError(422, "Code is invalid");
            }
            emailCodes.remove(key);
            req.me.addProperty("email", req.str("email"));
            req.me.addProperty("is_email_confirmed", true);
            req.me.addProperty("is_account_confirmed", true);
            return account(req.me);
        });
        route("PUT", "/account/phone/confirm", true, req -> {
            String authToken = req.str("auth_token");
            if (authToken == null || authToken.isEmpty()) {
                throw new HttpError(422, "Token is invalid");
            }
            req.me.addProperty("phone", authToken);
            req.me.addProperty("is_phone_confirmed", true);
            req.me.addProperty("is_account_confirmed", true);
            return account(req.me);
        });
        route("POST", "/account/settings", true, req -> {
            JsonObject body = req.obj();
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                String name = e.getKey().startsWith("receive_")
                        ? "is_" + e.getKey().substring("receive_".length()) + "_enabled"
                        : "enable_notification_sound".equals(e.getKey()) ? "is_notification_sound_enabled" : e.getKey();
                req.me.add(name, e.getValue());
            }
            return account(req.me);
        });
        route("POST", "/notifications", true, req -> {
            if ("delete".equals(req.str("action"))) {
                req.me.remove("gcm_registration_id");
            }
            return account(req.me);
        });
        route("POST", "/emails/verifications", false, req -> {
            JsonObject verification = req.obj().deepCopy();
            String id = newId();
            verification.addProperty("id", id);
            verification.addProperty("code", mailCode(str(verification, "email")));
            verifications.put(id, verification);
            JsonObject out = verification.deepCopy();
            out.remove("code");
            out.remove("password");
            return out;
        });
        route("POST", "/emails/verifications/{id}", false, req -> {
            JsonObject verification = need(verifications, req.param(0));
            if (!String.valueOf(req.str("code")).equals(str(verification, "code"))) {
                throw new HttpError(422, "Code is invalid");
            }
            verification.addProperty("type", "verified");
            JsonObject out = verification.deepCopy();
            out.remove("code");
            out.remove("password");
            return out;
        });
        route("POST", "/account/verify", true, req -> {
            req.me.addProperty("is_account_confirmed", true);
            JsonObject out = req.obj().deepCopy();
            out.addProperty("id", str(req.me, "id"));
            out.addProperty("type", "verified");
            return out;
        });
    }

    /** A new 4-digit code, mailed to the address (the mail goes to the log and to mailTo). */
    private String mailCode(String email) {
        String code = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        mails.put(email, "Your verification code is " + code);
        System.out.println("Mail to " + email + ": " + mails.get(email));
        return code;
    }

    /** The last mail sent to an address, or null. */
    public synchronized String mailTo(String email) {
        return mails.get(email);
    }

    private JsonObject newUser(String username, String email, String password) {
        JsonObject user = new JsonObject();
        String id = newId();
        user.addProperty("id", id);
        user.addProperty("username", username);
        user.addProperty("display_name", username);
        if (email != null) {
            user.addProperty("email", email);
        }
        user.addProperty("created_at", now());
        user.addProperty("coins_amount", 0);
        user.addProperty("gems_amount", 0);
        user.addProperty("is_cash_enabled", true);
        for (String kind : new String[]{"notification_sound", "like_notification", "live_notification",
                "text_notification", "follow_notification"}) {
            user.addProperty("is_" + kind + "_enabled", true);
        }
        user.addProperty("web_url", "http://localhost/" + username);
        // Every account has an avatar and a cover; these first images are not served here (uploaded ones are).
        user.add("avatar", image("avatars", id));
        user.add("cover", image("covers", id));
        users.put(id, user);
        if (password != null) {
            passwords.put(id, password);
        }
        return user;
    }

    private JsonObject image(String kind, String id) {
        JsonObject image = new JsonObject();
        String base = "http://localhost:" + port() + "/images/" + kind + "/" + id;
        image.addProperty("small_url", base + "/small.png");
        image.addProperty("medium_url", base + "/medium.png");
        image.addProperty("large_url", base + "/large.png");
        return image;
    }

    /** The account fields of a user (the Account model). */
    private static JsonObject account(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("social_key");
        return out;
    }

    // ---------------------------------------------------------------- users

    /** The user's casts, newest first. */
    private List<JsonObject> castsOf(String userId, JsonObject viewer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : casts.values()) {
            if (userId.equals(str(c, "user_id")) && castVisible(c, viewer)) {
                list.add(0, castView(c, viewer));
            }
        }
        return list;
    }

    private void userRoutes() {
        route("GET", "/users/{id}", false, req -> {
            JsonObject user = profile(need(users, req.param(0)), req.me);
            user.add("casts", GSON.toJsonTree(castsOf(str(user, "id"), req.me)));
            return user;
        });
        route("GET", "/users/{id}/casts", false, req -> castsOf(str(need(users, req.param(0)), "id"), req.me));
        route("GET", "/users/{id}/following", false, req -> {
            List<JsonElement> list = new ArrayList<>();
            for (String id : setOf(following, str(need(users, req.param(0)), "id"))) {
                list.add(view(users.get(id), req.me));
            }
            return page(list, req);
        });
        route("GET", "/users/{id}/followers", false, req ->
                page(new ArrayList<JsonElement>(followersOf(need(users, req.param(0)), req.me)), req));
        route("GET", "/users/{id}/top_followers", false, req -> {
            return topFollowers(need(users, req.param(0)), req.me);
        });
        route("GET", "/users/{id}/haters", false, req -> withRole(need(users, req.param(0)), "hater", req.me));
        route("GET", "/users/{id}/moderators", false, req -> withRole(need(users, req.param(0)), "moderator", req.me));
        route("POST", "/{type}/{id}/gems", true, req -> {
            // The gems go to the owner of the cast or moment; a user id stands for that user.
            String type = req.param(0);
            JsonObject target = "moments".equals(type) ? moments.get(req.param(1))
                    : "casts".equals(type) ? casts.get(req.param(1)) : null;
            JsonObject owner = target != null ? users.get(str(target, "user_id")) : users.get(req.param(1));
            if (owner == null) {
                throw new HttpError(404, "Not found");
            }
            int coins = 0;
            if (req.body.isJsonArray()) {
                for (JsonElement gem : req.body.getAsJsonArray()) {
                    Integer price = GIFT_PRICES.get(str(gem.getAsJsonObject(), "type"));
                    if (price == null) {
                        throw new HttpError(422, "Gift is unknown");
                    }
                    coins += intOf(gem.getAsJsonObject(), "count") * price;
                }
            }
            transfer(req.me, owner, coins);
            String key = str(req.me, "id") + ">" + str(owner, "id");
            gemsGiven.put(key, (gemsGiven.containsKey(key) ? gemsGiven.get(key) : 0) + coins);
            JsonObject message = message("gems", req.me, owner);
            message.addProperty("text", GSON.toJson(req.body));
            message.addProperty("coins_amount", coins);
            return self(req.me, tokenOf(req.me));
        });
        route("PUT", "/users/{id}/follow", true, req -> {
            JsonObject user = need(users, req.param(0));
            if (user == req.me) {
                throw new HttpError(422, "You can't follow yourself");
            }
            if (setOf(following, str(req.me, "id")).add(str(user, "id"))) {
                message("follow", req.me, user);
            }
            return view(user, req.me);
        });
        route("DELETE", "/users/{id}/follow", true, req -> {
            JsonObject user = need(users, req.param(0));
            setOf(following, str(req.me, "id")).remove(str(user, "id"));
            return view(user, req.me);
        });
        route("GET", "/account/friends", true, req -> {
            // Friends follow each other.
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject u : followersOf(req.me, req.me)) {
                if (setOf(following, str(req.me, "id")).contains(str(u, "id"))) {
                    list.add(u);
                }
            }
            return req.query.isEmpty() ? list : page(list, req);
        });
        route("GET", "/account/find_friends", true, req -> {
            // Users whom the people I follow follow, and whom I don't follow yet.
            Set<String> mine = setOf(following, str(req.me, "id"));
            Map<String, JsonObject> found = new LinkedHashMap<>();
            for (String id : mine) {
                for (String theirs : setOf(following, id)) {
                    if (!mine.contains(theirs) && !theirs.equals(str(req.me, "id"))) {
                        found.put(theirs, users.get(theirs));
                    }
                }
            }
            return views(found.values(), req.me);
        });
        route("POST", "/chats/{user_id}/messages", true, req -> chat(need(users, req.param(0)), req));
        route("POST", "/users/{id}/roles", true, req -> {
            JsonObject owner = need(users, req.param(0));
            if (owner != req.me && !"moderator".equals(roleIn(owner, req.me))) {
                throw new HttpError(403, "Forbidden");
            }
            JsonObject user = need(users, String.valueOf(req.str("id")));
            String role = req.str("role");
            if (!"moderator".equals(role) && !"hater".equals(role)) {
                throw new HttpError(422, "Role is invalid");
            }
            rolesOf(owner).put(str(user, "id"), role);
            return withRoleOf(owner, user, req.me);
        });
        route("DELETE", "/users/{id}/roles/{user_id}", true, req -> {
            JsonObject owner = need(users, req.param(0));
            if (owner != req.me && !"moderator".equals(roleIn(owner, req.me))) {
                throw new HttpError(403, "Forbidden");
            }
            JsonObject user = need(users, req.param(1));
            rolesOf(owner).remove(str(user, "id"));
            return withRoleOf(owner, user, req.me);
        });
        route("GET", "/users/{id}/roles/{user_id}", false, req ->
                withRoleOf(need(users, req.param(0)), need(users, req.param(1)), req.me));
        route("GET", "/search/users", false, req -> {
            String q = String.valueOf(req.query.get("q")).toLowerCase(Locale.US);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject u : users.values()) {
                if (String.valueOf(str(u, "username")).toLowerCase(Locale.US).contains(q)
                        || String.valueOf(str(u, "display_name")).toLowerCase(Locale.US).contains(q)) {
                    found.add(u);
                }
            }
            return views(found, req.me);
        });
        route("GET", "/search/apps", false, req -> {
            String q = String.valueOf(req.query.get("q")).toLowerCase(Locale.US);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : apps.values()) {
                if (String.valueOf(str(a, "label")).toLowerCase(Locale.US).contains(q)
                        || String.valueOf(str(a, "package_name")).toLowerCase(Locale.US).contains(q)) {
                    found.add(a);
                }
            }
            return appViews(found);
        });
    }

    private final Map<String, Integer> gemsGiven = new HashMap<>();

    /** The followers who gave this user the most gems. */
    private List<JsonObject> topFollowers(JsonObject user, JsonObject viewer) {
        final String id = str(user, "id");
        List<JsonObject> list = followersOf(users.get(id), viewer);
        for (JsonObject u : list) {
            Integer given = gemsGiven.get(str(u, "id") + ">" + id);
            u.addProperty("contributed_gems_amount", given == null ? 0 : given);
        }
        list.sort((a, b) -> Integer.compare(intOf(b, "contributed_gems_amount"), intOf(a, "contributed_gems_amount")));
        return new ArrayList<>(list.subList(0, Math.min(10, list.size())));
    }

    /** The gift list: each gift's price in coins. */
    private static final Map<String, Integer> GIFT_PRICES = new HashMap<>();

    static {
        String[] gifts = {"cherries:4", "pizza:4", "drink:10", "cookie:10", "doughnut:10", "custard:10",
                "coffee:10", "strawberry:10", "beer:10", "pill:10", "four_leaf_clover:10", "lemon:10", "fries:10",
                "pepper:10", "cherry_blossom:10", "watermelon:10", "meat:10", "popcorn:10", "halloween_hat:2",
                "halloween_mask:2", "halloween_pumpkin:10", "halloween_candy:20", "love_letter:50"};
        for (String gift : gifts) {
            GIFT_PRICES.put(gift.split(":")[0], Integer.parseInt(gift.split(":")[1]));
        }
    }

    private List<JsonObject> followersOf(JsonObject user, JsonObject viewer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if (setOf(following, str(u, "id")).contains(str(user, "id"))) {
                list.add(view(u, viewer));
            }
        }
        return list;
    }

    private Map<String, String> rolesOf(JsonObject owner) {
        Map<String, String> map = roles.get(str(owner, "id"));
        if (map == null) {
            map = new HashMap<>();
            roles.put(str(owner, "id"), map);
        }
        return map;
    }

    private String roleIn(JsonObject owner, JsonObject user) {
        return rolesOf(owner).get(str(user, "id"));
    }

    private JsonObject withRoleOf(JsonObject owner, JsonObject user, JsonObject viewer) {
        JsonObject out = view(user, viewer);
        String role = roleIn(owner, user);
        if (role != null) {
            out.addProperty("role", role);
        }
        return out;
    }

    private List<JsonObject> withRole(JsonObject owner, String role, JsonObject viewer) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, String> e : rolesOf(owner).entrySet()) {
            if (role.equals(e.getValue())) {
                list.add(withRoleOf(owner, users.get(e.getKey()), viewer));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- apps

    private void appRoutes() {
        route("GET", "/apps", false, req -> appViews(apps.values()));
        route("GET", "/apps/{id}", false, req -> appView(app(req.param(0))));
        route("GET", "/users/{id}/apps", false, req -> appsOf(need(users, req.param(0))));
        route("GET", "/apps/{id}/influx", false, req -> {
            // Apps whose broadcasters also broadcast this one.
            Set<String> owners = new LinkedHashSet<>();
            for (JsonObject c : castsOfApp(app(req.param(0)))) {
                owners.add(str(c, "user_id"));
            }
            Map<String, JsonObject> related = new LinkedHashMap<>();
            for (JsonObject c : casts.values()) {
                JsonObject app = c.has("app") && c.get("app").isJsonObject() ? appOf(c.getAsJsonObject("app")) : null;
                if (app != null && owners.contains(str(c, "user_id")) && !str(app(req.param(0)), "id").equals(str(app, "id"))) {
                    related.put(str(app, "id"), app);
                }
            }
            return appViews(related.values());
        });
        route("PATCH", "/apps/{id}/like", true, req -> {
            JsonObject app = app(req.param(0));
            setOf(appLikes, str(app, "id")).add(str(req.me, "id"));
            JsonObject out = appView(app);
            out.addProperty("likes_count", setOf(appLikes, str(app, "id")).size());
            return out;
        });
        route("GET", "/apps/{id}/users", false, req -> {
            Map<String, JsonObject> owners = new LinkedHashMap<>();
            for (JsonObject c : castsOfApp(app(req.param(0)))) {
                owners.put(str(c, "user_id"), users.get(str(c, "user_id")));
            }
            return views(owners.values(), req.me);
        });
        route("GET", "/explore", false, req -> {
            JsonObject explore = new JsonObject();
            explore.add("users", views(users.values(), req.me));
            explore.add("apps", appViews(apps.values()));
            return explore;
        });
    }

    /** The apps that a user has broadcast. */
    private JsonArray appsOf(JsonObject user) {
        Map<String, JsonObject> used = new LinkedHashMap<>();
        for (JsonObject c : casts.values()) {
            if (str(user, "id").equals(str(c, "user_id")) && c.has("app") && c.get("app").isJsonObject()) {
                JsonObject app = appOf(c.getAsJsonObject("app"));
                used.put(str(app, "id"), app);
            }
        }
        return appViews(used.values());
    }

    /** An app as the server gives it: its icon and poster, and how many casts and casters it has. */
    private JsonObject appView(JsonObject app) {
        JsonObject out = app.deepCopy();
        out.add("icon", image("icons", str(app, "id")));
        out.add("poster", image("posters", str(app, "id")));
        Set<String> casters = new LinkedHashSet<>();
        for (JsonObject c : castsOfApp(app)) {
            casters.add(str(c, "user_id"));
        }
        out.addProperty("casts_count", castsOfApp(app).size());
        out.addProperty("users_count", casters.size());
        return out;
    }

    private JsonArray appViews(Iterable<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject app : list) {
            out.add(appView(app));
        }
        return out;
    }

    /** The stored app of the same package, made on first sight. */
    private JsonObject appOf(JsonObject given) {
        String pkg = str(given, "package_name");
        for (JsonObject app : apps.values()) {
            if (pkg != null && pkg.equals(str(app, "package_name"))) {
                return app;
            }
        }
        JsonObject app = given.deepCopy();
        app.addProperty("id", newId());
        app.addProperty("name", pkg);
        app.addProperty("created_at", now());
        apps.put(str(app, "id"), app);
        return app;
    }

    /** An app by its id, package name or name. */
    private JsonObject app(String key) {
        for (JsonObject a : apps.values()) {
            if (key.equals(str(a, "id")) || key.equals(str(a, "package_name")) || key.equals(str(a, "name"))) {
                return a;
            }
        }
        throw new HttpError(404, "Not found");
    }

    private List<JsonObject> castsOfApp(JsonObject app) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : casts.values()) {
            if (c.has("app") && c.get("app").isJsonObject()
                    && str(app, "id").equals(str(c.getAsJsonObject("app"), "id"))) {
                list.add(c);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- casts

    private void castRoutes() {
        route("DELETE", "/casts/{id}", true, req -> {
            JsonObject cast = need(casts, req.param(0));
            if (!str(req.me, "id").equals(str(cast, "user_id"))) {
                throw new HttpError(403, "Forbidden");
            }
            casts.remove(req.param(0));
            return castView(cast, req.me);
        });
        route("GET", "/casts", false, req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : casts.values()) {
                if (castVisible(c, req.me)) {
                    list.add(castView(c, req.me));
                }
            }
            return list;
        });
        route("GET", "/apps/{app_id}/casts", false, req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : castsOfApp(app(req.param(0)))) {
                if (castVisible(c, req.me)) {
                    list.add(castView(c, req.me));
                }
            }
            return list;
        });
        route("GET", "/casts/{id}", false, req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            if (req.me != null) {
                setOf(castViewers, str(cast, "id")).add(str(req.me, "id"));
            }
            return castView(cast, req.me);
        });
        Handler like = req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            setOf(castLikes, str(cast, "id")).add(str(req.me, "id"));
            return castView(cast, req.me);
        };
        Handler unlike = req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            setOf(castLikes, str(cast, "id")).remove(str(req.me, "id"));
            return castView(cast, req.me);
        };
        route("PUT", "/casts/{cast_id_or_token}/like", true, like);
        route("DELETE", "/casts/{cast_id_or_token}/like", true, unlike);
        route("PUT", "/casts/{cast_id_or_token}/unlike", true, unlike);
        route("PUT", "/casts/{cast_id}/report", true, req -> {
            JsonObject report = req.obj().deepCopy();
            report.addProperty("cast_id", str(castByIdOrToken(req.param(0)), "id"));
            report.addProperty("user_id", str(req.me, "id"));
            reports.add(report);
            return new JsonPrimitive("reported");
        });
        route("GET", "/casts/{cast_id}/audience", false, req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            JsonObject audience = new JsonObject();
            audience.add("likers", group(setOf(castLikes, str(cast, "id")), req.me));
            audience.add("viewers", group(setOf(castViewers, str(cast, "id")), req.me));
            JsonObject viewers = audience.getAsJsonObject("viewers");
            audience.add("total", viewers.get("total"));
            audience.add("data", viewers.get("data"));
            return audience;
        });
        route("PUT", "/casts/{cast_id_or_token}/coins", true, req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            int coins = req.obj().has("coins_amount") ? req.obj().get("coins_amount").getAsInt() : 0;
            transfer(req.me, users.get(str(cast, "user_id")), coins);
            cast.addProperty("coins_amount", intOf(cast, "coins_amount") + coins);
            JsonObject consume = new JsonObject();
            consume.addProperty("id", newId());
            consume.addProperty("coins_amount", coins);
            consume.addProperty("created_at", now());
            consume.add("account", self(req.me, tokenOf(req.me)));
            return consume;
        });
        route("PATCH", "/casts/{cast_id_or_token}", true, req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            if (!str(req.me, "id").equals(str(cast, "user_id"))) {
                throw new HttpError(403, "Forbidden");
            }
            // The caster sets the title, app and orientation; the rest (live, counts) is the server's.
            for (Map.Entry<String, JsonElement> e : req.obj().entrySet()) {
                if (!e.getValue().isJsonNull() && Arrays.asList("title", "app", "orientation").contains(e.getKey())) {
                    cast.add(e.getKey(), "app".equals(e.getKey()) && e.getValue().isJsonObject()
                            ? appOf(e.getValue().getAsJsonObject()) : e.getValue());
                }
            }
            cast.addProperty("updated_at", now());
            return castView(cast, req.me);
        });
        route("PUT", "/casts/{cast_id}/share", true, req -> {
            JsonObject cast = castByIdOrToken(req.param(0));
            cast.addProperty("shares_count", intOf(cast, "shares_count") + 1);
            return new JsonPrimitive(str(cast, "web_url") != null ? str(cast, "web_url")
                    : "http://localhost/casts/" + str(cast, "id"));
        });
    }

    private JsonObject group(Set<String> userIds, JsonObject viewer) {
        JsonObject group = new JsonObject();
        JsonArray data = new JsonArray();
        for (String id : userIds) {
            data.add(view(users.get(id), viewer));
        }
        group.addProperty("total", userIds.size());
        group.add("data", data);
        return group;
    }

    // ---------------------------------------------------------------- home

    private void homeRoutes() {
        route("GET", "/home/following", true, req -> {
            Set<String> followed = setOf(following, str(req.me, "id"));
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject s : snippets(req.me)) {
                if (followed.contains(str(s, "user_id"))) {
                    list.add(s);
                }
            }
            return page(list, req);
        });
        route("GET", "/home/trending", false, req -> {
            List<JsonObject> list = snippets(req.me);
            list.sort((a, b) -> Integer.compare(intOf(b, "likes_count"), intOf(a, "likes_count")));
            return page(new ArrayList<JsonElement>(list), req);
        });
        route("GET", "/home/explore", false, req -> page(new ArrayList<JsonElement>(snippets(req.me)), req));
        route("GET", "/home/recommendation", false, req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : moments.values()) {
                if (req.me == null || !str(req.me, "id").equals(str(m, "user_id"))) {
                    list.add(momentView(m, req.me));
                }
            }
            return list;
        });
        route("GET", "/home/moments/explore", false, req -> {
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject m : moments.values()) {
                list.add(momentView(m, req.me));
            }
            return page(list, req);
        });
        route("GET", "/moments/{id}/comments", false, req -> {
            need(moments, req.param(0));
            // Newest first; "last" is the created_at of the page's last comment, and the page after
            // it holds the older ones.
            String last = req.query.get("last");
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject c : comments.values()) {
                if (req.param(0).equals(str(c, "moment_id")) && (last == null || str(c, "created_at").compareTo(last) < 0)) {
                    list.add(0, commentView(c, req.me));
                }
            }
            int per = req.query.containsKey("per") ? Integer.parseInt(req.query.get("per")) : PER_PAGE;
            return new ArrayList<>(list.subList(0, Math.min(per, list.size())));
        });
        route("GET", "/moments/{id}/top_comments", false, req -> {
            need(moments, req.param(0));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : comments.values()) {
                if (req.param(0).equals(str(c, "moment_id"))) {
                    list.add(commentView(c, req.me));
                }
            }
            list.sort((a, b) -> Integer.compare(intOf(b, "likes_count"), intOf(a, "likes_count")));
            return new ArrayList<>(list.subList(0, Math.min(3, list.size())));
        });
        route("POST", "/moments/{id}/comments", true, req -> {
            need(moments, req.param(0));
            String content = req.str("content");
            if (content == null || content.trim().isEmpty()) {
                throw new HttpError(422, "Content can't be blank");
            }
            JsonObject comment = new JsonObject();
            String id = newId();
            comment.addProperty("id", id);
            comment.addProperty("moment_id", req.param(0));
            comment.addProperty("user_id", str(req.me, "id"));
            comment.addProperty("content", content);
            comment.addProperty("created_at", now());
            comments.put(id, comment);
            return commentView(comment, req.me);
        });
        route("POST", "/comments/{id}/like", true, req -> {
            JsonObject comment = need(comments, req.param(0));
            setOf(commentLikes, req.param(0)).add(str(req.me, "id"));
            return commentView(comment, req.me);
        });
        route("PUT", "/comments/{id}/unlike", true, req -> {
            JsonObject comment = need(comments, req.param(0));
            setOf(commentLikes, req.param(0)).remove(str(req.me, "id"));
            return commentView(comment, req.me);
        });
    }

    /** Casts and moments as snippets, newest first. */
    private List<JsonObject> snippets(JsonObject viewer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : casts.values()) {
            if (!castVisible(c, viewer)) {
                continue;
            }
            JsonObject s = castView(c, viewer);
            s.addProperty("type", "casts");
            list.add(0, s);
        }
        for (JsonObject m : moments.values()) {
            JsonObject s = momentView(m, viewer);
            s.addProperty("type", "moments");
            list.add(0, s);
        }
        return list;
    }

    private void momentRoutes() {
        Handler file = req -> {
            byte[] bytes = files.get(req.param(0) + "/" + req.param(1));
            if (bytes == null) {
                throw new HttpError(404, "Not found");
            }
            Resp resp = new Resp(200, JsonNull.INSTANCE);
            resp.raw = bytes;
            resp.headers.put("Content-Type", req.param(1).endsWith(".mp4") ? "video/mp4" : "image/jpeg");
            return resp;
        };
        route("GET", "/images/{kind}/{key}/{size}", false, file);
        route("GET", "/videos/{kind}/{name}", false, file);
        route("POST", "/moments", true, req -> {
            // The upload: a multipart form of the title, the video and its snapshot.
            byte[] video = req.parts.get("video");
            byte[] snapshot = req.parts.get("snapshot");
            if (video == null || snapshot == null) {
                throw new HttpError(422, "Video and snapshot are required");
            }
            JsonObject moment = new JsonObject();
            String id = newId();
            moment.addProperty("id", id);
            moment.addProperty("user_id", str(req.me, "id"));
            if (req.parts.containsKey("title")) {
                moment.addProperty("title", new String(req.parts.get("title"), StandardCharsets.UTF_8));
            }
            files.put("moments/" + id + ".mp4", video);
            moment.addProperty("video_url", "http://localhost:" + port() + "/videos/moments/" + id + ".mp4");
            moment.addProperty("file_size", video.length);
            files.put("snapshots/moment-" + id, snapshot);
            moment.add("snapshot", image("snapshots", "moment-" + id));
            moment.addProperty("created_at", now());
            moment.addProperty("web_url", "http://localhost/moments/" + id);
            moments.put(id, moment);
            for (JsonObject follower : followersOf(req.me, null)) {
                message("moment_upload", req.me, users.get(str(follower, "id")));
            }
            return momentView(moment, req.me);
        });
        route("GET", "/moments/{id}", false, req -> momentView(need(moments, req.param(0)), req.me));
        route("GET", "/users/{id}/moments", false, req -> {
            String userId = str(need(users, req.param(0)), "id");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : moments.values()) {
                if (userId.equals(str(m, "user_id"))) {
                    list.add(0, momentView(m, req.me));
                }
            }
            // The page after the moment "last", or from it with include=true.
            int start = 0;
            String last = req.query.get("last");
            for (int i = 0; last != null && i < list.size(); i++) {
                if (last.equals(str(list.get(i), "id"))) {
                    start = "true".equals(req.query.get("include")) ? i : i + 1;
                }
            }
            int per = req.query.containsKey("per") ? Integer.parseInt(req.query.get("per")) : PER_PAGE;
            return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + per, list.size())));
        });
        route("PUT", "/moments/{id}/share", true, req -> {
            JsonObject moment = need(moments, req.param(0));
            moment.addProperty("shares_count", intOf(moment, "shares_count") + 1);
            return new JsonPrimitive(str(moment, "web_url"));
        });
        route("PUT", "/moments/{id}/like", true, req -> {
            JsonObject moment = need(moments, req.param(0));
            if (setOf(momentLikes, req.param(0)).add(str(req.me, "id"))) {
                message("moment_like", req.me, users.get(str(moment, "user_id")));
            }
            return momentView(moment, req.me);
        });
        route("DELETE", "/moments/{id}/like", true, req -> {
            JsonObject moment = need(moments, req.param(0));
            setOf(momentLikes, req.param(0)).remove(str(req.me, "id"));
            return momentView(moment, req.me);
        });
        route("DELETE", "/moments/{id}", true, req -> {
            JsonObject moment = need(moments, req.param(0));
            if (!str(req.me, "id").equals(str(moment, "user_id"))) {
                throw new HttpError(403, "Forbidden");
            }
            moments.remove(req.param(0));
            return momentView(moment, req.me);
        });
        route("PUT", "/moments/{id}/report", true, req -> {
            JsonObject report = req.obj().deepCopy();
            report.addProperty("moment_id", str(need(moments, req.param(0)), "id"));
            report.addProperty("user_id", str(req.me, "id"));
            reports.add(report);
            return new JsonPrimitive("reported");
        });
    }

    /** Stores a notification message from one user to another. */
    private JsonObject message(String type, JsonObject from, JsonObject to) {
        JsonObject message = new JsonObject();
        message.addProperty("id", newId());
        message.addProperty("type", type);
        message.addProperty("created_at", now());
        String a = str(from, "id");
        String b = str(to, "id");
        message.addProperty("conversation_id", a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a);
        message.addProperty("sender_id", a);
        message.addProperty("recipient_id", b);
        messages.add(message);
        return message;
    }

    /** A message as the app reads it, with its users as MessageUser. */
    private JsonObject messageView(JsonObject message, JsonObject viewer) {
        JsonObject out = message.deepCopy();
        out.add("user", messageUser(users.get(str(message, "sender_id")), viewer));
        out.add("recipient", messageUser(users.get(str(message, "recipient_id")), viewer));
        out.remove("sender_id");
        out.remove("recipient_id");
        return out;
    }

    private JsonObject messageUser(JsonObject user, JsonObject viewer) {
        JsonObject out = new JsonObject();
        out.add("id", user.get("id"));
        out.add("username", user.get("username"));
        out.add("display_name", user.get("display_name"));
        out.addProperty("is_verified", user.has("is_verified") && user.get("is_verified").getAsBoolean());
        if (viewer != null) {
            out.addProperty("is_following", setOf(following, str(viewer, "id")).contains(str(user, "id")));
        }
        return out;
    }

    private void messageRoutes() {
        route("GET", "/messages", true, req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : messages) {
                if (str(req.me, "id").equals(str(m, "recipient_id")) || str(req.me, "id").equals(str(m, "sender_id"))) {
                    list.add(0, messageView(m, req.me));
                }
            }
            return list;
        });
        route("GET", "/conversations/{id}", true, req -> {
            JsonObject other = need(users, req.param(0));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : messages) {
                boolean mine = str(req.me, "id").equals(str(m, "sender_id")) && str(other, "id").equals(str(m, "recipient_id"));
                boolean theirs = str(other, "id").equals(str(m, "sender_id")) && str(req.me, "id").equals(str(m, "recipient_id"));
                if (mine || theirs) {
                    list.add(messageView(m, req.me));
                }
            }
            return list;
        });
        route("POST", "/conversations/{id}", true, req -> {
            JsonObject other = need(users, req.param(0));
            // A user whom the other has banned (a hater) is muted.
            if ("hater".equals(roleIn(other, req.me))) {
                throw new HttpError(403, "You are muted");
            }
            String text = req.str("text");
            if (text == null || text.trim().isEmpty()) {
                throw new HttpError(422, "Text can't be blank");
            }
            JsonObject message = message("text", req.me, other);
            message.addProperty("text", text);
            return messageView(message, req.me);
        });
        route("POST", "/messages/moments", true, req -> share(req, "share_moment",
                need(moments, String.valueOf(req.str("moment_id")))));
        route("POST", "/messages/casts", true, req -> share(req, "share_cast",
                castByIdOrToken(String.valueOf(req.str("cast_id")))));
    }

    private JsonObject share(Req req, String type, JsonObject item) {
        JsonArray sent = new JsonArray();
        JsonElement recipients = req.obj().get("recipients");
        if (recipients != null && recipients.isJsonArray()) {
            for (JsonElement id : recipients.getAsJsonArray()) {
                JsonObject message = message(type, req.me, need(users, id.getAsString()));
                JsonObject ref = new JsonObject();
                ref.add("id", item.get("id"));
                ref.add("token", item.get("token"));
                ref.add("title", item.get("title"));
                message.add("share_moment".equals(type) ? "moment" : "cast", ref);
                sent.add(message.get("id"));
            }
        }
        JsonObject out = new JsonObject();
        out.add("messages", sent);
        return out;
    }

    private void otherRoutes() {
        route("GET", "/servers/{region}", true, req -> {
            // The live ingest's address on this machine with a stream key of the user; the app
            // appends "&token=...", and the streaming engine opens the cast there (ingestRoutes).
            String key = UUID.randomUUID().toString();
            streamKeys.put(key, str(req.me, "id"));
            JsonObject server = new JsonObject();
            server.addProperty("address", "rtmp://localhost:" + port() + "/live/" + key + "?region=" + req.param(0));
            return server;
        });
    }

    // ---------------------------------------------------------------- live chat

    private final JsonObject firebase = new JsonObject();
    private long lastPushTime;
    private int pushCount;

    /**
     * A chat line in the user's room, written into the Firebase database at rooms/<user id>/msgs
     * as the app reads it: the sender and the time come from the server, the role from the room.
     */
    private JsonObject chat(JsonObject owner, Req req) {
        if ("hater".equals(roleIn(owner, req.me))) {
            throw new HttpError(403, "You are muted");
        }
        String text = req.str("text");
        if (text == null || text.trim().isEmpty()) {
            throw new HttpError(422, "Text can't be blank");
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("text", text);
        msg.addProperty("type", "msg");
        msg.addProperty("platform", req.str("platform"));
        msg.addProperty("created_at", System.currentTimeMillis());
        msg.addProperty("user_id", str(req.me, "id"));
        msg.addProperty("user_name", str(req.me, "username"));
        msg.addProperty("user_display_name", str(req.me, "display_name"));
        JsonElement avatar = req.me.get("avatar");
        msg.addProperty("user_avatar_url", avatar != null && avatar.isJsonObject()
                ? str(avatar.getAsJsonObject(), "medium_url") : null);
        msg.addProperty("user_web_url", str(req.me, "web_url"));
        msg.addProperty("role", owner == req.me ? "broadcaster" : roleIn(owner, req.me));
        firebaseSet(java.util.Arrays.asList("rooms", str(owner, "id"), "msgs", pushKey()), msg);
        return msg;
    }

    /** A child key that sorts after every one made before it: the time, then a count within it. */
    private String pushKey() {
        long time = System.currentTimeMillis();
        pushCount = time == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = time;
        // This key is a dash, twelve hex digits of the time and six hex digits of a count, with no
        // random part. A Firebase push ID is twenty characters: eight encode the time, and the
        // other twelve are random. Both kinds sort in the order they were made.
        return String.format(Locale.US, "-%012x%06x", time, pushCount);
    }

    /**
     * The Firebase database's tree, which the app's Firebase stand-in reads and writes in the
     * database's REST form: GET, PUT and DELETE of /firebase/<path>.json.
     */
    private void firebaseRoutes() {
        // Only GET, PUT and DELETE are served here, so POST and PATCH on a database path get 405.
        // The Firebase REST API accepts POST, which adds a child under a generated push ID, and
        // PATCH, which updates only the named children.
        String path = "/firebase/(.*)\\.json";
        // Query parameters such as orderBy, limitToFirst, limitToLast, startAt, equalTo and
        // shallow are ignored here, and the whole node is returned. The Firebase REST API filters
        // or shortens the result when it gets them.
        route("GET", path, false, req -> {
            JsonElement node = firebase;
            for (String key : firebasePath(req.param(0))) {
                node = node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
                if (node == null) {
                    return JsonNull.INSTANCE;
                }
            }
            return node;
        });
        route("PUT", path, false, req -> {
            // Only a null or empty value at the path itself removes a node here. Null members and
            // empty objects nested in the written value are stored as given and come back from
            // GET. Firebase drops null and empty children when it writes.
            firebaseSet(firebasePath(req.param(0)), serverValues(req.body));
            return req.body;
        });
        route("DELETE", path, false, req -> {
            firebaseSet(firebasePath(req.param(0)), JsonNull.INSTANCE);
            return JsonNull.INSTANCE;
        });
    }

    private static List<String> firebasePath(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The value with the server timestamp marker {".sv": "timestamp"} replaced by the time. */
    private static JsonElement serverValues(JsonElement value) {
        if (!value.isJsonObject()) {
            return value;
        }
        JsonObject object = value.getAsJsonObject();
        if (object.size() == 1 && "timestamp".equals(str(object, ".sv"))) {
            return new JsonPrimitive(System.currentTimeMillis());
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            out.add(e.getKey(), serverValues(e.getValue()));
        }
        return out;
    }

    /** Puts the value at the path; null removes it, and the objects that it leaves empty. */
    private void firebaseSet(List<String> keys, JsonElement value) {
        boolean remove = value == null || value.isJsonNull()
                || value.isJsonObject() && value.getAsJsonObject().size() == 0;
        if (keys.isEmpty()) {
            for (String key : new ArrayList<>(firebase.keySet())) {
                firebase.remove(key);
            }
            if (!remove && value.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                    firebase.add(e.getKey(), e.getValue());
                }
            }
            return;
        }
        List<JsonObject> parents = new ArrayList<>();
        JsonObject node = firebase;
        for (String key : keys.subList(0, keys.size() - 1)) {
            parents.add(node);
            JsonElement child = node.get(key);
            if (child == null || !child.isJsonObject()) {
                if (remove) {
                    return;
                }
                child = new JsonObject();
                node.add(key, child);
            }
            node = child.getAsJsonObject();
        }
        if (!remove) {
            node.add(keys.get(keys.size() - 1), value);
            return;
        }
        node.remove(keys.get(keys.size() - 1));
        for (int i = parents.size() - 1; i >= 0 && node.size() == 0; i--) {
            parents.get(i).remove(keys.get(i));
            node = parents.get(i);
        }
    }

    // ---------------------------------------------------------------- live ingest

    /** Stream keys given with the ingest address, and the users they belong to. */
    private final Map<String, String> streamKeys = new HashMap<>();
    /** When each live cast started, in milliseconds. */
    private final Map<String, Long> castStarts = new HashMap<>();

    /**
     * The live ingest's part: the streaming engine opens the cast when its stream starts at the
     * address that GET /servers/{region} gave, and ends it when the stream stops.
     */
    private void ingestRoutes() {
        route("POST", "/live/{stream_key}", false, req -> {
            JsonObject user = need(users, String.valueOf(streamKeys.get(req.param(0))));
            endCast(user);
            // The token that the app appends: URL-safe Base64 of JSON with the title, the app
            // and the audience (user ids) of the cast.
            JsonObject carried;
            try {
                carried = new JsonParser().parse(new String(java.util.Base64.getUrlDecoder()
                        .decode(String.valueOf(req.query.get("token"))), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                carried = new JsonObject();
            }
            JsonObject cast = new JsonObject();
            String id = newId();
            cast.addProperty("id", id);
            cast.addProperty("token", UUID.randomUUID().toString());
            cast.addProperty("user_id", str(user, "id"));
            cast.addProperty("live", true);
            cast.addProperty("created_at", now());
            cast.addProperty("updated_at", now());
            cast.addProperty("web_url", "http://localhost/casts/" + id);
            JsonElement title = carried.get("title");
            if (title != null && title.isJsonPrimitive()) {
                cast.add("title", title);
            }
            JsonElement app = carried.get("app");
            if (app != null && app.isJsonObject() && str(app.getAsJsonObject(), "package_name") != null) {
                cast.add("app", appOf(app.getAsJsonObject()));
            }
            JsonElement audience = carried.get("audience");
            if (audience != null && audience.isJsonArray()) {
                cast.add("audience", audience);
                cast.addProperty("is_private", true);
            }
            casts.put(id, cast);
            castStarts.put(id, System.currentTimeMillis());
            user.addProperty("is_live", true);
            user.add("cast", cast);
            return castView(cast, user);
        });
        route("DELETE", "/live/{stream_key}", false, req -> {
            JsonObject user = need(users, String.valueOf(streamKeys.get(req.param(0))));
            JsonObject cast = endCast(user);
            return cast == null ? JsonNull.INSTANCE : castView(cast, user);
        });
    }

    /** A cast with an audience is seen only by its owner and the users in its audience. */
    private static boolean castVisible(JsonObject cast, JsonObject viewer) {
        JsonElement audience = cast.get("audience");
        if (audience == null || !audience.isJsonArray()) {
            return true;
        }
        String viewerId = viewer == null ? null : str(viewer, "id");
        return viewerId != null && (viewerId.equals(str(cast, "user_id"))
                || audience.getAsJsonArray().contains(new JsonPrimitive(viewerId)));
    }

    /** Ends the user's live cast: its length goes to the user's stream_milliseconds. */
    private JsonObject endCast(JsonObject user) {
        JsonElement cast = user.get("cast");
        Long start = cast != null && cast.isJsonObject() ? castStarts.remove(str(cast.getAsJsonObject(), "id")) : null;
        if (start == null) {
            return null;
        }
        long length = System.currentTimeMillis() - start;
        cast.getAsJsonObject().addProperty("live", false);
        cast.getAsJsonObject().addProperty("duration", length);
        user.addProperty("is_live", false);
        user.addProperty("stream_milliseconds", length + (user.has("stream_milliseconds")
                ? user.get("stream_milliseconds").getAsLong() : 0));
        return cast.getAsJsonObject();
    }
}
