// Stand-in for the video site (pages, feed, filter, search, favourites, settings), its cover host (cdn.*) and its
// video hosts (playlists, SD and HD video, subtitles); part of StubServer, computed from data.json.
package stubserver;

import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.DATA;
import static stubserver.StubServer.html;
import static stubserver.StubServer.json;
import static stubserver.StubServer.notFound;
import static stubserver.StubServer.sha;
import static stubserver.StubServer.text;

final class Site {
    /** One season page of the site: its own id and address; num counts from 1 within the series. */
    static final class S {
        long id;
        int num, count;
        Map<String, Object> series, season;
    }

    static final Map<Long, S> SEASONS = new LinkedHashMap<>();
    static final String NOT_FOUND = "Ничего не найдено";
    static final Pattern HD_FILE = Pattern.compile("hd_s(\\d+)t(\\d+)e(\\d+)\\.mp4");
    static final Pattern SD_FILE = Pattern.compile("7f_s(\\d+)t(\\d+)e(\\d+)\\.mp4");

    static {
        for (Object o : Json.arr(DATA.get("series"))) {
            Map<String, Object> series = Json.obj(o);
            List<Object> seasons = Json.arr(series.get("seasons"));
            for (int k = 0; k < seasons.size(); k++) {
                S s = new S();
                s.series = series;
                s.season = Json.obj(seasons.get(k));
                s.id = Json.num(s.season.get("id"));
                s.num = k + 1;
                s.count = seasons.size();
                SEASONS.put(s.id, s);
            }
        }
    }

    static S season(String id) { return id.matches("\\d{1,9}") ? SEASONS.get(Long.parseLong(id)) : null; }

    static String url(S s) {
        return "serial-" + s.id + "-" + Json.str(s.series.get("slug")) + (s.num > 1 ? "-" + s.num + "-season" : "") + ".html";
    }

    static String name(S s) { return Json.str(s.series.get("name")); }

    static String label(S s) { return s.count > 1 ? name(s) + " " + s.num + " сезон" : name(s); }

    static String mark(S s) { return sha("mark:" + s.id).substring(0, 12); }

