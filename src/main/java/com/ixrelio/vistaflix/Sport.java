/*
 * Fetches football data from a sports JSON API and news pages from a companion website, and turns
 * the responses into plain model objects with public fields. Each public fetch method wraps its
 * work in MovieBox.async and returns the handle that call gives back, so the request and parsing
 * run inside that task. JSON requests all go through sportGet, which picks a bearer token in turn:
 * the site's cookie token cached in gnToken and gnExpiry, then MovieBox.ensureToken, then none.
 * The parse helpers below then map fields into Match, Clip, Event and the other types. News and
 * articles are read from HTML: the list prefers data embedded in the page's flight script and
 * falls back to Jsoup selectors, while articles are scraped with selectors and regular
 * expressions.
 */
package com.ixrelio.vistaflix;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Holds only static members and nested types; the only state shared between calls is the cached
 * site token below.
 */
public final class Sport {

    private Sport() { }

    /**
     * Base address of the JSON sports API; sportGet appends BFF plus the endpoint path to it.
     */
    public static final String API = Prefs.server("https://h5-sport-api.aoneroom.com");
    /**
     * Website used for the Origin and Referer headers, the token cookie and the news pages, and
     * for making relative links absolute.
     */
    public static final String SITE = Prefs.server("https://goalnivo.com");
    /**
     * Path prefix that sportGet puts in front of every endpoint path.
     */
    private static final String BFF = "/wefeed-h5api-bff";

    /**
     * Cookie token taken from the site's home page; goalnivoToken reads and writes it under the
     * class lock, and news and article send it as a cookie.
     */
    private static String gnToken = "";
    /**
     * Expiry of gnToken as given by MovieBox.jwtExpiry; goalnivoToken compares it with
     * System.currentTimeMillis, so it is treated as epoch milliseconds.
     */
    private static long gnExpiry;


    /**
     * One side of a match; every field is a string, including score, and stays empty when the JSON
     * lacks it or the team object is absent.
     */
    public static final class Team {
        public String id = "", name = "", abbr = "", avatar = "", score = "";
    }

    /**
     * A fixture as built by parseMatch; startTime and endTime are epoch milliseconds after
     * epochMillis, and the lists hold only channels with a playlist URL and clips with a URL.
     */
    public static final class Match {
        public String id = "", status = "", statusLive = "", playType = "", playPath = "";
        public String league = "", leagueId = "", round = "", season = "", result = "";
        public long startTime, endTime;
        public Team team1 = new Team(), team2 = new Team();
        public List<Channel> channels = new ArrayList<>();
        public List<Clip> highlights = new ArrayList<>();
        public List<Clip> replays = new ArrayList<>();

        /**
         * Ended when the server says MatchEnded or, failing that, once the clock passes endTime;
         * parseMatch fills a missing endTime with start plus three hours, so a parsed match with a
         * start time stops counting as live three hours after kickoff at the latest.
         */
        public boolean isEnded() {
            if ("MatchEnded".equals(status)) return true;
            return endTime > 0 && System.currentTimeMillis() >= endTime;
        }

        /**
         * The checks run in order: a known start time in the future wins over any live status,
         * then an ended match is never live, and only then do the two status strings decide;
         * status MatchIng with startTime an hour ahead returns false.
         */
        public boolean isLive() {
            long now = System.currentTimeMillis();
            if (startTime > 0 && now < startTime) return false;
            if (isEnded()) return false;
            return "MatchIng".equals(status) || "Living".equals(statusLive);
        }

        /**
         * Needs a video play type on a match not yet ended, plus either an HLS playlist in
         * playPath or at least one channel kept by parseChannels; the null guard covers playPath
         * being set to null after parsing.
         */
        public boolean hasLiveVideo() {
            String pp = playPath == null ? "" : playPath;
            return !isEnded() && "PlayTypeVideo".equals(playType)
                    && (pp.contains(".m3u8") || !channels.isEmpty());
        }
    }

    /**
     * A playable source; url is the extracted playlist address and streamOptions keeps the raw
     * path string, including any text after a pipe.
     */
    public static final class Channel {
        public String title = "", url = "", streamOptions = "";
    }

    /**
     * A highlight or replay video; url comes from the JSON path key, and durationSec, size and
     * createdAt default to 0 when missing.
     */
    public static final class Clip {
        public String id = "", title = "", url = "", cover = "", source = "", matchId = "";
        public long createdAt, durationSec, size;
    }

    /**
     * A match incident; parseEvents merges repeats, so relatedPlayer may come from a later copy of
     * the same event.
     */
    public static final class Event {
        public String type = "", period = "", side = "", time = "";
        public String player = "", playerId = "", relatedPlayer = "", relatedPlayerId = "", reason = "";
        public int homeScore, awayScore;
    }

    public static final class Stat {
        public String code = "", home = "", away = "", unit = "";
    }

    /**
     * Statistics for one period; matchStats leaves out periods whose items list is empty.
     */
    public static final class StatPeriod {
        public String period = "";
        public List<Stat> items = new ArrayList<>();
    }

    public static final class FlowItem {
        public String id = "", text = "", source = "", time = "";
        public long sort, createdAt;
    }

    /**
     * x and y are the raw integer coordinates from the lineup JSON, 0 when absent.
     */
    public static final class LineupPlayer {
        public String id = "", eventType = "", name = "", position = "", number = "", rating = "";
        public int x, y;
        public boolean captain;
    }

