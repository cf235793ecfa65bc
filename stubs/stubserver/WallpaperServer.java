// Stand-in for the app's wallpaper server (UrlConfig.localServerUrl, payUrl and cdnUrl): a small
// working server on com.sun.net.httpserver. It keeps users, score records, orders, feedback and
// the app's analytics events in memory, and serves the catalogue in data/catalogue.json and the
// files in data/files.
//
// Start: java -cp <classes>:<android-all jar> stubserver.WallpaperServer [port] [data folder]
// (port 9527 and stubs/stubserver/data by default). Tests: WallpaperServer.start(port, null).
//
// JSON endpoints take {"header":{...},"data":{...}} posted to /<endpoint> and answer
// {"error":{"errorCode":N},"data":...}, N = 0 on success, else a code from io.cymeria.hd.net.ErrorCodes.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperServer {
    // Codes of io.cymeria.hd.net.ErrorCodes.
    static final int BAD_PARAMS = 1002, BAD_REQUEST = 1003, BAD_BASE64 = 1007, NO_USER = 2001,
            ALREADY_BOUND = 2003, SCORE_SHORT = 2005, NO_TIMES = 2006, BAD_SCORE_TYPE = 2007,
            NO_WALLPAPER = 3001, NO_CATEGORY = 3002, NO_GOODS = 3003, NO_ORDER = 3004,
            PAY_VERIFY = 3006, HAS_BOUND = 3009;
    // Rules counted per day; each user has restAds, restShare and restLike left until refreshAt.
    private static final String[] DAILY_TYPES = {"ads", "share", "like"};
    private static final String[] REST_FIELDS = {"restAds", "restShare", "restLike"};
    private static final int RECORD_PAGE = 20;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final File dataDir;
    private final JSONObject catalogue;
    private final List<JSONObject> wallpapers = new ArrayList<>();
    private final int pageSize;
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> socialOwners = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Random random = new Random();
    private int nextUserId = 1, nextRecordId = 1, nextOrderId = 1;

    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    private static class User {
        int id, userKey, score, payed;
        long refreshAt;
        String userId, type, deviceId, shareCode, socialId = "", socialType = "", socialName = "";
        final int[] rest = new int[DAILY_TYPES.length];
        final List<Integer> history = new ArrayList<>();
        final List<JSONObject> records = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();
    }

    private WallpaperServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try {
            catalogue = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()),
                    StandardCharsets.UTF_8));
            JSONArray array = catalogue.getJSONArray("wallpapers");
            for (int i = 0; i < array.length(); i++) {
                wallpapers.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("bad catalogue.json in " + dataDir, e);
        }
        pageSize = catalogue.optInt("pageSize", 10);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); a null dataDir uses the catalogue shipped beside this file. */
    public static WallpaperServer start(int port, File dataDir) throws IOException {
        return new WallpaperServer(port, dataDir != null ? dataDir : defaultDataDir());
    }

    /** The analytics events received (logevent), oldest first: each {"event", "eventData"}. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        WallpaperServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9527,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("WallpaperServer on http://127.0.0.1:" + s.getPort() + ", data " + s.dataDir);
    }

    private static File defaultDataDir() throws IOException {
        File dir = new File("stubs/stubserver/data");
        if (new File(dir, "catalogue.json").isFile()) {
            return dir;
        }
        URL url = WallpaperServer.class.getResource("data/catalogue.json");
        if (url != null && "file".equals(url.getProtocol())) {
            return new File(url.getPath()).getParentFile();
        }
        throw new IOException("catalogue.json not found: run from the project root or give the data folder");
    }

    // ----- HTTP ------------------------------------------------------------------------------ //

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
            } else if (path.equals("/component.json")) {
                JSONObject c = catalogue.getJSONObject("component");
                JSONObject out = new JSONObject();
                out.put("versionCode", c.getInt("versionCode"));
                out.put("versionName", c.getString("versionName"));
                out.put("updateUrl", fileUrl(base, c.getString("file")));
                send(ex, 200, "application/json; charset=utf-8", out.toString());
            } else if (path.equals("/notify/googlePlay")) {
                String answer;
                synchronized (this) {
                    answer = notifyGooglePlay(readBody(ex));
                }
                log(path, answer);
                send(ex, 200, "text/plain; charset=utf-8", answer);
            } else {
                String endpoint = path.substring(1);
                JSONObject reply = new JSONObject();
                JSONObject error = new JSONObject();
                int code = 0;
                try {
                    Object data;
                    synchronized (this) {
                        data = api(endpoint, readBody(ex), base);
                    }
                    if (data == null) {
                        send(ex, 404, "text/plain", "no such endpoint: " + path);
                        return;
                    }
                    reply.put("data", data);
                } catch (ApiError e) {
                    code = e.code;
                }
                error.put("errorCode", code);
                reply.put("error", error);
                log(path, "errorCode " + code);
                send(ex, 200, "application/json; charset=utf-8", reply.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(new File(dataDir, "files"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", "no such file: " + name);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(file.toPath(), os);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream is = ex.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            is.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void log(String path, String result) {
        System.out.println("[stubserver] " + path + " -> " + result);
    }

    private static String fileUrl(String base, String name) {
        return base + "/files/" + name;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ----- JSON endpoints -------------------------------------------------------------------- //

    /** Answers the "data" of a reply, or null for an unknown endpoint. */
    private Object api(String endpoint, String body, String base) throws ApiError, JSONException {
        if (!endpoint.matches("connect|getuserinfo|getwallpaperbycate|querywallpaper|getnewestwallpapers"
                + "|gethotestwallpapers|getwallpaperbykey|updatedownloads|addscore|sharecallback|binding"
                + "|getwallpaper|generateorder|getscorerecod|feedback|logevent")) {
            return null;
        }
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (JSONException e) {
            throw new ApiError(BAD_REQUEST);
        }
        JSONObject data = req.optJSONObject("data") != null ? req.optJSONObject("data") : new JSONObject();
        JSONObject header = req.optJSONObject("header") != null ? req.optJSONObject("header") : new JSONObject();
        switch (endpoint) {
            case "connect":
                return connect(data, header, base);
            case "getuserinfo":
                return withUser(user(data));
            case "getwallpaperbycate": {
                final String cate = data.optString("cate");
                if (find(catalogue.getJSONArray("categories"), "name", cate) == null) {
                    throw new ApiError(NO_CATEGORY);
                }
                return page(newest(), w -> cate.equals(w.optString("cate")), data.optString("lastKey"), base);
            }
            case "querywallpaper": {
                final int tagId = data.optInt("tagId");
                if (find(catalogue.getJSONArray("tags"), "id", tagId) == null) {
                    throw new ApiError(BAD_PARAMS);
                }
                return page(newest(), w -> hasTag(w, tagId), data.optString("lastKey"), base);
            }
            case "getnewestwallpapers":
                return page(newest(), w -> true, data.optString("lastKey"), base);
            case "gethotestwallpapers":
                return page(hottest(), w -> true, data.optString("lastKey"), base);
            case "getwallpaperbykey":
                return videoJson(wallpaper("key", data.optString("key")), base);
            case "updatedownloads": {
                JSONObject w = wallpaper("key", data.optString("key"));
                w.put("downloads", w.optInt("downloads") + 1);
                JSONObject out = new JSONObject();
                out.put("key", w.getString("key"));
                out.put("downloads", w.getInt("downloads"));
                return out;
            }
            case "addscore":
                return grant(user(data), data.optString("type"));
            case "sharecallback":
                return grant(user(data), "share");
            case "binding":
                return bind(user(data), data);
            case "getwallpaper":
                return getWallpaper(user(data), data.optInt("paperId"), base);
            case "generateorder":
                return generateOrder(user(data), data.optInt("productID"));
            case "getscorerecod":
                return scoreRecords(user(data), data.optInt("lastID"));
            case "feedback":
                return storeFeedback(data);
            case "logevent":
                events.add(data);
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject connect(JSONObject data, JSONObject header, String base) throws ApiError, JSONException {
        User u = data.has("userKey") ? user(data) : newUser(data, header);
        JSONObject out = new JSONObject();
        for (String key : new String[] {"adConfig", "admobAppId", "apprater_days", "apprater_launchtimes",
                "tags", "scoreConfig", "goodsType"}) {
            out.put(key, catalogue.get(key));
        }
        JSONArray categories = new JSONArray();
        JSONArray cats = catalogue.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = new JSONObject(cats.getJSONObject(i).toString());
            if (c.has("image")) {
                c.put("image", fileUrl(base, c.getString("image")));
            }
            categories.put(c);
        }
        out.put("categories", categories);
        out.put("hotest", page(hottest(), w -> true, "", base));
        out.put("newest", page(newest(), w -> true, "", base));
        out.put("userInfo", userInfo(u));
        out.put("history", new JSONArray(u.history));
        return out;
    }

    private User newUser(JSONObject data, JSONObject header) throws JSONException {
        User u = new User();
        u.id = nextUserId++;
        do {
            u.userKey = 100000 + random.nextInt(900000);
        } while (users.containsKey(u.userKey));
        u.userId = data.optString("userId").isEmpty() ? "user" + u.id : data.optString("userId");
        u.type = data.optString("userType", "guest");
        u.deviceId = header.optString("deviceid");
        u.shareCode = Integer.toString(u.userKey * 7 + 13, 36);
        users.put(u.userKey, u);
        refresh(u);
        JSONObject bonus = rule("newUser");
        if (bonus != null) {
            addScore(u, "newUser", bonus.optInt("score"), null);
        }
        // The invite link's shareCode credits the user who sent it, once: for this new user.
        JSONObject invite = rule("invite");
        for (User inviter : users.values()) {
            if (invite != null && inviter != u && inviter.shareCode.equals(data.optString("shareCode"))) {
                addScore(inviter, "invite", invite.optInt("score"), u.userId);
            }
        }
        return u;
    }

    private User user(JSONObject data) throws ApiError {
        User u = users.get(data.optInt("userKey"));
        if (u == null) {
            throw new ApiError(NO_USER);
        }
        refresh(u);
        return u;
    }

    /** Gives back each daily rule's times once refreshAt (seconds) has passed, and moves it a day on. */
    private void refresh(User u) {
        long nowSec = System.currentTimeMillis() / 1000;
        if (nowSec >= u.refreshAt) {
            for (int i = 0; i < DAILY_TYPES.length; i++) {
                JSONObject r = rule(DAILY_TYPES[i]);
                u.rest[i] = r != null ? r.optInt("times") : 0;
            }
            u.refreshAt = nowSec + 86400;
        }
    }

    private JSONObject userInfo(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("userKey", u.userKey);
        o.put("score", u.score);
        o.put("userId", u.userId);
        o.put("type", u.type);
        o.put("refreshAt", u.refreshAt);
        for (int i = 0; i < REST_FIELDS.length; i++) {
            o.put(REST_FIELDS[i], u.rest[i]);
        }
        o.put("deviceId", u.deviceId);
        o.put("shareCode", u.shareCode);
        o.put("payed", u.payed);
        o.put("socialType", u.socialType);
        o.put("socialName", u.socialName);
        return o;
    }

    private JSONObject withUser(User u) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("userInfo", userInfo(u));
        return out;
    }

    private void addScore(User u, String type, int amount, String remark) throws JSONException {
        u.score += amount;
        JSONObject r = new JSONObject();
        r.put("id", nextRecordId++);
        r.put("createAt", now());
        r.put("scoreType", type);
        r.put("scoreCost", amount);
        if (remark != null) {
            r.put("remark", remark);
        }
        u.records.add(r);
    }

    private JSONObject rule(String type) {
        try {
            return find(catalogue.getJSONArray("scoreConfig"), "type", type);
        } catch (JSONException e) {
            return null;
        }
    }

    /** addscore and sharecallback: the rule's score, while the user has times left today. */
    private JSONObject grant(User u, String type) throws ApiError, JSONException {
        int slot = -1;
        for (int i = 0; i < DAILY_TYPES.length; i++) {
            if (DAILY_TYPES[i].equals(type)) {
                slot = i;
            }
        }
        JSONObject r = rule(type);
        if (slot < 0 || r == null) {
            throw new ApiError(BAD_SCORE_TYPE);
        }
        if (u.rest[slot] <= 0) {
            throw new ApiError(NO_TIMES);
        }
        u.rest[slot]--;
        addScore(u, type, r.optInt("score"), null);
        return withUser(u);
    }

    /** A social id tied to another user answers that user; a first binding earns the "bind" rule. */
    private JSONObject bind(User u, JSONObject data) throws ApiError, JSONException {
        String socialId = data.optString("socialId");
        if (socialId.isEmpty()) {
            throw new ApiError(BAD_PARAMS);
        }
        Integer owner = socialOwners.get(socialId);
        if (owner != null && owner != u.userKey) {
            return withUser(users.get(owner));
        }
        if (owner != null) {
            throw new ApiError(ALREADY_BOUND);
        }
        if (!u.socialId.isEmpty()) {
            throw new ApiError(HAS_BOUND);
        }
        socialOwners.put(socialId, u.userKey);
        u.socialId = socialId;
        u.socialType = data.optString("socialType");
        u.socialName = data.optString("socialName");
        JSONObject r = rule("bind");
        if (r != null) {
            addScore(u, "bind", r.optInt("score"), u.socialType);
        }
        return withUser(u);
    }

    /** Charges a priced video once per user; paperId 0 only answers the user. */
    private JSONObject getWallpaper(User u, int paperId, String base) throws ApiError, JSONException {
        JSONObject out = withUser(u);
        if (paperId == 0) {
            return out;
        }
        JSONObject w = wallpaper("id", paperId);
        int price = w.optInt("score");
        if (price > 0 && !u.history.contains(paperId)) {
            if (u.score < price) {
                throw new ApiError(SCORE_SHORT);
            }
            u.history.add(paperId);
            addScore(u, "download", -price, String.valueOf(paperId));
            out = withUser(u);
        }
        out.put("wallpaper", videoJson(w, base));
        return out;
    }

    private JSONObject generateOrder(User u, int productId) throws ApiError, JSONException {
        JSONObject goods = find(catalogue.getJSONArray("goodsType"), "id", productId);
        if (goods == null) {
            throw new ApiError(NO_GOODS);
        }
        JSONObject o = new JSONObject();
        o.put("orderId", String.format("ORD%06d", nextOrderId++));
        o.put("userKey", u.userKey);
        o.put("productID", productId);
        o.put("item", goods.getString("item"));
        o.put("price", goods.optInt("price"));
        o.put("status", "created");
        o.put("createAt", now());
        u.orders.add(o);
        orders.put(o.getString("orderId"), o);
        return o;
    }

    /**
     * payUrl/notify/googlePlay: a form body (gameType, orderId, signelData, signature). signelData is
     * the store's purchase JSON; its developerPayload names our order and its productId must match
     * the order's item. Answers "success", or "fail <code>".
     */
    private String notifyGooglePlay(String body) throws JSONException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(form.getOrDefault("signelData", ""));
        } catch (JSONException e) {
            return "fail " + BAD_REQUEST;
        }
        JSONObject order = orders.get(purchase.optString("developerPayload"));
        if (order == null) {
            return "fail " + NO_ORDER;
        }
        // The store's signature is checked with the store's key, which this stand-in does not
        // have: no payment verifies here.
        return "fail " + PAY_VERIFY;
    }

    /** Newest first, RECORD_PAGE at a time, older than lastID when it is above 0. */
    private JSONArray scoreRecords(User u, int lastId) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = u.records.size() - 1; i >= 0 && out.length() < RECORD_PAGE; i--) {
            JSONObject r = u.records.get(i);
            if (lastId <= 0 || r.getInt("id") < lastId) {
                out.put(r);
            }
        }
        return out;
    }

    private JSONObject storeFeedback(JSONObject data) throws ApiError, JSONException {
        String attach = data.optString("attach").replaceAll("\\s", "");
        int attachBytes = 0;
        if (!attach.isEmpty()) {
            try {
                attachBytes = Base64.getDecoder().decode(attach).length;
            } catch (IllegalArgumentException e) {
                throw new ApiError(BAD_BASE64);
            }
        }
        JSONObject f = new JSONObject();
        f.put("id", feedback.size() + 1);
        f.put("content", data.optString("content"));
        f.put("type", data.optString("type"));
        f.put("contact", data.optString("contact"));
        f.put("attachBytes", attachBytes);
        f.put("createAt", now());
        feedback.add(f);
        JSONObject out = new JSONObject();
        out.put("id", f.getInt("id"));
        return out;
    }

    // ----- catalogue ------------------------------------------------------------------------- //

    private List<JSONObject> newest() {
        List<JSONObject> list = new ArrayList<>(wallpapers);
        list.sort(Comparator.comparing((JSONObject w) -> w.optString("date")).reversed()
                .thenComparing(w -> w.optString("key")));
        return list;
    }

    private List<JSONObject> hottest() {
        List<JSONObject> list = new ArrayList<>(wallpapers);
        list.sort(Comparator.comparingInt((JSONObject w) -> w.optInt("downloads")).reversed()
                .thenComparing(Comparator.comparing((JSONObject w) -> w.optString("date")).reversed())
                .thenComparing(w -> w.optString("key")));
        return list;
    }

    /** The next pageSize matches after lastKey in the list's order ("" starts at the top). */
    private JSONArray page(List<JSONObject> order, Predicate<JSONObject> filter, String lastKey, String base)
            throws ApiError, JSONException {
        int start = 0;
        if (!lastKey.isEmpty()) {
            start = order.indexOf(wallpaper("key", lastKey)) + 1;
        }
        JSONArray out = new JSONArray();
        for (int i = start; i < order.size() && out.length() < pageSize; i++) {
            if (filter.test(order.get(i))) {
                out.put(videoJson(order.get(i), base));
            }
        }
        return out;
    }

    private JSONObject wallpaper(String field, Object value) throws ApiError {
        for (JSONObject w : wallpapers) {
            if (String.valueOf(value).equals(w.optString(field))) {
                return w;
            }
        }
        throw new ApiError(NO_WALLPAPER);
    }

    private static boolean hasTag(JSONObject w, int tagId) {
        JSONArray tags = w.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optInt(i) == tagId) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(JSONArray array, String field, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(value).equals(array.getJSONObject(i).optString(field))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A catalogue entry as the app reads it: file names made urls, tag ids made {id, tag}. */
    private JSONObject videoJson(JSONObject w, String base) throws JSONException {
        JSONObject v = new JSONObject(w.toString());
        for (String key : new String[] {"video", "preview", "thumb"}) {
            if (v.has(key)) {
                v.put(key, fileUrl(base, v.getString(key)));
            }
        }
        JSONArray tags = new JSONArray();
        JSONArray ids = w.optJSONArray("tags");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject tag = find(catalogue.getJSONArray("tags"), "id", ids.getInt(i));
            if (tag != null) {
                tags.put(tag);
            }
        }
        v.put("tags", tags);
        return v;
    }
}
