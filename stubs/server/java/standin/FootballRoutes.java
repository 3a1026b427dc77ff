// Stand-in for the football API (h5-sport-api.aoneroom.com) and the football news site (goalnivo.com).
//
// Every answer is computed from the request, the data in football.json and the clock. The matches
// are laid out once around the server's start: today's kick off at the start plus their "min"
// offset, other days at a Nairobi local time; status, minute, score, events, stats, commentary,
// lineups, clips and tables then follow from now.
package standin;

import static standin.Http.fail;
import static standin.Http.obj;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

final class FootballRoutes {
    static final String API_HOST = "h5-sport-api.aoneroom.com";
    static final String SITE_HOST = "goalnivo.com";

    private static final String BFF = "/wefeed-h5api-bff/";
    private static final String HTML = "text/html; charset=utf-8";
    private static final ZoneId EAT = ZoneId.of("Africa/Nairobi");
    private static final long MIN = 60_000L;
    private static final long DAY = 86_400_000L;
    /** Real minutes after kickoff: first half ends, second half starts, match ends. */
    private static final double HT_START = 47;
    private static final double SH_START = 62;
    private static final double FT_AT = 112;
    private static final String[] STAT_CODES = {"possession", "shots", "shotsOnTarget", "corners", "fouls",
            "offsides", "passes", "passAccuracy", "yellowCards", "redCards"};

    // -- model -----------------------------------------------------------------------------------

    private static final class Team {
        String key, name, abbr, formation, color;
        int[] base;
        List<Player> starters = new ArrayList<>();
        List<Player> subs = new ArrayList<>();
    }

    private static final class Player {
        String name, pos;
        int number, x, y;
        boolean captain;
        Team team;
    }

    private static final class Ev {
        double e;
        String type, side, reason = "";
        Player p, rel;
        int hs, as;
    }

    private static final class Flow {
        double e;
        String text, time;
        long sort;
    }

    private static final class Fx {
        String id, league, round;
        Team home, away;
        boolean today, video, noXY;
        long ko;
        int ftH, ftA;
        List<Ev> events = new ArrayList<>();
        List<Flow> flow = new ArrayList<>();
        Map<Player, Double> onAt = new HashMap<>();
        Map<Player, Double> offAt = new HashMap<>();
        /** [stat code][home, away] full-time totals. */
        int[][] stat;
        /** Possession drift of each half. */
        int[] statDelta;
    }

    /** One match as seen at one instant. */
    private static final class St {
        Fx fx;
        double e;
        boolean upcoming, live, ended, halfTime;
        int hs, as;
    }

    /** Per-request values. */
    private static final class Req {
        long now;
        String base, cover;
        Map<String, String> q;
    }

    private final Tokens tokens;
    private final JSONArray leagueTab = new JSONArray();
    private final Map<String, JSONObject> leagues = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final List<Fx> fixtures = new ArrayList<>();
    private final Map<String, Fx> byId = new HashMap<>();
    private final JSONObject groupBase;
    private final JSONArray banners;
    private final JSONArray news;
    private final Map<String, JSONObject> newsById = new HashMap<>();

