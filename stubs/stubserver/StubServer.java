/*
 * Stand-in for the app's backend server (and Qiniu's upload service): the /controller API that
 * shared/API.md lists, the item web pages, /term, Qiniu form uploads and the stored files at
 * /files/{key}, every answer computed from in-memory state seeded from seed.json.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    private static final String[] TABLES = {"users", "fans", "labelGroups", "labels", "categories", "banners",
            "articles", "dynamics", "schemas", "comments", "collections", "prescriptions", "complaints", "feedback"};
    private static final Comparator<JsonObject> NEWEST = Comparator.comparingInt(o -> -num(o, "id"));

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final List<String> covers = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> access = new HashMap<>();   // access token -> user id
    private final Map<String, String> refresh = new HashMap<>();   // refresh token -> its access token
    private final Map<String, String> codes = new HashMap<>();     // phone -> verification code
    private final Random random = new Random();
    private final String accessKey = System.getProperty("qiniu.accessKey", "stub-access-key");
    private final String secretKey = System.getProperty("qiniu.secretKey", "stub-secret-key");
    private final HttpServer http;
    private int seq = 1000;

    /** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh state from seed.json. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port());
    }

    private StubServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- seed ----

    private void load() throws IOException {
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        long now = now();
        for (String name : TABLES) {
            List<JsonObject> rows = new ArrayList<>();
            if (seed.has(name)) {
                for (JsonElement e : seed.getAsJsonArray(name)) {
                    JsonObject o = e.getAsJsonObject();
                    if (!o.has("create_time")) { // older ids are older
                        o.addProperty("create_time", now - (1000L - num(o, "id")) * 3_600_000L);
                    }
                    rows.add(o);
                }
            }
            db.put(name, rows);
        }
        for (JsonObject s : rowsOf("schemas")) {
            for (JsonElement item : s.getAsJsonArray("items")) {
                item.getAsJsonObject().addProperty("id", ++seq);
            }
        }
        for (JsonObject a : rowsOf("articles")) { // each article is read and commented through its dynamic
            JsonObject d = new JsonObject();
            d.addProperty("id", num(a, "dynamic_id"));
            d.addProperty("article_id", num(a, "id"));
            d.addProperty("user_id", num(a, "user_id"));
            d.addProperty("title", str(a, "name"));
            d.addProperty("overview", str(a, "overview"));
            d.addProperty("content", str(a, "content"));
            d.add("images", array(List.of(str(a, "cover"))));
            d.add("labels", a.get("labels"));
            d.add("create_time", a.get("create_time"));
            rowsOf("dynamics").add(d);
        }
        seed.getAsJsonArray("covers").forEach(e -> covers.add(e.getAsString()));
        for (JsonElement key : seed.getAsJsonArray("files")) {
            files.put(key.getAsString(), placeholder(key.getAsString()));
        }
    }

    /** A plain coloured PNG for an image key the seed names. */
    private static byte[] placeholder(String key) throws IOException {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(key.hashCode() | 0x404040));
        g.fillRect(0, 0, 320, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- http ----

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class Req {
        String route;
        int pid;
        String token;
        final Map<String, List<String>> params = new HashMap<>();

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String need(String name) {
            String v = param(name);
            if (v == null || v.trim().isEmpty()) {
                throw new Fail(9, "missing " + name);
            }
            return v;
        }

        int intParam(String name, int def) {
            String v = param(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(10, "bad " + name + ": " + v);
            }
        }

        int needInt(String name) {
            need(name);
            return intParam(name, 0);
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/controller/")) {
                Req r = new Req();
                List<String> parts = new ArrayList<>(Arrays.asList(path.substring(12).split("/")));
                parts.removeIf(String::isEmpty);
                if (!parts.isEmpty() && parts.get(parts.size() - 1).matches("-?\\d{1,9}")) {
                    r.pid = Integer.parseInt(parts.get(parts.size() - 1));
                    parts.set(parts.size() - 1, "#");
                }
                r.route = method + " " + String.join("/", parts);
                if (r.route.matches("GET (dynamic|schema|article)/show/#")) {
                    String html;
                    try {
                        html = show(parts.get(0), r.pid);
                    } catch (Fail f) {
                        send(ex, 404, "text/html; charset=utf-8", page("Not found", p(f.getMessage())).getBytes(UTF_8));
                        return;
                    }
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
                    return;
                }
                r.token = ex.getRequestHeaders().getFirst("authorization");
                form(ex.getRequestURI().getRawQuery(), r.params);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = ex.getRequestBody().readAllBytes();
                if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                    form(new String(body, UTF_8), r.params);
                }
                JsonObject answer = new JsonObject();
                try {
                    JsonElement data = gson.toJsonTree(api(r));
                    answer.addProperty("code", 0);
                    answer.addProperty("msg", "");
                    answer.add("data", data);
                } catch (Fail f) {
                    answer.addProperty("code", f.code);
                    answer.addProperty("msg", f.getMessage());
                    answer.add("data", null);
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8));
            } else if (path.equals("/term")) {
                send(ex, 200, "text/html; charset=utf-8", page("Terms of use", p(TERMS)).getBytes(UTF_8));
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                byte[] data = files.get(path.substring(7));
                String type = URLConnection.guessContentTypeFromName(path);
                if (data == null) {
                    send(ex, 404, "text/plain", "no such file".getBytes(UTF_8));
                } else {
                    send(ex, 200, type == null ? "application/octet-stream" : type, data);
                }
            } else if (method.equals("POST")) {
                upload(ex);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Adds the pairs of a urlencoded form, keeping every value of a repeated name in order. */
    private static void form(String text, Map<String, List<String>> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                into.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- the API ----

    private Object api(Req r) {
        JsonObject me;
        switch (r.route) {
            // accounts
            case "POST user/register": {
                String phone = r.need("username"), password = r.need("password");
                int zone = zone(r.param("zone") == null ? "86" : r.param("zone"));
                if (userBy(zone, phone) != null) {
                    throw new Fail(105, "this phone number is already registered");
                }
                String nick = r.param("nickname") == null || r.param("nickname").isEmpty() ? phone : r.param("nickname");
                if (byNick(nick) != null) {
                    throw new Fail(105, "this nickname is taken");
                }
                return session(add("users", null, "user_name", phone, "zone", zone, "password", password,
                        "nick_name", nick, "avatar", r.param("avatar"), "verify", false, "labels", new JsonArray()));
            }
            case "POST user/login": {
                JsonObject u = userBy(zone(r.need("zone")), r.need("username"));
                if (u == null || !r.need("password").equals(str(u, "password"))) {
                    throw new Fail(100, "wrong phone number or password");
                }
                return session(u);
            }
            case "POST login/thirdParty": {
                String name = r.need("platform") + ":" + r.need("openid");
                r.need("accessToken");
                JsonObject u = rows("users", o -> name.equals(str(o, "third_party"))).findFirst().orElse(null);
                return session(u != null ? u : add("users", null, "user_name", name, "zone", 0, "third_party", name,
                        "nick_name", r.param("platform") + "_" + (seq + 1), "verify", false, "labels", new JsonArray()));
            }
            case "GET user/refreshToken": {
                String old = refresh.remove(r.need("refreshToken"));
                if (old == null) {
                    throw new Fail(102, "invalid refresh token");
                }
                return session(get("users", access.remove(old)));
            }
            case "GET user/info":
                return user(me(r, true), null);
            case "PUT user/info":
                me = me(r, true);
                for (String f : new String[]{"avatar", "nick_name", "location", "introduction", "birthday", "gender"}) {
                    String v = r.param(f);
                    if (v != null) {
                        JsonObject other = f.equals("nick_name") ? byNick(v) : null;
                        if (other != null && other != me) {
                            throw new Fail(105, "this nickname is taken");
                        }
                        me.addProperty(f, v);
                    }
                }
                return user(me, null);
            case "GET user/info/#":
                return user(get("users", r.pid), me(r, false));
            case "GET user/valid":
                return userBy(zone(r.need("zone")), r.need("mobile")) != null;
            case "GET user/search": {
                String kw = r.need("keyword");
                JsonObject viewer = me(r, false);
                return rows("users", u -> has(kw, u, "nick_name", "user_name")).sorted(NEWEST)
                        .map(u -> user(u, viewer)).collect(Collectors.toList());
            }
            case "GET user/search/nickname":
                return user(need(byNick(r.need("nickname")), "user"), me(r, false));
            case "GET user/search/username": {
                String name = r.need("username");
                return user(need(rows("users", u -> name.equals(str(u, "user_name"))).findFirst().orElse(null), "user"),
                        me(r, false));
            }
            case "POST common/verifyCode/mobile": {
                String phone = r.need("mobile"), zone = r.need("zone");
                boolean registered = userBy(zone(zone), phone) != null;
                if ("true".equals(r.param("exist")) && !registered) {
                    throw new Fail(200, "this phone number is not registered");
                }
                if ("false".equals(r.param("exist")) && registered) {
                    throw new Fail(105, "this phone number is already registered");
                }
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                System.out.println("StubServer: verification code for +" + zone + " " + phone + ": " + code);
                return null;
            }
            case "GET common/verifyCode":
                if (!r.need("verifyCode").equals(codes.get(r.need("username")))) {
                    throw new Fail(10, "wrong verification code");
                }
                return r.param("username");
            case "POST user/losePwd": {
                String phone = r.need("mobile");
                JsonObject u = need(userBy(zone(r.need("zone")), phone), "user");
                if (!r.need("verifyCode").equals(codes.get(phone))) {
                    throw new Fail(10, "wrong verification code");
                }
                codes.remove(phone);
                u.addProperty("password", r.need("password"));
                return null;
            }
            case "POST user/modifyPwd":
                me = me(r, true);
                if (!r.need("oldPwd").equals(str(me, "password"))) {
                    throw new Fail(100, "wrong old password");
                }
                me.addProperty("password", r.need("newPwd"));
                return null;
            case "GET user/label":
                return labels(me(r, true));
            case "POST user/label":
                me = me(r, true);
                me.add("labels", labelIds(r.all("labels")));
                return null;
            case "POST feedback/publish":
                add("feedback", me(r, true), "content", r.need("content"));
                return null;
            case "POST complaint":
                add("complaints", me(r, true), "content", r.param("content"), "target_id", r.need("target_id"),
                        "target_type", r.need("target_type"), "type", r.need("type"));
                return null;

            // follows
            case "POST fans/subscribe": {
                me = me(r, true);
                JsonObject target = get("users", r.needInt("targetId"));
                if (target == me) {
                    throw new Fail(10, "you cannot follow yourself");
                }
                JsonObject f = follow(num(me, "id"), num(target, "id"));
                return f != null ? f : add("fans", null, "from_id", num(me, "id"), "to_id", num(target, "id"));
            }
            case "DELETE fans/unsubscribe": {
                int from = num(me(r, true), "id"), to = r.needInt("targetId");
                rowsOf("fans").removeIf(f -> num(f, "from_id") == from && num(f, "to_id") == to);
                return null;
            }
            case "GET fans/from": {
                me = me(r, true);
                int uid = r.intParam("userId", num(me, "id"));
                JsonObject viewer = me;
                return cursor(r, rows("fans", f -> num(f, "from_id") == uid)).stream().map(f -> {
                    JsonObject u = user(find("users", num(f, "to_id")), viewer);
                    u.addProperty("fans_id", num(f, "id"));
                    return u;
                }).collect(Collectors.toList());
            }

            // dynamics and comments
            case "POST dynamic/publish":
                me = me(r, true);
                return dynamic(publish(me, r.param("content"), r.all("images"), labelIds(r.all("labels")),
                        r.intParam("targetId", 0), r.intParam("schemaId", 0), r.param("title")), me, true);
            case "GET dynamic/info/#":
                me = me(r, false);
                return dynamic(get("dynamics", r.pid), me, true);
            case "GET dynamic/query/hot":
                return dynamics(cursor(r, rows("dynamics", d -> !d.has("article_id"))), null);
            case "GET dynamic/query/focus": {
                me = me(r, true);
                int uid = r.intParam("userId", num(me, "id"));
                List<Integer> followed = rows("fans", f -> num(f, "from_id") == uid).map(f -> num(f, "to_id"))
                        .collect(Collectors.toList());
                return dynamics(cursor(r, rows("dynamics", d -> !d.has("article_id") && followed.contains(num(d, "user_id")))), me);
            }
            case "GET dynamic/query/owner/#":
                me = me(r, false);
                return dynamics(page(r, rows("dynamics", d -> !d.has("article_id") && num(d, "user_id") == r.pid).sorted(NEWEST), 10), me);
            case "POST comment/publish": {
                me = me(r, true);
                String type = r.need("type");
                int target = r.needInt("targetId");
                get(table(type), target);
                JsonObject c = add("comments", me, "target_id", target, "type", type, "content", r.need("content"),
                        "reply_id", r.param("replyId"), "schema_id", r.param("schemaId"));
                if ("true".equals(r.param("forward")) && !type.equals("article")) {
                    publish(me, r.param("content"), List.of(), new JsonArray(), type.equals("dynamic") ? target : 0,
                            type.equals("schema") ? target : 0, null);
                }
                return comment(c);
            }
            case "GET comment/query": {
                int target = r.needInt("targetId");
                String type = r.param("type") == null ? "dynamic" : r.param("type");
                return page(r, rows("comments", c -> num(c, "target_id") == target && type.equals(str(c, "type")))
                        .sorted(NEWEST), 10).stream().map(this::comment).collect(Collectors.toList());
            }

            // schemas and collections
            case "POST schema/publish": {
                me = me(r, true);
                JsonArray labels = labelIds(r.all("labels"));
                JsonObject s = add("schemas", me, "name", r.need("name"), "cover", r.param("cover"), "labels", labels,
                        "introduction", r.param("introduction"), "method", r.param("method"), "attention", r.param("attention"));
                List<String> names = r.all("spi.name"), weights = r.all("spi.weight"), units = r.all("spi.unit");
                JsonArray items = new JsonArray();
                for (int k = 0; k < names.size(); k++) {
                    if (!names.get(k).trim().isEmpty()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("id", ++seq);
                        item.addProperty("name", names.get(k));
                        item.addProperty("weight", k < weights.size() ? weights.get(k) : "");
                        item.addProperty("unit", k < units.size() ? units.get(k) : "");
                        items.add(item);
                    }
                }
                s.add("items", items);
                return schema(s, me);
            }
            case "GET schema/info/#":
                return schema(get("schemas", r.pid), me(r, false));
            case "DELETE schema/info/#": {
                me = me(r, true);
                JsonObject s = get("schemas", r.pid);
                if (num(s, "user_id") != num(me, "id")) {
                    throw new Fail(7, "this schema is not yours");
                }
                rowsOf("schemas").remove(s);
                rowsOf("collections").removeIf(c -> "schema".equals(str(c, "type")) && num(c, "target_id") == r.pid);
                rowsOf("prescriptions").removeIf(c -> num(c, "schema_id") == r.pid);
                return null;
            }
            case "GET schema/query/all":
                me = me(r, false);
                return schemas(cursor(r, rowsOf("schemas").stream()), me);
            case "GET schema/query/my": {
                int uid = num(me = me(r, true), "id");
                return schemas(cursor(r, rows("schemas", s -> num(s, "user_id") == uid)), me);
            }
            case "GET schema/query/category": {
                String tag = r.need("category");
                JsonObject cat = need(rows("categories", c -> "schema".equals(str(c, "location"))
                        && tag.equals(str(c, "tag"))).findFirst().orElse(null), "category");
                List<Integer> ids = ints(cat, "labels");
                me = me(r, false);
                return schemas(page(r, rows("schemas", s -> ints(s, "labels").stream().anyMatch(ids::contains))
                        .sorted(NEWEST), 10), me);
            }
            case "GET schema/query/owner": {
                int uid = r.needInt("userId");
                Comparator<JsonObject> order = "hot".equals(r.param("order"))
                        ? Comparator.comparingLong((JsonObject s) -> -hot(s)).thenComparing(NEWEST) : NEWEST;
                me = me(r, false);
                return schemas(page(r, rows("schemas", s -> num(s, "user_id") == uid).sorted(order), 10), me);
            }
            case "GET schema/query/recommand": {
                List<Integer> wanted = new ArrayList<>();
                r.all("label").stream().filter(v -> v.trim().matches("\\d{1,9}")).forEach(v -> wanted.add(Integer.parseInt(v.trim())));
                Comparator<JsonObject> order = Comparator.comparingLong((JsonObject s) -> -shared(s, wanted))
                        .thenComparingLong(s -> -hot(s)).thenComparing(NEWEST);
                me = me(r, false);
                return schemas(rows("schemas", s -> shared(s, wanted) > 0).sorted(order)
                        .limit(r.intParam("pageSize", 5)).collect(Collectors.toList()), me);
            }
            case "POST collection/collect": {
                me = me(r, true);
                String type = r.need("type");
                int target = r.needInt("targetId");
                get(table(type), target);
                JsonObject c = mark("collections", me, type, target);
                JsonObject id = new JsonObject();
                id.addProperty("id", num(c != null ? c : add("collections", me, "type", type, "target_id", target), "id"));
                return id;
            }
            case "DELETE collection/collect/#":
                rowsOf("collections").remove(own("collections", r.pid, me(r, true)));
                return null;
            case "GET collection/query/dynamic": {
                JsonObject viewer = me(r, true);
                return page(r, rows("collections", c -> num(c, "user_id") == num(viewer, "id")
                        && "dynamic".equals(str(c, "type"))).sorted(NEWEST), 10).stream()
                        .map(c -> dynamic(find("dynamics", num(c, "target_id")), viewer, true))
                        .collect(Collectors.toList());
            }
            case "GET collection/query/schema": {
                JsonObject viewer = me(r, true);
                return cursor(r, rows("collections", c -> num(c, "user_id") == num(viewer, "id")
                        && "schema".equals(str(c, "type")))).stream()
                        .map(c -> schema(find("schemas", num(c, "target_id")), viewer)).collect(Collectors.toList());
            }
            case "POST perscription/collect": {
                me = me(r, true);
                int schema = num(get("schemas", r.needInt("schema_id")), "id");
                JsonObject c = mark("prescriptions", me, null, schema);
                return num(c != null ? c : add("prescriptions", me, "schema_id", schema), "id");
            }
            case "DELETE perscription/collect/#":
                rowsOf("prescriptions").remove(own("prescriptions", r.pid, me(r, true)));
                return null;
            case "GET perscription/my": {
                int uid = num(me(r, true), "id");
                return page(r, rows("prescriptions", c -> num(c, "user_id") == uid).sorted(NEWEST), 15).stream()
                        .map(c -> {
                            JsonObject o = pick(c, "id", "schema_id", "create_time");
                            o.addProperty("name", str(find("schemas", num(c, "schema_id")), "name"));
                            return o;
                        }).collect(Collectors.toList());
            }
            case "GET perscription/info/#": {
                JsonObject c = own("prescriptions", r.pid, me(r, true));
                JsonObject s = find("schemas", num(c, "schema_id"));
                JsonObject o = pick(c, "id", "schema_id");
                o.addProperty("name", str(s, "name"));
                o.addProperty("content", str(s, "method"));
                o.addProperty("source", str(find("users", num(s, "user_id")), "nick_name"));
                o.addProperty("user_id", num(s, "user_id"));
                o.add("items", schema(s, null).get("prescriptionItems"));
                return o;
            }

            // editor content
            case "GET label/query": {
                String type = r.param("type");
                return rows("labels", l -> type == null || type.equals(str(l, "type"))).map(this::label)
                        .collect(Collectors.toList());
            }
            case "GET labelGroup/query/systematic":
                me(r, false);
                return rowsOf("labelGroups").stream().map(g -> {
                    JsonObject o = pick(g, "id", "type", "name");
                    o.add("labels", array(rows("labels", l -> num(l, "label_group_id") == num(g, "id"))
                            .map(l -> pick(l, "id", "name", "label_group_id")).collect(Collectors.toList())));
                    return o;
                }).collect(Collectors.toList());
            case "GET category/query": {
                String location = r.need("location");
                return rows("categories", c -> location.equals(str(c, "location")))
                        .sorted(Comparator.comparingInt(c -> num(c, "display_order")))
                        .map(c -> pick(c, "id", "name", "tag", "location", "image", "display_order"))
                        .collect(Collectors.toList());
            }
            case "GET cover/query":
                return covers;
            case "GET banner/query": {
                String location = r.need("location");
                int category = r.intParam("category_id", 0);
                boolean withUser = "true".equals(r.param("needTargetUser"));
                return rows("banners", b -> location.equals(str(b, "location"))
                        && (category == 0 || num(b, "category_id") == category)).map(b -> banner(b, withUser))
                        .collect(Collectors.toList());
            }
            case "GET article/query/category": {
                String tag = r.need("category");
                return articles(page(r, rows("articles", a -> tag.equals(str(a, "category"))).sorted(NEWEST), 15));
            }
            case "GET article/query/all":
                return articles(cursor(r, rowsOf("articles").stream()));
            case "GET article/query/label": {
                int label = r.needInt("label_id");
                return articles(cursor(r, rows("articles", a -> ints(a, "labels").contains(label))));
            }

            // search
            case "GET search/all": {
                String kw = r.need("keyword");
                JsonObject viewer = me(r, false), o = new JsonObject();
                for (String type : new String[]{"user", "schema", "article"}) {
                    o.add(type, array(found(type, kw).limit(3).map(x -> render(type, x, viewer))
                            .collect(Collectors.toList())));
                }
                return o;
            }
            case "GET search/schema":
            case "GET search/article":
            case "GET search/dynamic":
            case "GET search/user": {
                String type = r.route.substring(11), kw = r.need("keyword");
                JsonObject viewer = me(r, false), o = new JsonObject();
                List<JsonObject> all = found(type, kw).collect(Collectors.toList());
                o.addProperty("total", all.size());
                o.add("hits", array(page(r, all.stream(), 15).stream().map(x -> render(type, x, viewer))
                        .collect(Collectors.toList())));
                return o;
            }
            default:
                throw new Fail(1, "no such url: " + r.route);
        }
    }

    // ---- state helpers ----

    private static long now() {
        return System.currentTimeMillis();
    }

    private List<JsonObject> rowsOf(String table) {
        return db.get(table);
    }

    private Stream<JsonObject> rows(String table, Predicate<JsonObject> test) {
        return rowsOf(table).stream().filter(test);
    }

    private long count(String table, Predicate<JsonObject> test) {
        return rows(table, test).count();
    }

    private JsonObject find(String table, int id) {
        return rows(table, o -> num(o, "id") == id).findFirst().orElse(null);
    }

    private JsonObject get(String table, Integer id) {
        return need(id == null ? null : find(table, id), table.substring(0, table.length() - 1));
    }

    private static JsonObject need(JsonObject o, String what) {
        if (o == null) {
            throw new Fail(200, "no such " + what);
        }
        return o;
    }

    /** A row of table that belongs to me, else a refusal. */
    private JsonObject own(String table, int id, JsonObject me) {
        JsonObject o = get(table, id);
        if (num(o, "user_id") != num(me, "id")) {
            throw new Fail(7, "not yours");
        }
        return o;
    }

    /** Appends a new row with an id, my user id (if any), a create time and the given fields. */
    private JsonObject add(String table, JsonObject me, Object... fields) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ++seq);
        if (me != null) {
            o.addProperty("user_id", num(me, "id"));
        }
        for (int k = 0; k < fields.length; k += 2) {
            o.add((String) fields[k], gson.toJsonTree(fields[k + 1]));
        }
        o.addProperty("create_time", now());
        rowsOf(table).add(o);
        return o;
    }

    private static String table(String type) {
        switch (type) {
            case "dynamic": return "dynamics";
            case "schema": return "schemas";
            case "article": return "articles";
            default: throw new Fail(10, "bad type: " + type);
        }
    }

    static int num(JsonObject o, String f) {
        JsonElement e = o == null ? null : o.get(f);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String str(JsonObject o, String f) {
        JsonElement e = o == null ? null : o.get(f);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<Integer> ints(JsonObject o, String f) {
        List<Integer> out = new ArrayList<>();
        if (o.has(f) && o.get(f).isJsonArray()) {
            o.getAsJsonArray(f).forEach(e -> out.add(e.getAsInt()));
        }
        return out;
    }

    private JsonArray array(List<?> values) {
        return gson.toJsonTree(values).getAsJsonArray();
    }

    private static JsonObject pick(JsonObject from, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields) {
            if (from.has(f) && !from.get(f).isJsonNull()) {
                o.add(f, from.get(f));
            }
        }
        return o;
    }

    private static boolean has(String keyword, JsonObject o, String... fields) {
        String kw = keyword.trim().toLowerCase();
        return Arrays.stream(fields).anyMatch(f -> str(o, f) != null && str(o, f).toLowerCase().contains(kw));
    }

    private static int zone(String zone) {
        try {
            return Integer.parseInt(zone.trim().replace("+", ""));
        } catch (NumberFormatException e) {
            throw new Fail(10, "bad zone: " + zone);
        }
    }

    private JsonObject userBy(int zone, String phone) {
        return rows("users", u -> num(u, "zone") == zone && phone.equals(str(u, "user_name"))).findFirst().orElse(null);
    }

    private JsonObject byNick(String nick) {
        return rows("users", u -> nick.equals(str(u, "nick_name"))).findFirst().orElse(null);
    }

    private JsonObject follow(int from, int to) {
        return rows("fans", f -> num(f, "from_id") == from && num(f, "to_id") == to).findFirst().orElse(null);
    }

    /** My collection (of type) or collected prescription of the target, if any. */
    private JsonObject mark(String table, JsonObject me, String type, int target) {
        return me == null ? null : rows(table, c -> num(c, "user_id") == num(me, "id")
                && (type == null ? num(c, "schema_id") == target
                : type.equals(str(c, "type")) && num(c, "target_id") == target)).findFirst().orElse(null);
    }

    private JsonObject session(JsonObject u) {
        String accessToken = UUID.randomUUID().toString().replace("-", ""), refreshToken = UUID.randomUUID().toString().replace("-", "");
        access.put(accessToken, num(u, "id"));
        refresh.put(refreshToken, accessToken);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", accessToken);
        o.addProperty("refreshToken", refreshToken);
        o.add("user", user(u, null));
        return o;
    }

    /** The caller by the authorization header: none is a guest (refused when need), unknown is refused. */
    private JsonObject me(Req r, boolean need) {
        if (r.token == null || r.token.trim().isEmpty()) {
            if (need) {
                throw new Fail(4, "please log in first");
            }
            return null;
        }
        Integer id = access.get(r.token.trim());
        if (id == null) {
            throw new Fail(11, "invalid access token");
        }
        return find("users", id);
    }

    private JsonArray labelIds(List<String> values) {
        JsonArray ids = new JsonArray();
        for (String v : values) {
            try {
                ids.add(num(get("labels", Integer.parseInt(v.trim())), "id"));
            } catch (NumberFormatException e) {
                throw new Fail(10, "bad label: " + v);
            }
        }
        return ids;
    }

    private JsonObject publish(JsonObject me, String content, List<String> images, JsonArray labels, int target,
                               int schema, String title) {
        JsonObject forward = target == 0 ? null : get("dynamics", target);
        while (forward != null && forward.has("forward_id")) { // a forward of a forward quotes the original
            forward = find("dynamics", num(forward, "forward_id"));
        }
        JsonObject s = schema == 0 ? null : get("schemas", schema);
        content = content == null ? "" : content.trim();
        if (content.isEmpty() && images.isEmpty() && forward == null && s == null) {
            throw new Fail(9, "missing content");
        }
        JsonObject d = add("dynamics", me, "content", content, "labels", labels);
        if (!images.isEmpty()) {
            d.add("images", array(images));
        }
        if (forward != null) {
            d.addProperty("forward_id", num(forward, "id"));
        }
        if (s != null) {
            d.addProperty("schema_id", schema);
        }
        d.addProperty("title", title != null ? title : s != null ? str(s, "name") : null);
        return d;
    }

    private long hot(JsonObject s) {
        int id = num(s, "id");
        return count("collections", c -> "schema".equals(str(c, "type")) && num(c, "target_id") == id)
                + count("comments", c -> "schema".equals(str(c, "type")) && num(c, "target_id") == id);
    }

    private static long shared(JsonObject s, List<Integer> labels) {
        return ints(s, "labels").stream().filter(labels::contains).count();
    }

    /** Cursor paging: front = rows before the cursor id, newest first; back = rows after it, in list order. */
    private static List<JsonObject> cursor(Req r, Stream<JsonObject> rows) {
        boolean back = "back".equals(r.param("direction"));
        int cursor = r.intParam("cursor", 0);
        return rows.filter(o -> cursor == 0 || (back ? num(o, "id") > cursor : num(o, "id") < cursor))
                .sorted(back ? NEWEST.reversed() : NEWEST).limit(Math.max(0, r.intParam("pageSize", 10)))
                .collect(Collectors.toList());
    }

    /** Page paging: page is 1-based. */
    private static List<JsonObject> page(Req r, Stream<JsonObject> rows, int size) {
        size = Math.max(0, r.intParam("pageSize", size));
        return rows.skip((long) (Math.max(1, r.intParam("page", 1)) - 1) * size).limit(size).collect(Collectors.toList());
    }

    private Stream<JsonObject> found(String type, String kw) {
        switch (type) {
            case "user": return rows("users", u -> has(kw, u, "nick_name", "user_name")).sorted(NEWEST);
            case "schema": return rows("schemas", s -> has(kw, s, "name", "introduction", "method")
                    || ints(s, "labels").stream().anyMatch(id -> has(kw, find("labels", id), "name"))).sorted(NEWEST);
            case "article": return rows("articles", a -> has(kw, a, "name", "overview", "content")).sorted(NEWEST);
            default: return rows("dynamics", d -> !d.has("article_id") && has(kw, d, "content", "title")).sorted(NEWEST);
        }
    }

    private JsonObject render(String type, JsonObject o, JsonObject me) {
        switch (type) {
            case "user": return user(o, me);
            case "schema": return schema(o, me);
            case "article": return article(o);
            default: return dynamic(o, me, true);
        }
    }

    // ---- the JSON the entities read ----

    private JsonObject user(JsonObject u, JsonObject me) {
        if (u == null) {
            return null;
        }
        int id = num(u, "id");
        JsonObject o = pick(u, "id", "user_name", "nick_name", "avatar", "location", "create_time", "birthday",
                "introduction", "gender", "zone", "verify");
        long following = count("fans", f -> num(f, "from_id") == id);
        o.addProperty("subscribe_num", following);
        o.addProperty("focus_num", following);
        o.addProperty("fans_num", count("fans", f -> num(f, "to_id") == id));
        o.addProperty("dynamic_num", count("dynamics", d -> num(d, "user_id") == id && !d.has("article_id")));
        o.addProperty("schema_num", count("schemas", s -> num(s, "user_id") == id));
        if (me != null) {
            o.addProperty("is_focus", follow(num(me, "id"), id) != null);
        }
        return o;
    }

    private JsonObject label(JsonObject l) {
        int id = num(l, "id");
        JsonObject o = pick(l, "id", "name", "create_time");
        o.addProperty("ref_num", count("schemas", s -> ints(s, "labels").contains(id))
                + count("articles", a -> ints(a, "labels").contains(id)));
        return o;
    }

    private JsonArray labels(JsonObject o) {
        return array(ints(o, "labels").stream().map(id -> find("labels", id)).filter(l -> l != null)
                .map(this::label).collect(Collectors.toList()));
    }

    private JsonObject schema(JsonObject s, JsonObject me) {
        int id = num(s, "id");
        JsonObject o = pick(s, "id", "cover", "name", "introduction", "create_time", "method", "attention", "user_id");
        o.addProperty("collection_num", count("collections", c -> "schema".equals(str(c, "type")) && num(c, "target_id") == id));
        o.addProperty("comment_num", count("comments", c -> "schema".equals(str(c, "type")) && num(c, "target_id") == id));
        o.addProperty("hot", hot(s));
        o.add("labels", labels(s));
        o.add("user", user(find("users", num(s, "user_id")), null));
        JsonArray items = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("schema_id", id);
            items.add(item);
        }
        o.add("prescriptionItems", items);
        JsonObject collected = mark("collections", me, "schema", id), kept = mark("prescriptions", me, null, id);
        if (collected != null) {
            o.addProperty("collection_id", num(collected, "id"));
        }
        if (kept != null) {
            o.addProperty("collect_prescription_id", num(kept, "id"));
        }
        return o;
    }

    private List<JsonObject> schemas(List<JsonObject> rows, JsonObject me) {
        return rows.stream().filter(s -> s != null).map(s -> schema(s, me)).collect(Collectors.toList());
    }

    private JsonObject dynamic(JsonObject d, JsonObject me, boolean withForward) {
        int id = num(d, "id");
        JsonObject o = pick(d, "id", "create_time", "content", "title", "schema_id");
        o.addProperty("overview", d.has("overview") ? str(d, "overview") : !d.has("schema_id") ? str(d, "content")
                : str(d, "content") + "<a href=\"schema://" + num(d, "schema_id") + "\">"
                + esc(str(find("schemas", num(d, "schema_id")), "name")) + "</a>"); // a schema's dynamic links it
        if (d.has("images")) {
            o.addProperty("images", d.get("images").toString());
        }
        o.addProperty("forward_num", count("dynamics", x -> num(x, "forward_id") == id));
        o.addProperty("comment_num", count("comments", c -> "dynamic".equals(str(c, "type")) && num(c, "target_id") == id));
        o.addProperty("collection_num", count("collections", c -> "dynamic".equals(str(c, "type")) && num(c, "target_id") == id));
        o.addProperty("enabled", true);
        o.add("labels", labels(d));
        o.add("user", user(find("users", num(d, "user_id")), null));
        JsonObject collected = mark("collections", me, "dynamic", id), forward = find("dynamics", num(d, "forward_id"));
        if (collected != null) {
            o.addProperty("collection_id", num(collected, "id"));
        }
        if (withForward && forward != null) {
            o.add("forward", dynamic(forward, me, false));
        }
        return o;
    }

    private List<JsonObject> dynamics(List<JsonObject> rows, JsonObject me) {
        return rows.stream().map(d -> dynamic(d, me, true)).collect(Collectors.toList());
    }

    private JsonObject article(JsonObject a) {
        int dynamic = num(a, "dynamic_id");
        JsonObject o = pick(a, "id", "name", "overview", "cover", "user_id", "dynamic_id", "category");
        o.addProperty("title", str(a, "name"));
        o.add("update_time", a.get("create_time"));
        o.add("user", user(find("users", num(a, "user_id")), null));
        o.add("labels", labels(a));
        o.addProperty("comment_num", count("comments", c -> "dynamic".equals(str(c, "type")) && num(c, "target_id") == dynamic));
        o.addProperty("collection_num", count("collections", c -> "dynamic".equals(str(c, "type")) && num(c, "target_id") == dynamic));
        return o;
    }

    private List<JsonObject> articles(List<JsonObject> rows) {
        return rows.stream().map(this::article).collect(Collectors.toList());
    }

    private JsonObject comment(JsonObject c) {
        JsonObject o = pick(c, "id", "create_time", "target_id", "content", "type", "reply_id", "schema_id");
        o.addProperty("enabled", true);
        o.add("user", user(find("users", num(c, "user_id")), null));
        return o;
    }

    private JsonObject banner(JsonObject b, boolean withUser) {
        JsonObject o = pick(b, "id", "create_time", "name", "location", "category_id", "image", "target_id");
        JsonObject target = find("schema".equals(str(b, "location")) ? "schemas" : "dynamics", num(b, "target_id"));
        if (target != null) {
            o.add("target_update_time", target.get("create_time"));
            if (withUser) {
                o.add("user", user(find("users", num(target, "user_id")), null));
            }
        }
        return o;
    }

    // ---- web pages ----

    private static final String TERMS = "By using this app you agree to use it lawfully, to publish only content you"
            + " may share, and to let the service store what you publish. Health content here is general information,"
            + " not medical advice: see a doctor about your own health.";

    private String show(String kind, int id) {
        StringBuilder b = new StringBuilder();
        if (kind.equals("article")) {
            JsonObject a = get("articles", id);
            b.append(by(a)).append(img(str(a, "cover"))).append(p(str(a, "content")));
            return page(str(a, "name"), b.toString());
        }
        if (kind.equals("schema")) {
            JsonObject s = get("schemas", id);
            b.append(by(s)).append(img(str(s, "cover"))).append(p(str(s, "introduction"))).append("<ul>");
            for (JsonElement e : s.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                b.append("<li>").append(esc(str(item, "name") + " " + str(item, "weight") + str(item, "unit"))).append("</li>");
            }
            b.append("</ul><h2>Method</h2>").append(p(str(s, "method"))).append("<h2>Attention</h2>").append(p(str(s, "attention")));
            return page(str(s, "name"), b.toString());
        }
        JsonObject d = get("dynamics", id), forward = find("dynamics", num(d, "forward_id"));
        b.append(by(d)).append(p(str(d, "content"))).append(images(d));
        if (forward != null) {
            b.append("<blockquote>").append(by(forward)).append(p(str(forward, "content"))).append(images(forward))
                    .append("</blockquote>");
        }
        if (d.has("schema_id")) {
            b.append("<p><a href=\"/controller/schema/show/").append(num(d, "schema_id")).append("\">")
                    .append(esc(str(find("schemas", num(d, "schema_id")), "name"))).append("</a></p>");
        }
        String title = str(d, "title");
        return page(title != null ? title : str(find("users", num(d, "user_id")), "nick_name"), b.toString());
    }

    private String by(JsonObject o) {
        return "<p><i>" + esc(str(find("users", num(o, "user_id")), "nick_name")) + " · "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(o.get("create_time").getAsLong())) + "</i></p>";
    }

    private String images(JsonObject d) {
        StringBuilder b = new StringBuilder();
        if (d.has("images")) {
            d.getAsJsonArray("images").forEach(e -> b.append(img(e.getAsString())));
        }
        return b.toString();
    }

    private static String img(String key) {
        return key == null || key.isEmpty() ? "" : "<p><img style=\"max-width:100%\" src=\"/files/" + esc(key) + "\"></p>";
    }

    private static String p(String text) {
        return text == null ? "" : "<p>" + esc(text).replace("\n", "<br>") + "</p>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Qiniu form upload ----

    /** Takes a multipart form upload (token, key, file) as Qiniu's upload host does. */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        JsonObject o = new JsonObject();
        String bad = badToken(parts.containsKey("token") ? new String(parts.get("token"), UTF_8) : null);
        if (bad != null || !parts.containsKey("file")) {
            o.addProperty("error", bad != null ? bad : "file is missing");
            send(ex, bad != null ? 401 : 400, "application/json", gson.toJson(o).getBytes(UTF_8));
            return;
        }
        byte[] data = parts.get("file");
        // When no key part is sent, the hash becomes the key, as Qiniu does by default. files.put
        // then replaces anything already stored under that key, whereas Qiniu refuses an upload to
        // an existing key unless the policy's scope names that key.
        String hash = etag(data), key = parts.containsKey("key") ? new String(parts.get("key"), UTF_8) : hash;
        files.put(key, data);
        System.out.println("StubServer: stored upload " + key + " (" + data.length + " bytes)");
        o.addProperty("key", key);
        o.addProperty("hash", hash);
        // The reply is always just key and hash, which is Qiniu's default answer. A returnBody,
        // returnUrl or callbackUrl in the upload policy is not applied here, whereas Qiniu shapes
        // or forwards its answer by them.
        send(ex, 200, "application/json", gson.toJson(o).getBytes(UTF_8));
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] sep = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim()).getBytes(ISO_8859_1);
        Pattern name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length, next = indexOf(body, sep, start), head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Matcher m = name.matcher(new String(body, start, head - start, UTF_8));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Why an upload token is refused, or null: "accessKey:sign:encodedPolicy" signed with the secret key, not expired. */
    private String badToken(String token) {
        String[] p = token == null ? new String[0] : token.split(":");
        if (p.length != 3 || !p[0].equals(accessKey)) {
            return "bad token";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(UTF_8), "HmacSHA1"));
            if (!p[1].equals(Base64.getUrlEncoder().encodeToString(mac.doFinal(p[2].getBytes(UTF_8))))) {
                return "bad token signature";
            }
            JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[2]), UTF_8)).getAsJsonObject();
            // Only the deadline is read from the policy. Its scope and limits such as fsizeLimit
            // or mimeLimit are not enforced here, while Qiniu rejects an upload outside the
            // scope's bucket or key, or beyond those limits.
            return num(policy, "deadline") < now() / 1000 ? "expired token" : null;
        } catch (Exception e) {
            return "bad token: " + e;
        }
    }

    /** Qiniu's etag of a file up to 4 MB (one block): urlsafe base64 of 0x16 + its SHA-1. */
    private static String etag(byte[] data) {
        try {
            // Data over 4 MB still gets 0x16 followed by one SHA-1 of all its bytes. Qiniu's etag
            // for such a file is 0x96 followed by the SHA-1 of the joined SHA-1s of its 4 MB
            // blocks.
            byte[] out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, out, 1, 20);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
