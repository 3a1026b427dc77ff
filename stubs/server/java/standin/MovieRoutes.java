// Stand-in for the MovieBox hosts: legacy cookie BFF, token BFF (titles, songs, cast), playback hosts and actor pages.
package standin;

import static standin.Http.fail;
import static standin.Http.obj;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves canned catalogue data for several fixed host names from JSON files that the constructor
 * reads once: titles and songs go into one subject map keyed by subjectId, plus an index by
 * detailPath, with songs tagged subjectType 6; people are indexed the same two ways. handle picks
 * a branch by host. The cookie branch issues a session cookie from the app-packages route and
 * checks it on every /web/ route. The token branch issues a bearer token from search-suggest and
 * checks it on several routes. Both branches build their answers from the same card, search,
 * paging and playback helpers. Stream URLs are signed through Tokens.streamQuery, and sizes are
 * read from files under the media directory, giving 0 when a file is absent.
 */
final class MovieRoutes {
    static final String LEGACY = "h5.aoneroom.com";
    static final String BFF = "h5-api.aoneroom.com";
    static final String ACTOR_SITE = "moviebox.ph";
    static final Set<String> PLAYBACK = Set.of(
            "123movienow.cc", "moviebox.ph", "movie-box.co", "moviebox.net", "filmboom.top");

    private static final String SESSION_COOKIE = "mb_session";
    private static final int[] RESOLUTIONS = {360, 720, 1080};

    private final Tokens tokens;
    private final Path media;
    /** Movies, series and dubs, then songs; in data order. */
    private final Map<String, JSONObject> subjects = new LinkedHashMap<>();
    private final Map<String, JSONObject> byPath = new HashMap<>();
    private final Map<String, JSONObject> people = new LinkedHashMap<>();
    private final Map<String, JSONObject> peopleByPath = new HashMap<>();
    private final JSONObject home;