    FootballRoutes(Path dataDir, Tokens tokens) throws IOException {
        this.tokens = tokens;
        JSONObject d = Http.readObject(dataDir.resolve("football.json"));
        JSONArray ls = d.optJSONArray("leagues");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.optJSONObject(i);
            leagueTab.put(obj("id", l.optString("id"), "name", l.optString("name"),
                    "localName", l.optString("localName")));
            if (!"0".equals(l.optString("id"))) {
                leagues.put(l.optString("id"), l);
            }
        }
        JSONArray first = d.optJSONArray("firstNames");
        JSONArray last = d.optJSONArray("lastNames");
        JSONObject t = d.optJSONObject("teams");
        for (Iterator<String> it = t.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject o = t.optJSONObject(k);
            Team tm = new Team();
            tm.key = k;
            tm.name = o.optString("name");
            tm.abbr = o.optString("abbr");
            tm.formation = o.optString("formation");
            tm.color = o.optString("color");
            tm.base = ints(o.optJSONArray("base"));
            buildSquad(tm, first, last);
            teams.put(k, tm);
        }
        groupBase = d.optJSONObject("groupBase");
        banners = d.optJSONArray("banners");
        news = d.optJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            newsById.put(news.optJSONObject(i).optString("id"), news.optJSONObject(i));
        }
        long start = System.currentTimeMillis() / MIN * MIN;
        JSONArray pool = d.optJSONArray("commentary");
        JSONArray ms = d.optJSONArray("matches");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.optJSONObject(i);
            Fx f = new Fx();
            f.id = o.optString("id");
            f.league = o.optString("league");
            f.round = o.optString("round");
            f.home = teams.get(o.optString("home"));
            f.away = teams.get(o.optString("away"));
            int day = o.optInt("day");
            f.today = day == 0;
            f.ko = f.today ? start + o.optInt("min") * MIN
                    : LocalDate.ofInstant(Instant.ofEpochMilli(start), EAT).plusDays(day)
                    .atTime(LocalTime.parse(o.optString("time"))).atZone(EAT).toInstant().toEpochMilli();
            String[] ft = o.optString("ft").split("-");
            f.ftH = Integer.parseInt(ft[0].trim());
            f.ftA = Integer.parseInt(ft[1].trim());
            f.video = o.optBoolean("video");
            f.noXY = o.optBoolean("noXY");
            buildEvents(f, o.optString("red"));
            buildStats(f);
            buildFlow(f, pool);
            fixtures.add(f);
            byId.put(f.id, f);
        }
    }

    private static int[] ints(JSONArray a) {
        int[] out = new int[6];
        for (int i = 0; a != null && i < out.length; i++) {
            out[i] = a.optInt(i);
        }
        return out;
    }

    // -- generation (clock-free) -------------------------------------------------------------------

    static long seed(String s) {
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);
        }
        // splitmix64 finaliser, so that similar strings give unrelated Random sequences.
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }

    private static void buildSquad(Team t, JSONArray first, JSONArray last) {
        Random r = new Random(seed("squad:" + t.key));
        Set<String> used = new HashSet<>();
        List<Integer> numbers = new ArrayList<>();
        for (int n = 2; n <= 40; n++) {
            if (n != 13) {
                numbers.add(n);
            }
        }
        Collections.shuffle(numbers, r);
        int next = 0;
        String[] rows = t.formation.split("-");
        Player gk = player(t, r, first, last, used, "G", 1);
        gk.x = 50;
        gk.y = 6;
        t.starters.add(gk);
        for (int ri = 0; ri < rows.length; ri++) {
            int n = Integer.parseInt(rows[ri].trim());
            String pos = ri == 0 ? "D" : ri == rows.length - 1 ? "F" : "M";
            for (int j = 0; j < n; j++) {
                Player p = player(t, r, first, last, used, pos, numbers.get(next++));
                p.x = Math.round(100f * (j + 1) / (n + 1));
                p.y = rows.length == 1 ? 50 : 24 + Math.round(ri * 60f / (rows.length - 1));
                t.starters.add(p);
            }
        }
        t.starters.get(3 + r.nextInt(5)).captain = true;
        String bench = "GDDMMFF";
        for (int i = 0; i < bench.length(); i++) {
            t.subs.add(player(t, r, first, last, used, bench.substring(i, i + 1), i == 0 ? 13 : numbers.get(next++)));
        }
    }

    private static Player player(Team t, Random r, JSONArray first, JSONArray last, Set<String> used,
                                 String pos, int number) {
        String name;
        do {
            name = first.optString(r.nextInt(first.length())) + " " + last.optString(r.nextInt(last.length()));
        } while (!used.add(name));
        Player p = new Player();
        p.team = t;
        p.name = name;
        p.pos = pos;
        p.number = number;
        return p;
    }

    /** Real minutes after kickoff for a match minute (1..90) plus added time. */
    private static double clockE(int minute, int added, Random r) {
        double frac = 0.05 + r.nextDouble() * 0.9;
        return minute <= 45 ? (minute - 1) + added + frac : SH_START + (minute - 46) + added + frac;
    }

    /** Match-clock label for real minutes after kickoff: "23", "45+1", "HT", "90+3". */
    private static String minuteLabel(double e) {
        if (e < HT_START) {
            int m = (int) Math.floor(e) + 1;
            return m <= 45 ? String.valueOf(m) : "45+" + (m - 45);
        }
        if (e < SH_START) {
            return "HT";
        }
        int m = 46 + (int) Math.floor(e - SH_START);
        return m <= 90 ? String.valueOf(m) : "90+" + (m - 90);
    }

    private static boolean onPitch(Fx f, Player p, double e) {
        Double on = f.onAt.get(p);
        Double off = f.offAt.get(p);
        if (!p.team.starters.contains(p) && (on == null || on > e)) {
            return false;
        }
        return off == null || off > e;
    }

    private static List<Player> outfieldOn(Fx f, Team t, double e) {
        List<Player> out = new ArrayList<>();
        for (List<Player> ps : List.of(t.starters, t.subs)) {
            for (Player p : ps) {
                if (!"G".equals(p.pos) && onPitch(f, p, e)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** A player picked at random, forwards six times and midfielders three times as often as defenders. */
    private static Player weighted(List<Player> ps, Random r, Player not) {
        int total = 0;
        for (Player p : ps) {
            if (p != not) {
                total += weight(p);
            }
        }
        int k = r.nextInt(Math.max(1, total));
        for (Player p : ps) {
            if (p == not) {
                continue;
            }
            k -= weight(p);
            if (k < 0) {
                return p;
            }
        }
        return ps.get(0);
    }

    private static int weight(Player p) {
        return "F".equals(p.pos) ? 6 : "M".equals(p.pos) ? 3 : 1;
    }

    private static Team team(Fx f, String side) {
        return side.equals("home") ? f.home : f.away;
    }

    /** A red card for the side named by redSide, three substitutions a side, the goals of ft, a few bookings. */
    private static void buildEvents(Fx f, String redSide) {
        Random r = new Random(seed("events:" + f.id));
        List<Ev> evs = new ArrayList<>();
        Set<Player> booked = new HashSet<>();
        Player sentOff = null;
        if (!redSide.isEmpty()) {
            sentOff = team(f, redSide).starters.get(1 + r.nextInt(8));
            evs.add(ev(clockE(18 + r.nextInt(20), 0, r), "YellowCard", redSide, sentOff, null));
            Ev red = ev(clockE(55 + r.nextInt(18), 0, r), "RedCard", redSide, sentOff, null);
            evs.add(red);
            booked.add(sentOff);
            f.offAt.put(sentOff, red.e);
        }
        for (String side : new String[]{"home", "away"}) {
            Team t = team(f, side);
            List<Integer> mins = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                mins.add(56 + r.nextInt(31));
            }
            Collections.sort(mins);
            int bench = 1;
            for (int m : mins) {
                double e = clockE(m, 0, r);
                List<Player> cands = new ArrayList<>();
                for (Player p : t.starters) {
                    if (!"G".equals(p.pos) && p != sentOff && onPitch(f, p, e)) {
                        cands.add(p);
                    }
                }
                if (cands.isEmpty() || bench >= t.subs.size()) {
                    break;
                }
                Player out = cands.get(r.nextInt(cands.size()));
                Player in = t.subs.get(bench++);
                f.offAt.put(out, e);
                f.onAt.put(in, e);
                evs.add(ev(e, "Substitution", side, in, out));
            }
        }
        List<String> sides = new ArrayList<>();
        for (int i = 0; i < f.ftH + f.ftA; i++) {
            sides.add(i < f.ftH ? "home" : "away");
        }
        Collections.shuffle(sides, r);
        List<Double> times = new ArrayList<>();
        Set<Integer> usedMin = new HashSet<>();
        for (int i = 0; i < sides.size(); i++) {
            int m;
            do {
                m = 1 + r.nextInt(90);
            } while (!usedMin.add(m));
            int added = m == 45 ? r.nextInt(2) : m == 90 ? 1 + r.nextInt(3) : 0;
            times.add(clockE(m, added, r));
        }
        Collections.sort(times);
        for (int i = 0; i < sides.size(); i++) {
            double e = times.get(i);
            List<Player> on = outfieldOn(f, team(f, sides.get(i)), e);
            Player scorer = weighted(on, r, null);
            boolean pen = r.nextInt(7) == 0;
            Player assist = !pen && on.size() > 1 && r.nextInt(10) < 7 ? weighted(on, r, scorer) : null;
            Ev goal = ev(e, "Goal", sides.get(i), scorer, assist);
            goal.reason = pen ? "Penalty" : "";
            evs.add(goal);
        }
        for (String side : new String[]{"home", "away"}) {
            int n = r.nextInt(3);
            for (int i = 0; i < n; i++) {
                double e = clockE(8 + r.nextInt(81), 0, r);
                List<Player> on = outfieldOn(f, team(f, side), e);
                on.removeAll(booked);
                if (!on.isEmpty()) {
                    Player p = on.get(r.nextInt(on.size()));
                    booked.add(p);
                    evs.add(ev(e, "YellowCard", side, p, null));
                }
            }
        }
        evs.sort(Comparator.comparingDouble(x -> x.e));
        int hs = 0;
        int as = 0;
        for (Ev e : evs) {
            if ("Goal".equals(e.type) && "home".equals(e.side)) {
                hs++;
            } else if ("Goal".equals(e.type)) {
                as++;
            }
            e.hs = hs;
            e.as = as;
        }
        f.events = evs;
    }

    private static Ev ev(double e, String type, String side, Player p, Player rel) {
        Ev x = new Ev();
        x.e = e;
        x.type = type;
        x.side = side;
        x.p = p;
        x.rel = rel;
        return x;
    }

    private static void buildStats(Fx f) {
        Random r = new Random(seed("stats:" + f.id));
        int[][] s = new int[STAT_CODES.length][2];
        int poss = 38 + r.nextInt(25);
        s[0] = new int[]{poss, 100 - poss};
        for (int side = 0; side < 2; side++) {
            int onT = (side == 0 ? f.ftH : f.ftA) + 1 + r.nextInt(5);
            s[2][side] = onT;
            s[1][side] = onT + 3 + r.nextInt(9);
            s[3][side] = 2 + r.nextInt(8);
            s[4][side] = 7 + r.nextInt(10);
            s[5][side] = r.nextInt(5);
            s[6][side] = Math.round((side == 0 ? poss : 100 - poss) * (8.5f + r.nextFloat() * 2));
            s[7][side] = 74 + r.nextInt(17);
        }
        f.stat = s;
        f.statDelta = new int[]{r.nextInt(7) - 3, r.nextInt(7) - 3};
    }

    private static void buildFlow(Fx f, JSONArray pool) {
        Random r = new Random(seed("flow:" + f.id));
        List<Flow> out = new ArrayList<>();
        String h = f.home.name;
        String a = f.away.name;
        addFlow(out, -60, "", "Line-ups are in: " + h + " line up in a " + f.home.formation + ", "
                + a + " go with a " + f.away.formation + ".");
        addFlow(out, -8, "", "The players are out of the tunnel. Kick-off is moments away.");
        addFlow(out, 0.01, "1'", "Kick-off! " + h + " get us under way.");
        for (int m = 3; m <= 90; m += 3) {
            if (m >= 45 && m < 48) {
                continue;
            }
            double e = clockE(m, 0, r);
            Team t = r.nextBoolean() ? f.home : f.away;
            List<Player> on = outfieldOn(f, t, e);
            String line = pool.optString(r.nextInt(pool.length()));
            addFlow(out, e, minuteLabel(e) + "'", line.replace("{team}", t.name)
                    .replace("{player}", on.get(r.nextInt(on.size())).name));
        }
        int hs = 0;
        int as = 0;
        for (Ev e : f.events) {
            Team t = team(f, e.side);
            String time = minuteLabel(e.e) + "'";
            switch (e.type) {
                case "Goal":
                    addFlow(out, e.e, time, "GOAL! " + h + " " + e.hs + "-" + e.as + " " + a + ". " + e.p.name
                            + ("Penalty".equals(e.reason) ? " sends the keeper the wrong way from the spot."
                            : e.rel != null ? " finishes after a fine ball from " + e.rel.name + "."
                            : " scores for " + t.name + "."));
                    break;
                case "YellowCard":
                    addFlow(out, e.e, time, "Yellow card: " + e.p.name + " (" + t.name + ") is booked.");
                    break;
                case "RedCard":
                    addFlow(out, e.e, time, "Red card! " + e.p.name + " picks up a second booking and "
                            + t.name + " are down to ten men.");
                    break;
                default:
                    addFlow(out, e.e, time, "Substitution for " + t.name + ": " + e.p.name + " comes on for "
                            + e.rel.name + ".");
            }
            if (e.e < HT_START) {
                hs = e.hs;
                as = e.as;
            }
        }
        addFlow(out, HT_START, "HT", "Half-time: " + h + " " + hs + "-" + as + " " + a + ".");
        addFlow(out, SH_START + 0.01, "46'", "The second half is under way.");
        addFlow(out, FT_AT, "FT", "Full-time: " + h + " " + f.ftH + "-" + f.ftA + " " + a + ".");
        out.sort(Comparator.comparingDouble(x -> x.e));
        long prev = 0;
        for (Flow x : out) {
            x.sort = Math.max(Math.round((x.e + 180) * 600) * 10, prev + 1);
            prev = x.sort;
        }
        f.flow = out;
    }

    private static void addFlow(List<Flow> out, double e, String time, String text) {
        Flow x = new Flow();
        x.e = e;
        x.time = time;
        x.text = text;
        out.add(x);
    }

    // -- clock -----------------------------------------------------------------------------------

    private static St state(Fx f, long now) {
        St s = new St();
        s.fx = f;
        s.e = (now - f.ko) / (double) MIN;
        s.upcoming = s.e < 0;
        s.ended = s.e >= FT_AT;
        s.live = !s.upcoming && !s.ended;
        s.halfTime = s.live && s.e >= HT_START && s.e < SH_START;
        for (Ev e : f.events) {
            if (e.e <= s.e) {
                s.hs = e.hs;
                s.as = e.as;
            }
        }
        return s;
    }

    private static long end(Fx f) {
        return f.ko + Math.round(FT_AT * MIN);
    }

    private List<St> all(long now) {
        List<St> out = new ArrayList<>();
        for (Fx f : fixtures) {
            out.add(state(f, now));
        }
        return out;
    }

    // -- HTTP ------------------------------------------------------------------------------------

    /** Answers a request for the football API or the news site; false when no route matches. */
    boolean handle(HttpExchange ex, String host, String rest) throws IOException {
        if (!host.equals(API_HOST) && !host.equals(SITE_HOST)) {
            return false;
        }
        Http.requireGet(ex);
        Req q = new Req();
        q.now = System.currentTimeMillis();
        q.base = Http.base(ex);
        q.cover = q.base + "/media/cover1.png";
        q.q = Http.query(ex);
        if (host.equals(SITE_HOST)) {
            return site(ex, q, rest);
        }
        if (!rest.startsWith(BFF)) {
            return false;
        }
        // A request without a token is answered; a token must be the site's or the app's, unexpired.
        String token = Http.bearer(ex);
        if (token != null && !tokens.valid(token, "site") && !tokens.valid(token, "bff")) {
            throw fail(401, "token invalid or expired");
        }
        JSONObject data = switch (rest.substring(BFF.length())) {
            case "live/league-tab" -> obj("list", leagueTab);
            case "live/match-list-v3" -> matchListV3(q);
            case "live/match-list-web" -> matchListWeb(q);
            case "sport/aggregate-v2" -> obj("highlightList", clipList(q, true, 20),
                    "replayList", clipList(q, false, 20));
            case "sport/highlight-banner" -> banner(q);
            case "sport/detail-web" -> obj("match", matchJson(state(fx(q, "matchId"), q.now), q, true));
            case "live/match-events" -> events(q);
            case "live/match-stats" -> stats(q);
            case "live/match-flow" -> flow(q);
            case "live/match-lineup" -> lineup(q);
            case "live/match-h2h" -> h2h(q);
            case "live/league-ranking-list" -> ranking(q);
            default -> null;
        };
        if (data == null) {
            return false;
        }
        Http.envelope(ex, data);
        return true;
    }

    private Fx fx(Req q, String key) {
        Fx f = byId.get(q.q.getOrDefault(key, ""));
        if (f == null) {
            throw fail(404, "match not found");
        }
        return f;
    }

    private static long lng(Req q, String key) {
        try {
            return Long.parseLong(q.q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -- match lists and clips -------------------------------------------------------------------

    /** The matches of the time range, grouped by league. */
    private JSONObject matchListV3(Req q) {
        long start = lng(q, "startTime");
        long end = lng(q, "endTime");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONObject> l : leagues.entrySet()) {
            List<St> in = new ArrayList<>();
            for (Fx f : fixtures) {
                // Today's matches are listed for the range that holds now, the others by kickoff.
                long t = f.today ? q.now : f.ko;
                if (f.league.equals(l.getKey()) && t >= start && t <= end) {
                    in.add(state(f, q.now));
                }
            }
            in.sort(Comparator.comparingLong((St s) -> s.fx.ko).thenComparing(s -> s.fx.id));
            if (!in.isEmpty()) {
                list.put(obj("league", l.getValue().optString("name"), "matchList", matches(in, q)));
            }
        }
        return obj("list", list);
    }

    /** Live first, then upcoming soonest first, then ended most recent first. */
    private static final Comparator<St> LEAGUE_ORDER = (a, b) -> {
        int ra = a.live ? 0 : a.upcoming ? 1 : 2;
        int rb = b.live ? 0 : b.upcoming ? 1 : 2;
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        int c = ra == 2 ? Long.compare(b.fx.ko, a.fx.ko) : Long.compare(a.fx.ko, b.fx.ko);
        return c != 0 ? c : a.fx.id.compareTo(b.fx.id);
    };

    /** One league's matches, paged. */
    private JSONObject matchListWeb(Req q) {
        String leagueId = q.q.getOrDefault("leagueId", "");
        int page = Math.max(1, Http.intParam(q.q, "page", 1));
        int size = MovieRoutes.clamp(Http.intParam(q.q, "pageSize", 20), 1, 100);
        List<St> ms = new ArrayList<>();
        for (St s : all(q.now)) {
            if (leagueId.equals(s.fx.league)) {
                ms.add(s);
            }
        }
        ms.sort(LEAGUE_ORDER);
        return obj("list", matches(MovieRoutes.slice(ms, page, size), q), "hasMore", page * size < ms.size());
    }

    private JSONArray matches(List<St> sts, Req q) {
        JSONArray out = new JSONArray();
        for (St s : sts) {
            out.put(matchJson(s, q, false));
        }
        return out;
    }

    /** The clips of ended matches, newest first. */
    private JSONArray clipList(Req q, boolean highlights, int max) {
        List<JSONObject> cs = new ArrayList<>();
        for (St s : all(q.now)) {
            JSONObject c = clip(s, q, highlights);
            if (c != null) {
                cs.add(c);
            }
        }
        cs.sort((a, b) -> Long.compare(b.optLong("createTime"), a.optLong("createTime")));
        return new JSONArray(cs.subList(0, Math.min(max, cs.size())));
    }

    /** The three newest highlights, then the banner clips of the data. */
    private JSONObject banner(Req q) {
        JSONArray list = clipList(q, true, 3);
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = banners.optJSONObject(i);
            String file = b.optString("file");
            list.put(obj("id", b.optString("id"), "title", b.optString("title"),
                    "path", file.isEmpty() ? "" : q.base + "/media/" + file, "cover", q.cover,
                    "duration", b.optInt("duration"), "createTime", q.now / MIN * MIN - b.optInt("daysAgo") * DAY));
        }
        return obj("bannerList", list);
    }

    /** A match's highlights (25 minutes after the end) or replay (60 minutes after); null before. */
    private static JSONObject clip(St s, Req q, boolean highlight) {
        long created = end(s.fx) + (highlight ? 25 : 60) * MIN;
        if (!s.ended || created > q.now) {
            return null;
        }
        Fx f = s.fx;
        Random r = new Random(seed((highlight ? "hl:" : "rp:") + f.id));
        return obj("id", (highlight ? "hl-" : "rp-") + f.id,
                "title", highlight ? f.home.name + " " + f.ftH + "-" + f.ftA + " " + f.away.name + " | Highlights"
                        : "Full match replay: " + f.home.name + " vs " + f.away.name,
                "path", q.base + "/media/sample.mp4", "cover", q.cover,
                "duration", highlight ? 180 + r.nextInt(420) : 5700 + r.nextInt(900), "createTime", created);
    }

    private static String season(long ko) {
        ZonedDateTime z = Instant.ofEpochMilli(ko).atZone(EAT);
        int y = z.getMonthValue() >= 7 ? z.getYear() : z.getYear() - 1;
        return y + "/" + String.format(Locale.ROOT, "%02d", (y + 1) % 100);
    }

    private JSONObject matchJson(St s, Req q, boolean withClips) {
        Fx f = s.fx;
        boolean streams = f.video && !s.ended;
        String live = q.base + "/media/live.m3u8";
        JSONArray sources = new JSONArray();
        if (streams) {
            // Plain HLS, HLS wrapped in a player URL, HLS with stream options after '|', and a web
            // player that is no HLS.
            String referer = "|Referer=https://" + SITE_HOST + "/";
            sources.put(obj("title", "HD", "path", live));
            sources.put(obj("title", "", "path", q.base + "/" + API_HOST + "/embed/player?url="
                    + URLEncoder.encode(live + referer, StandardCharsets.UTF_8)));
            sources.put(obj("title", "SD", "path", live + referer + "&User-Agent=VistaFlix"));
            sources.put(obj("title", "Web player", "path", q.base + "/" + API_HOST + "/embed/" + f.id));
        }
        JSONObject highlight = withClips ? clip(s, q, true) : null;
        JSONObject replay = withClips ? clip(s, q, false) : null;
        String result = !s.ended ? ""
                : f.ftH > f.ftA ? f.home.name + " won " + f.ftH + "-" + f.ftA
                : f.ftA > f.ftH ? f.away.name + " won " + f.ftA + "-" + f.ftH : "Draw " + f.ftH + "-" + f.ftA;
        return obj("id", f.id, "status", s.upcoming ? "MatchNotStart" : s.ended ? "MatchEnded" : "MatchIng",
                "statusLive", s.live ? (s.halfTime ? "HalfTime" : "Living") : "",
                "playType", f.video ? "PlayTypeVideo" : "PlayTypeText", "playPath", streams ? live : "",
                "league", leagues.get(f.league).optString("name"), "leagueId", f.league, "matchRound", f.round,
                "season", season(f.ko), "matchResult", result, "startTime", f.ko, "endTime", end(f),
                "team1", teamJson(f.home, s, s.hs, q), "team2", teamJson(f.away, s, s.as, q),
                "playSource", sources,
                "highlights", highlight == null ? new JSONArray() : new JSONArray().put(highlight),
                "replay", replay == null ? new JSONArray() : new JSONArray().put(replay));
    }

    private static JSONObject teamJson(Team t, St s, int score, Req q) {
        return obj("name", t.name, "abbreviation", t.abbr, "avatar", q.cover,
                "score", s.upcoming ? "" : String.valueOf(score));
    }

    // -- match page ------------------------------------------------------------------------------

    private JSONObject events(Req q) {
        Fx f = fx(q, "matchId");
        St s = state(f, q.now);
        JSONArray a = new JSONArray();
        for (Ev e : f.events) {
            if (e.e <= s.e) {
                a.put(obj("eventType", e.type, "teamSide", e.side, "eventTime", minuteLabel(e.e),
                        "playerName", e.p.name, "relatedPlayerName", e.rel != null ? e.rel.name : "",
                        "reasonCode", e.reason, "homeScore", e.hs, "awayScore", e.as));
            }
        }
        return obj("events", a);
    }

    /** The whole match and each half so far. */
    private JSONObject stats(Req q) {
        Fx f = fx(q, "matchId");
        St s = state(f, q.now);
        JSONArray periods = new JSONArray();
        if (!s.upcoming) {
            double f1 = Math.min(1, s.e / HT_START);
            double f2 = Math.min(1, Math.max(0, (s.e - SH_START) / (FT_AT - SH_START)));
            int[][] p1 = periodStats(f, s, 0, f1);
            int[][] p2 = periodStats(f, s, 1, f2);
            int[][] all = new int[STAT_CODES.length][2];
            for (int i = 0; i < STAT_CODES.length; i++) {
                for (int k = 0; k < 2; k++) {
                    // Percentages are averaged over the time played, counts add up.
                    boolean percent = i == 0 || i == 7;
                    all[i][k] = !percent ? p1[i][k] + p2[i][k]
                            : f2 <= 0 ? p1[i][k] : (int) Math.round((p1[i][k] * f1 + p2[i][k] * f2) / (f1 + f2));
                }
            }
            all[0][1] = 100 - all[0][0];
            periods.put(periodJson("ALL", all));
            periods.put(periodJson("1ST", p1));
            if (f2 > 0) {
                periods.put(periodJson("2ND", p2));
            }
        }
        return obj("periods", periods);
    }

    /** One half's numbers, scaled by how much of it has been played. */
    private static int[][] periodStats(Fx f, St s, int half, double frac) {
        int[][] out = new int[STAT_CODES.length][2];
        int poss = Math.max(25, Math.min(75, f.stat[0][0] + f.statDelta[half]));
        out[0] = new int[]{poss, 100 - poss};
        for (int k = 0; k < 2; k++) {
            String side = k == 0 ? "home" : "away";
            int goals = 0;
            for (Ev e : f.events) {
                if (e.e > s.e || !side.equals(e.side) || (e.e < HT_START) != (half == 0)) {
                    continue;
                }
                if ("Goal".equals(e.type)) {
                    goals++;
                } else if ("YellowCard".equals(e.type)) {
                    out[8][k]++;
                } else if ("RedCard".equals(e.type)) {
                    out[9][k]++;
                }
            }
            for (int i = 1; i <= 6; i++) {
                out[i][k] = (int) Math.round(f.stat[i][k] * 0.5 * frac);
            }
            out[2][k] = Math.max(out[2][k], goals);
            out[1][k] = Math.max(out[1][k], out[2][k]);
            out[7][k] = Math.max(50, Math.min(97, f.stat[7][k] + (half == 0 ? 1 : -1) * f.statDelta[1 - half]));
        }
        return out;
    }

    private static JSONObject periodJson(String name, int[][] v) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < STAT_CODES.length; i++) {
            items.put(obj("statCode", STAT_CODES[i], "homeValue", String.valueOf(v[i][0]),
                    "awayValue", String.valueOf(v[i][1]), "unit", i == 0 || i == 7 ? "%" : ""));
        }
        return obj("period", name, "items", items);
    }

    /** Commentary up to now, newest first, in pages before the lastSort cursor. */
    private JSONObject flow(Req q) {
        Fx f = fx(q, "id");
        St s = state(f, q.now);
        long last = lng(q, "lastSort");
        List<Flow> shown = new ArrayList<>();
        for (Flow x : f.flow) {
            if (x.e <= s.e && (last <= 0 || x.sort < last)) {
                shown.add(0, x);
            }
        }
        int n = Math.min(MovieRoutes.clamp(Http.intParam(q.q, "pageSize", 30), 1, 100), shown.size());
        JSONArray list = new JSONArray();
        for (Flow x : shown.subList(0, n)) {
            list.put(obj("id", f.id + "-" + x.sort, "sort", x.sort, "content", x.text, "flowTime", x.time));
        }
        return obj("list", list, "hasMore", shown.size() > n,
                "lastSort", n > 0 ? String.valueOf(shown.get(n - 1).sort) : "");
    }

    private JSONObject lineup(Req q) {
        Fx f = fx(q, "matchId");
        // Confirmed from an hour before kickoff.
        return obj("status", state(f, q.now).e >= -60 ? "Confirmed" : "Predicted",
                "home", lineupTeam(f, f.home), "away", lineupTeam(f, f.away));
    }

    private static JSONObject lineupTeam(Fx f, Team t) {
        JSONArray starters = new JSONArray();
        JSONArray subs = new JSONArray();
        for (Player p : t.starters) {
            starters.put(lineupPlayer(f, p));
        }
        for (Player p : t.subs) {
            subs.put(lineupPlayer(f, p));
        }
        return obj("formation", t.formation, "color", t.color, "starters", starters, "substitutes", subs);
    }

    /** Spots on the pitch unless the match has none ("noXY"); then the app lays out the formation. */
    private static JSONObject lineupPlayer(Fx f, Player p) {
        JSONObject o = obj("name", p.name, "shirtNumber", String.valueOf(p.number), "captain", p.captain);
        if (!f.noXY) {
            Http.put(o, "x", p.x);
            Http.put(o, "y", p.y);
        }
        return o;
    }

    /** The ended meetings of the two teams in the data, and each team's last five ended matches. */
    private JSONObject h2h(Req q) {
        Fx f = fx(q, "matchId");
        List<St> meetings = ended(f, q.now, x -> x.home == f.home && x.away == f.away
                || x.home == f.away && x.away == f.home, Integer.MAX_VALUE);
        List<St> home = ended(f, q.now, x -> x.home == f.home || x.away == f.home, 5);
        List<St> away = ended(f, q.now, x -> x.home == f.away || x.away == f.away, 5);
        return obj("items", new JSONArray(List.of(section("h2h", meetings, f.home), section("home", home, f.home),
                section("away", away, f.away))));
    }

    /** Ended matches other than f that pass the test, latest first, at most max. */
    private List<St> ended(Fx f, long now, Predicate<Fx> test, int max) {
        List<St> out = new ArrayList<>();
        for (St s : all(now)) {
            if (s.fx != f && s.ended && test.test(s.fx)) {
                out.add(s);
            }
        }
        out.sort(Comparator.comparingLong((St s) -> s.fx.ko).reversed());
        return out.subList(0, Math.min(max, out.size()));
    }

    /** The matches grouped by league, each with its result for the team pov. */
    private JSONObject section(String scope, List<St> ms, Team pov) {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (St s : ms) {
            Fx m = s.fx;
            int mine = m.home == pov ? m.ftH : m.ftA;
            int theirs = m.home == pov ? m.ftA : m.ftH;
            groups.computeIfAbsent(leagues.get(m.league).optString("name"), k -> new JSONArray())
                    .put(obj("startTime", m.ko, "home", obj("name", m.home.name, "score", String.valueOf(m.ftH)),
                            "away", obj("name", m.away.name, "score", String.valueOf(m.ftA)),
                            "result", mine > theirs ? "W" : mine < theirs ? "L" : "D"));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> g : groups.entrySet()) {
            out.put(obj("stage", obj("name", g.getKey()), "matches", g.getValue()));
        }
        return obj("scope", scope, "groups", out);
    }

    /** The league's table (a table per group where it has groups): data base plus its ended matches. */
    private JSONObject ranking(Req q) {
        String id = q.q.getOrDefault("leagueId", "");
        JSONObject league = leagues.get(id);
        if (league == null) {
            throw fail(404, "league not found");
        }
        Map<String, List<String>> buckets = new LinkedHashMap<>();
        JSONObject groups = league.optJSONObject("groups");
        if (groups != null) {
            for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
                String k = it.next();
                List<String> members = new ArrayList<>();
                for (int i = 0; i < groups.optJSONArray(k).length(); i++) {
                    members.add(groups.optJSONArray(k).optString(i));
                }
                buckets.put("Group " + k, members);
            }
        } else {
            List<String> members = new ArrayList<>();
            for (Fx f : fixtures) {
                for (Team t : List.of(f.home, f.away)) {
                    if (f.league.equals(id) && !members.contains(t.key)) {
                        members.add(t.key);
                    }
                }
            }
            buckets.put("Regular Season", members);
        }
        JSONObject base = groupBase.optJSONObject(id);
        List<St> sts = all(q.now);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<String>> b : buckets.entrySet()) {
            // played, won, drawn, lost, goals for, goals against
            Map<String, int[]> rec = new LinkedHashMap<>();
            for (String k : b.getValue()) {
                rec.put(k, base != null ? ints(base.optJSONArray(k)) : teams.get(k).base.clone());
            }
            for (St s : sts) {
                int[] h = rec.get(s.fx.home.key);
                int[] a = rec.get(s.fx.away.key);
                if (s.ended && s.fx.league.equals(id) && h != null && a != null) {
                    record(h, s.fx.ftH, s.fx.ftA);
                    record(a, s.fx.ftA, s.fx.ftH);
                }
            }
            List<String> order = new ArrayList<>(rec.keySet());
            order.sort(Comparator.comparingInt((String k) -> -points(rec.get(k)))
                    .thenComparingInt(k -> rec.get(k)[5] - rec.get(k)[4])
                    .thenComparingInt(k -> -rec.get(k)[4])
                    .thenComparing(k -> teams.get(k).name));
            JSONArray members = new JSONArray();
            for (String k : order) {
                int[] v = rec.get(k);
                members.put(obj("rank", members.length() + 1, "teamName", teams.get(k).name, "avator", q.cover,
                        "played", v[0], "won", v[1], "drawn", v[2], "losts", v[3], "goalDifference", v[4] - v[5],
                        "points", points(v)));
            }
            list.put(obj("group", b.getKey(), "memberList", members));
        }
        return obj("rankingList", list);
    }

    private static void record(int[] r, int scored, int conceded) {
        r[0]++;
        r[scored > conceded ? 1 : scored == conceded ? 2 : 3]++;
        r[4] += scored;
        r[5] += conceded;
    }

    private static int points(int[] r) {
        return r[1] * 3 + r[2];
    }

    // -- news site -------------------------------------------------------------------------------

    private boolean site(HttpExchange ex, Req q, String rest) throws IOException {
        if (rest.equals("/")) {
            // The home page hands out the token that opens the news list.
            ex.getResponseHeaders().add("Set-Cookie", "token=" + tokens.issue("site") + "; Path=/; HttpOnly");
            Http.send(ex, 200, HTML, page("Football news", "", "<a href=\"/news\">Latest news</a>"));
            return true;
        }
        if (rest.equals("/news")) {
            Http.send(ex, 200, HTML, newsPage(q, tokens.valid(Http.cookie(ex, "token"), "site")));
            return true;
        }
        if (rest.startsWith("/news/")) {
            JSONObject n = newsById.get(rest.substring("/news/".length()));
            if (n == null) {
                throw Http.failText(404, "article not found");
            }
            Http.send(ex, 200, HTML, article(q, n));
            return true;
        }
        return false;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String head, String body) {
        return "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>" + html(title) + "</title>"
                + head + "</head><body>" + body + "</body></html>";
    }

    private static long created(Req q, JSONObject n) {
        return q.now / MIN * MIN - n.optLong("minutesAgo") * MIN;
    }

    /** The list rides in the Next.js flight stream; empty without a valid token. */
    private String newsPage(Req q, boolean signedIn) {
        JSONArray items = new JSONArray();
        for (int i = 0; signedIn && i < news.length(); i++) {
            JSONObject n = news.optJSONObject(i);
            items.put(obj("href", "/news/" + n.optString("id"), "title", n.optString("title"), "coverUrl", q.cover,
                    "createdAt", created(q, n), "reads", n.optInt("reads")));
        }
        String flight = "5:[\"$\",\"$L7\",null," + obj("initialItems", items) + "]\n";
        return page("Football news", "", "<main><h1>News</h1></main><script>self.__next_f.push([1,"
                + JSONObject.quote(flight) + "])</script>");
    }

    /** Header (category, title, byline), hero unless the data says none, paragraphs, tags, source. */
    private static String article(Req q, JSONObject n) {
        String title = html(n.optString("title"));
        String when = DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm a", Locale.US)
                .format(Instant.ofEpochMilli(created(q, n)).atZone(EAT));
        StringBuilder b = new StringBuilder("<article><header><span>").append(html(n.optString("category")))
                .append("</span><h1>").append(title).append("</h1><p>By ").append(html(n.optString("author")))
                .append(" \u00b7 <time>").append(when).append("</time> \u00b7 ")
                .append(String.format(Locale.US, "%,d", n.optInt("reads"))).append(" Reads</p></header>");
        if (n.optBoolean("hero", true)) {
            b.append("<div><img src=\"").append(q.cover).append("\" alt=\"\"></div>");
        }
        // The first paragraph is the lead; an image follows the second.
        b.append("<div class=\"px-4\"><div class=\"mx-auto max-w-[690px]\">");
        JSONArray body = n.optJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
            b.append("<p class=\"").append(i == 0 ? "text-[19px]" : "text-[17px]").append("\">")
                    .append(html(body.optString(i))).append("</p>");
            if (i == 1) {
                b.append("<img src=\"").append(q.cover).append("\" alt=\"\">");
            }
        }
        b.append("</div></div><div class=\"mt-6 flex flex-wrap gap-2\">");
        JSONArray tags = n.optJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            b.append("<span>").append(html(tags.optString(i))).append("</span>");
        }
        JSONObject src = n.optJSONObject("source");
        b.append("</div><p>Source: <a href=\"").append(html(src.optString("url"))).append("\" rel=\"nofollow\">")
                .append(html(src.optString("label"))).append("</a></p></article>");
        return page(n.optString("title"), "<meta property=\"og:image\" content=\"" + q.cover + "\">", b.toString());
    }
}
