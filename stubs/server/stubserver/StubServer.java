// Stand-in for the servers the app reaches (the video site and its cover and video hosts, the app server,
// the rating APIs, the URL shortener, the Drive link); every answer is computed from data.json and the request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StubServer {
    static final String SITE = "site", VIDEO = "video", HD = "hd", PROXY = "proxy", APP = "app", RATES = "rates",
            SHORT = "short", DRIVE = "drive", PAGE = "page";
    static final Map<String, String> HOSTS = new HashMap<>();

    static {
        for (String h : new String[]{"seasonvar.ru", "seasonvar.prylive.com", "seasonvar.sitescrack.site"}) HOSTS.put(h, SITE);
        HOSTS.put("datalock.ru", VIDEO);
        HOSTS.put("data-hd.datalock.ru", HD);
        HOSTS.put("data-hd-temp.datalock.ru", HD);
        HOSTS.put("cameleo.xyz", PROXY);
        HOSTS.put("appserver.example", APP);
        HOSTS.put("mirror.example", APP);
        for (String h : new String[]{"ratings.example", "rates.example", "films.example"}) HOSTS.put(h, RATES);
        HOSTS.put("clck.ru", SHORT);
        HOSTS.put("drive.google.com", DRIVE);
        HOSTS.put("videoapp.example", PAGE);
    }

    static final Map<String, Object> DATA = Json.obj(Json.parse(new String(file("data.json"), StandardCharsets.UTF_8)));
    static final byte[] IMAGE = file("placeholder.png");
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();

    // State kept per account, cookie or session; reset() empties it.
    static final Map<String, Set<Long>> favourites = new HashMap<>();          // sv_ac1 cookie -> season ids
    static final Map<String, Map<String, Object>> siteSettings = new HashMap<>(); // svid1 cookie -> news settings
    static final Map<String, List<Map<String, Object>>> syncLogs = new HashMap<>(); // bearer -> uploaded changes
    static final Map<String, Session> sessions = new HashMap<>();
    static String restoreFrom = "";                                              // the hash the last restore started from
    static final Map<String, Object> preferences = new HashMap<>();            // bearer -> exported preferences
    static final Map<String, String> appAccounts = new LinkedHashMap<>();       // login -> password
    static final Set<String> paid = new HashSet<>();                            // account names set paid by tests
    static final Set<String> betaSigned = new HashSet<>();
    static final Map<String, String> shortLinks = new HashMap<>();

    static final class Session {
        final String account;
        final List<Map<String, Object>> pending = new ArrayList<>(), restore = new ArrayList<>();
        boolean clear;
        Session(String account) { this.account = account; }
    }

    static final class Req {
        String method, host, path, query = "";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();

        Map<String, List<String>> params() {
            Map<String, List<String>> m = new LinkedHashMap<>();
            addForm(m, query);
            String type = headers.getOrDefault("content-type", "");
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!type.contains("json") && !text.startsWith("{") && !text.startsWith("[")) addForm(m, text);
            return m;
        }

        String param(String name) {
            List<String> v = params().get(name);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.startsWith("{") ? Json.obj(Json.parse(text)) : new LinkedHashMap<>();
        }

        String cookie(String name) {
            for (String part : headers.getOrDefault("cookie", "").split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return "";
        }

        String bearer() {
            String a = headers.getOrDefault("authorization", "");
            return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : "";
        }

        String[] segments() {
            String[] raw = path.replaceFirst("^/+", "").split("/", -1);
            for (int k = 0; k < raw.length; k++) raw[k] = decode(raw[k]);
            return raw;
        }
    }

    static final class Resp {
        int status;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    static Resp text(int status, String type, String body) { return new Resp(status, type, body.getBytes(StandardCharsets.UTF_8)); }

    static Resp json(int status, Object o) { return text(status, "application/json; charset=utf-8", Json.write(o)); }

    static Resp json(Object o) { return json(200, o); }

    static Resp html(int status, String body) { return text(status, "text/html; charset=utf-8", body); }

    static Resp notFound() { return text(404, "text/plain; charset=utf-8", "not found"); }

    /**
     * Every picture request, whatever its path, is answered with the same bytes of
     * placeholder.png, where a real image host sends the picture that was asked for.
     */
    static Resp image() { return new Resp(200, "image/png", IMAGE); }

    /**
     * The body is one line of UTF-8 text under the type video/mp4, not MP4 data as a real video
     * host sends, so a player fetching it gets nothing it can decode.
     */
    static Resp video(String label) { return text(200, "video/mp4", "stand-in video: " + label + "\n"); }

    // ---- in-process API for tests ----

    private static HttpServer http;
    private static HttpsServer https;

    /**
     * The copy of this class on the system class loader, when this one is not it (Robolectric loads test classes once per
     * sandbox): the public calls go there, so a JVM has one server and one state.
     */
    private static Class<?> home() {
        try {
            Class<?> c = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            return c == StubServer.class ? null : c;
        } catch (ClassNotFoundException e) { return null; }
    }

    private static boolean delegated(String method, Object... args) throws Exception {
        Class<?> h = home();
        if (h == null) return false;
        Class<?>[] types = new Class<?>[args.length];
        for (int k = 0; k < args.length; k++) types[k] = args[k] instanceof Boolean ? boolean.class : args[k].getClass();
        h.getMethod(method, types).invoke(null, args);
        return true;
    }

    /** Starts the server on 127.0.0.1 (ports 80 and 443, or -Dstub.http.port / -Dstub.https.port); a second call does nothing. */
    public static synchronized void start() throws Exception {
        if (http != null || delegated("start")) return;
        int httpPort = Integer.getInteger("stub.http.port", 80), httpsPort = Integer.getInteger("stub.https.port", 443);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", ex -> handle(ex, "http"));
        http.setExecutor(Executors.newFixedThreadPool(8, StubServer::daemon));
        http.start();
        Path keystore = Path.of(System.getProperty("stub.server.keystore", "target/stub-server.p12"));
        if (Files.exists(keystore)) {
            char[] pass = System.getProperty("stub.server.storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, "https"));
            https.setExecutor(Executors.newFixedThreadPool(8, StubServer::daemon));
            https.start();
        } else {
            System.err.println("StubServer: no key store at " + keystore.toAbsolutePath() + ", https is off");
        }
    }

    public static synchronized void stop() throws Exception {
        if (delegated("stop")) return;
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    /** Forgets every account, cookie, session and upload. */
    public static void reset() throws Exception {
        if (delegated("reset")) return;
        synchronized (LOCK) {
            favourites.clear(); siteSettings.clear(); syncLogs.clear(); sessions.clear(); preferences.clear(); restoreFrom = "";
            paid.clear(); betaSigned.clear(); shortLinks.clear(); appAccounts.clear();
            loadAccounts();
        }
    }

    /** Marks the account (the name PrimeFragment sends, Base64 in "data") paid or not for /premium/check. */
    public static void setPaid(String accountName, boolean isPaid) throws Exception {
        if (delegated("setPaid", accountName, isPaid)) return;
        synchronized (LOCK) { if (isPaid) paid.add(accountName); else paid.remove(accountName); }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer: http on 127.0.0.1:" + http.getAddress().getPort()
                + (https != null ? ", https on 127.0.0.1:" + https.getAddress().getPort() : "") + "; hosts: " + new java.util.TreeSet<>(HOSTS.keySet()));
    }

    static { loadAccounts(); }

    private static void loadAccounts() {
        for (Object a : Json.arr(DATA.get("app_accounts")))
            appAccounts.put(Json.str(Json.obj(a).get("login")), Json.str(Json.obj(a).get("password")));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    // ---- plumbing ----

    private static void handle(HttpExchange ex, String scheme) throws IOException {
        try (ex) {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            r.host = r.headers.getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI u = ex.getRequestURI();
            r.path = u.getRawPath() == null ? "/" : u.getRawPath();
            r.query = u.getRawQuery() == null ? "" : u.getRawQuery();
            r.body = ex.getRequestBody().readAllBytes();
            Resp p;
            try {
                synchronized (LOCK) { p = dispatch(r); }
            } catch (Exception e) {
                e.printStackTrace();
                p = text(500, "text/plain", "error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", p.type);
            p.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            boolean noBody = r.method.equals("HEAD") || p.body.length == 0;
            ex.sendResponseHeaders(p.status, noBody ? -1 : p.body.length);
            if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(p.body); }
        }
    }

    static Resp dispatch(Req r) throws Exception {
        String host = r.host;
        if (host.startsWith("cdn.") && HOSTS.containsKey(host.substring(4))) return Site.cover(r);
        String role = HOSTS.get(host);
        if (role == null) return notFound();
        // a live server answers its home page; the site's own and the proxy's are served below
        if (r.path.equals("/") && !role.equals(SITE) && !role.equals(PROXY))
            return text(200, "text/html; charset=utf-8", "<html><body>" + host + "</body></html>");
        switch (role) {
            case SITE: return Site.site(r);
            case VIDEO: return Site.videoHost(r);
            case HD: return Site.hdHost(r);
            case PROXY: return proxy(r);
            case APP: return app(r);
            case RATES: return rates(r);
            case SHORT: return shortener(r);
            case DRIVE: return drive(r);
            default: return page(r);
        }
    }

    /** cameleo.xyz/r?url=<host/path?query>: answers what that address answers. */
    static Resp proxy(Req r) throws Exception {
        if (!r.path.equals("/r") || !r.query.startsWith("url=")) return notFound();
        URI target = URI.create("http://" + r.query.substring(4));
        return forward(r, target.getHost(), target.getRawPath(), target.getRawQuery());
    }

    static Resp forward(Req r, String host, String path, String query) throws Exception {
        Req f = new Req();
        f.method = r.method;
        f.headers.putAll(r.headers);
        f.host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        f.path = path == null || path.isEmpty() ? "/" : path;
        f.query = query == null ? "" : query;
        f.body = r.body;
        return dispatch(f);
    }

    // ---- the app server (AppSettings.siteUrl) ----

    static Resp app(Req r) throws Exception {
        String p = r.path;
        String[] s = r.segments();
        // the variation server "<app host>/get" (and its WebView form ".../proxy") fronts the site
        if (p.matches("/(get|proxy)(/.*)?") && !p.equals("/get/scheme/hd"))
            return forward(r, Json.str(DATA.get("site_host")), p.replaceFirst("^/(get|proxy)", ""), r.query);
        if (p.startsWith("/sync/")) return sync(r, s[1]);
        switch (p) {
            case "/api/update_check": return updateCheck(r);
            case "/get/scheme/hd": return json(DATA.get("hd_scheme"));
            case "/cdn/new/movies": return newMovies(r);
            case "/premium/check": {
                String account = new String(Base64.getMimeDecoder().decode(Json.str(r.json().get("data"))), StandardCharsets.UTF_8).trim();
                return json(Json.map("result", paid.contains(account)));
            }
            case "/api/enjoy/beta/sign": case "/api/enjoy/beta/info": return enjoy(r, s[3]);
            case "/api/enjoy/news": return json(Json.map("result", true, "data", Json.arr(Json.obj(DATA.get("enjoy")).get("news"))));
            case "/api/ads_vamp_2": case "/api/ads_vamp_s_2": return text(200, "application/xml", "<VAST version=\"3.0\"/>");
        }
        if (s.length == 2 && s[0].equals("download")) {
            Map<String, Object> rel = Json.obj(DATA.get("release"));
            return s[1].equals("app-" + Json.str(rel.get("version_code")) + ".apk")
                    ? text(200, "application/vnd.android.package-archive", "stand-in apk " + Json.str(rel.get("version")) + "\n") : notFound();
        }
        if (s.length == 5 && s[0].equals("api") && s[1].equals("movie") && s[2].equals("genre")) return genreMovies(s[3], s[4]);
        if (s.length == 5 && s[0].equals("api") && s[1].equals("video_info") && s[3].equals("movie") && (s[2].equals("poster") || s[2].equals("tmdbposter")))
            return movieByOrig(s[4]) == null ? notFound() : image();
        if (s.length == 4 && s[0].equals("api") && s[1].equals("video_info") && s[2].equals("movie")) {
            Map<String, Object> m = movieByOrig(s[3]);
            return m == null ? json(404, Json.map("overview", ""))
                    : json(Json.map("orig_title", m.get("orig_title"), "year", m.get("year"), "overview", m.get("overview")));
        }
        // /api/enjoy/game/<game type>/list: the ids of the games of that type
        if (s.length == 5 && s[0].equals("api") && s[1].equals("enjoy") && s[2].equals("game") && s[4].equals("list")) {
            Object ids = Json.obj(Json.obj(DATA.get("enjoy")).get("games")).get(s[3]);
            return ids == null ? notFound() : json(Json.map("result", true, "data", ids));
        }
        if (s.length == 4 && s[0].equals("api") && s[1].equals("enjoy") && s[2].equals("poster"))
            return s[3].equals(Json.str(Json.obj(DATA.get("enjoy")).get("poster"))) ? image() : notFound();
        if ((s.length == 5) && s[0].equals("cdn") && s[1].equals("video")) return movieVideo(r, s);
        return notFound();
    }

    static Resp updateCheck(Req r) throws Exception {
        Map<String, Object> rel = Json.obj(DATA.get("release"));
        Map<String, Object> info = Json.map("site", DATA.get("site_host"), "alternativeUrl", DATA.get("alternative_url"), "path", new ArrayList<>());
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"block_since_version_code", "count_a", "time_a_repeat", "count_a_2", "time_a_repeat_2"}) m.put(k, Json.num(rel.get(k)));
        m.put("version", rel.get("version"));
        m.put("description", rel.get("description"));
        m.put("version_code_new", Json.num(rel.get("version_code")));
        m.put("a_tv", Json.num(rel.get("a_tv")));
        m.put("url", "https://" + r.host + "/download/app-" + Json.str(rel.get("version_code")) + ".apk");
        m.put("server_info", encrypt(Json.write(info)));
        return json(m);
    }

    /** AES/CBC/PKCS5Padding, a random 16-byte IV before the cipher text, Base64; the key is the app's resource aes.properties. */
    static String encrypt(String plain) throws Exception {
        Properties props = new Properties();
        InputStream res = StubServer.class.getResourceAsStream("/aes.properties");
        try (InputStream in = res != null ? res : new FileInputStream("src/main/resources/aes.properties")) { props.load(in); }
        String hex = props.getProperty("key").trim();
        byte[] key = new byte[hex.length() / 2];
        for (int k = 0; k < key.length; k++) key[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(ct);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---- movies ----

    static List<Map<String, Object>> movies() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : Json.arr(DATA.get("movies"))) l.add(Json.obj(o));
        return l;
    }

    static Map<String, Object> movieByOrig(String orig) {
        for (Map<String, Object> m : movies()) if (Json.str(m.get("orig_title")).equalsIgnoreCase(orig.trim())) return m;
        return null;
    }

    /** The movie as the app keeps it: media[].qualities[] carry a scheme-less page url per resolution. */
    static Map<String, Object> movieJson(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"id", "ru_title", "orig_title", "year", "created", "popularity", "genre_ids"}) out.put(k, m.get(k));
        List<Object> media = new ArrayList<>();
        for (Object o : Json.arr(m.get("media"))) {
            Map<String, Object> tr = Json.obj(Json.obj(o).get("translation"));
            List<Object> q = new ArrayList<>();
            for (Object res : Json.arr(Json.obj(o).get("qualities")))
                q.add(Json.map("resolution", res, "url", "//appserver.example/cdn/video/" + Json.str(m.get("id")) + "/" + Json.str(tr.get("id")) + "/" + Json.str(res)));
            media.add(Json.map("translation", tr, "qualities", q));
        }
        out.put("media", media);
        return out;
    }

    static Resp newMovies(Req r) {
        String query = r.param("query").trim().toLowerCase(Locale.ROOT);
        String ordering = r.param("ordering").isEmpty() ? "created" : r.param("ordering");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : movies())
            if (query.isEmpty() || Json.str(m.get("ru_title")).toLowerCase(Locale.ROOT).contains(query)
                    || Json.str(m.get("orig_title")).toLowerCase(Locale.ROOT).contains(query)) l.add(m);
        Comparator<Map<String, Object>> c = ordering.equals("popularity")
                ? Comparator.comparingDouble(m -> Json.dbl(m.get("popularity"))) : Comparator.comparing(m -> Json.str(m.get(ordering)));
        l.sort(r.param("direction").equals("asc") ? c : c.reversed());
        int size = (int) Json.num(DATA.get("movie_page_size"));
        int last = Math.max(1, (l.size() + size - 1) / size);
        int page = r.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.param("page"))) : 1;
        List<Object> data = new ArrayList<>();
        for (int k = (page - 1) * size; k < Math.min(l.size(), page * size); k++) data.add(movieJson(l.get(k)));
        return json(Json.map("current_page", page, "last_page", last, "total", l.size(), "data", data));
    }

    static Resp genreMovies(String genre, String sort) {
        if (!sort.equals("pop") && !sort.equals("new")) return notFound();
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : movies())
            for (Object g : Json.arr(m.get("genre_ids"))) if (Json.str(g).equals(genre)) { l.add(m); break; }
        l.sort(sort.equals("pop") ? Comparator.comparingDouble((Map<String, Object> m) -> Json.dbl(m.get("popularity"))).reversed()
                : Comparator.comparing((Map<String, Object> m) -> Json.str(m.get("created"))).reversed());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> m : l) data.add(movieJson(m));
        return json(Json.map("data", data));
    }

    /** /cdn/video/<movie>/<translation>/<res>: a page with a video element; <res>.mp4: the video, if that quality exists. */
    static Resp movieVideo(Req r, String[] s) {
        String res = s[4].replaceFirst("\\.mp4$", "");
        for (Map<String, Object> m : movies()) {
            if (!Json.str(m.get("id")).equals(s[2])) continue;
            for (Object o : Json.arr(m.get("media"))) {
                if (!Json.str(Json.obj(Json.obj(o).get("translation")).get("id")).equals(s[3])) continue;
                for (Object q : Json.arr(Json.obj(o).get("qualities"))) {
                    if (!Json.str(q).equals(res)) continue;
                    String label = Json.str(m.get("ru_title")) + ", " + Json.str(Json.obj(Json.obj(o).get("translation")).get("short_title")) + ", " + res;
                    if (s[4].endsWith(".mp4")) return video(label);
                    return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Site.esc(label) + "</title></head><body>"
                            + "<video controls src=\"http://" + r.host + r.path + ".mp4\"></video></body></html>");
                }
            }
        }
        return notFound();
    }

    // ---- account sync, preferences, login ----

    static Resp sync(Req r, String action) {
        switch (action) {
            case "register": return register(r);
            case "login": {
                Map<String, Object> j = r.json();
                String login = j.isEmpty() ? r.param("login") : Json.str(j.get("login"));
                String pass = j.isEmpty() ? r.param("password") : Json.str(j.get("password"));
                if (!appAccounts.containsKey(login) || !appAccounts.get(login).equals(pass)) return json(401, Json.map("error", "Неверный логин или пароль"));
                return json(Json.map("token", token(login), "user", login));
            }
        }
        String account = r.bearer();
        if (account.isEmpty()) return json(401, Json.map("error", "unauthorized"));
        List<Map<String, Object>> log = syncLogs.computeIfAbsent(account, k -> new ArrayList<>());
        Map<String, Object> j = r.json();
        Session session = sessions.get(Json.str(j.get("session")));
        if (session != null && !session.account.equals(account)) session = null;
        switch (action) {
            case "status": {
                for (String login : appAccounts.keySet())
                    if (token(login).equals(account)) return json(Json.map("user", login, "count", log.size()));
                return json(401, Json.map("error", "unknown token"));
            }
            case "count_changes":
                // last_hash is the hash of the newest stored change: SyncHistoryTask compares it with the hash of its
                // last synced change (HistoryChanges sync=1, highest _id).
                return json(Json.map("count", log.size(), "last_hash", log.isEmpty() ? "" : hashOf(log.get(log.size() - 1))));
            case "begin_sync": {
                Session s = new Session(account);
                boolean restore = Json.num(j.get("action")) != 0 && j.containsKey("hash");
                if (restore) {
                    restoreFrom = Json.str(j.get("hash"));
                    if (log.isEmpty()) return json(Json.map("session", "", "result", "last", "hash", ""));
                    s.restore.addAll(log);
                }
                String id = "s" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                sessions.put(id, s);
                return json(Json.map("session", id, "result", "ok", "hash", restore ? batchToken(s, 0) : ""));
            }
            case "restore_table": {
                if (session == null) return json(404, Json.map("error", "no session"));
                int batches = (session.restore.size() + 99) / 100;
                for (int b = 0; b < batches; b++) {
                    if (!batchToken(session, b).equals(Json.str(j.get("hash")))) continue;
                    List<Object> tables = new ArrayList<>();
                    for (int k = b * 100; k < Math.min(session.restore.size(), b * 100 + 100); k++) tables.add(restoredEntry(session.restore, k));
                    return json(Json.map("next_hash", b + 1 < batches ? batchToken(session, b + 1) : "", "percent_step", 100.0 / batches, "tables", tables));
                }
                return json(404, Json.map("error", "no such batch"));
            }
            case "sync_table": {
                if (session == null) return json(404, Json.map("info", "no session"));
                for (Object t : Json.arr(j.get("tables"))) session.pending.add(Json.obj(t));
                return json(Json.map("info", "Ok"));
            }
            case "clear_tables": {
                if (session == null) return json(404, Json.map("result", "no session"));
                session.clear = true;
                return json(Json.map("result", "Ok"));
            }
            case "end_sync": {
                if (session == null) return json(404, Json.map("result", "no session"));
                sessions.remove(Json.str(j.get("session")));
                if (session.clear) log.clear();
                Set<String> known = new HashSet<>();
                for (Map<String, Object> e : log) known.add(hashOf(e));
                for (Map<String, Object> e : session.pending) if (known.add(hashOf(e)) || hashOf(e).isEmpty()) log.add(e);
                return json(Json.map("result", "Ok", "count", log.size()));
            }
            case "preferences": {
                String[] s = r.segments();
                if (s.length > 2 && s[2].equals("export")) {
                    if (!j.containsKey("pref")) return json(400, Json.map("error", "no pref"));
                    preferences.put(account, j.get("pref"));
                    return json(Json.map("result", "Ok"));
                }
                if (s.length > 2 && s[2].equals("import"))
                    return preferences.containsKey(account) ? json(Json.map("preferences", preferences.get(account))) : json(404, Json.map("error", "nothing exported"));
                return notFound();
            }
        }
        return notFound();
    }

    static String hashOf(Map<String, Object> entry) { return Json.str(Json.obj(entry.get("history")).get("hash")); }

    static String batchToken(Session s, int batch) {
        String h = hashOf(s.restore.get(batch * 100));
        return h.isEmpty() ? "batch" + batch : h;
    }

    /** A stored change as restore hands it back: marked synced; a Favorite delete carries the idSerial of its row. */
    static Map<String, Object> restoredEntry(List<Map<String, Object>> log, int k) {
        Map<String, Object> history = new LinkedHashMap<>(Json.obj(log.get(k).get("history")));
        Map<String, Object> table = new LinkedHashMap<>(Json.obj(log.get(k).get("table")));
        history.put("sync", 1);
        if (Json.str(history.get("tableName")).equals("Favorite") && Json.num(history.get("action")) == 2 && !table.containsKey("idSerial")) {
            for (int e = k - 1; e >= 0; e--) {
                Map<String, Object> h = Json.obj(log.get(e).get("history")), t = Json.obj(log.get(e).get("table"));
                if (Json.str(h.get("tableName")).equals("Favorite") && Json.str(h.get("tableId")).equals(Json.str(history.get("tableId"))) && t.containsKey("idSerial")) {
                    table.put("_id", history.get("tableId"));
                    table.put("idSerial", t.get("idSerial"));
                    break;
                }
            }
        }
        return Json.map("history", history, "table", table);
    }

    static String token(String login) { return "t" + sha(login).substring(0, 31); }

    static Resp register(Req r) {
        if (r.method.equals("POST")) {
            String login = r.param("login").trim(), pass = r.param("password");
            if (login.isEmpty() || pass.isEmpty()) return html(400, "<html><body><p class=\"error\">Нужны логин и пароль</p></body></html>");
            if (appAccounts.containsKey(login)) return html(409, "<html><body><p class=\"error\">Логин занят</p></body></html>");
            appAccounts.put(login, pass);
            return html(200, "<html><body><p class=\"ok\">Аккаунт " + Site.esc(login) + " создан</p></body></html>");
        }
        return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body>"
                + "<form method=\"post\" action=\"/sync/register\"><input name=\"login\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Создать</button></form><p>Аккаунтов: " + appAccounts.size() + "</p></body></html>");
    }

    // ---- "enjoy" screens ----

    static Resp enjoy(Req r, String what) {
        String account = r.bearer();
        if (account.isEmpty()) return json(401, Json.map("result", false));
        Map<String, Object> e = Json.obj(DATA.get("enjoy"));
        long general = Json.num(e.get("general_count")), current = Json.num(e.get("current_count")) + betaSigned.size();
        if (what.equals("sign")) {
            if (betaSigned.contains(account)) return json(Json.map("result", true));
            if (current >= general) return json(Json.map("result", false));
            betaSigned.add(account);
            return json(Json.map("result", true));
        }
        return json(Json.map("result", true, "data", Json.map("poster", e.get("poster"), "current_count", current, "general_count", general,
                "signed", betaSigned.contains(account))));
    }

    // ---- the small hosts ----

    /** https://<ratings host>/api/rate/<season id> */
    static Resp rates(Req r) {
        String[] s = r.segments();
        if (s.length != 3 || !s[0].equals("api") || !s[1].equals("rate")) return notFound();
        List<Object> out = new ArrayList<>();
        Site.S season = Site.season(s[2]);
        if (season != null) out.add(Json.map("id", season.id, "imdb", season.series.get("imdb"), "kinopoisk", season.series.get("kinopoisk")));
        return json(out);
    }

    /** https://clck.ru/--?url=<address> gives a short address; the short address redirects to it. */
    static Resp shortener(Req r) {
        if (r.path.equals("/--")) {
            String url = r.query.startsWith("url=") ? decode(r.query.substring(4)) : "";
            if (url.isEmpty()) return text(400, "text/plain", "no url");
            String code = sha(url).substring(0, 6);
            shortLinks.put(code, url);
            return text(200, "text/plain; charset=utf-8", "https://clck.ru/" + code);
        }
        String target = shortLinks.get(r.path.substring(1));
        return target == null ? notFound() : text(302, "text/plain", target).header("Location", target);
    }

    /** https://drive.google.com/uc?export=download&...&id=<id>: the file of that id in data.json. */
    static Resp drive(Req r) {
        Object f = Json.obj(DATA.get("drive_files")).get(r.param("id"));
        return r.path.equals("/uc") && f != null ? text(200, "text/plain; charset=utf-8", Json.str(f)) : notFound();
    }

    /** https://videoapp.example/feauters: the release notes page the about screen opens. */
    static Resp page(Req r) {
        if (!r.path.equals("/feauters")) return notFound();
        Map<String, Object> rel = Json.obj(DATA.get("release"));
        return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Возможности</title></head><body><h1>Версия "
                + Site.esc(Json.str(rel.get("version"))) + "</h1><p>" + Site.esc(Json.str(rel.get("description"))) + "</p><p>Сериалов в каталоге: "
                + Json.arr(DATA.get("series")).size() + ", фильмов: " + movies().size() + "</p></body></html>");
    }

    // ---- helpers ----

    static void addForm(Map<String, List<String>> m, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static String sha(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A file shipped beside this class: from the class path, else from stubs/server/stubserver/. */
    static byte[] file(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
            return Files.readAllBytes(Path.of("stubs/server/stubserver", name));
        } catch (IOException e) { throw new IllegalStateException("StubServer: cannot read " + name, e); }
    }
}
