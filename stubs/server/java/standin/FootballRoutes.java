// Part of the stand-in for the app's remote hosts: the football API (h5-sport-api.aoneroom.com) and the news site (goalnivo.com).
//
// Requests arrive as /<original host>/<original path>. Every answer is computed from the request,
// the data in football.json and the clock: today's matches kick off at a time anchor (the server's
// start, renewed every six hours) plus their "min" offset, other days at a Nairobi local time, so
// status, minute, score, events, stats, commentary, lineups, clips and tables all follow from now.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FootballRoutes implements HttpHandler {

    static final String API_HOST = "h5-sport-api.aoneroom.com";
    static final String SITE_HOST = "goalnivo.com";
    static final String BFF = "/wefeed-h5api-bff";
    static final ZoneId EAT = ZoneId.of("Africa/Nairobi");
    static final long MIN = 60_000L, DAY = 86_400_000L, ANCHOR_LIFE = 6 * 60 * MIN;
    /** Real minutes after kickoff: first half ends, second half starts, match ends. */
    static final double HT_START = 47, SH_START = 62, FT_AT = 112;
    static final String BROADCAST = "Match Centre";

    // ------------------------------------------------------------------ model

    static final class Team {
        String key, id, name, abbr, formation, color, localName;
        int[] base;
        List<Player> starters = new ArrayList<>(), subs = new ArrayList<>();
    }

    static final class Player {
        String id, name, pos;
        int number, x, y;
        boolean captain;
        Team team;
    }

    static final class Ev {
        double e;
        String type, side, reason = "";
        Player p, rel;
        int hs, as;
        boolean splitCopy;
    }

    static final class Flow {
        double e;
        String text, time;
        long sort;
    }

    static final class Fx {
        String id, league, round, time;
        Team home, away;
        int day, min, ftH, ftA;
        boolean video, noXY;
        List<Ev> events = new ArrayList<>();
        List<Flow> flow = new ArrayList<>();
        Map<String, Double> onAt = new HashMap<>(), offAt = new HashMap<>();
        int[][] stat; // [code][home, away] final totals
        int[] statDelta; // per-period possession drift
    }

    static final class League {
        String id, name, localName, abbr;
        Map<String, List<String>> groups = new LinkedHashMap<>();
    }

    /** One match as seen at one instant. */
    static final class St {
        Fx fx;
        long ko, end;
        double e;
        boolean upcoming, live, ended, halfTime;
        int hs, as;
    }

    /** Per-request values. */
    static final class Req {
        long now, anchor, todayStart;
        String base;
        Map<String, String> q;
    }

    static final String[] STAT_CODES = {"possession", "shots", "shotsOnTarget", "corners", "fouls",
            "offsides", "passes", "passAccuracy", "yellowCards", "redCards"};

    private final Map<String, League> leagues = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final List<Fx> fixtures = new ArrayList<>();
    private final Map<String, Fx> byId = new HashMap<>();
    private final JSONObject groupBase;
    private final JSONArray news;
    private final JSONArray leagueTab;
    private final AtomicLong anchor = new AtomicLong(floorMinute(System.currentTimeMillis()));
    private final byte[] secret = new byte[32];

    public FootballRoutes(Path dataDir) {
        JSONObject d = new JSONObject();
        try {
            // One main file; further football*.json files may add matches or news.
            List<Path> files = new ArrayList<>();
            try (var s = Files.list(dataDir)) {
                s.filter(p -> p.getFileName().toString().matches("football.*\\.json")).sorted().forEach(files::add);
            }
            if (files.isEmpty()) throw new IOException("no football*.json in " + dataDir);
            for (Path f : files) merge(d, new JSONObject(Files.readString(f, StandardCharsets.UTF_8)));
            new SecureRandom().nextBytes(secret);
            leagueTab = d.getJSONArray("leagues");
            for (int i = 0; i < leagueTab.length(); i++) {
                JSONObject o = leagueTab.getJSONObject(i);
                if ("0".equals(o.optString("id"))) continue;
                League l = new League();
                l.id = o.getString("id");
                l.name = o.optString("name");
                l.localName = o.optString("localName");
                l.abbr = o.optString("abbr");
                JSONObject g = o.optJSONObject("groups");
                if (g != null) for (var it = g.keys(); it.hasNext(); ) {
                    String k = it.next();
                    List<String> ms = new ArrayList<>();
                    JSONArray a = g.getJSONArray(k);
                    for (int j = 0; j < a.length(); j++) ms.add(a.getString(j));
                    l.groups.put(k, ms);
                }
                leagues.put(l.id, l);
            }
            JSONArray first = d.getJSONArray("firstNames"), last = d.getJSONArray("lastNames");
            JSONObject t = d.getJSONObject("teams");
            for (var it = t.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject o = t.getJSONObject(k);
                Team tm = new Team();
                tm.key = k;
                tm.id = o.getString("id");
                tm.name = o.getString("name");
                tm.abbr = o.getString("abbr");
                tm.formation = o.optString("formation", "4-4-2");
                tm.color = o.optString("color", "#FFFFFF");
                JSONArray b = o.optJSONArray("base");
                tm.base = new int[6];
                if (b != null) for (int i = 0; i < 6; i++) tm.base[i] = b.optInt(i);
                buildSquad(tm, first, last);
                teams.put(k, tm);
            }
            groupBase = d.optJSONObject("groupBase") != null ? d.getJSONObject("groupBase") : new JSONObject();
            news = d.optJSONArray("news") != null ? d.getJSONArray("news") : new JSONArray();
            JSONArray pool = d.getJSONArray("commentary");
            JSONArray ms = d.getJSONArray("matches");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject o = ms.getJSONObject(i);
                Fx f = new Fx();
                f.id = o.getString("id");
                f.league = o.getString("league");
                f.round = o.optString("round");
                f.day = o.optInt("day", 0);
                f.min = o.optInt("min", 0);
                f.time = o.optString("time", "19:00");
                f.home = teams.get(o.getString("home"));
                f.away = teams.get(o.getString("away"));
                if (f.home == null || f.away == null || !leagues.containsKey(f.league))
                    throw new IllegalStateException("match " + f.id + ": unknown team or league");
                String[] ft = o.optString("ft", "").split("-");
                Random r = new Random(seed("score:" + f.id));
                f.ftH = ft.length == 2 ? Integer.parseInt(ft[0].trim()) : r.nextInt(4);
                f.ftA = ft.length == 2 ? Integer.parseInt(ft[1].trim()) : r.nextInt(3);
                f.video = o.optBoolean("video", false);
                f.noXY = o.optBoolean("noXY", false);
                buildEvents(f, o.optString("red", ""));
                buildStats(f);
                buildFlow(f, pool);
                fixtures.add(f);
                byId.put(f.id, f);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("FootballRoutes: cannot load data from " + dataDir + ": " + e, e);
        }
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (var it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = from.get(k);
            Object old = into.opt(k);
            if (old instanceof JSONArray && v instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) v).length(); i++) ((JSONArray) old).put(((JSONArray) v).get(i));
            } else if (old instanceof JSONObject && v instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) v);
            } else into.put(k, v);
        }
    }

    // ------------------------------------------------------------------ generation (clock-free)

    static long seed(String s) {
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        // splitmix64 finaliser, so that similar strings give unrelated Random sequences.
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }

    private static void buildSquad(Team t, JSONArray first, JSONArray last) throws JSONException {
        Random r = new Random(seed("squad:" + t.key));
        Set<String> used = new HashSet<>();
        List<Integer> numbers = new ArrayList<>();
        for (int n = 2; n <= 40; n++) if (n != 13) numbers.add(n);
        Collections.shuffle(numbers, r);
        int ni = 0;
        String[] rowsTxt = t.formation.split("-");
        int[] rows = new int[rowsTxt.length];
        for (int i = 0; i < rows.length; i++) rows[i] = Integer.parseInt(rowsTxt[i].trim());
        List<Player> xi = new ArrayList<>();
        Player gk = player(t, r, first, last, used, "G", 1, 0);
        gk.x = 50; gk.y = 6;
        xi.add(gk);
        for (int ri = 0; ri < rows.length; ri++) {
            String pos = ri == 0 ? "D" : ri == rows.length - 1 ? "F" : "M";
            int y = rows.length == 1 ? 50 : 24 + Math.round(ri * 60f / (rows.length - 1));
            for (int j = 0; j < rows[ri]; j++) {
                Player p = player(t, r, first, last, used, pos, numbers.get(ni++), xi.size());
                p.x = Math.round(100f * (j + 1) / (rows[ri] + 1));
                p.y = y;
                xi.add(p);
            }
        }
        xi.get(3 + r.nextInt(5)).captain = true;
        t.starters = xi;
        String[] benchPos = {"G", "D", "D", "M", "M", "F", "F"};
        for (int i = 0; i < benchPos.length; i++)
            t.subs.add(player(t, r, first, last, used, benchPos[i], i == 0 ? 13 : numbers.get(ni++), 11 + i));
    }

    private static Player player(Team t, Random r, JSONArray first, JSONArray last, Set<String> used,
                                 String pos, int number, int idx) throws JSONException {
        String name;
        do {
            name = first.getString(r.nextInt(first.length())) + " " + last.getString(r.nextInt(last.length()));
        } while (!used.add(name));
        Player p = new Player();
        p.team = t;
        p.id = t.id + String.format(Locale.ROOT, "%02d", idx + 1);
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
    static String minuteLabel(double e) {
        if (e < 0) return "";
        if (e < HT_START) {
            int m = (int) Math.floor(e) + 1;
            return m <= 45 ? String.valueOf(m) : "45+" + (m - 45);
        }
        if (e < SH_START) return "HT";
        if (e < FT_AT) {
            int m = 46 + (int) Math.floor(e - SH_START);
            return m <= 90 ? String.valueOf(m) : "90+" + (m - 90);
        }
        return "FT";
    }

    private static boolean onPitch(Fx f, Player p, double e) {
        Double on = f.onAt.get(p.id), off = f.offAt.get(p.id);
        boolean starter = p.team.starters.contains(p);
        if (!starter && (on == null || on > e)) return false;
        return off == null || off > e;
    }

    private static List<Player> outfieldOn(Fx f, Team t, double e) {
        List<Player> out = new ArrayList<>();
        for (Player p : t.starters) if (!"G".equals(p.pos) && onPitch(f, p, e)) out.add(p);
        for (Player p : t.subs) if (!"G".equals(p.pos) && onPitch(f, p, e)) out.add(p);
        return out;
    }

    private static Player weighted(List<Player> ps, Random r, Player not) {
        int total = 0;
        for (Player p : ps) if (p != not) total += weight(p);
        int k = r.nextInt(Math.max(1, total));
        for (Player p : ps) {
            if (p == not) continue;
            k -= weight(p);
            if (k < 0) return p;
        }
        return ps.get(0);
    }

    private static int weight(Player p) { return "F".equals(p.pos) ? 6 : "M".equals(p.pos) ? 3 : 1; }

    private void buildEvents(Fx f, String redSide) {
        Random r = new Random(seed("events:" + f.id));
        List<Ev> evs = new ArrayList<>();
        Set<String> booked = new HashSet<>();
        Player sentOff = null;
        if (redSide.equals("home") || redSide.equals("away")) {
            Team t = redSide.equals("home") ? f.home : f.away;
            sentOff = t.starters.get(1 + r.nextInt(8));
            Ev y = ev(clockE(18 + r.nextInt(20), 0, r), "YellowCard", redSide, sentOff, null, "Foul");
            Ev red = ev(clockE(55 + r.nextInt(18), 0, r), "RedCard", redSide, sentOff, null, "SecondYellow");
            evs.add(y); evs.add(red);
            booked.add(sentOff.id);
            f.offAt.put(sentOff.id, red.e);
        }
        for (String side : new String[]{"home", "away"}) {
            Team t = side.equals("home") ? f.home : f.away;
            List<Integer> mins = new ArrayList<>();
            for (int i = 0; i < 3; i++) mins.add(56 + r.nextInt(31));
            Collections.sort(mins);
            int bench = 1;
            for (int i = 0; i < mins.size(); i++) {
                double e = clockE(mins.get(i), 0, r);
                List<Player> cands = new ArrayList<>();
                for (Player p : t.starters)
                    if (!"G".equals(p.pos) && p != sentOff && onPitch(f, p, e)) cands.add(p);
                if (cands.isEmpty() || bench >= t.subs.size()) break;
                Player out = cands.get(r.nextInt(cands.size()));
                Player in = t.subs.get(bench++);
                f.offAt.put(out.id, e);
                f.onAt.put(in.id, e);
                Ev s = ev(e, "Substitution", side, in, out, "Tactical");
                // The first substitution goes out twice, the first copy without the player going
                // off, as the service sometimes sends it; the app merges the two.
                s.splitCopy = i == 0;
                evs.add(s);
            }
        }
        List<String> sides = new ArrayList<>();
        for (int i = 0; i < f.ftH; i++) sides.add("home");
        for (int i = 0; i < f.ftA; i++) sides.add("away");
        Collections.shuffle(sides, r);
        List<Double> times = new ArrayList<>();
        Set<Integer> usedMin = new HashSet<>();
        for (int i = 0; i < sides.size(); i++) {
            int m;
            do { m = 1 + r.nextInt(90); } while (!usedMin.add(m));
            int added = m == 45 ? r.nextInt(2) : m == 90 ? 1 + r.nextInt(3) : 0;
            times.add(clockE(m, added, r));
        }
        Collections.sort(times);
        for (int i = 0; i < sides.size(); i++) {
            double e = times.get(i);
            String side = sides.get(i);
            Team t = side.equals("home") ? f.home : f.away;
            List<Player> on = outfieldOn(f, t, e);
            Player scorer = weighted(on, r, null);
            boolean pen = r.nextInt(7) == 0;
            Player assist = !pen && on.size() > 1 && r.nextInt(10) < 7 ? weighted(on, r, scorer) : null;
            evs.add(ev(e, "Goal", side, scorer, assist, pen ? "Penalty" : ""));
        }
        for (String side : new String[]{"home", "away"}) {
            Team t = side.equals("home") ? f.home : f.away;
            int n = r.nextInt(3);
            for (int i = 0; i < n; i++) {
                double e = clockE(8 + r.nextInt(81), 0, r);
                List<Player> on = outfieldOn(f, t, e);
                on.removeIf(p -> booked.contains(p.id));
                if (on.isEmpty()) continue;
                Player p = on.get(r.nextInt(on.size()));
                booked.add(p.id);
                evs.add(ev(e, "YellowCard", side, p, null, r.nextBoolean() ? "Foul" : "Dissent"));
            }
        }
        evs.sort(Comparator.comparingDouble(x -> x.e));
        int hs = 0, as = 0;
        for (Ev e : evs) {
            if ("Goal".equals(e.type)) { if ("home".equals(e.side)) hs++; else as++; }
            e.hs = hs; e.as = as;
        }
        f.events = evs;
    }

    private static Ev ev(double e, String type, String side, Player p, Player rel, String reason) {
        Ev x = new Ev();
        x.e = e; x.type = type; x.side = side; x.p = p; x.rel = rel; x.reason = reason;
        return x;
    }

    private void buildStats(Fx f) {
        Random r = new Random(seed("stats:" + f.id));
        int[][] s = new int[STAT_CODES.length][2];
        int poss = 38 + r.nextInt(25);
        s[0] = new int[]{poss, 100 - poss};
        for (int side = 0; side < 2; side++) {
            int goals = side == 0 ? f.ftH : f.ftA;
            int onT = goals + 1 + r.nextInt(5);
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

    private static String fill(String tpl, String team, String player) {
        return tpl.replace("{team}", team).replace("{player}", player);
    }

    private void buildFlow(Fx f, JSONArray pool) throws JSONException {
        Random r = new Random(seed("flow:" + f.id));
        List<Flow> out = new ArrayList<>();
        String H = f.home.name, A = f.away.name;
        addFlow(out, -60, "", "Line-ups are in: " + H + " line up in a " + f.home.formation + ", "
                + A + " go with a " + f.away.formation + ".");
        addFlow(out, -8, "", "The players are out of the tunnel. Kick-off is moments away.");
        addFlow(out, 0.01, "1'", "Kick-off! " + H + " get us under way.");
        for (int m = 3; m <= 90; m += 3) {
            if (m >= 45 && m < 48) continue;
            double e = clockE(m, 0, r);
            boolean home = r.nextBoolean();
            Team t = home ? f.home : f.away;
            List<Player> on = outfieldOn(f, t, e);
            String tpl = pool.getString(r.nextInt(pool.length()));
            addFlow(out, e, minuteLabel(e) + "'", fill(tpl, t.name, on.get(r.nextInt(on.size())).name));
        }
        int hs = 0, as = 0;
        for (Ev e : f.events) {
            Team t = "home".equals(e.side) ? f.home : f.away;
            String time = minuteLabel(e.e) + "'";
            switch (e.type) {
                case "Goal":
                    addFlow(out, e.e, time, "GOAL! " + H + " " + e.hs + "-" + e.as + " " + A + ". " + e.p.name
                            + ("Penalty".equals(e.reason) ? " sends the keeper the wrong way from the spot."
                            : e.rel != null ? " finishes after a fine ball from " + e.rel.name + "." : " scores for " + t.name + "."));
                    break;
                case "YellowCard":
                    addFlow(out, e.e, time, "Yellow card: " + e.p.name + " (" + t.name + ") is booked"
                            + ("Dissent".equals(e.reason) ? " for dissent." : " for a late challenge."));
                    break;
                case "RedCard":
                    addFlow(out, e.e, time, "Red card! " + e.p.name + " picks up a second booking and "
                            + t.name + " are down to ten men.");
                    break;
                default:
                    addFlow(out, e.e, time, "Substitution for " + t.name + ": " + e.p.name + " comes on for "
                            + e.rel.name + ".");
            }
        }
        for (Ev e : f.events) if (e.e < HT_START) { hs = e.hs; as = e.as; }
        addFlow(out, HT_START, "HT", "Half-time: " + H + " " + hs + "-" + as + " " + A + ".");
        addFlow(out, SH_START + 0.01, "46'", "The second half is under way.");
        addFlow(out, FT_AT, "FT", "Full-time: " + H + " " + f.ftH + "-" + f.ftA + " " + A + ".");
        out.sort(Comparator.comparingDouble(x -> x.e));
        long prev = 0;
        for (Flow x : out) {
            long s = Math.round((x.e + 180) * 600) * 10;
            x.sort = Math.max(s, prev + 1);
            prev = x.sort;
        }
        f.flow = out;
    }

    private static void addFlow(List<Flow> out, double e, String time, String text) {
        Flow x = new Flow();
        x.e = e; x.time = time; x.text = text;
        out.add(x);
    }

    // ------------------------------------------------------------------ clock

    static long floorMinute(long t) { return t - Math.floorMod(t, MIN); }

    static long dayStart(long now, int offset) {
        LocalDate d = Instant.ofEpochMilli(now).atZone(EAT).toLocalDate().plusDays(offset);
        return d.atStartOfDay(EAT).toInstant().toEpochMilli();
    }

    long kickoff(Fx f, Req q) {
        if (f.day == 0) return q.anchor + f.min * MIN;
        LocalTime lt;
        try { lt = LocalTime.parse(f.time); } catch (Exception e) { lt = LocalTime.of(19, 0); }
        return dayStart(q.now, f.day) + lt.toSecondOfDay() * 1000L;
    }

    St state(Fx f, Req q) {
        St s = new St();
        s.fx = f;
        s.ko = kickoff(f, q);
        s.end = s.ko + Math.round(FT_AT * MIN);
        s.e = (q.now - s.ko) / (double) MIN;
        s.upcoming = s.e < 0;
        s.ended = s.e >= FT_AT;
        s.live = !s.upcoming && !s.ended;
        s.halfTime = s.live && s.e >= HT_START && s.e < SH_START;
        for (Ev e : f.events) if (e.e <= s.e) { s.hs = e.hs; s.as = e.as; }
        return s;
    }

    List<St> all(Req q) {
        List<St> out = new ArrayList<>();
        for (Fx f : fixtures) out.add(state(f, q));
        return out;
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(ex, 405, "application/json; charset=utf-8", env(405, "Method not allowed", null).toString(), null);
                return;
            }
            Req q = new Req();
            q.now = System.currentTimeMillis();
            long a = anchor.get();
            if (q.now - a >= ANCHOR_LIFE || q.now < a - ANCHOR_LIFE) {
                anchor.compareAndSet(a, floorMinute(q.now));
            }
            q.anchor = anchor.get();
            q.todayStart = dayStart(q.now, 0);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            q.base = "http://" + host;
            q.q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/" + API_HOST + "/") || path.equals("/" + API_HOST)) {
                api(ex, q, path.substring(API_HOST.length() + 1));
            } else if (path.startsWith("/" + SITE_HOST + "/") || path.equals("/" + SITE_HOST)) {
                site(ex, q, path.substring(SITE_HOST.length() + 1));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found", null);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "application/json; charset=utf-8", env(500, "Internal error: " + e, null).toString(), null);
            } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body, List<String> cookies) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (cookies != null) for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static JSONObject env(int code, String message, Object data) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.put("message", message);
            o.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException ignored) { }
        return o;
    }

    private static void json(HttpExchange ex, int http, JSONObject body) throws IOException {
        send(ex, http, "application/json; charset=utf-8", body.toString(), null);
    }

    // ------------------------------------------------------------------ tokens

    private String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return b64(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    String issueToken(long now) {
        JSONObject p = new JSONObject();
        try {
            p.put("iss", "goalnivo");
            p.put("sub", "guest-" + Long.toHexString(new Random().nextLong() & 0xffffffffL));
            p.put("iat", now / 1000);
            p.put("exp", now / 1000 + 3600);
        } catch (JSONException ignored) { }
        String hp = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(p.toString().getBytes(StandardCharsets.UTF_8));
        return hp + "." + sign(hp);
    }

    /** A JWT-shaped token with an exp in the future; ours must also carry our signature. */
    boolean tokenValid(String tok, long now) {
        if (tok == null) return false;
        String[] parts = tok.trim().split("\\.");
        if (parts.length != 3) return false;
        try {
            JSONObject p = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            long exp = p.optLong("exp", 0);
            if (exp * 1000 <= now) return false;
            if ("goalnivo".equals(p.optString("iss"))) return sign(parts[0] + "." + parts[1]).equals(parts[2]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ sport API

    private void api(HttpExchange ex, Req q, String rest) throws IOException, JSONException {
        if (!rest.startsWith(BFF + "/")) { json(ex, 404, env(404, "Not found", null)); return; }
        String route = rest.substring(BFF.length() + 1);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && !auth.isEmpty()) {
            String tok = auth.startsWith("Bearer ") ? auth.substring(7) : auth;
            if (!tokenValid(tok, q.now)) { json(ex, 401, env(401, "Token invalid or expired", null)); return; }
        }
        JSONObject data;
        switch (route) {
            case "live/league-tab": data = leagueTab(q); break;
            case "live/match-list-v3": data = matchListV3(q); break;
            case "live/match-list-web": data = matchListWeb(q); break;
            case "sport/aggregate-v2": data = aggregate(q); break;
            case "sport/highlight-banner": data = banner(q); break;
            case "sport/detail-web": data = detail(q); break;
            case "live/match-events": data = events(q); break;
            case "live/match-stats": data = stats(q); break;
            case "live/match-flow": data = flow(q); break;
            case "live/match-lineup": data = lineup(q); break;
            case "live/match-h2h": data = h2h(q); break;
            case "live/league-ranking-list": data = ranking(q); break;
            default: json(ex, 404, env(404, "Unknown route " + route, null)); return;
        }
        json(ex, 200, data.has("__error") ? env(data.getInt("__error"), data.getString("message"), null)
                : env(0, "", data));
    }

    private static JSONObject err(int code, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("__error", code);
        o.put("message", message);
        return o;
    }

    private Fx fxParam(Req q, String key) {
        String id = q.q.get(key);
        return id == null ? null : byId.get(id.trim());
    }

    private static boolean football(Req q, String key) {
        String v = q.q.get(key);
        return v == null || v.isEmpty() || "football".equalsIgnoreCase(v) || "1".equals(v);
    }

    private JSONObject leagueTab(Req q) throws JSONException {
        JSONObject d = new JSONObject();
        JSONArray list = new JSONArray();
        if (football(q, "sportType")) for (int i = 0; i < leagueTab.length(); i++) {
            JSONObject o = leagueTab.getJSONObject(i);
            JSONObject l = new JSONObject();
            l.put("id", o.getString("id"));
            l.put("name", o.optString("name"));
            l.put("localName", o.optString("localName"));
            if (!"0".equals(o.getString("id"))) l.put("logo", q.base + "/media/cover1.png");
            list.put(l);
        }
        d.put("list", list);
        return d;
    }

    private boolean keywordMatch(St s, String kw) {
        if (kw == null || kw.trim().isEmpty()) return true;
        League l = leagues.get(s.fx.league);
        String hay = (l.name + " " + l.localName + " " + l.abbr + " " + s.fx.home.name + " " + s.fx.home.abbr + " "
                + s.fx.away.name + " " + s.fx.away.abbr + " " + s.fx.round).toLowerCase(Locale.ROOT);
        for (String w : kw.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    /** status: 0 or absent all, 1 live, 2 not started, 3 ended. */
    private static boolean statusMatch(St s, String status) {
        if (status == null || status.isEmpty() || "0".equals(status)) return true;
        switch (status) {
            case "1": return s.live;
            case "2": return s.upcoming;
            case "3": return s.ended;
            default: return true;
        }
    }

    private static long lng(Map<String, String> m, String k, long def) {
        try { return Long.parseLong(m.get(k).trim()); } catch (Exception e) { return def; }
    }

    private JSONObject matchListV3(Req q) throws JSONException {
        long start = lng(q.q, "startTime", q.todayStart);
        if (start > 0 && start < 100_000_000_000L) start *= 1000;
        long end = lng(q.q, "endTime", start + DAY - 1);
        if (end > 0 && end < 100_000_000_000L) end = end * 1000 + 999;
        if (end < start) return err(400, "endTime is before startTime");
        String leagueId = q.q.getOrDefault("leagueId", "0");
        Map<String, List<St>> groups = new LinkedHashMap<>();
        for (String id : leagues.keySet()) groups.put(id, new ArrayList<>());
        if (football(q, "matchType")) for (St s : all(q)) {
            // Today's matches are listed for the range that holds now, the others by kickoff.
            boolean inRange = s.fx.day == 0 ? (q.now >= start && q.now <= end) : (s.ko >= start && s.ko <= end);
            if (!inRange) continue;
            if (!leagueId.isEmpty() && !"0".equals(leagueId) && !leagueId.equals(s.fx.league)) continue;
            if (!statusMatch(s, q.q.get("status")) || !keywordMatch(s, q.q.get("keyword"))) continue;
            groups.get(s.fx.league).add(s);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<St>> g : groups.entrySet()) {
            if (g.getValue().isEmpty()) continue;
            g.getValue().sort(Comparator.comparingLong((St s) -> s.ko).thenComparing(s -> s.fx.id));
            JSONObject o = new JSONObject();
            League l = leagues.get(g.getKey());
            o.put("league", l.name);
            o.put("leagueId", l.id);
            JSONArray ms = new JSONArray();
            for (St s : g.getValue()) ms.put(matchJson(s, q, false));
            o.put("matchList", ms);
            list.put(o);
        }
        JSONObject d = new JSONObject();
        d.put("list", list);
        return d;
    }

    /** Live first, then upcoming soonest first, then ended most recent first. */
    private static final Comparator<St> LEAGUE_ORDER = (a, b) -> {
        int ra = a.live ? 0 : a.upcoming ? 1 : 2, rb = b.live ? 0 : b.upcoming ? 1 : 2;
        if (ra != rb) return Integer.compare(ra, rb);
        int c = ra == 2 ? Long.compare(b.ko, a.ko) : Long.compare(a.ko, b.ko);
        return c != 0 ? c : a.fx.id.compareTo(b.fx.id);
    };

    private JSONObject matchListWeb(Req q) throws JSONException {
        String leagueId = q.q.get("leagueId");
        if (leagueId == null || leagueId.isEmpty()) return err(400, "leagueId is required");
        if (!"0".equals(leagueId) && !leagues.containsKey(leagueId)) return err(404, "League not found");
        int page = (int) Math.max(1, lng(q.q, "page", 1));
        int size = (int) Math.min(100, Math.max(1, lng(q.q, "pageSize", 20)));
        List<St> ms = new ArrayList<>();
        for (St s : all(q))
            if (("0".equals(leagueId) || leagueId.equals(s.fx.league)) && keywordMatch(s, q.q.get("keyword"))
                    && statusMatch(s, q.q.get("status"))) ms.add(s);
        ms.sort(LEAGUE_ORDER);
        JSONArray list = new JSONArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(ms.size(), from + size); i++) list.put(matchJson(ms.get(i), q, false));
        JSONObject d = new JSONObject();
        d.put("list", list);
        d.put("page", page);
        d.put("pageSize", size);
        d.put("total", ms.size());
        d.put("hasMore", from + size < ms.size());
        return d;
    }

    private JSONObject aggregate(Req q) throws JSONException {
        JSONObject d = new JSONObject();
        List<St> sts = football(q, "sportType") ? all(q) : new ArrayList<>();
        d.put("highlightList", clipList(sts, q, true, 20));
        d.put("replayList", clipList(sts, q, false, 20));
        List<St> latest = new ArrayList<>();
        for (St s : sts) if (s.live) latest.add(s);
        List<St> up = new ArrayList<>(), done = new ArrayList<>();
        for (St s : sts) if (s.upcoming) up.add(s); else if (s.ended) done.add(s);
        up.sort(Comparator.comparingLong(s -> s.ko));
        done.sort(Comparator.comparingLong((St s) -> s.ko).reversed());
        latest.sort(Comparator.comparingLong(s -> s.ko));
        for (St s : up) if (latest.size() < 8) latest.add(s);
        for (St s : done) if (latest.size() < 10) latest.add(s);
        JSONArray ms = new JSONArray();
        for (St s : latest) ms.put(matchJson(s, q, false));
        d.put("latestMatchList", ms);
        return d;
    }

    private JSONArray clipList(List<St> sts, Req q, boolean highlights, int max) throws JSONException {
        List<JSONObject> cs = new ArrayList<>();
        for (St s : sts) {
            JSONObject c = clip(s, q, highlights);
            if (c != null) cs.add(c);
        }
        cs.sort((a, b) -> Long.compare(b.optLong("createTime"), a.optLong("createTime")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(max, cs.size()); i++) out.put(cs.get(i));
        return out;
    }

    private JSONObject banner(Req q) throws JSONException {
        JSONObject d = new JSONObject();
        JSONArray list = new JSONArray();
        if (football(q, "sportType")) {
            JSONArray top = clipList(all(q), q, true, 3);
            for (int i = 0; i < top.length(); i++) list.put(top.get(i));
            JSONObject g = new JSONObject();
            g.put("id", "bn-goals-of-the-week");
            g.put("title", "Goals of the week: the best strikes from every league");
            g.put("path", q.base + "/media/sample.mp4");
            g.put("cover", new JSONObject().put("url", q.base + "/media/cover1.png"));
            g.put("source", BROADCAST);
            g.put("matchId", "");
            g.put("duration", 412);
            g.put("size", 412L * 180_000);
            g.put("createTime", floorMinute(q.now) - 2 * DAY);
            list.put(g);
            JSONObject broken = new JSONObject();
            broken.put("id", "bn-coming-soon");
            broken.put("title", "Weekend preview (processing)");
            broken.put("path", "");
            broken.put("cover", q.base + "/media/cover1.png");
            list.put(broken);
        }
        d.put("bannerList", list);
        return d;
    }

    private JSONObject clip(St s, Req q, boolean highlight) throws JSONException {
        if (!s.ended) return null;
        long created = s.end + (highlight ? 25 : 60) * MIN;
        if (created > q.now) return null;
        Random r = new Random(seed((highlight ? "hl:" : "rp:") + s.fx.id));
        int dur = highlight ? 180 + r.nextInt(420) : 5700 + r.nextInt(900);
        JSONObject c = new JSONObject();
        c.put("id", (highlight ? "hl-" : "rp-") + s.fx.id);
        c.put("title", highlight
                ? s.fx.home.name + " " + s.fx.ftH + "-" + s.fx.ftA + " " + s.fx.away.name + " | Highlights"
                : "Full match replay: " + s.fx.home.name + " vs " + s.fx.away.name);
        c.put("path", q.base + "/media/sample.mp4");
        c.put("cover", q.base + "/media/cover1.png");
        c.put("source", BROADCAST);
        c.put("matchId", s.fx.id);
        c.put("duration", dur);
        c.put("size", (long) dur * (highlight ? 250_000L : 120_000L));
        c.put("createTime", created);
        return c;
    }

    private JSONObject teamJson(Team t, St s, boolean home, Req q) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        o.put("name", t.name);
        o.put("abbreviation", t.abbr);
        o.put("avatar", q.base + "/media/cover1.png");
        o.put("score", s.upcoming ? "" : String.valueOf(home ? s.hs : s.as));
        return o;
    }

    static String season(long ko) {
        ZonedDateTime z = Instant.ofEpochMilli(ko).atZone(EAT);
        int y = z.getMonthValue() >= 7 ? z.getYear() : z.getYear() - 1;
        return y + "/" + String.format(Locale.ROOT, "%02d", (y + 1) % 100);
    }

    private JSONObject matchJson(St s, Req q, boolean full) throws JSONException {
        Fx f = s.fx;
        League l = leagues.get(f.league);
        JSONObject o = new JSONObject();
        o.put("id", f.id);
        o.put("status", s.upcoming ? "MatchNotStart" : s.ended ? "MatchEnded" : "MatchIng");
        o.put("statusLive", s.live ? (s.halfTime ? "HalfTime" : "Living") : "");
        o.put("playType", f.video ? "PlayTypeVideo" : "PlayTypeText");
        boolean streams = f.video && !s.ended;
        o.put("playPath", streams ? q.base + "/media/live.m3u8" : "");
        o.put("league", l.name);
        o.put("leagueId", l.id);
        o.put("matchRound", f.round);
        o.put("season", season(s.ko));
        String result = "";
        if (s.ended) {
            result = f.ftH > f.ftA ? f.home.name + " won " + f.ftH + "-" + f.ftA
                    : f.ftA > f.ftH ? f.away.name + " won " + f.ftA + "-" + f.ftH : "Draw " + f.ftH + "-" + f.ftA;
        }
        o.put("matchResult", result);
        o.put("startTime", s.ko);
        o.put("endTime", s.end);
        o.put("team1", teamJson(f.home, s, true, q));
        o.put("team2", teamJson(f.away, s, false, q));
        JSONArray ps = new JSONArray();
        if (streams) {
            String live = q.base + "/media/live.m3u8";
            ps.put(new JSONObject().put("title", "HD").put("path", live));
            ps.put(new JSONObject().put("title", "")
                    .put("path", q.base + "/" + API_HOST + "/embed/player?url="
                            + URLEncoder.encode(live + "|Referer=https://" + SITE_HOST + "/", StandardCharsets.UTF_8)));
            ps.put(new JSONObject().put("title", "SD")
                    .put("path", live + "|Referer=https://" + SITE_HOST + "/&User-Agent=VistaFlix"));
            ps.put(new JSONObject().put("title", "Web player").put("path", q.base + "/" + API_HOST + "/embed/" + f.id));
        }
        o.put("playSource", ps);
        JSONArray hl = new JSONArray(), rp = new JSONArray();
        if (full) {
            JSONObject h = clip(s, q, true), r = clip(s, q, false);
            if (h != null) hl.put(h);
            if (r != null) rp.put(r);
        }
        o.put("highlights", hl);
        o.put("replay", rp);
        return o;
    }

    private JSONObject detail(Req q) throws JSONException {
        String id = q.q.get("matchId");
        if (id == null || id.isEmpty()) return err(400, "matchId is required");
        Fx f = byId.get(id);
        if (f == null) return err(404, "Match not found");
        JSONObject d = new JSONObject();
        d.put("match", matchJson(state(f, q), q, true));
        return d;
    }

    private JSONObject events(Req q) throws JSONException {
        Fx f = fxParam(q, "matchId");
        if (f == null) return err(404, "Match not found");
        St s = state(f, q);
        JSONArray a = new JSONArray();
        for (Ev e : f.events) {
            if (e.e > s.e) continue;
            if (e.splitCopy) a.put(evJson(e, false));
            a.put(evJson(e, true));
        }
        JSONObject d = new JSONObject();
        d.put("matchId", f.id);
        d.put("events", a);
        return d;
    }

    private JSONObject evJson(Ev e, boolean withRel) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("eventType", e.type);
        o.put("period", e.e < HT_START ? "FirstHalf" : "SecondHalf");
        o.put("teamSide", e.side);
        o.put("eventTime", minuteLabel(e.e));
        o.put("playerName", e.p.name);
        o.put("playerId", e.p.id);
        o.put("relatedPlayerName", withRel && e.rel != null ? e.rel.name : "");
        o.put("relatedPlayerId", withRel && e.rel != null ? e.rel.id : "");
        o.put("reasonCode", e.reason);
        o.put("homeScore", e.hs);
        o.put("awayScore", e.as);
        return o;
    }

    private JSONObject stats(Req q) throws JSONException {
        Fx f = fxParam(q, "matchId");
        if (f == null) return err(404, "Match not found");
        St s = state(f, q);
        JSONArray periods = new JSONArray();
        if (!s.upcoming) {
            double f1 = Math.min(1, Math.max(0, s.e / HT_START));
            double f2 = Math.min(1, Math.max(0, (s.e - SH_START) / (FT_AT - SH_START)));
            int[][] p1 = periodStats(f, s, 0, f1), p2 = periodStats(f, s, 1, f2);
            int[][] all = new int[STAT_CODES.length][2];
            for (int i = 0; i < STAT_CODES.length; i++) for (int k = 0; k < 2; k++) {
                if (i == 0 || i == 7) {
                    double w1 = f1, w2 = f2;
                    all[i][k] = w2 <= 0 ? p1[i][k] : (int) Math.round((p1[i][k] * w1 + p2[i][k] * w2) / (w1 + w2));
                } else all[i][k] = p1[i][k] + p2[i][k];
            }
            all[0][1] = 100 - all[0][0];
            periods.put(periodJson("ALL", all));
            periods.put(periodJson("1ST", p1));
            // Before the second half starts its period goes out with no items (the app drops it).
            periods.put(f2 > 0 ? periodJson("2ND", p2) : new JSONObject().put("period", "2ND").put("items", new JSONArray()));
        }
        JSONObject d = new JSONObject();
        d.put("matchId", f.id);
        d.put("periods", periods);
        return d;
    }

    /** One half's numbers, scaled by how much of it has been played. */
    private int[][] periodStats(Fx f, St s, int half, double frac) {
        int[][] out = new int[STAT_CODES.length][2];
        int poss = Math.max(25, Math.min(75, f.stat[0][0] + f.statDelta[half]));
        out[0] = new int[]{poss, 100 - poss};
        for (int k = 0; k < 2; k++) {
            String side = k == 0 ? "home" : "away";
            int goals = 0, yel = 0, red = 0;
            for (Ev e : f.events) {
                if (e.e > s.e || !side.equals(e.side) || (e.e < HT_START) != (half == 0)) continue;
                if ("Goal".equals(e.type)) goals++;
                else if ("YellowCard".equals(e.type)) yel++;
                else if ("RedCard".equals(e.type)) red++;
            }
            for (int i = 1; i <= 6; i++) out[i][k] = (int) Math.round(f.stat[i][k] * 0.5 * frac);
            out[2][k] = Math.max(out[2][k], goals);
            out[1][k] = Math.max(out[1][k], out[2][k]);
            out[7][k] = Math.max(50, Math.min(97, f.stat[7][k] + (half == 0 ? 1 : -1) * f.statDelta[1 - half]));
            out[8][k] = yel;
            out[9][k] = red;
        }
        return out;
    }

    private static JSONObject periodJson(String name, int[][] v) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("period", name);
        JSONArray items = new JSONArray();
        for (int i = 0; i < STAT_CODES.length; i++) {
            JSONObject o = new JSONObject();
            o.put("statCode", STAT_CODES[i]);
            o.put("homeValue", String.valueOf(v[i][0]));
            o.put("awayValue", String.valueOf(v[i][1]));
            o.put("unit", i == 0 || i == 7 ? "%" : "");
            items.put(o);
        }
        p.put("items", items);
        return p;
    }

    private JSONObject flow(Req q) throws JSONException {
        Fx f = fxParam(q, "id");
        if (f == null) return err(404, "Match not found");
        St s = state(f, q);
        long last = lng(q.q, "lastSort", 0);
        int size = (int) Math.min(100, Math.max(1, lng(q.q, "pageSize", 30)));
        List<Flow> vis = new ArrayList<>();
        for (Flow x : f.flow) if (x.e <= s.e && (last <= 0 || x.sort < last)) vis.add(x);
        vis.sort((a, b) -> Long.compare(b.sort, a.sort));
        JSONArray list = new JSONArray();
        int n = Math.min(size, vis.size());
        for (int i = 0; i < n; i++) {
            Flow x = vis.get(i);
            JSONObject o = new JSONObject();
            o.put("id", f.id + "-" + x.sort);
            o.put("content", x.text);
            o.put("broadcastName", BROADCAST);
            o.put("flowTime", x.time);
            o.put("sort", String.valueOf(x.sort));
            o.put("createTime", String.valueOf(s.ko + Math.round(x.e * MIN)));
            list.put(o);
        }
        JSONObject d = new JSONObject();
        d.put("list", list);
        d.put("hasMore", vis.size() > n);
        d.put("lastSort", n > 0 ? String.valueOf(vis.get(n - 1).sort) : "");
        return d;
    }

    private JSONObject lineup(Req q) throws JSONException {
        Fx f = fxParam(q, "matchId");
        if (f == null) return err(404, "Match not found");
        St s = state(f, q);
        JSONObject d = new JSONObject();
        d.put("matchId", f.id);
        d.put("status", s.e >= -60 ? "Confirmed" : "Predicted");
        d.put("home", lineupTeam(f, f.home, s));
        d.put("away", lineupTeam(f, f.away, s));
        return d;
    }

    private JSONObject lineupTeam(Fx f, Team t, St s) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("teamId", t.id);
        o.put("teamName", t.name);
        o.put("formation", t.formation);
        o.put("color", t.color);
        JSONArray st = new JSONArray(), sb = new JSONArray();
        for (Player p : t.starters) st.put(lineupPlayer(f, p, s));
        for (Player p : t.subs) sb.put(lineupPlayer(f, p, s));
        o.put("starters", st);
        o.put("substitutes", sb);
        return o;
    }

    private JSONObject lineupPlayer(Fx f, Player p, St s) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("playerId", p.id);
        String et = "";
        int goals = 0;
        for (Ev e : f.events) {
            if (e.e > s.e) continue;
            if (e.p == p) {
                if ("Goal".equals(e.type)) { goals++; if (!"RedCard".equals(et)) et = "Goal"; }
                else if ("RedCard".equals(e.type)) et = "RedCard";
                else if ("YellowCard".equals(e.type) && et.isEmpty()) et = "YellowCard";
                else if ("Substitution".equals(e.type) && et.isEmpty()) et = "SubIn";
            } else if (e.rel == p && "Substitution".equals(e.type) && (et.isEmpty() || "YellowCard".equals(et))) {
                et = "SubOut";
            }
        }
        o.put("eventType", et);
        o.put("x", f.noXY ? 0 : p.x);
        o.put("y", f.noXY ? 0 : p.y);
        o.put("name", p.name);
        o.put("position", p.pos);
        o.put("shirtNumber", String.valueOf(p.number));
        String rating = "";
        boolean played = p.team.starters.contains(p) ? !s.upcoming : f.onAt.containsKey(p.id) && f.onAt.get(p.id) <= s.e;
        if (played && s.e >= 10) {
            double r = 6.0 + (new Random(seed("rating:" + f.id + p.id)).nextInt(16)) / 10.0 + goals * 0.8
                    + ("RedCard".equals(et) ? -1.5 : 0);
            rating = String.format(Locale.ROOT, "%.1f", Math.max(3.0, Math.min(10.0, r)));
        }
        o.put("rating", rating);
        o.put("captain", p.captain);
        return o;
    }

    private static final String[][] CUPS = {{"1", "FA Cup", "FAC"}, {"2", "Copa del Rey", "CDR"},
            {"3", "Coppa Italia", "CI"}, {"4", "UEFA Champions League", "UCL"}};

    private JSONObject h2h(Req q) throws JSONException {
        Fx f = fxParam(q, "matchId");
        if (f == null) return err(404, "Match not found");
        League l = leagues.get(f.league);
        String cupName = l.name, cupAbbr = l.abbr;
        for (String[] c : CUPS) if (c[0].equals(f.league)) { cupName = c[1]; cupAbbr = c[2]; }
        // Meetings: the ended ones in the data, then four older ones made up from the pair.
        List<Object[]> meetings = new ArrayList<>(); // {ko, homeTeam, awayTeam, hs, as, stageName, abbr}
        for (St s : all(q)) {
            if (s.fx == f || !s.ended) continue;
            boolean same = s.fx.home == f.home && s.fx.away == f.away, swap = s.fx.home == f.away && s.fx.away == f.home;
            if (!same && !swap) continue;
            League sl = leagues.get(s.fx.league);
            meetings.add(new Object[]{s.ko, s.fx.home, s.fx.away, s.fx.ftH, s.fx.ftA, sl.name, sl.abbr});
        }
        Team[] pair = {f.home, f.away};
        java.util.Arrays.sort(pair, Comparator.comparing((Team x) -> x.key));
        Random r = new Random(seed("h2h:" + pair[0].key + pair[1].key));
        long ref = dayStart(q.now, 0) + 19 * 60 * MIN;
        for (int k = 0; k < 4; k++) {
            long ko = ref - (120L + k * 175 + r.nextInt(40)) * DAY;
            boolean flip = k % 2 == 1;
            boolean cup = k == 2;
            meetings.add(new Object[]{ko, flip ? f.away : f.home, flip ? f.home : f.away, r.nextInt(4), r.nextInt(3),
                    cup ? cupName : l.name, cup ? cupAbbr : l.abbr});
        }
        JSONArray items = new JSONArray();
        items.put(section("h2h", meetings, f.home));
        items.put(section("home", form(q, f.home, f), f.home));
        items.put(section("away", form(q, f.away, f), f.away));
        JSONObject d = new JSONObject();
        d.put("matchId", f.id);
        d.put("items", items);
        return d;
    }

    /** The team's last five ended matches in the data, this one left out. */
    private List<Object[]> form(Req q, Team t, Fx except) {
        List<St> sts = new ArrayList<>();
        for (St s : all(q)) if (s.fx != except && s.ended && (s.fx.home == t || s.fx.away == t)) sts.add(s);
        sts.sort(Comparator.comparingLong((St s) -> s.ko).reversed());
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < Math.min(5, sts.size()); i++) {
            St s = sts.get(i);
            League sl = leagues.get(s.fx.league);
            out.add(new Object[]{s.ko, s.fx.home, s.fx.away, s.fx.ftH, s.fx.ftA, sl.name, sl.abbr});
        }
        return out;
    }

    private JSONObject section(String scope, List<Object[]> ms, Team pov) throws JSONException {
        ms.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (Object[] m : ms) {
            String stage = (String) m[5];
            JSONObject g = groups.get(stage);
            if (g == null) {
                g = new JSONObject();
                g.put("stage", new JSONObject().put("name", stage).put("abbreviation", m[6]));
                g.put("matches", new JSONArray());
                groups.put(stage, g);
            }
            Team h = (Team) m[1], a = (Team) m[2];
            int hs = (Integer) m[3], as = (Integer) m[4];
            int mine = h == pov ? hs : as, theirs = h == pov ? as : hs;
            JSONObject o = new JSONObject();
            o.put("startTime", m[0]);
            o.put("statusCode", "MatchEnded");
            o.put("home", new JSONObject().put("id", h.id).put("name", h.name).put("score", String.valueOf(hs)));
            o.put("away", new JSONObject().put("id", a.id).put("name", a.name).put("score", String.valueOf(as)));
            o.put("result", mine > theirs ? "W" : mine < theirs ? "L" : "D");
            g.getJSONArray("matches").put(o);
        }
        JSONObject s = new JSONObject();
        s.put("scope", scope);
        JSONArray ga = new JSONArray();
        for (JSONObject g : groups.values()) ga.put(g);
        s.put("groups", ga);
        return s;
    }

    private JSONObject ranking(Req q) throws JSONException {
        String id = q.q.get("leagueId");
        if (id == null || id.isEmpty()) return err(400, "leagueId is required");
        League l = leagues.get(id);
        if (l == null) return err(404, "League not found");
        Map<String, List<String>> buckets = new LinkedHashMap<>();
        if (!l.groups.isEmpty()) buckets.putAll(l.groups);
        else {
            List<String> members = new ArrayList<>();
            for (Fx f : fixtures) if (f.league.equals(id)) {
                if (!members.contains(f.home.key)) members.add(f.home.key);
                if (!members.contains(f.away.key)) members.add(f.away.key);
            }
            buckets.put("", members);
        }
        JSONObject gb = groupBase.optJSONObject(id);
        List<St> sts = all(q);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<String>> b : buckets.entrySet()) {
            Map<String, int[]> rec = new LinkedHashMap<>(); // p w d l gf ga
            for (String k : b.getValue()) {
                int[] base = new int[6];
                JSONArray arr = gb != null ? gb.optJSONArray(k) : null;
                if (arr != null) for (int i = 0; i < 6; i++) base[i] = arr.optInt(i);
                else if (gb == null) base = teams.get(k).base.clone();
                rec.put(k, base);
            }
            for (St s : sts) {
                if (!s.ended || !s.fx.league.equals(id)) continue;
                int[] h = rec.get(s.fx.home.key), a = rec.get(s.fx.away.key);
                if (h == null || a == null) continue;
                int hs = s.fx.ftH, as = s.fx.ftA;
                h[0]++; a[0]++;
                h[4] += hs; h[5] += as; a[4] += as; a[5] += hs;
                if (hs > as) { h[1]++; a[3]++; } else if (hs < as) { a[1]++; h[3]++; } else { h[2]++; a[2]++; }
            }
            List<String> order = new ArrayList<>(rec.keySet());
            order.sort((x, y) -> {
                int[] a = rec.get(x), c = rec.get(y);
                int pa = a[1] * 3 + a[2], pc = c[1] * 3 + c[2];
                if (pa != pc) return Integer.compare(pc, pa);
                if (a[4] - a[5] != c[4] - c[5]) return Integer.compare(c[4] - c[5], a[4] - a[5]);
                if (a[4] != c[4]) return Integer.compare(c[4], a[4]);
                return teams.get(x).name.compareTo(teams.get(y).name);
            });
            JSONObject bucket = new JSONObject();
            bucket.put("group", b.getKey().isEmpty() ? "Regular Season" : b.getKey());
            bucket.put("localGroup", b.getKey().isEmpty() ? "" : "Group " + b.getKey());
            JSONArray members = new JSONArray();
            int rank = 1;
            for (String k : order) {
                Team t = teams.get(k);
                int[] v = rec.get(k);
                JSONObject m = new JSONObject();
                m.put("rank", rank++);
                m.put("teamId", t.id);
                m.put("teamName", t.name);
                // LaLiga goes out without local names, so the plain team name is used.
                m.put("localTeamName", "2".equals(id) ? "" : t.name);
                m.put("abbreviation", t.abbr);
                m.put("avator", q.base + "/media/cover1.png");
                m.put("played", v[0]);
                m.put("won", v[1]);
                m.put("drawn", v[2]);
                m.put("losts", v[3]);
                m.put("goalsFor", v[4]);
                m.put("goalsAgainst", v[5]);
                m.put("goalDifference", v[4] - v[5]);
                m.put("points", v[1] * 3 + v[2]);
                members.put(m);
            }
            bucket.put("memberList", members);
            list.put(bucket);
        }
        JSONObject d = new JSONObject();
        d.put("leagueId", id);
        d.put("rankingList", list);
        return d;
    }

    // ------------------------------------------------------------------ news site

    private void site(HttpExchange ex, Req q, String rest) throws IOException, JSONException {
        if (rest.isEmpty() || rest.equals("/")) {
            List<String> cookies = new ArrayList<>();
            cookies.add("gn_lang=en; Path=/; Max-Age=31536000");
            cookies.add("token=" + issueToken(q.now) + "; Path=/; Max-Age=3600; HttpOnly; SameSite=Lax");
            send(ex, 200, "text/html; charset=utf-8", page("Football news, scores and highlights",
                    "<main><h1>Football news, scores and highlights</h1><p><a href=\"/news\">Latest news</a></p></main>"),
                    cookies);
            return;
        }
        if (rest.equals("/news") || rest.equals("/news/")) {
            send(ex, 200, "text/html; charset=utf-8", newsPage(q, tokenValid(cookie(ex, "token"), q.now)), null);
            return;
        }
        if (rest.startsWith("/news/")) {
            String id = rest.substring("/news/".length());
            int slash = id.indexOf('/');
            if (slash >= 0) id = id.substring(0, slash);
            JSONObject n = newsById(id);
            if (n == null) {
                send(ex, 404, "text/html; charset=utf-8", page("Not found", "<main><h1>Article not found</h1></main>"), null);
                return;
            }
            send(ex, 200, "text/html; charset=utf-8", article(q, n), null);
            return;
        }
        send(ex, 404, "text/html; charset=utf-8", page("Not found", "<main><h1>Page not found</h1></main>"), null);
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs == null) return null;
        for (String h : hs) for (String part : h.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    private JSONObject newsById(String id) throws JSONException {
        for (int i = 0; i < news.length(); i++) if (news.getJSONObject(i).optString("id").equals(id)) return news.getJSONObject(i);
        return null;
    }

    static String html(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** A JavaScript string literal, escaped the way Next.js writes its flight chunks. */
    static String jsString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '<': b.append("\\u003c"); break;
                case '>': b.append("\\u003e"); break;
                case '&': b.append("\\u0026"); break;
                case '\u2028': b.append("\\u2028"); break;
                case '\u2029': b.append("\\u2029"); break;
                default:
                    if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private String newsPage(Req q, boolean authorised) throws JSONException {
        JSONArray items = new JSONArray();
        StringBuilder links = new StringBuilder();
        if (authorised) for (int i = 0; i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("id", n.getString("id"));
            o.put("href", "/news/" + n.getString("id"));
            o.put("title", n.getString("title"));
            o.put("summary", n.optString("summary"));
            o.put("coverUrl", q.base + "/media/cover1.png");
            o.put("createdAt", floorMinute(q.now) - n.optLong("minutesAgo", 60) * MIN);
            o.put("reads", n.optInt("reads"));
            o.put("category", n.optString("category"));
            items.put(o);
            links.append("<a href=\"/news/").append(html(n.getString("id"))).append("\"><img src=\"")
                    .append(html(q.base + "/media/cover1.png")).append("\" alt=\"\"><strong>")
                    .append(html(n.getString("title"))).append("</strong></a>");
        }
        // The flight stream: a React tree line carrying the props, split over several pushes.
        String payload = "0:[\"$\",\"$L1\",null,{\"buildId\":\"standin\"}]\n"
                + "5:[\"$\",\"$L7\",null,{\"section\":\"news\",\"pageSize\":20,\"initialItems\":" + items
                + ",\"hasMore\":false}]\n";
        int a = payload.length() / 3, b = 2 * payload.length() / 3;
        StringBuilder s = new StringBuilder();
        s.append("<script>(self.__next_f=self.__next_f||[]).push([0])</script>");
        s.append("<script>self.__next_f.push([1,").append(jsString(payload.substring(0, a))).append("])</script>");
        s.append("<script>self.__next_f.push([2,null])</script>");
        s.append("<script>self.__next_f.push([1, ").append(jsString(payload.substring(a, b))).append("])</script>");
        s.append("<script>self.__next_f.push([1,").append(jsString(payload.substring(b))).append("])</script>");
        String body = "<header><a href=\"/\">Home</a></header><main><h1>News</h1><section role=\"tabpanel\">"
                + (authorised ? links : "<p>Sign in to read the latest news.</p>") + "</section></main>" + s;
        return page("Football news", body);
    }

    private String article(Req q, JSONObject n) throws JSONException {
        long created = floorMinute(q.now) - n.optLong("minutesAgo", 60) * MIN;
        String when = DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm a", Locale.US)
                .format(Instant.ofEpochMilli(created).atZone(EAT));
        String cover = q.base + "/media/cover1.png";
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>")
                .append(html(n.getString("title"))).append("</title><meta property=\"og:image\" content=\"")
                .append(html(cover)).append("\"></head><body><nav><a href=\"/news\">News</a></nav><article>");
        b.append("<header><span class=\"rounded bg-red-600 px-2 text-xs\">").append(html(n.optString("category")))
                .append("</span><h1 class=\"text-3xl font-bold\">").append(html(n.getString("title"))).append("</h1>")
                .append("<p class=\"text-sm text-zinc-400\">By ").append(html(n.optString("author")))
                .append(" \u00b7 <time>").append(when).append("</time> \u00b7 ")
                .append(String.format(Locale.US, "%,d", n.optInt("reads"))).append(" Reads</p></header>");
        if (n.optBoolean("hero", true)) b.append("<div class=\"aspect-video\"><img src=\"").append(html(cover)).append("\" alt=\"\"></div>");
        b.append("<div class=\"px-4\"><div class=\"mx-auto max-w-[690px] space-y-5\">");
        JSONArray body = n.optJSONArray("body");
        for (int i = 0; body != null && i < body.length(); i++) {
            String p = body.getString(i);
            b.append("<p class=\"").append(i == 0 ? "text-[19px] leading-8 font-medium" : "text-[17px] leading-7")
                    .append("\">").append(html(p)).append("</p>");
            if (i == 1) b.append("<img src=\"").append(html(cover)).append("\" alt=\"\">");
        }
        b.append("<img alt=\"missing\">");
        b.append("</div></div>");
        b.append("<div class=\"mt-6 flex flex-wrap gap-2\">");
        JSONArray tags = n.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++)
            b.append("<span class=\"rounded-full px-3\">").append(html(tags.getString(i))).append("</span>");
        b.append("</div>");
        b.append("<p><a href=\"https://share.example.com/?u=%2Fnews%2F").append(html(n.getString("id")))
                .append("\" rel=\"noopener\">Share</a></p>");
        JSONObject src = n.optJSONObject("source");
        if (src != null) b.append("<p class=\"mt-4\">Source: <a href=\"").append(html(src.optString("url")))
                .append("\" rel=\"nofollow noopener\" target=\"_blank\">").append(html(src.optString("label"))).append("</a></p>");
        b.append("</article></body></html>");
        return b.toString();
    }
}