    MovieRoutes(Path dataDir, Path media, Tokens tokens) throws IOException {
        this.tokens = tokens;
        this.media = media;
        JSONArray titles = Http.readArray(dataDir.resolve("titles.json"));
        JSONArray songs = Http.readArray(dataDir.resolve("songs.json"));
        for (JSONArray list : new JSONArray[]{titles, songs}) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.optJSONObject(i);
                if (list == songs) {
                    Http.put(s, "subjectType", 6);
                }
                subjects.put(s.optString("subjectId"), s);
                byPath.put(s.optString("detailPath"), s);
            }
        }
        JSONArray ppl = Http.readArray(dataDir.resolve("people.json"));
        for (int i = 0; i < ppl.length(); i++) {
            JSONObject p = ppl.optJSONObject(i);
            people.put(p.optString("staffId"), p);
            peopleByPath.put(p.optString("detailPath"), p);
        }
        home = Http.readObject(dataDir.resolve("home.json"));
    }

    /** Answers a request for one of the MovieBox hosts; false when no route matches. */
    boolean handle(HttpExchange ex, String host, String rest) throws IOException {
        String base = Http.base(ex);
        Map<String, String> q = Http.query(ex);
        if (host.equals(LEGACY)) {
            return legacy(ex, rest, q, base);
        }
        if (host.equals(BFF)) {
            return bff(ex, rest, q, base);
        }
        if (PLAYBACK.contains(host)) {
            if (rest.equals("/wefeed-h5api-bff/subject/play") || rest.equals("/wefeed-h5api-bff/subject/download")) {
                Http.requireGet(ex);
                Http.envelope(ex, play(q, base, rest.endsWith("/download"), true));
                return true;
            }
            if (host.equals(ACTOR_SITE) && rest.startsWith("/actor/")) {
                actorPage(ex, rest.substring("/actor/".length()), q, base);
                return true;
            }
        }
        return false;
    }

    // -- legacy cookie BFF (h5.aoneroom.com/wefeed-h5-bff) -------------------------------

    private boolean legacy(HttpExchange ex, String rest, Map<String, String> q, String base) throws IOException {
        if (rest.equals("/wefeed-h5-bff/app/get-latest-app-pkgs")) {
            Http.requireGet(ex);
            // Starts a cookie session; every /web/ route below needs it.
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + tokens.issue("session")
                    + "; Path=/; Max-Age=" + tokens.ttlSeconds + "; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "i18n_lang=en; Path=/");
            Http.envelope(ex, obj("appName", q.getOrDefault("app_name", "moviebox"),
                    "latestVersion", "3.0.0", "pkgs", new JSONArray()));
            return true;
        }
        if (!rest.startsWith("/wefeed-h5-bff/web/")) {
            return false;
        }
        Http.requireGet(ex);
        if (!tokens.valid(Http.cookie(ex, SESSION_COOKIE), "session")) {
            throw fail(401, "session expired, please refresh");
        }
        switch (rest.substring("/wefeed-h5-bff/web/".length())) {
            case "home":
                Http.envelope(ex, homeData(base));
                return true;
            case "subject/trending": {
                int page = Math.max(1, Http.intParam(q, "page", 1));
                int perPage = clamp(Http.intParam(q, "perPage", 20), 1, 50);
                List<JSONObject> all = idsToSubjects(home.optJSONArray("trending"));
                Http.envelope(ex, obj("subjectList", cards(slice(all, page, perPage), base),
                        "pager", Http.pager(page, perPage, all.size())));
                return true;
            }
            case "subject/detail": {
                JSONObject s = subjectById(q.get("subjectId"));
                JSONObject subject = subjectFull(s, base);
                Http.put(subject, "staffList", staffList(s, base));
                Http.envelope(ex, obj("subject", subject, "resource", obj("seasons", seasons(s, base)),
                        "related", cards(related(s), base)));
                return true;
            }
            case "subject/play":
            case "subject/download":
                Http.envelope(ex, play(q, base, rest.endsWith("/download"), false));
                return true;
            default:
                return false;
        }
    }

    // -- token BFF (h5-api.aoneroom.com/wefeed-h5api-bff) -----------------------------------

    private boolean bff(HttpExchange ex, String rest, Map<String, String> q, String base) throws IOException {
        if (!rest.startsWith("/wefeed-h5api-bff/")) {
            return false;
        }
        switch (rest.substring("/wefeed-h5api-bff/".length())) {
            case "subject/search-suggest": {
                Http.requireMethod(ex, "POST");
                JSONObject body = Http.jsonBody(ex);
                // Hands out the bearer token, in the x-user header and as a cookie.
                String token = tokens.issue("bff");
                ex.getResponseHeaders().set("x-user", obj("token", token, "userId", "").toString());
                ex.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/; Max-Age=" + tokens.ttlSeconds);
                int perPage = clamp(body.optInt("perPage", 10), 0, 20);
                JSONArray items = new JSONArray();
                for (JSONObject s : search(body.optString("keyword", ""), 0)) {
                    if (items.length() >= perPage) {
                        break;
                    }
                    items.put(obj("word", s.optString("title"), "subjectId", s.optString("subjectId")));
                }
                Http.envelope(ex, obj("keyword", body.optString("keyword", ""), "items", items));
                return true;
            }
            case "home":
                Http.requireGet(ex);
                requireBearer(ex);
                Http.envelope(ex, homeData(base));
                return true;
            case "subject/search": {
                Http.requireMethod(ex, "POST");
                requireBearer(ex);
                JSONObject body = Http.jsonBody(ex);
                int page = Math.max(1, body.optInt("page", 1));
                int perPage = clamp(body.optInt("perPage", 20), 1, 100);
                List<JSONObject> found = search(body.optString("keyword", ""), body.optInt("subjectType", 0));
                Http.envelope(ex, obj("items", cards(slice(found, page, perPage), base),
                        "pager", Http.pager(page, perPage, found.size())));
                return true;
            }
            case "detail": {
                Http.requireGet(ex);
                String path = q.getOrDefault("detailPath", "");
                JSONObject s = byPath.get(path);
                if (path.isEmpty()) {
                    throw fail(400, "detailPath is required");
                }
                if (s == null) {
                    throw fail(404, "subject not found");
                }
                Http.envelope(ex, obj("subject", subjectFull(s, base), "stars", staffList(s, base),
                        "resource", obj("seasons", seasons(s, base)), "related", cards(related(s), base)));
                return true;
            }
            case "subject/caption": {
                Http.requireGet(ex);
                JSONObject s = subjectById(q.get("subjectId"));
                String id = q.getOrDefault("id", "");
                if (!id.startsWith(s.optString("subjectId") + "-")) {
                    throw fail(400, "id is not a stream of this subject");
                }
                JSONArray caps = new JSONArray();
                JSONArray langs = s.optJSONArray("captions");
                for (int i = 0; langs != null && i < langs.length(); i++) {
                    String lan = langs.optString(i);
                    caps.put(obj("id", id + "-" + lan, "lan", lan, "lanName", languageName(lan),
                            "url", mediaUrl(base, lan + ".vtt"), "size", fileSize(lan + ".vtt")));
                }
                Http.envelope(ex, obj("captions", caps));
                return true;
            }
            case "staff/subject-list": {
                Http.requireGet(ex);
                requireBearer(ex);
                JSONObject person = personById(q.get("staffId"));
                int page = Math.max(1, Http.intParam(q, "page", 1));
                int perPage = clamp(Http.intParam(q, "perPage", 9), 1, 50);
                List<JSONObject> films = filmography(person.optString("staffId"));
                Http.envelope(ex, obj("items", cards(slice(films, page, perPage), base),
                        "pager", Http.pager(page, perPage, films.size())));
                return true;
            }
            case "staff/staff-related": {
                Http.requireGet(ex);
                requireBearer(ex);
                JSONObject person = personById(q.get("staffId"));
                JSONArray items = new JSONArray();
                for (JSONObject p : coStars(person.optString("staffId"))) {
                    items.put(staff(p, null, base));
                }
                Http.envelope(ex, obj("items", items));
                return true;
            }
            default:
                return false;
        }
    }

    private void requireBearer(HttpExchange ex) {
        if (!tokens.valid(Http.bearer(ex), "bff")) {
            throw fail(401, "token is invalid or expired");
        }
    }

    // -- playback --------------------------------------------------------------------------

    /** {hasResource, streams:[{id,url,resolution,size,format,duration}]} for a title, episode or song. */
    private JSONObject play(Map<String, String> q, String base, boolean download, boolean checkPath) {
        JSONObject s = subjectById(q.get("subjectId"));
        String path = q.getOrDefault("detailPath", "");
        if (checkPath && !path.isEmpty() && !path.equals(s.optString("detailPath"))) {
            throw fail(400, "detailPath does not belong to this subject");
        }
        int se = Http.intParam(q, "se", 0);
        int ep = Http.intParam(q, "ep", 0);
        JSONArray streams = new JSONArray();
        JSONObject none = obj("hasResource", false, "streams", streams);
        if (!s.optBoolean("hasResource", true)) {
            return none;
        }
        String prefix = s.optString("subjectId") + "-s" + se + "e" + ep + "-";
        if (s.optInt("subjectType") == 6) {
            streams.put(stream(base, prefix + "audio", "song.m4a", 0, "M4A"));
            return obj("hasResource", true, "streams", streams);
        }
        if (s.has("seasons") && episode(s, se, ep) == null) {
            // A series needs an existing season and episode.
            return none;
        }
        // A resolution listed in brokenStreams links a file that isn't there, so its URL fails (404).
        JSONArray broken = s.optJSONArray("brokenStreams");
        for (int res : RESOLUTIONS) {
            boolean gone = false;
            for (int i = 0; broken != null && i < broken.length(); i++) gone |= broken.optInt(i) == res;
            streams.put(stream(base, prefix + res, gone ? "missing-" + res + ".mp4" : "sample.mp4", res, "MP4"));
        }
        if (!download) {
            JSONObject hls = obj("id", prefix + "hls", "url", mediaUrl(base, "live.m3u8"),
                    "resolution", 720, "size", 0, "format", "HLS", "duration", 2);
            streams.put(hls);
        }
        return obj("hasResource", true, "streams", streams);
    }

    private JSONObject stream(String base, String id, String file, int resolution, String format) {
        return obj("id", id, "url", base + "/stream/" + file + "?" + tokens.streamQuery(file),
                "resolution", resolution, "size", fileSize(file), "format", format, "duration", 2);
    }

    private static JSONObject episode(JSONObject s, int se, int ep) {
        JSONArray seasons = s.optJSONArray("seasons");
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject season = seasons.optJSONObject(i);
            if (season.optInt("se") != se) {
                continue;
            }
            JSONArray eps = season.optJSONArray("episodes");
            for (int j = 0; eps != null && j < eps.length(); j++) {
                if (eps.optJSONObject(j).optInt("ep") == ep) {
                    return eps.optJSONObject(j);
                }
            }
        }
        return null;
    }

    // -- actor page (moviebox.ph/actor/<detailPath>?id=<staffId>) ------------------------------

    private void actorPage(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        Http.requireGet(ex);
        JSONObject p = peopleByPath.get(path);
        String id = q.getOrDefault("id", "");
        if (p == null || (!id.isEmpty() && !id.equals(p.optString("staffId")))) {
            Http.send(ex, 404, "text/html; charset=utf-8",
                    "<!doctype html><html><head><title>Not found</title></head><body><h1>Not found</h1></body></html>");
            return;
        }
        JSONObject site = obj("@context", "https://schema.org", "@type", "WebSite", "name", "MovieBox");
        JSONObject person = obj("@context", "https://schema.org", "@type", "Person",
                "name", p.optString("name"), "description", p.optString("bio"),
                "birthDate", p.optString("born"), "jobTitle", p.optString("role"),
                "image", mediaUrl(base, p.optString("avatar")));
        String name = html(p.optString("name"));
        Http.send(ex, 200, "text/html; charset=utf-8", "<!doctype html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>" + name + "</title>\n"
                + "<script type=\"application/ld+json\">" + site + "</script>\n"
                + "<script type=\"application/ld+json\">" + person + "</script>\n"
                + "</head><body><h1>" + name + "</h1><p>" + html(p.optString("bio")) + "</p></body></html>\n");
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // -- building blocks -------------------------------------------------------------------------

    private JSONObject subjectById(String id) {
        if (id == null || id.isEmpty()) {
            throw fail(400, "subjectId is required");
        }
        JSONObject s = subjects.get(id);
        if (s == null) {
            throw fail(404, "subject not found");
        }
        return s;
    }

    private JSONObject personById(String id) {
        if (id == null || id.isEmpty()) {
            throw fail(400, "staffId is required");
        }
        JSONObject p = people.get(id);
        if (p == null) {
            throw fail(404, "staff not found");
        }
        return p;
    }

    String mediaUrl(String base, String file) {
        return file == null || file.isEmpty() ? "" : base + "/media/" + file;
    }

    private long fileSize(String file) {
        try {
            return Files.size(media.resolve(file));
        } catch (IOException e) {
            return 0;
        }
    }

    /** The card every list shows; songs add artist. */
    private JSONObject card(JSONObject s, String base) {
        JSONObject c = obj("subjectId", s.optString("subjectId"), "subjectType", s.optInt("subjectType", 1),
                "title", s.optString("title"), "description", s.optString("description"),
                "cover", mediaUrl(base, s.optString("cover")), "stills", mediaUrl(base, s.optString("stills")),
                "releaseDate", s.optString("releaseDate"), "imdbRatingValue", s.optString("imdbRatingValue"),
                "countryName", s.optString("countryName"), "genre", s.optString("genre"),
                "hasResource", s.optBoolean("hasResource", true), "corner", s.optString("corner"),
                "detailPath", s.optString("detailPath"));
        if (s.has("artist")) {
            Http.put(c, "artist", s.optString("artist"));
        }
        return c;
    }

    private JSONArray cards(List<JSONObject> list, String base) {
        JSONArray out = new JSONArray();
        for (JSONObject s : list) {
            out.put(card(s, base));
        }
        return out;
    }

    private JSONObject subjectFull(JSONObject s, String base) {
        JSONObject c = card(s, base);
        Http.put(c, "duration", String.valueOf(s.optLong("duration", 0)));
        Http.put(c, "contentRating", s.optString("contentRating"));
        if (!s.optString("trailer").isEmpty()) {
            Http.put(c, "trailer", obj("videoAddress", obj("url", mediaUrl(base, s.optString("trailer")),
                    "duration", 2)));
        }
        Http.put(c, "dubs", dubs(s));
        return c;
    }

    /** The title's language versions (original first), or [] when it has none. */
    private JSONArray dubs(JSONObject s) {
        String root = s.optString("dubOf", s.optString("subjectId"));
        List<JSONObject> group = new ArrayList<>();
        for (JSONObject t : subjects.values()) {
            if (t.optString("subjectId").equals(root) || t.optString("dubOf").equals(root)) {
                group.add(t);
            }
        }
        JSONArray out = new JSONArray();
        if (group.size() < 2) {
            return out;
        }
        for (JSONObject t : group) {
            out.put(obj("subjectId", t.optString("subjectId"), "detailPath", t.optString("detailPath"),
                    "lanName", t.optString("lanName"), "lanCode", t.optString("lanCode"),
                    "original", t.optString("subjectId").equals(root)));
        }
        return out;
    }

    private JSONArray staffList(JSONObject s, String base) {
        JSONArray out = new JSONArray();
        JSONArray cast = s.optJSONArray("cast");
        for (int i = 0; cast != null && i < cast.length(); i++) {
            JSONObject entry = cast.optJSONObject(i);
            JSONObject p = people.get(entry.optString("staffId"));
            if (p != null) {
                out.put(staff(p, entry, base));
            }
        }
        return out;
    }

    private JSONObject staff(JSONObject p, JSONObject castEntry, String base) {
        String role = castEntry != null && castEntry.has("role") ? castEntry.optString("role") : p.optString("role");
        return obj("staffId", p.optString("staffId"), "name", p.optString("name"),
                "detailPath", p.optString("detailPath"), "avatarUrl", mediaUrl(base, p.optString("avatar")),
                "staffType", new JSONArray().put(role),
                "character", castEntry != null ? castEntry.optString("character") : "",
                "description", p.optString("bio"), "born", p.optString("born"),
                "subjectNum", filmography(p.optString("staffId")).size());
    }

    private JSONArray seasons(JSONObject s, String base) {
        JSONArray out = new JSONArray();
        JSONArray seasons = s.optJSONArray("seasons");
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject season = seasons.optJSONObject(i);
            JSONArray eps = season.optJSONArray("episodes");
            JSONArray list = new JSONArray();
            for (int j = 0; eps != null && j < eps.length(); j++) {
                JSONObject e = eps.optJSONObject(j);
                list.put(obj("ep", e.optInt("ep"), "title", e.optString("title"),
                        "duration", e.optInt("duration"), "description", e.optString("description"),
                        "cover", mediaUrl(base, s.optString("stills"))));
            }
            out.put(obj("se", season.optInt("se"), "maxEp", list.length(), "episodes", list));
        }
        return out;
    }

    private List<JSONObject> related(JSONObject s) {
        Set<String> genres = genres(s);
        String root = s.optString("dubOf", s.optString("subjectId"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : subjects.values()) {
            String tRoot = t.optString("dubOf", t.optString("subjectId"));
            if (t.optInt("subjectType") == 6 || tRoot.equals(root) || t.has("dubOf")) {
                continue;
            }
            if (!Collections.disjoint(genres, genres(t)) && out.size() < 8) {
                out.add(t);
            }
        }
        return out;
    }

    private static Set<String> genres(JSONObject s) {
        Set<String> out = new java.util.HashSet<>();
        for (String g : s.optString("genre").toLowerCase(Locale.ROOT).split("[,|]")) {
            if (!g.isBlank()) {
                out.add(g.trim());
            }
        }
        return out;
    }

    /** Titles with the person in the cast, newest first. */
    private List<JSONObject> filmography(String staffId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : subjects.values()) {
            if (castIds(t).contains(staffId)) {
                out.add(t);
            }
        }
        out.sort((a, b) -> b.optString("releaseDate").compareTo(a.optString("releaseDate")));
        return out;
    }

    /** People sharing titles with staffId, most shared first. */
    private List<JSONObject> coStars(String staffId) {
        Map<String, Integer> shared = new LinkedHashMap<>();
        for (JSONObject t : filmography(staffId)) {
            for (String id : castIds(t)) {
                if (!id.equals(staffId)) {
                    shared.merge(id, 1, Integer::sum);
                }
            }
        }
        List<String> ids = new ArrayList<>(shared.keySet());
        ids.sort((a, b) -> shared.get(b) - shared.get(a));
        List<JSONObject> out = new ArrayList<>();
        for (String id : ids) {
            if (people.containsKey(id)) {
                out.add(people.get(id));
            }
        }
        return out;
    }

    private static List<String> castIds(JSONObject t) {
        List<String> out = new ArrayList<>();
        JSONArray cast = t.optJSONArray("cast");
        for (int i = 0; cast != null && i < cast.length(); i++) {
            out.add(cast.optJSONObject(i).optString("staffId"));
        }
        return out;
    }

    private JSONObject homeData(String base) {
        JSONArray sections = new JSONArray();
        JSONArray src = home.optJSONArray("sections");
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject sec = src.optJSONObject(i);
            sections.put(obj("title", sec.optString("title"), "comingSoon", sec.optBoolean("comingSoon", false),
                    "items", cards(idsToSubjects(sec.optJSONArray("items")), base)));
        }
        return obj("hero", cards(idsToSubjects(home.optJSONArray("hero")), base), "sections", sections);
    }

    private List<JSONObject> idsToSubjects(JSONArray ids) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject s = subjects.get(ids.optString(i));
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * subjectType 6: songs; 1: movies; 2: series; anything else: movies and series. Every word of
     * the keyword must occur in the title, genre, artist or country; a blank keyword matches all.
     */
    private List<JSONObject> search(String keyword, int subjectType) {
        List<String> words = new ArrayList<>();
        for (String w : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : subjects.values()) {
            int type = s.optInt("subjectType", 1);
            boolean typeOk = subjectType == 6 ? type == 6
                    : subjectType == 1 || subjectType == 2 ? type == subjectType : type != 6;
            if (!typeOk) {
                continue;
            }
            String hay = String.join(" ", s.optString("title"), s.optString("genre"),
                    s.optString("artist"), s.optString("countryName")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                all &= hay.contains(w);
            }
            if (all) {
                out.add(s);
            }
        }
        return out;
    }

    static <T> List<T> slice(List<T> all, int page, int perPage) {
        long from = (long) (page - 1) * perPage;
        if (perPage <= 0 || from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + perPage));
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static String languageName(String code) {
        switch (code) {
            case "en":
                return "English";
            case "es":
                return "Español";
            case "fr":
                return "Français";
            default:
                return code;
        }
    }
}