    static List<Map<String, Object>> translations(S s) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object t : Json.arr(s.season.get("translations"))) l.add(Json.obj(t));
        return l;
    }

    static long episodes(S s) {
        long n = 0;
        for (Map<String, Object> t : translations(s)) n = Math.max(n, Json.num(t.get("episodes")));
        return n;
    }

    static String trName(Map<String, Object> t) { return Json.str(t.get("name")).isEmpty() ? "Стандартный" : Json.str(t.get("name")); }

    static S last(Map<String, Object> series) {
        S last = null;
        for (S s : SEASONS.values()) if (s.series == series) last = s;
        return last;
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n" + body + "</body></html>\n";
    }

    static String siteHost() { return Json.str(DATA.get("site_host")); }

    // ---- the site ----

    static Resp site(Req r) {
        String[] s = r.segments();
        if (r.path.equals("/")) {
            switch (r.param("mod")) {
                case "settings": return settingsPage(r);
                case "login": return login(r);
                case "profile": return profile(r);
                default: return home(r);
            }
        }
        switch (s[0]) {
            case "rss.php": return rss(r);
            case "index.php": return filter(r);
            case "search": return search(r);
            case "autocomplete.php": return autocomplete(r);
            case "jsonMark.php": return marks(r);
            case "comments.php": return json(Json.arr(Json.obj(DATA.get("comments")).get(r.param("id"))));
            case "ajax.php": return saveSettings(r);
            case "oblojka": return cover(r);
            case "playls2": return s.length == 5 && s[4].equals("list.xml") ? xmlPlaylist(s) : notFound();
            case "subtitles": return subtitles(s);
            case "tag": case "actor": if (s.length == 2) return byTagOrActor(s[0], s[1]); break;
            case "serialinfo": { S x = s.length > 1 ? season(s[1]) : null; return x == null ? missing() : html(200, seriesPage(x)); }
            case "api": if (s.length == 2 && s[1].equals("status")) return text(200, "text/plain; charset=utf-8", "API ok: " + SEASONS.size() + " season pages"); break;
        }
        if (s.length == 1) for (S x : SEASONS.values()) if (url(x).equals(s[0])) return html(200, seriesPage(x));
        return missing();
    }

    static Resp missing() { return html(404, page("Упс… 404… нету такой страницы", "<div class=\"pgs-404\">Страница не найдена</div>\n")); }

    /** Home page (the cookie path of the update feed): div.content-wrap with one link per season, newest first, hiding what the svid1 settings hide. */
    static Resp home(Req r) {
        Map<String, Object> cfg = settings(r.cookie("svid1"));
        StringBuilder b = new StringBuilder("<div class=\"pgs-head\"><a href=\"/?mod=settings\">Настройки</a></div>\n<div class=\"content-wrap\">\n");
        for (S s : byUpdate()) if (visible(s, cfg))
            b.append("<a href=\"/").append(url(s)).append("\">").append(esc(label(s))).append(" (").append(episodes(s)).append(" серия)</a>\n");
        return html(200, page("Сериалы онлайн", b.append("</div>\n").toString()));
    }

    static List<S> byUpdate() {
        List<S> l = new ArrayList<>(SEASONS.values());
        l.sort(Comparator.comparing((S s) -> Json.str(s.season.get("updated"))).reversed());
        return l;
    }

    /** rss.php: the channel title is the first CDATA, then one item per season, newest first. */
    static Resp rss(Req r) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n<title><![CDATA[Новые серии]]></title>\n<link>http://")
                .append(r.host).append("/</link>\n");
        for (S s : byUpdate())
            b.append("<item><title><![CDATA[").append(label(s)).append(" (").append(episodes(s)).append(" серия)]]></title><link>http://")
                    .append(r.host).append("/").append(url(s)).append("</link><pubDate>").append(Json.str(s.season.get("updated"))).append("</pubDate></item>\n");
        return text(200, "application/rss+xml; charset=utf-8", b.append("</channel></rss>\n").toString());
    }

    /** index.php with filter[...] fields (query or form body): one link per series (its last season), nothing else with an href. */
    static Resp filter(Req r) {
        String genre = r.param("filter[quotG][]"), trans = r.param("filter[quotT][]"), country = r.param("filter[quotC][]"),
                sort = r.param("filter[sortTo][]"), only = r.param("filter[only]");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : Json.arr(DATA.get("series"))) {
            Map<String, Object> se = Json.obj(o);
            boolean hd = false, sub = false, tr = trans.isEmpty();
            for (S s : SEASONS.values()) if (s.series == se) for (Map<String, Object> t : translations(s)) {
                hd |= Json.bool(t.get("hd"));
                sub |= Json.bool(t.get("sub"));
                tr |= trName(t).equals(trans);
            }
            boolean rus = Json.str(se.get("country")).equals("Россия") || Json.str(se.get("country")).equals("СССР");
            if (!genre.isEmpty() && !(genre.matches("\\d+") && Json.arr(se.get("genres")).contains(Long.parseLong(genre)))) continue;
            if (!country.isEmpty() && !Json.str(se.get("country")).equals(country)) continue;
            if (!tr || r.param("filter[hd]").equals("yes") && !hd || r.param("filter[sub]").equals("yes") && !sub) continue;
            if (only.equals("rus") && !rus || only.equals("eng") && rus) continue;
            if (r.param("filter[exp]").equals("yes") && Json.str(se.get("next")).isEmpty()) continue;
            l.add(se);
        }
        Comparator<Map<String, Object>> c;
        switch (sort) {
            case "view": c = Comparator.comparingLong((Map<String, Object> m) -> Json.num(m.get("views"))).reversed(); break;
            case "newest": c = Comparator.comparing((Map<String, Object> m) -> Json.str(m.get("added"))).reversed(); break;
            case "god": c = Comparator.comparingLong((Map<String, Object> m) -> Json.num(m.get("year"))).reversed(); break;
            case "imdb": case "kinopoisk": c = Comparator.comparingDouble((Map<String, Object> m) -> Json.dbl(m.get(sort))).reversed(); break;
            default: c = Comparator.comparing((Map<String, Object> m) -> Json.str(m.get("name")));
        }
        l.sort(c);
        StringBuilder b = new StringBuilder("<div class=\"pgs-filter-result\">\n");
        for (Map<String, Object> se : l) { S s = last(se); b.append("<a href=\"/").append(url(s)).append("\">").append(esc(label(s))).append("</a>\n"); }
        return html(200, page("Фильтр", b.append("</div>\n").toString()));
    }

    static boolean matches(S s, String q) {
        String n = name(s).toLowerCase(Locale.ROOT), o = Json.str(s.series.get("orig")).toLowerCase(Locale.ROOT);
        return !q.isEmpty() && (n.contains(q) || o.contains(q));
    }

    /** search?q= (or the empty key): one div.pgs-search-info per matching season. */
    static Resp search(Req r) {
        String q = (r.param("q").isEmpty() ? r.param("") : r.param("q")).trim().toLowerCase(Locale.ROOT);
        List<S> l = new ArrayList<>();
        for (S s : SEASONS.values()) if (matches(s, q)) l.add(s);
        return searchPage("Поиск: " + q, l);
    }

    /** tag/<tag> and actor/<name>, the links of a series page. */
    static Resp byTagOrActor(String kind, String value) {
        List<S> l = new ArrayList<>();
        for (S s : SEASONS.values())
            for (Object v : Json.arr(s.series.get(kind.equals("tag") ? "tags" : "actors"))) if (Json.str(v).equalsIgnoreCase(value.trim())) { l.add(s); break; }
        return searchPage(value, l);
    }

    static Resp searchPage(String title, List<S> l) {
        StringBuilder b = new StringBuilder("<div class=\"pgs-search-wrap\">\n");
        for (S s : l)
            b.append("<div class=\"pgs-search-info\"><a href=\"/").append(url(s)).append("\">").append(esc(label(s))).append("</a><p>")
                    .append(esc(Json.str(s.series.get("description")))).append("</p></div>\n");
        if (l.isEmpty()) b.append("<div class=\"pgs-search-empty\">").append(NOT_FOUND).append("</div>\n");
        return html(200, page(title, b.append("</div>\n").toString()));
    }

    /** autocomplete.php?query=: suggestions.valu (labels) and data (season addresses) by index; no match gives valu [NOT_FOUND]. */
    static Resp autocomplete(Req r) {
        String q = r.param("query").trim().toLowerCase(Locale.ROOT);
        List<Object> valu = new ArrayList<>(), data = new ArrayList<>();
        for (S s : SEASONS.values()) if (matches(s, q) && valu.size() < 10) { valu.add(label(s)); data.add(url(s)); }
        if (valu.isEmpty()) { valu.add(NOT_FOUND); data.add(""); }
        return json(Json.map("query", r.param("query"), "suggestions", Json.map("valu", valu), "data", data));
    }

    /** jsonMark.php: favourites of the sv_ac1 cookie. POST wanttosee=true&id= adds, delId= removes (both set the cookie); GET lists. */
    static Resp marks(Req r) {
        String cookie = r.cookie("sv_ac1");
        if (r.method.equals("POST")) {
            if (cookie.isEmpty()) cookie = "ac" + sha(String.valueOf(StubServer.RANDOM.nextLong())).substring(0, 24);
            Set<Long> set = StubServer.favourites.computeIfAbsent(cookie, k -> new LinkedHashSet<>());
            if (r.param("wanttosee").equals("true") && r.param("id").matches("\\d+")) set.add(Long.parseLong(r.param("id")));
            if (r.param("delId").matches("\\d+")) set.remove(Long.parseLong(r.param("delId")));
            return json(Json.map("result", "ok", "count", set.size())).header("Set-Cookie", "sv_ac1=" + cookie + "; Path=/");
        }
        Set<Long> set = StubServer.favourites.get(cookie);
        if (set == null) return json(Json.map("data", new LinkedHashMap<>()));
        List<Object> want = new ArrayList<>();
        for (long id : set) {
            S s = SEASONS.get(id);
            if (s != null) want.add(Json.map("seasonId", String.valueOf(id), "message", episodes(s) + " серия", "lastSeries", String.valueOf(episodes(s))));
        }
        // the site answers null, not an empty list, when none of the cookie's favourites is listed
        return json(Json.map("data", Json.map("wantToSee", want.isEmpty() ? null : want)));
    }

    // ---- the news settings of an svid1 cookie ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> settings(String svid) {
        Map<String, Object> cfg = StubServer.siteSettings.get(svid);
        return cfg != null ? cfg : Json.map("showGenre", "1", "genres", new HashSet<Long>(), "countries", new HashSet<Long>());
    }

    @SuppressWarnings("unchecked")
    static boolean visible(S s, Map<String, Object> cfg) {
        Set<Long> genres = (Set<Long>) cfg.get("genres"), countries = (Set<Long>) cfg.get("countries");
        for (Object g : Json.arr(s.series.get("genres"))) if (genres.contains(Json.num(g))) return false;
        for (Object c : Json.arr(DATA.get("countries")))
            if (Json.str(Json.arr(c).get(1)).equals(Json.str(s.series.get("country"))) && countries.contains(Json.num(Json.arr(c).get(0)))) return false;
        return true;
    }

    /** ?mod=settings: five div.pgs-settings-second-title (the fifth holds the serials/films radio), then the genre and the country blocks. */
    @SuppressWarnings("unchecked")
    static Resp settingsPage(Req r) {
        Map<String, Object> cfg = settings(r.cookie("svid1"));
        boolean serials = !"0".equals(cfg.get("showGenre"));
        StringBuilder b = new StringBuilder("<form class=\"pgs-settings\" method=\"post\" action=\"/ajax.php\">\n");
        for (String t : new String[]{"Оформление", "Плеер", "Уведомления", "Новинки"})
            b.append("<div class=\"pgs-settings-second-title\">").append(t).append("</div>\n");
        b.append("<div class=\"pgs-settings-second-title\">Показывать в блоке новинок <label><input type=\"radio\" name=\"showGenre\" value=\"1\"")
                .append(serials ? " checked" : "").append("> сериалы</label> <label><input type=\"radio\" name=\"showGenre\" value=\"0\"")
                .append(serials ? "" : " checked").append("> фильмы</label></div>\n");
        String[][] blocks = {{"genres", "not_show_genre"}, {"countries", "not_show_country"}};
        for (String[] block : blocks) {
            Set<Long> hidden = (Set<Long>) cfg.get(block[0]);
            b.append("<div class=\"pgs-settings-second pgs-settings-newsbl\">\n");
            for (Object o : Json.arr(DATA.get(block[0]))) {
                long id = Json.num(Json.arr(o).get(0));
                b.append("<label><input type=\"checkbox\" name=\"").append(block[1]).append("[]\" value=\"").append(id).append("\"")
                        .append(hidden.contains(id) ? " checked" : "").append("> ").append(esc(Json.str(Json.arr(o).get(1)))).append("</label>\n");
            }
            b.append("</div>\n");
        }
        for (int k = 0; k < 3; k++) b.append("<button class=\"btn pgs-settings-send-btn\" type=\"submit\">Сохранить</button>\n");
        return html(200, page("Настройки", b.append("</form>\n").toString()));
    }

    /** ajax.php: stores showGenre and the not_show_genre[k] / not_show_country[k] ids ("empty" = none) for the svid1 cookie. */
    static Resp saveSettings(Req r) {
        Set<Long> genres = new HashSet<>(), countries = new HashSet<>();
        r.params().forEach((k, v) -> {
            for (String x : v) if (x.matches("\\d+")) {
                if (k.startsWith("not_show_genre[")) genres.add(Long.parseLong(x));
                if (k.startsWith("not_show_country[")) countries.add(Long.parseLong(x));
            }
        });
        StubServer.siteSettings.put(r.cookie("svid1"), Json.map("showGenre", r.param("showGenre").isEmpty() ? "1" : r.param("showGenre"),
                "genres", genres, "countries", countries));
        return json(Json.map("msg", "ok", "genres", genres.size(), "countries", countries.size()));
    }

    // ---- site account (what NetworkClient's site login and key fetch read) ----

    static String svid(String login) { return sha("svid:" + login).substring(0, 32); }

    static Map<String, Object> siteAccount(String svid) {
        for (Object a : Json.arr(DATA.get("site_accounts"))) if (svid(Json.str(Json.obj(a).get("login"))).equals(svid)) return Json.obj(a);
        return null;
    }

    /** POST /?mod=login with login, password: sets svid1 and shows div.pgs-user-name, or div.pgs-login-error. */
    static Resp login(Req r) {
        for (Object o : Json.arr(DATA.get("site_accounts"))) {
            Map<String, Object> a = Json.obj(o);
            if (Json.str(a.get("login")).equals(r.param("login")) && Json.str(a.get("password")).equals(r.param("password")))
                return html(200, page("Вход", "<div class=\"pgs-user-name\">" + esc(Json.str(a.get("name"))) + "</div>\n"))
                        .header("Set-Cookie", "svid1=" + svid(Json.str(a.get("login"))) + "; Path=/");
        }
        return html(200, page("Вход", "<div class=\"pgs-login-error\">Неверный логин или пароль</div>\n"));
    }

    /** GET /?mod=profile with the svid1 cookie: div.pgs-profile with data-user, data-key (app_key) and data-time (app_time). */
    static Resp profile(Req r) {
        Map<String, Object> a = siteAccount(r.cookie("svid1"));
        if (a == null) return html(200, page("Профиль", "<div class=\"pgs-login-error\">Нужно войти</div>\n"));
        long day = Instant.now().getEpochSecond() / 86400 * 86400;
        return html(200, page("Профиль", "<div class=\"pgs-profile\" data-user=\"" + esc(Json.str(a.get("name"))) + "\" data-key=\""
                + sha("key:" + r.cookie("svid1") + day).substring(0, 16) + "\" data-time=\"" + day + "\">" + esc(Json.str(a.get("name"))) + "</div>\n"));
    }

    // ---- series page (also serialinfo/<id>/) ----

    /**
     * The page SeasonController reads: title "Сериал <label> смотреть онлайн бесплатно!", the first p is the description,
     * div.pgs-sinfo carries the ids, the secure mark and the time, then title, info line, actors, tags, next-episode
     * and update lines, the seasons list and the translations list.
     */
    static String seriesPage(S s) {
        Map<String, Object> se = s.series;
        List<String> genres = new ArrayList<>();
        for (Object g : Json.arr(se.get("genres")))
            for (Object o : Json.arr(DATA.get("genres"))) if (Json.num(Json.arr(o).get(0)) == Json.num(g)) genres.add(Json.str(Json.arr(o).get(1)));
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"pgs-sinfo\" data-id-serial=\"").append(s.id).append("\" data-id-film=\"").append(Json.str(se.get("id")))
                .append("\" data-season=\"").append(s.num).append("\" data-secure=\"").append(mark(s)).append("\" data-time=\"")
                .append(Instant.now().getEpochSecond()).append("\">\n");
        b.append("<div class=\"pgs-sinfo-descr\"><p>").append(esc(Json.str(se.get("description")))).append("</p></div>\n");
        b.append("<h1 class=\"pgs-sinfo-title\" data-orig=\"").append(esc(Json.str(se.get("orig")))).append("\">").append(esc(name(s))).append("</h1>\n");
        b.append("<div class=\"pgs-sinfo-info\">").append(esc(Json.str(se.get("orig")) + " / " + Json.str(se.get("year")) + " / " + Json.str(se.get("country"))
                + " / " + String.join(", ", genres) + " / IMDb " + Json.str(se.get("imdb")) + ", КиноПоиск " + Json.str(se.get("kinopoisk")))).append("</div>\n");
        for (String[] kind : new String[][]{{"actors", "actor"}, {"tags", "tag"}}) {
            b.append("<div class=\"pgs-sinfo-").append(kind[0]).append("\">");
            List<Object> l = Json.arr(se.get(kind[0]));
            for (int k = 0; k < l.size(); k++)
                b.append(k > 0 ? ", " : "").append("<a href=\"/").append(kind[1]).append("/").append(esc(Json.str(l.get(k)))).append("\">")
                        .append(esc(Json.str(l.get(k)))).append("</a>");
            b.append("</div>\n");
        }
        b.append("<div class=\"pgs-sinfo-next\">").append(esc(Json.str(se.get("next")))).append("</div>\n");
        b.append("<div class=\"pgs-sinfo-day\">Обновлено ").append(Json.str(s.season.get("updated"))).append(", серий: ").append(episodes(s)).append("</div>\n");
        b.append("</div>\n<ul class=\"pgs-seaslist\">\n");
        for (S x : SEASONS.values()) if (x.series == se)
            b.append("<li").append(x == s ? " class=\"act\"" : "").append("><a href=\"/").append(url(x)).append("\">").append(x.num).append(" сезон</a></li>\n");
        b.append("</ul>\n<ul class=\"pgs-trans\">\n");
        List<Map<String, Object>> trs = translations(s);
        for (int k = 0; k < trs.size(); k++) {
            Map<String, Object> t = trs.get(k);
            b.append("<li data-translate=\"").append(esc(Json.str(t.get("name")))).append("\" data-episodes=\"").append(Json.num(t.get("episodes")))
                    .append("\"").append(k == 0 ? " data-default=\"1\"" : "").append(Json.bool(t.get("hd")) ? " data-hd=\"1\"" : "")
                    .append(Json.bool(t.get("sub")) ? " data-sub=\"1\"" : "").append(">").append(esc(trName(t))).append("</li>\n");
        }
        b.append("</ul>\n");
        return page("Сериал " + label(s) + " смотреть онлайн бесплатно!", b.toString());
    }

    // ---- covers (cdn.<host>/oblojka/<id>.jpg, <host>/oblojka/<id>, oblojka/large/<id>) ----

    static Resp cover(Req r) {
        String[] s = r.segments();
        int k = s.length > 0 && (s[0].equals("get") || s[0].equals("proxy")) ? 1 : 0;
        if (s.length > k + 1 && s[k].equals("oblojka")) {
            String id = s[s.length - 1].replaceFirst("\\.jpg$", "");
            boolean shape = s.length == k + 2 || s.length == k + 3 && s[k + 1].equals("large");
            // Every season id that exists gets the same StubServer.image() answer here, whatever
            // the series, while the real cover host serves each series' own picture.
            if (shape && season(id) != null) return StubServer.image();
        }
        return notFound();
    }

    // ---- playlists and video ----

    /** The season and translation index named by "<mark>8", "trans<name>" and "<id>", or null. */
    static Object[] target(String mark8, String trans, String id) {
        S s = season(id);
        if (s == null || !mark8.equals(mark(s) + "8") || !trans.startsWith("trans")) return null;
        String name = trans.substring(5).equals("Стандартный") ? "" : trans.substring(5);
        List<Map<String, Object>> trs = translations(s);
        for (int k = 0; k < trs.size(); k++) if (Json.str(trs.get(k).get("name")).equals(name)) return new Object[]{s, k};
        return null;
    }

    static String videoUrl(S s, int t, long n) { return "http://datalock.ru/video/" + mark(s) + "/7f_s" + s.id + "t" + t + "e" + n + ".mp4"; }

    static String subUrl(S s, int t, long n) { return "http://" + siteHost() + "/subtitles/" + s.id + "/" + t + "/" + n + ".vtt"; }

    /** The encoded file field of list.txt: "#2", part of the Base64, "//" and 8 filler characters, the rest of the Base64. */
    static String encodeFile(String url, S s) {
        String b64 = Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        int cut = b64.indexOf('/');
        if (cut < 0 || cut > 6) cut = Math.min(6, b64.length());
        return "#2" + b64.substring(0, cut) + "//" + mark(s).substring(0, 8) + b64.substring(cut);
    }

    /** Episodes of one translation as playlist entries; folders split them in two parts. */
    static List<Object> entries(S s, int t, boolean xml) {
        Map<String, Object> tr = translations(s).get(t);
        List<Object> l = new ArrayList<>();
        for (long n = 1; n <= Json.num(tr.get("episodes")); n++) {
            Map<String, Object> e = new LinkedHashMap<>();
            if (xml) {
                e.put("comment", n + " серия" + (Json.bool(tr.get("hd")) ? " SD/HD" : ""));
                e.put("file", videoUrl(s, t, n));
                if (Json.bool(tr.get("sub"))) e.put("sub", subUrl(s, t, n));
            } else {
                e.put("title", n + " серия");
                e.put("file", encodeFile(videoUrl(s, t, n), s));
                if (Json.bool(tr.get("sub"))) e.put("subtitle", "[ru]" + subUrl(s, t, n));
            }
            l.add(e);
        }
        if (!Json.bool(tr.get("folders")) || l.size() < 2) return l;
        int half = (l.size() + 1) / 2;
        return List.of(Json.map(xml ? "comment" : "title", "Часть 1", xml ? "playlist" : "folder", l.subList(0, half)),
                Json.map(xml ? "comment" : "title", "Часть 2", xml ? "playlist" : "folder", l.subList(half, l.size())));
    }

    /** playls2/<mark>8/trans<name>/<id>/list.xml on the site: {"playlist": [...]}, nested when the translation has folders. */
    static Resp xmlPlaylist(String[] s) {
        Object[] t = target(s[1], s[2], s[3]);
        return t == null ? text(404, "application/json", "[]") : json(Json.map("playlist", entries((S) t[0], (Integer) t[1], true)));
    }

    /** The video host: playlist/<mark>8/trans<name>/<id>/list.txt (a JSON array) and video/<mark>/7f_s<id>t<k>e<n>.mp4. */
    static Resp videoHost(Req r) {
        String[] s = r.segments();
        if (s.length == 5 && s[0].equals("playlist") && s[4].equals("list.txt")) {
            Object[] t = target(s[1], s[2], s[3]);
            return t == null ? text(404, "application/json", "[]") : json(entries((S) t[0], (Integer) t[1], false));
        }
        if (s.length == 3 && s[0].equals("video")) {
            Matcher m = SD_FILE.matcher(s[2]);
            if (m.matches()) {
                Object[] e = episode(m);
                if (e != null && s[1].equals(mark((S) e[0]))) return StubServer.video(label((S) e[0]) + ", " + e[1] + ", " + m.group(3) + " серия, SD");
            }
        }
        return notFound();
    }

    /** The HD hosts: any path ending in hd_s<id>t<k>e<n>.mp4 (fi2lm/<mark>/<time>/<app id>/ or the /get/scheme/hd prefix) is there when that translation has HD. */
    static Resp hdHost(Req r) {
        String[] s = r.segments();
        Matcher m = HD_FILE.matcher(s[s.length - 1]);
        if (!m.matches()) return notFound();
        Object[] e = episode(m);
        if (e == null || !Json.bool(translations((S) e[0]).get(Integer.parseInt(m.group(2))).get("hd"))) return notFound();
        if (s[0].equals("fi2lm") && (s.length < 2 || !s[1].equals(mark((S) e[0])))) return notFound();
        return StubServer.video(label((S) e[0]) + ", " + e[1] + ", " + m.group(3) + " серия, HD");
    }

    /** {season, translation name} of a file name match (season, translation index, episode), or null. */
    static Object[] episode(Matcher m) {
        S s = season(m.group(1));
        int t = Integer.parseInt(m.group(2));
        if (s == null || t >= translations(s).size() || Long.parseLong(m.group(3)) < 1 || Long.parseLong(m.group(3)) > Json.num(translations(s).get(t).get("episodes"))) return null;
        return new Object[]{s, trName(translations(s).get(t))};
    }

    /** subtitles/<id>/<k>/<n>.vtt for translations with subtitles. */
    static Resp subtitles(String[] s) {
        if (s.length != 4 || !s[3].endsWith(".vtt")) return notFound();
        Matcher m = SD_FILE.matcher("7f_s" + s[1] + "t" + s[2] + "e" + s[3].replaceFirst("\\.vtt$", "") + ".mp4");
        Object[] e = m.matches() ? episode(m) : null;
        if (e == null || !Json.bool(translations((S) e[0]).get(Integer.parseInt(s[2])).get("sub"))) return notFound();
        // The subtitle file is one fixed cue, from second 1 to second 4, naming the season label
        // and the episode, while the real site serves the episode's actual subtitle track.
        return text(200, "text/vtt; charset=utf-8", "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n" + label((S) e[0]) + ", " + m.group(3) + " серия\n");
    }
}