    public static final class LineupTeam {
        public String formation = "", color = "";
        public List<LineupPlayer> starters = new ArrayList<>();
        public List<LineupPlayer> substitutes = new ArrayList<>();
    }

    public static final class Lineup {
        public String status = "";
        public LineupTeam home = new LineupTeam(), away = new LineupTeam();
    }

    /**
     * Scores are kept as strings, and startTime is in epoch milliseconds.
     */
    public static final class H2HMatch {
        public long startTime;
        public String status = "", home = "", away = "", homeScore = "", awayScore = "";
        public String result = "";
    }

    public static final class H2HGroup {
        public String stage = "", abbr = "";
        public List<H2HMatch> matches = new ArrayList<>();
    }

    /**
     * parseH2H only builds sections and groups that hold at least one match.
     */
    public static final class H2HSection {
        public String scope = "";
        public List<H2HGroup> groups = new ArrayList<>();
    }

    /**
     * One table row; group names the bucket it came from, so several groups can share one flat
     * list.
     */
    public static final class Standing {
        public String group = "", name = "", abbreviation = "", icon = "";
        public int rank, played, won, drawn, lost, goalsFor, goalsAgainst, goalDifference, points;
    }

    public static final class League {
        public String id = "", name = "";
    }

    public static final class Group {
        public String league = "";
        public List<Match> matches = new ArrayList<>();
    }

    /**
     * One page of league matches; hasMore is copied from the server and defaults to false.
     */
    public static final class MatchPage {
        public List<Match> list = new ArrayList<>();
        public boolean hasMore;
    }

    public static final class Aggregate {
        public List<Clip> highlights = new ArrayList<>(), replays = new ArrayList<>();
        public List<Match> matches = new ArrayList<>();
    }

    /**
     * lastSort is the cursor the server returns, to be passed back to matchFlow for the next page;
     * the initial value 0 matches what matchFlow sends when no cursor is given.
     */
    public static final class FlowPage {
        public List<FlowItem> list = new ArrayList<>();
        public boolean hasMore;
        public String lastSort = "0";
    }

    public static final class NewsItem {
        public String id = "", href = "", title = "", summary = "", coverUrl = "";
        public long createdAt;
        public int reads;
    }

    /**
     * One body element of an article: an image with src set, or a paragraph with text, where lead
     * marks the larger intro styling.
     */
    public static final class Block {
        public boolean image, lead;
        public String text = "", src = "";
    }

    public static final class Article {
        public String title = "", category = "", publishedAt = "", author = "";
        public String hero = "", sourceUrl = "", sourceLabel = "";
        public int reads;
        public List<Block> body = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
    }


    /**
     * A null team object yields an empty Team instead of null, so callers can read team1 and team2
     * without checks.
     */
    private static Team parseTeam(JSONObject o) {
        Team t = new Team();
        if (o == null) return t;
        t.id = Title.str(o, "id");
        t.name = Title.str(o, "name");
        t.abbr = Title.str(o, "abbreviation");
        t.avatar = Title.imageUrl(o, "avatar");
        t.score = Title.str(o, "score");
        return t;
    }

    /**
     * Package-visible; assumes a non-null object and does no filtering, leaving the empty-url
     * check to parseClips.
     */
    static Clip parseClip(JSONObject o) {
        Clip c = new Clip();
        c.id = Title.str(o, "id");
        c.title = Title.str(o, "title");
        c.url = Title.str(o, "path");
        c.cover = Title.imageUrl(o, "cover");
        c.source = Title.str(o, "source");
        c.matchId = Title.str(o, "matchId");
        c.durationSec = o.optLong("duration", 0);
        c.size = o.optLong("size", 0);
        c.createdAt = o.optLong("createTime", 0);
        return c;
    }

    /**
     * Skips non-object entries and clips without a path, so every returned clip has a non-empty
     * url; a null array gives an empty list.
     */
    private static List<Clip> parseClips(JSONArray a) {
        List<Clip> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Clip c = parseClip(o);
            if (!c.url.isEmpty()) out.add(c);
        }
        return out;
    }

    // Keeps only sources that resolve to an HLS playlist, either directly or via a wrapped query parameter.
    private static List<Channel> parseChannels(JSONArray ps) {
        List<Channel> out = new ArrayList<>();
        if (ps == null) return out;
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i);
            if (o == null) continue;
            String stream = Title.str(o, "path");
            // Anything after the first pipe is treated as options; only the part before it is
            // parsed as the address, while the full string goes to streamOptions.
            int pipe = stream.indexOf('|');
            String raw = pipe >= 0 ? stream.substring(0, pipe).trim() : stream;
            String url = "";
            // Entries whose address never mentions .m3u8 leave url empty and are dropped below.
            if (raw.contains(".m3u8")) {
                try {
                    Uri u = Uri.parse(raw);
                    // Wrapper query keys are checked in a fixed order: url, playUrl, videoUrl,
                    // src; the first one present wins even if it is not a playlist.
                    url = u.getQueryParameter("url");
                    if (url == null) url = u.getQueryParameter("playUrl");
                    if (url == null) url = u.getQueryParameter("videoUrl");
                    if (url == null) url = u.getQueryParameter("src");
                    // A wrapped value such as a.m3u8|x is cut at its own pipe and trimmed, giving
                    // a.m3u8.
                    if (url != null && url.contains(".m3u8")) {
                        int pipe2 = url.indexOf('|');
                        url = pipe2 >= 0 ? url.substring(0, pipe2).trim() : url.trim();
                    } else {
                        // Without a usable wrapped playlist, raw itself is kept only when its path
                        // ends in .m3u8; a .m3u8 that appears only elsewhere, for example in
                        // another query key, gives an empty url.
                        url = u.getPath() != null && u.getPath().endsWith(".m3u8") ? raw : "";
                    }
                } catch (Throwable ignored) { }
            }
            if (url.isEmpty()) continue;
            Channel c = new Channel();
            c.title = Title.str(o, "title");
            // Fallback titles count the channels kept so far, so skipped entries leave no gaps:
            // the second kept source is Channel 2.
            if (c.title.isEmpty()) c.title = "Channel " + (out.size() + 1);
            c.url = url;
            c.streamOptions = stream;
            out.add(c);
        }
        return out;
    }

    /**
     * Package-visible; expects a non-null object, and parseMatches and matchDetail check for null
     * before calling it.
     */
    static Match parseMatch(JSONObject o) {
        Match m = new Match();
        m.id = Title.str(o, "id");
        m.status = Title.str(o, "status");
        m.statusLive = Title.str(o, "statusLive");
        m.playType = Title.str(o, "playType");
        m.playPath = Title.str(o, "playPath");
        m.league = Title.str(o, "league");
        m.leagueId = Title.str(o, "leagueId");
        m.round = Title.str(o, "matchRound");
        m.season = Title.str(o, "season");
        m.result = Title.str(o, "matchResult");
        // Times pass through epochMillis, so values sent in seconds or in milliseconds both end up
        // as milliseconds.
        m.startTime = epochMillis(o.optLong("startTime", 0));
        m.endTime = epochMillis(o.optLong("endTime", 0));
        // A missing end time becomes start plus 10,800,000 ms (three hours), which isEnded relies
        // on; with no start time both stay 0.
        if (m.endTime == 0 && m.startTime > 0)
            m.endTime = m.startTime + 3 * 60 * 60 * 1000L;
        m.team1 = parseTeam(o.optJSONObject("team1"));
        m.team2 = parseTeam(o.optJSONObject("team2"));
        m.channels = parseChannels(o.optJSONArray("playSource"));
        m.highlights = parseClips(o.optJSONArray("highlights"));
        m.replays = parseClips(o.optJSONArray("replay"));
        return m;
    }

    /**
     * Entries without an id are skipped, so every returned match has a non-empty id.
     */
    private static List<Match> parseMatches(JSONArray a) {
        List<Match> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            if (Title.str(o, "id").isEmpty()) continue;
            out.add(parseMatch(o));
        }
        return out;
    }

    // Duplicate events are merged; a later copy may supply the missing related player.
    private static List<Event> parseEvents(JSONArray a) {
        List<Event> out = new ArrayList<>();
        if (a == null) return out;
        // Maps a dedupe key to the first event seen with it, while out keeps first-seen order.
        Map<String, Event> byKey = new HashMap<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Event e = new Event();
            e.type = Title.str(o, "eventType");
            e.period = Title.str(o, "period");
            e.side = Title.str(o, "teamSide");
            e.time = Title.str(o, "eventTime");
            e.player = Title.str(o, "playerName");
            e.playerId = Title.str(o, "playerId");
            e.relatedPlayer = Title.str(o, "relatedPlayerName");
            e.relatedPlayerId = Title.str(o, "relatedPlayerId");
            e.reason = Title.str(o, "reasonCode");
            e.homeScore = o.optInt("homeScore", 0);
            e.awayScore = o.optInt("awayScore", 0);
            // The key is type, time, side and player id, falling back to the player name when the
            // id is empty, for example Goal|45|home|p7; scores and reason are not part of the key,
            // so two entries that differ only there collapse into one.
            String key = e.type + "|" + e.time + "|" + e.side + "|"
                    + (e.playerId.isEmpty() ? e.player : e.playerId);
            Event prev = byKey.get(key);
            // Later duplicates are otherwise discarded; an empty relatedPlayer on the first copy
            // is filled, together with its id, only from a non-empty name.
            if (prev == null) { byKey.put(key, e); out.add(e); }
            else if (prev.relatedPlayer.isEmpty() && !e.relatedPlayer.isEmpty()) {
                prev.relatedPlayer = e.relatedPlayer; prev.relatedPlayerId = e.relatedPlayerId;
            }
        }
        return out;
    }

    /**
     * Values stay strings exactly as sent; only non-object entries are skipped.
     */
    private static List<Stat> parseStats(JSONArray a) {
        List<Stat> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Stat s = new Stat();
            s.code = Title.str(o, "statCode");
            s.home = Title.str(o, "homeValue");
            s.away = Title.str(o, "awayValue");
            s.unit = Title.str(o, "unit");
            out.add(s);
        }
        return out;
    }

    /**
     * Missing numbers default to 0 and captain to false.
     */
    private static LineupPlayer parseLineupPlayer(JSONObject o) {
        LineupPlayer p = new LineupPlayer();
        p.id = Title.str(o, "playerId");
        p.eventType = Title.str(o, "eventType");
        p.x = o.optInt("x", 0);
        p.y = o.optInt("y", 0);
        p.name = Title.str(o, "name");
        p.position = Title.str(o, "position");
        p.number = Title.str(o, "shirtNumber");
        p.rating = Title.str(o, "rating");
        p.captain = o.optBoolean("captain", false);
        return p;
    }

    /**
     * A null team object yields an empty LineupTeam; starters and substitutes keep server order
     * and skip non-object entries.
     */
    private static LineupTeam parseLineupTeam(JSONObject o) {
        LineupTeam t = new LineupTeam();
        if (o == null) return t;
        t.formation = Title.str(o, "formation");
        t.color = Title.str(o, "color");
        JSONArray starters = o.optJSONArray("starters");
        if (starters != null) for (int i = 0; i < starters.length(); i++) {
            JSONObject p = starters.optJSONObject(i);
            if (p != null) t.starters.add(parseLineupPlayer(p));
        }
        JSONArray subs = o.optJSONArray("substitutes");
        if (subs != null) for (int i = 0; i < subs.length(); i++) {
            JSONObject p = subs.optJSONObject(i);
            if (p != null) t.substitutes.add(parseLineupPlayer(p));
        }
        return t;
    }

    /**
     * Team names and scores come from the nested home and away objects, and the status is read
     * from statusCode rather than status.
     */
    private static H2HMatch parseH2HMatch(JSONObject o) {
        H2HMatch m = new H2HMatch();
        m.startTime = epochMillis(o.optLong("startTime", 0));
        m.status = Title.str(o, "statusCode");
        JSONObject home = o.optJSONObject("home"), away = o.optJSONObject("away");
        m.home = Title.str(home, "name");
        m.away = Title.str(away, "name");
        m.homeScore = Title.str(home, "score");
        m.awayScore = Title.str(away, "score");
        m.result = Title.str(o, "result");
        return m;
    }

    private static List<H2HSection> parseH2H(JSONArray a) {
        List<H2HSection> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            H2HSection s = new H2HSection();
            s.scope = Title.str(o, "scope");
            JSONArray groups = o.optJSONArray("groups");
            if (groups != null) for (int g = 0; g < groups.length(); g++) {
                JSONObject go = groups.optJSONObject(g);
                if (go == null) continue;
                H2HGroup group = new H2HGroup();
                JSONObject stage = go.optJSONObject("stage");
                group.stage = Title.str(stage, "name");
                group.abbr = Title.str(stage, "abbreviation");
                JSONArray matches = go.optJSONArray("matches");
                if (matches != null) for (int j = 0; j < matches.length(); j++) {
                    JSONObject mo = matches.optJSONObject(j);
                    if (mo != null) group.matches.add(parseH2HMatch(mo));
                }
                // Groups without matches are dropped, and sections left with no groups are dropped
                // next, so callers never see empty containers.
                if (!group.matches.isEmpty()) s.groups.add(group);
            }
            if (!s.groups.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * The array holds buckets, each with a memberList of rows; rows are flattened into one list
     * tagged with their bucket's group name, and buckets without memberList are skipped.
     */
    private static List<Standing> parseStandings(JSONArray a) {
        List<Standing> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject bucket = a.optJSONObject(i);
            JSONArray members = bucket == null ? null : bucket.optJSONArray("memberList");
            if (members == null) continue;
            // localGroup is preferred, with group as the fallback; the same local-first order
            // applies to team names below.
            String group = Title.str(bucket, "localGroup");
            if (group.isEmpty()) group = Title.str(bucket, "group");
            for (int j = 0; j < members.length(); j++) {
                JSONObject o = members.optJSONObject(j);
                if (o == null) continue;
                Standing s = new Standing();
                s.group = group;
                s.rank = o.optInt("rank", 0);
                s.name = Title.str(o, "localTeamName");
                if (s.name.isEmpty()) s.name = Title.str(o, "teamName");
                s.abbreviation = Title.str(o, "abbreviation");
                // Image keys are passed to Title.imageUrl in the order avator, avatar, iconUrl.
                s.icon = Title.imageUrl(o, "avator", "avatar", "iconUrl");
                s.played = o.optInt("played", 0);
                s.won = o.optInt("won", 0);
                s.drawn = o.optInt("drawn", 0);
                // Losses are read from the key losts.
                s.lost = o.optInt("losts", 0);
                s.goalsFor = o.optInt("goalsFor", 0);
                s.goalsAgainst = o.optInt("goalsAgainst", 0);
                s.goalDifference = o.optInt("goalDifference", 0);
                s.points = o.optInt("points", 0);
                out.add(s);
            }
        }
        return out;
    }

    // Values below 1e11 are taken as seconds and converted to milliseconds.
    private static long epochMillis(long value) {
        // 1,700,000,000 becomes 1,700,000,000,000, while a value already in milliseconds passes
        // through unchanged; 0 and negative values are also returned unchanged.
        return value > 0 && value < 100_000_000_000L ? value * 1000L : value;
    }


    /**
     * Builds browser-like JSON request headers with Origin and Referer set to SITE; Authorization
     * is added only for a non-empty token, which is how sportGet's third attempt goes out without
     * one, and LinkedHashMap keeps insertion order.
     */
    private static Map<String, String> apiHeaders(String token) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "application/json");
        h.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        h.put("Origin", SITE);
        h.put("Referer", SITE + "/");
        h.put("User-Agent",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");
        h.put("X-Client-Info", "{\"timezone\":\"Africa/Nairobi\"}");
        h.put("X-Request-Lang", "en");
        if (token != null && !token.isEmpty()) h.put("Authorization", "Bearer " + token);
        return h;
    }

    /**
     * Page headers for SITE; the token travels as a token cookie instead of a bearer header, and a
     * null or empty token means no cookie.
     */
    private static Map<String, String> htmlHeaders(String token) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        h.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        h.put("User-Agent",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");
        h.put("Referer", SITE + "/");
        if (token != null && !token.isEmpty()) h.put("Cookie", "token=" + token);
        return h;
    }

    // Reuses the cached site token until five minutes before expiry, then reads a fresh one from the home page cookie.
    private static synchronized String goalnivoToken(MovieBox.Handle cancel) throws IOException {
        // Five minutes is 300,000 ms; with an empty cache, or a token inside that margin, a new
        // home page request is made.
        if (!gnToken.isEmpty() && System.currentTimeMillis() < gnExpiry - 5 * 60 * 1000L) return gnToken;
        MovieBox.Resp resp = MovieBox.send(cancel, MovieBox.rb(SITE + "/", htmlHeaders(null)).get().build(), 1);
        // Each Set-Cookie value is cut at its first semicolon, so token=abc; Path=/ gives the name
        // token and the value abc; the last token cookie in the response wins.
        for (String set : resp.headers.values("set-cookie")) {
            String pair = set.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0 && "token".equals(pair.substring(0, eq).trim())) {
                gnToken = pair.substring(eq + 1).trim();
                gnExpiry = MovieBox.jwtExpiry(gnToken);
            }
        }
        // If the page sets no token cookie the cached value is returned unchanged, which may be
        // empty or stale; sportGet treats an empty one as a reason to try the next token.
        return gnToken;
    }

    // Tries the site token, then the app token, then no token at all.
    private static JSONObject sportGet(MovieBox.Handle cancel, String path, Map<String, String> params)
            throws IOException {
        // Keeps the most recent failure so the final throw reports why the last attempt failed.
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            String token;
            try {
                // Attempt 0 uses the cached site token, attempt 1 uses MovieBox.ensureToken with
                // false, and attempt 2 uses the empty string.
                token = attempt == 0 ? goalnivoToken(cancel)
                        : attempt == 1 ? MovieBox.ensureToken(cancel, false) : "";
            } catch (IOException e) {
                last = e;
                // A failure caused by cancellation is rethrown at once instead of moving on to the
                // next token.
                if (cancel.cancelled) throw e;
                continue;
            }
            // An empty token on the first two attempts skips the request entirely; only the last
            // attempt is sent without authorization.
            if (token.isEmpty() && attempt < 2) continue;
            try {
                MovieBox.Resp resp = MovieBox.send(cancel,
                        MovieBox.rb(MovieBox.url(API, BFF + path, params), apiHeaders(token)).get().build(), 2);
                // A refusal moves on to the next token; any other status goes to parseJson and
                // unwrap, which decide whether it is an error.
                if (resp.code == 401 || resp.code == 403) {
                    last = new MovieBox.ApiException("Sports service refused the request (HTTP "
                            + resp.code + ").", resp.code);
                    continue;
                }
                return MovieBox.unwrap(MovieBox.parseJson(resp, "Football"), "Football");
            } catch (IOException e) {
                last = e;
                if (cancel.cancelled) throw e;
            }
        }
        // Reached only after all three attempts have failed or been skipped.
        throw last != null ? last : new IOException("Request failed");
    }


    /**
     * Lists football league tabs; names fall back from localName to name and finally to All, so no
     * league has an empty name.
     */
    public static MovieBox.Handle leagues(MovieBox.Callback<List<League>> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/league-tab",
                    MovieBox.params("sportType", "football"));
            List<League> out = new ArrayList<>();
            JSONArray a = data.optJSONArray("list");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                League l = new League();
                l.id = Title.str(o, "id");
                l.name = Title.str(o, "localName");
                if (l.name.isEmpty()) l.name = Title.str(o, "name");
                if (l.name.isEmpty()) l.name = "All";
                out.add(l);
            }
            return out;
        }, cb);
    }

    /**
     * Sends start and end as given, in the caller's units, and returns matches grouped by league;
     * groups without valid matches are left out, and an empty league name is taken from the
     * group's first match.
     */
    public static MovieBox.Handle dayMatches(final long start, final long end, MovieBox.Callback<List<Group>> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-list-v3", MovieBox.params(
                    "status", "0", "matchType", "football",
                    "startTime", String.valueOf(start), "endTime", String.valueOf(end)));
            List<Group> out = new ArrayList<>();
            JSONArray a = data.optJSONArray("list");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Group g = new Group();
                g.league = Title.str(o, "league");
                g.matches = parseMatches(o.optJSONArray("matchList"));
                if (g.league.isEmpty() && !g.matches.isEmpty()) g.league = g.matches.get(0).league;
                if (!g.matches.isEmpty()) out.add(g);
            }
            return out;
        }, cb);
    }

    /**
     * page and pageSize go to the server unchecked; hasMore tells the caller whether to ask for
     * the next page.
     */
    public static MovieBox.Handle leagueMatches(final String leagueId, final int page, final int pageSize,
                                                MovieBox.Callback<MatchPage> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-list-web", MovieBox.params(
                    "leagueId", leagueId, "pageSize", String.valueOf(pageSize),
                    "page", String.valueOf(page)));
            MatchPage out = new MatchPage();
            out.hasMore = data.optBoolean("hasMore", false);
            out.list = parseMatches(data.optJSONArray("list"));
            return out;
        }, cb);
    }

    /**
     * Builds the landing data from the aggregate endpoint, then appends banner clips; HashSet.add
     * returning false detects ids already among the highlights, so existing highlights keep their
     * order ahead of new banner ones.
     */
    public static MovieBox.Handle home(MovieBox.Callback<Aggregate> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/sport/aggregate-v2",
                    MovieBox.params("sportType", "football"));
            Aggregate out = new Aggregate();
            out.highlights = parseClips(data.optJSONArray("highlightList"));
            out.replays = parseClips(data.optJSONArray("replayList"));
            out.matches = parseMatches(data.optJSONArray("latestMatchList"));
            // Banner clips are optional extras; failures other than cancellation are ignored.
            try {
                JSONObject banner = sportGet(cancel, "/sport/highlight-banner",
                        MovieBox.params("sportType", "football"));
                Set<String> seen = new HashSet<>();
                for (Clip c : out.highlights) seen.add(c.id);
                for (Clip c : parseClips(banner.optJSONArray("bannerList")))
                    if (seen.add(c.id)) out.highlights.add(c);
            } catch (IOException e) {
                if (cancel.cancelled) throw e;
            }
            return out;
        }, cb);
    }

    /**
     * A response without a match object is reported as an ApiException with code 404 rather than
     * returned as an empty Match.
     */
    public static MovieBox.Handle matchDetail(final String matchId, MovieBox.Callback<Match> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/sport/detail-web", MovieBox.params(
                    "matchId", matchId, "notWithNews", "true", "withMarketOdds", "false"));
            JSONObject m = data.optJSONObject("match");
            if (m == null) throw new MovieBox.ApiException("Match not found.", 404);
            return parseMatch(m);
        }, cb);
    }

    /**
     * Returns events deduplicated by parseEvents, in first-seen order.
     */
    public static MovieBox.Handle matchEvents(final String matchId, MovieBox.Callback<List<Event>> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-events",
                    MovieBox.params("matchId", matchId));
            return parseEvents(data.optJSONArray("events"));
        }, cb);
    }

    /**
     * Periods with no stat items are left out.
     */
    public static MovieBox.Handle matchStats(final String matchId, MovieBox.Callback<List<StatPeriod>> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-stats",
                    MovieBox.params("matchId", matchId));
            List<StatPeriod> out = new ArrayList<>();
            JSONArray periods = data.optJSONArray("periods");
            if (periods != null) for (int i = 0; i < periods.length(); i++) {
                JSONObject o = periods.optJSONObject(i);
                if (o == null) continue;
                StatPeriod p = new StatPeriod();
                p.period = Title.str(o, "period");
                p.items = parseStats(o.optJSONArray("items"));
                if (!p.items.isEmpty()) out.add(p);
            }
            return out;
        }, cb);
    }

    /**
     * Pages the match flow 30 items at a time; a null or empty cursor is sent as 0 to request the
     * first page.
     */
    public static MovieBox.Handle matchFlow(final String matchId, final String lastSort,
                                            MovieBox.Callback<FlowPage> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-flow", MovieBox.params(
                    "id", matchId, "lastSort", lastSort == null || lastSort.isEmpty() ? "0" : lastSort,
                    "pageSize", "30"));
            FlowPage out = new FlowPage();
            out.hasMore = data.optBoolean("hasMore", false);
            // The server's cursor is copied even when every item on the page is filtered out
            // below, so paging can still go on.
            out.lastSort = Title.str(data, "lastSort");
            JSONArray a = data.optJSONArray("list");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                FlowItem f = new FlowItem();
                f.id = Title.str(o, "id");
                f.text = Title.str(o, "content");
                f.source = Title.str(o, "broadcastName");
                f.time = Title.str(o, "flowTime");
                // sort and createTime are read as strings; unparseable or empty values leave the
                // fields at 0.
                try { f.sort = Long.parseLong(Title.str(o, "sort")); } catch (NumberFormatException ignored) { }
                try { f.createdAt = Long.parseLong(Title.str(o, "createTime")); } catch (NumberFormatException ignored) { }
                // Items with no text are dropped.
                if (!f.text.isEmpty()) out.list.add(f);
            }
            return out;
        }, cb);
    }

    /**
     * Missing home or away objects give empty teams, so both sides are always non-null.
     */
    public static MovieBox.Handle matchLineup(final String matchId, MovieBox.Callback<Lineup> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-lineup", MovieBox.params("matchId", matchId));
            Lineup out = new Lineup();
            out.status = Title.str(data, "status");
            out.home = parseLineupTeam(data.optJSONObject("home"));
            out.away = parseLineupTeam(data.optJSONObject("away"));
            return out;
        }, cb);
    }

    /**
     * Returns only the non-empty sections kept by parseH2H.
     */
    public static MovieBox.Handle matchH2H(final String matchId, MovieBox.Callback<List<H2HSection>> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/match-h2h", MovieBox.params("matchId", matchId));
            return parseH2H(data.optJSONArray("items"));
        }, cb);
    }

    /**
     * Returns one flat list of rows across all groups, each row tagged with its group name.
     */
    public static MovieBox.Handle leagueStandings(final String leagueId, MovieBox.Callback<List<Standing>> cb) {
        return MovieBox.async(cancel -> {
            JSONObject data = sportGet(cancel, "/live/league-ranking-list",
                    MovieBox.params("leagueId", leagueId));
            return parseStandings(data.optJSONArray("rankingList"));
        }, cb);
    }


    /**
     * Protocol-relative links get https, root-relative paths get SITE in front, and anything else
     * is returned as is; /img/a.png becomes SITE followed by /img/a.png, and null or empty input
     * gives an empty string.
     */
    private static String absolute(String u) {
        if (u == null || u.isEmpty()) return "";
        if (u.startsWith("//")) return "https:" + u;
        return u.startsWith("/") ? SITE + u : u;
    }

    /**
     * Non-2xx statuses become an ApiException carrying the code; a 2xx response returns its body
     * text.
     */
    private static String fetchHtml(MovieBox.Handle cancel, String url, String cookieToken) throws IOException {
        MovieBox.Resp resp = MovieBox.send(cancel, MovieBox.rb(url, htmlHeaders(cookieToken)).get().build(), 2);
        if (resp.code < 200 || resp.code >= 300)
            throw new MovieBox.ApiException("News failed to load (HTTP " + resp.code + ").", resp.code);
        return resp.body;
    }

    // Concatenates the string payloads pushed into the Next.js flight stream.
    private static String extractFlight(String html) {
        // Each push call whose first element is 1 is expected to be followed by the string chunk
        // read below.
        final String marker = "self.__next_f.push([1,";
        StringBuilder stream = new StringBuilder();
        int from = 0;
        while (true) {
            int at = html.indexOf(marker, from);
            if (at < 0) break;
            int p = at + marker.length();
            while (p < html.length() && Character.isWhitespace(html.charAt(p))) p++;
            // A push whose payload is not a quoted string is skipped; from moves past the marker,
            // so the search keeps advancing.
            if (p >= html.length() || html.charAt(p) != '"') { from = p; continue; }
            int start = p++;
            boolean escaped = false;
            // Finds the closing quote while honouring backslash escapes, so an escaped quote
            // inside the chunk does not end it.
            while (p < html.length()) {
                char c = html.charAt(p);
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') break;
                p++;
            }
            // An unterminated string ends the scan and keeps the chunks gathered so far.
            if (p >= html.length()) break;
            try {
                // JSONTokener decodes the quoted literal, turning escapes back into characters
                // before the chunk is appended; chunks it cannot decode are dropped.
                Object v = new JSONTokener(html.substring(start, p + 1)).nextValue();
                if (v instanceof String) stream.append(v);
            } catch (JSONException ignored) { }
            from = p + 1;
        }
        return stream.toString();
    }

    // Returns the JSON object or array starting at start, up to its matching closing bracket, or null.
    private static String sliceBalanced(String s, int start) {
        // Precondition: start points at { or [; only that bracket kind is counted, and the other
        // kind is ignored.
        char open = s.charAt(start), close = open == '{' ? '}' : ']';
        boolean inStr = false, esc = false;
        int depth = 0;
        for (int p = start; p < s.length(); p++) {
            char c = s.charAt(p);
            // Brackets inside string literals are not counted, so from [1,"]",[2]]x the result is
            // [1,"]",[2]].
            if (inStr) {
                if (esc) esc = false;
                else if (c == '\\') esc = true;
                else if (c == '"') inStr = false;
            } else if (c == '"') inStr = true;
            else if (c == open) depth++;
            else if (c == close && --depth == 0) return s.substring(start, p + 1);
        }
        // Null means the brackets never balanced before the end of s.
        return null;
    }

    /**
     * Finds the first occurrence of the quoted key followed by a colon and parses the first
     * bracketed array after it; null when the key, the bracket or the balanced end is missing, or
     * when the slice is not valid JSON.
     */
    private static JSONArray grabArray(String stream, String key) {
        int k = stream.indexOf("\"" + key + "\":");
        if (k < 0) return null;
        int open = stream.indexOf('[', k);
        if (open < 0) return null;
        String raw = sliceBalanced(stream, open);
        if (raw == null) return null;
        try { return new JSONArray(raw); } catch (JSONException e) { return null; }
    }

    /**
     * The first fetch sends whatever token is cached, possibly none; only when that page yields no
     * items is it fetched again with a token from goalnivoToken, which may first request the home
     * page.
     */
    public static MovieBox.Handle news(MovieBox.Callback<List<NewsItem>> cb) {
        return MovieBox.async(cancel -> {
            String html = fetchHtml(cancel, SITE + "/news", gnToken);
            List<NewsItem> out = parseNews(html);
            if (out.isEmpty()) out = parseNews(fetchHtml(cancel, SITE + "/news",
                    goalnivoToken(cancel)));
            return out;
        }, cb);
    }

    // Prefers the embedded flight data; falls back to scraping the rendered links.
    private static List<NewsItem> parseNews(String html) {
        List<NewsItem> out = new ArrayList<>();
        JSONArray items = grabArray(extractFlight(html), "initialItems");
        // Once the initialItems array is found, its items are returned even if none are usable;
        // HTML scraping runs only when the array is missing or unparseable.
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                NewsItem n = new NewsItem();
                n.id = Title.str(o, "id");
                n.href = Title.str(o, "href");
                n.title = Title.str(o, "title");
                n.summary = Title.str(o, "summary");
                n.coverUrl = absolute(Title.str(o, "coverUrl"));
                n.createdAt = o.optLong("createdAt", 0);
                n.reads = o.optInt("reads", 0);
                // Items need both a title and a link to be kept.
                if (!n.title.isEmpty() && !n.href.isEmpty()) out.add(n);
            }
            return out;
        }
        // Fallback: links to news paths inside tab panels; the id is the last path segment, the
        // title the first strong element, and links without a title are skipped.
        for (Element a : Jsoup.parse(html).select("section[role=tabpanel] a[href^=/news/]")) {
            NewsItem n = new NewsItem();
            n.href = a.attr("href");
            n.id = n.href.substring(n.href.lastIndexOf('/') + 1);
            Element strong = a.selectFirst("strong");
            n.title = strong != null ? strong.text().trim() : "";
            Element img = a.selectFirst("img");
            n.coverUrl = img != null ? absolute(img.attr("src")) : "";
            if (!n.title.isEmpty()) out.add(n);
        }
        return out;
    }

    /**
     * href values starting with http are fetched as given, and others are appended to SITE; the
     * cached token, possibly empty, is sent as a cookie.
     */
    public static MovieBox.Handle article(final String href, MovieBox.Callback<Article> cb) {
        return MovieBox.async(cancel -> {
            String url = href.startsWith("http") ? href : SITE + href;
            return parseArticle(fetchHtml(cancel, url, gnToken));
        }, cb);
    }

    /**
     * Matches a three-letter month, the day, a four-digit year and a 12-hour time with AM or PM,
     * separated by commas and single spaces, which parseArticle ensures by collapsing whitespace
     * first.
     */
    private static final Pattern PUBLISHED = Pattern.compile(
            "([A-Z][a-z]{2} \\d{1,2}, \\d{4}, \\d{1,2}:\\d{2} [AP]M)");
    /**
     * Takes the shortest text after By up to a comma, a middle dot or the end of the meta line.
     */
    private static final Pattern AUTHOR = Pattern.compile("By\\s+(.+?)(?:,|\\u00b7|$)");
    /**
     * Captures a number with optional thousands commas before Reads, in any letter case, so 12,345
     * reads gives 12,345.
     */
    private static final Pattern READS = Pattern.compile("(\\d[\\d,]*)\\s*Reads", Pattern.CASE_INSENSITIVE);

    /**
     * Reads the article from fixed Jsoup selectors; any element that is not found leaves its field
     * empty or zero instead of failing.
     */
    private static Article parseArticle(String html) {
        Document doc = Jsoup.parse(html);
        Article out = new Article();
        Element h1 = doc.selectFirst("article header h1");
        out.title = h1 != null ? h1.text().trim() : "";
        Element badge = doc.selectFirst("article header span");
        out.category = badge != null ? badge.text().trim() : "";
        Element meta = doc.selectFirst("article header p");
        // Runs of whitespace become single spaces so the patterns can match across line breaks in
        // the header.
        String metaText = meta == null ? "" : meta.text().replaceAll("\\s+", " ").trim();
        Matcher m = PUBLISHED.matcher(metaText);
        if (m.find()) out.publishedAt = m.group(1);
        m = AUTHOR.matcher(metaText);
        if (m.find()) out.author = m.group(1).trim();
        m = READS.matcher(metaText);
        // Commas are removed before parsing, so 12,345 becomes 12345; a value too large for int
        // leaves reads at 0.
        if (m.find()) try { out.reads = Integer.parseInt(m.group(1).replace(",", "")); }
                      catch (NumberFormatException ignored) { out.reads = 0; }

        Element hero = doc.selectFirst("article > div > img");
        if (hero != null) out.hero = absolute(hero.attr("src"));
        // When the article has no top image, the page's og:image meta tag is used.
        if (out.hero.isEmpty()) {
            Element og = doc.selectFirst("meta[property=og:image]");
            if (og != null) out.hero = absolute(og.attr("content"));
        }

        // Only direct children of the body container are read, in order; paragraphs must have text
        // after whitespace is collapsed and images a non-empty src, and other tags are ignored.
        Element body = doc.selectFirst("article div[class*=\"max-w-[690px]\"]");
        if (body != null) for (Element child : body.children()) {
            String tag = child.tagName().toLowerCase();
            if (tag.equals("p")) {
                String t = child.text().replaceAll("\\s+", " ").trim();
                if (t.isEmpty()) continue;
                Block b = new Block();
                b.text = t;
                // Paragraphs with the larger text class are flagged as lead.
                b.lead = child.className().contains("text-[19px]");
                out.body.add(b);
            } else if (tag.equals("img")) {
                Block b = new Block();
                b.image = true;
                b.src = absolute(child.attr("src"));
                if (!b.src.isEmpty()) out.body.add(b);
            }
        }

        // Each non-empty span in the tag row becomes one tag.
        for (Element tag : doc.select("article div.mt-6.flex.flex-wrap.gap-2 span")) {
            String t = tag.text().trim();
            if (!t.isEmpty()) out.tags.add(t);
        }
        // The first external nofollow link is taken as the source, with its text as the label.
        Element src = doc.selectFirst("article a[href^=http][rel*=nofollow]");
        if (src != null) { out.sourceUrl = src.attr("href"); out.sourceLabel = src.text().trim(); }
        return out;
    }
}
