/*
 * Shows a single match, with the layout built in code. onCreate() lays out a back button, three
 * containers (header, watch, clips) and a tab bar; render() fills the three containers from the
 * current match, loadDetail() replaces the match from the network, and showTab(0) opens Timeline.
 * Tabs share four arrays indexed by tab position (tabViews, panes, filled, tabCalls). loadTab()
 * maps each index to a Sport request, and into() wraps its renderer so the pane is cleared and
 * filled. The tick runnable on the main-thread handler is posted in onStart() and removed in
 * onStop() and onDestroy(). Commentary also keeps flowCursor and flowTop between pages and
 * refreshes.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One match. The snapshot passed by open() is drawn at once, then Sport.matchDetail replaces it:
 * header, Watch live, highlights and replays. Below, six tabs each load on first show; the shown
 * tab and the header are refreshed every 45 s while the match is live and the screen visible.
 */
public class MatchActivity extends AppCompatActivity {
    /**
     * The only required extra: onCreate() finishes at once when it is missing or empty.
     */
    public static final String EX_ID = "id";
    /** The match as JSON in the keys Sport.parseMatch reads; optional (the live notification sends the id alone). */
    public static final String EX_MATCH = "match";
    /**
     * The order is fixed by index. loadTab() maps 0–5 to their requests, and render() hides index
     * 5, the Table tab.
     */
    private static final String[] TABS = {"Timeline", "Stats", "Lineups", "Commentary", "H2H", "Table"};
    /**
     * Used for the live status text and for the loss badge in H2H.
     */
    private static final int LIVE_RED = 0xFFFF3B30;

    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView[] tabViews = new TextView[TABS.length];
    /** A tab's content, made and loaded the first time it is shown. */
    private final LinearLayout[] panes = new LinearLayout[TABS.length];
    /** Set once a tab has drawn data, so a failed refresh keeps it. */
    private final boolean[] filled = new boolean[TABS.length];
    /** The latest request of each tab, cancelled by a newer one and in onDestroy. */
    private final MovieBox.Handle[] tabCalls = new MovieBox.Handle[TABS.length];
    /**
     * The newest match-detail request; a new load or onDestroy() cancels it.
     */
    private MovieBox.Handle detailCall;
    /** Commentary's Load more, apart from tabCalls so that the live refresh doesn't cancel it. */
    private MovieBox.Handle moreCall;
    /**
     * Starts as an empty Match so render() can read fields before any data arrives; empty team
     * names make it show the loading row.
     */
    private Sport.Match match = new Sport.Match();
    private String id;
    private LinearLayout header, watch, clips, tabBody;
    /**
     * -1 until the first showTab() call; tick refreshes a tab only when this is 0 or more.
     */
    private int tab = -1;
    /** The commentary cursor for the next Load more. */
    private String flowCursor = "0";
    /** The sort of the newest commentary entry shown; 0 until one is. */
    private long flowTop;

    /**
     * Sends both the id and a JSON snapshot, so the header can be drawn before the detail request
     * returns.
     */
    public static void open(Context context, Sport.Match match) {
        context.startActivity(new Intent(context, MatchActivity.class)
                .putExtra(EX_ID, match.id).putExtra(EX_MATCH, snapshot(match).toString()));
    }

    /** The inverse of Sport.parseMatch: channels go back as their full playSource path. */
    static JSONObject snapshot(Sport.Match m) {
        JSONObject o = new JSONObject();
        try {
            // The key names must stay in step with Sport.parseMatch, or a field will not come back
            // from the snapshot; for example, round goes out as "matchRound" and result as
            // "matchResult".
            o.put("id", m.id).put("status", m.status).put("statusLive", m.statusLive)
                    .put("playType", m.playType).put("playPath", m.playPath).put("league", m.league)
                    .put("leagueId", m.leagueId).put("matchRound", m.round).put("season", m.season)
                    .put("matchResult", m.result).put("startTime", m.startTime).put("endTime", m.endTime)
                    .put("team1", team(m.team1)).put("team2", team(m.team2));
            JSONArray ps = new JSONArray();
            for (Sport.Channel c : m.channels) ps.put(new JSONObject().put("title", c.title).put("path", c.streamOptions));
            o.put("playSource", ps).put("highlights", clips(m.highlights)).put("replay", clips(m.replays));
        } catch (JSONException ignored) { }
        return o;
    }

    private static JSONObject team(Sport.Team t) throws JSONException {
        return new JSONObject().put("id", t.id).put("name", t.name).put("abbreviation", t.abbr)
                .put("avatar", t.avatar).put("score", t.score);
    }

    private static JSONArray clips(List<Sport.Clip> list) throws JSONException {
        JSONArray a = new JSONArray();
        // Field names differ from the keys: url goes under "path", durationSec under "duration"
        // and createdAt under "createTime".
        for (Sport.Clip c : list) a.put(new JSONObject().put("id", c.id).put("title", c.title).put("path", c.url)
                .put("cover", c.cover).put("source", c.source).put("matchId", c.matchId)
                .put("duration", c.durationSec).put("size", c.size).put("createTime", c.createdAt));
        return a;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        AppSettings.applyTheme(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        id = getIntent().getStringExtra(EX_ID);
        // Every request uses the id, so without one the screen closes, and the return skips the
        // rest of setup.
        if (id == null || id.isEmpty()) { finish(); return; }
        String snap = getIntent().getStringExtra(EX_MATCH);
        // The snapshot is optional; if it is absent or fails to parse, the empty Match from the
        // field remains.
        if (snap != null) try { match = Sport.parseMatch(new JSONObject(snap)); } catch (JSONException ignored) { }
        // The id from EX_ID wins over any id in the snapshot, so the drawn match and every request
        // refer to the same match.
        match.id = id;

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout root = column();
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 36), Ui.dp(this, 16), Ui.dp(this, 40));
        sv.addView(root);

        ImageButton back = new ImageButton(this);
        back.setBackground(Ui.rounded(0x33FFFFFF, Ui.dp(this, 22)));
        back.setImageResource(R.drawable.ic_back);
        back.setContentDescription("Back");
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        // The three containers are kept as fields because render() empties and refills them on
        // every detail update.
        root.addView(header = column());
        root.addView(watch = column());
        root.addView(clips = column());

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 10));
        for (int i = 0; i < TABS.length; i++) {
            // A final copy of the loop index is needed for the click lambda.
            final int idx = i;
            TextView t = Ui.text(this, TABS[i], 13, 0xFFFFFFFF, true);
            t.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            t.setOnClickListener(v -> showTab(idx));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            tabBar.addView(tabViews[i] = t, lp);
        }
        tabScroll.addView(tabBar);
        root.addView(tabScroll);
        root.addView(tabBody = column());
        setContentView(sv);

        // The order matters: render() first shows the snapshot or the loading row, loadDetail()
        // then fetches, and showTab(0) needs tabViews and tabBody, which were made above.
        render();
        loadDetail();
        showTab(0);
    }

    /**
     * Reposts itself every 45 s whether or not the match is live, so a match that goes live later
     * starts refreshing on the next tick. Only removeCallbacks stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (match.isLive()) {
                loadDetail();
                if (tab >= 0) loadTab(tab);
            }
            ui.postDelayed(this, 45_000);
        }
    };

    /**
     * Removing first stops a second onStart() from queuing a second chain of ticks; the first
     * refresh comes 45 s after the screen is shown.
     */
    @Override protected void onStart() { super.onStart(); ui.removeCallbacks(tick); ui.postDelayed(tick, 45_000); }

    @Override protected void onStop() { ui.removeCallbacks(tick); super.onStop(); }

    /**
     * Along with the tick, each pending request is cancelled. That includes moreCall, which is not
     * in tabCalls.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacks(tick);
        if (detailCall != null) detailCall.cancel();
        if (moreCall != null) moreCall.cancel();
        for (MovieBox.Handle h : tabCalls) if (h != null) h.cancel();
        super.onDestroy();
    }

    private void loadDetail() {
        // Only one detail request is kept; a tick or retry that arrives while one is pending
        // replaces it.
        if (detailCall != null) detailCall.cancel();
        detailCall = Sport.matchDetail(id, new MovieBox.Callback<Sport.Match>() {
            // The fetched match replaces the snapshot entirely, and header, watch and clips are
            // redrawn; tab panes are not redrawn here.
            @Override public void onSuccess(Sport.Match m) { match = m; render(); }
            @Override public void onError(String message) {
                // With a snapshot on screen a failed load changes nothing.
                if (!match.team1.name.isEmpty()) return;
                header.removeAllViews();
                TextView t = note(message + "\n\nTap to retry");
                // The retry calls render() first, which puts the loading row back while the new
                // request runs.
                t.setOnClickListener(v -> { render(); loadDetail(); });
                header.addView(t);
            }
        });
    }

    // ---------------------------------------------------------------- header, watch, clips

    private void render() {
        Sport.Match m = match;
        header.removeAllViews();
        // The standings request needs a league id, so the Table tab is hidden when there is none.
        tabViews[5].setVisibility(m.leagueId.isEmpty() ? View.GONE : View.VISIBLE);
        // Watch and clips are left as they were while the header shows the loading row.
        if (m.team1.name.isEmpty() && m.team2.name.isEmpty()) {
            header.addView(Ui.loadingRow(this, "Loading match…", 28));
            return;
        }
        StringBuilder k = new StringBuilder(m.league);
        // A separator is added only when text already precedes it. League "Cup" with round "5"
        // gives "Cup  ·  Round 5"; a round such as "Final" is not all digits and is shown as is.
        if (!m.round.isEmpty())
            k.append(k.length() > 0 ? "  ·  " : "").append(m.round.matches("\\d+") ? "Round " + m.round : m.round);
        if (!m.season.isEmpty()) k.append(k.length() > 0 ? "  ·  " : "").append(m.season);
        TextView kicker = Ui.label(this, k.toString());
        kicker.setGravity(Gravity.CENTER);
        kicker.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 12));
        header.addView(kicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(teamColumn(m.team1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout mid = column();
        mid.setGravity(Gravity.CENTER_HORIZONTAL);
        boolean live = m.isLive(), ended = m.isEnded();
        // A live or ended match shows the score. Otherwise the kickoff time is shown when
        // startTime is known, and "vs" when it is not.
        mid.addView(Ui.text(this, live || ended ? score(m.team1) + " - " + score(m.team2)
                : m.startTime > 0 ? Fmt.time(m.startTime) : "vs", 30, 0xFFFFFFFF, true));
        // Half-time is shown apart from other live states, then "Full time" for an ended match and
        // a short date for one not yet started; an unknown start gives "".
        String status = live ? ("HalfTime".equals(m.statusLive) ? "Half-time" : "LIVE")
                : ended ? "Full time" : m.startTime > 0 ? Fmt.shortDate(m.startTime) : "";
        mid.addView(Ui.text(this, status, 12, live ? LIVE_RED : Ui.MUTED, true));
        row.addView(mid);
        row.addView(teamColumn(m.team2), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(row);
        if (!m.result.isEmpty()) {
            TextView r = Ui.text(this, m.result, 13, Ui.MUTED, false);
            r.setGravity(Gravity.CENTER);
            r.setPadding(0, Ui.dp(this, 10), 0, 0);
            header.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        watch.removeAllViews();
        // The Watch live button is added only when the match reports live video; otherwise the
        // container stays empty.
        if (m.hasLiveVideo()) {
            Button w = Ui.button(this, "Watch live", true);
            w.setOnClickListener(v -> watchLive());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(this, 16);
            watch.addView(w, lp);
        }

        clips.removeAllViews();
        // Only playClip does anything here; the other two callbacks are left empty.
        FootballView.Host host = new FootballView.Host() {
            // A clip plays with no stream options, and its own title is used as the player title.
            @Override public void playClip(Sport.Clip clip) { play(clip.url, "", clip.title); }
            @Override public void openNews(Sport.NewsItem news) { }
            @Override public void openMatch(Sport.Match match) { }
        };
        addClips("Highlights", m.highlights, host);
        addClips("Replays", m.replays, host);
    }

    private void addClips(String title, List<Sport.Clip> list, FootballView.Host host) {
        // An empty list adds no heading at all.
        if (list.isEmpty()) return;
        clips.addView(heading(title));
        for (Sport.Clip c : list) clips.addView(FootballView.clipCard(this, c, host));
    }

    /**
     * A blank score shows as "0"; team scores "" and "1" give "0 - 1".
     */
    private static String score(Sport.Team t) { return t.score.isEmpty() ? "0" : t.score; }

    private View teamColumn(Sport.Team t) {
        LinearLayout col = column();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(0x22FFFFFF);
        logo.setBackground(oval);
        // Together with the oval background, this clips the logo to a circle.
        logo.setClipToOutline(true);
        Img.load(logo, t.avatar);
        col.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
        TextView name = Ui.text(this, t.name, 14, 0xFFFFFFFF, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setPadding(0, Ui.dp(this, 8), 0, 0);
        col.addView(name);
        return col;
    }

    /** Channels as Sport kept them; a bare HLS playPath when there are none. */
    private void watchLive() {
        // The list is a copy, so adding the fallback channel below leaves match.channels
        // unchanged.
        final List<Sport.Channel> list = new ArrayList<>(match.channels);
        if (list.isEmpty()) {
            Sport.Channel c = new Sport.Channel();
            int pipe = match.playPath.indexOf('|');
            // The url is the part before the first '|', trimmed, and streamOptions keeps the whole
            // string. For "a.m3u8 | opts" the url is "a.m3u8"; with no '|' both are the full
            // playPath.
            c.url = pipe >= 0 ? match.playPath.substring(0, pipe).trim() : match.playPath;
            c.streamOptions = match.playPath;
            list.add(c);
        }
        // A single channel plays straight away, so the fallback's title is never shown. With two
        // or more, the dialog lists each channel's title.
        if (list.size() == 1) { play(list.get(0).url, list.get(0).streamOptions, title()); return; }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).title;
        new AlertDialog.Builder(this).setTitle("Choose a channel").setItems(names,
                (d, which) -> play(list.get(which).url, list.get(which).streamOptions, title())).show();
    }

    private String title() { return match.team1.name + " vs " + match.team2.name; }

    private void play(String url, String streamOptions, String title) {
        // Every stream and clip from this screen is opened with Sport.SITE plus "/" as the
        // referer.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("url", url)
                .putExtra("streamOptions", streamOptions).putExtra("referer", Sport.SITE + "/")
                .putExtra("title", title));
    }

    // ---------------------------------------------------------------- tabs

    private void showTab(int i) {
        // The tab index is set before loading, so tick refreshes the tab that is now shown.
        tab = i;
        for (int j = 0; j < TABS.length; j++) {
            tabViews[j].setTextColor(j == i ? 0xFF000000 : 0xFFFFFFFF);
            tabViews[j].setBackground(Ui.rounded(j == i ? 0xFFFFFFFF : 0xFF1C1C24, Ui.dp(this, 18)));
        }
        tabBody.removeAllViews();
        // A pane is created and loaded only the first time its tab is shown. Later shows reattach
        // it with its content and do not reload it.
        if (panes[i] == null) {
            panes[i] = column();
            loadTab(i);
        }
        // tabBody holds one pane at a time, because it was emptied above.
        tabBody.addView(panes[i]);
    }

    private void loadTab(int i) {
        if (tabCalls[i] != null) tabCalls[i].cancel();
        // The loading row appears only while a tab has never drawn data, so a refresh leaves the
        // old content in place until new data arrives.
        if (!filled[i]) {
            panes[i].removeAllViews();
            panes[i].addView(Ui.loadingRow(this, "Loading…", 28));
        }
        switch (i) {
            case 0: tabCalls[i] = Sport.matchEvents(id, into(i, this::renderEvents)); break;
            case 1: tabCalls[i] = Sport.matchStats(id, into(i, this::renderStats)); break;
            case 2: tabCalls[i] = Sport.matchLineup(id, into(i, this::renderLineup)); break;
            // Always asks for the first page. Once flowTop is set, newerFlow() adds only newer
            // entries on top and keeps later pages and Load more; before that, renderFlow() draws
            // the page.
            case 3: tabCalls[i] = Sport.matchFlow(id, "0", flowTop > 0 ? newerFlow() : into(i, this::renderFlow)); break;
            case 4: tabCalls[i] = Sport.matchH2H(id, into(i, this::renderH2H)); break;
            // Index 5 (Table) asks for the standings of the match's league.
            default: tabCalls[i] = Sport.leagueStandings(match.leagueId, into(i, this::renderTable));
        }
    }

    /**
     * Draws data into a given pane; into() calls it only after clearing that pane.
     */
    private interface Render<T> { void draw(LinearLayout pane, T data); }

    /** Clears the tab and draws the result; an error replaces only a tab that has no data yet. */
    private <T> MovieBox.Callback<T> into(final int i, final Render<T> r) {
        return new MovieBox.Callback<T>() {
            @Override public void onSuccess(T data) {
                // Clearing before drawing means a refresh replaces the old content instead of
                // adding to it.
                panes[i].removeAllViews();
                filled[i] = true;
                r.draw(panes[i], data);
            }
            @Override public void onError(String message) {
                if (filled[i]) return;
                panes[i].removeAllViews();
                TextView t = note(message + "\n\nTap to retry");
                // The retry reloads the same tab index through loadTab().
                t.setOnClickListener(v -> loadTab(i));
                panes[i].addView(t);
            }
        };
    }

    private void renderEvents(LinearLayout p, List<Sport.Event> list) {
        if (list.isEmpty()) { p.addView(note("No events yet.")); return; }
        for (Sport.Event e : list) {
            String what;
            // Player "A" scoring a penalty with assist "B" at 1–0 gives "⚽ A (pen), assist B
            // 1-0".
            if ("Goal".equals(e.type)) what = "⚽ " + e.player + ("Penalty".equals(e.reason) ? " (pen)" : "")
                    + (e.relatedPlayer.isEmpty() ? "" : ", assist " + e.relatedPlayer)
                    + "   " + e.homeScore + "-" + e.awayScore;
            else if ("YellowCard".equals(e.type)) what = "🟨 " + e.player;
            else if ("RedCard".equals(e.type)) what = "🟥 " + e.player;
            else if ("Substitution".equals(e.type))
                what = "🔁 " + e.player + (e.relatedPlayer.isEmpty() ? "" : " for " + e.relatedPlayer);
            else what = e.type + " " + e.player;
            // A time of "45" is prefixed as "45'   "; an empty time adds nothing.
            TextView t = Ui.text(this, (e.time.isEmpty() ? "" : e.time + "'   ") + what, 14, 0xFFFFFFFF, false);
            // Away events are aligned right; any other side, including an empty one, is aligned
            // left.
            t.setGravity("away".equals(e.side) ? Gravity.END : Gravity.START);
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            t.setBackground(Ui.rounded(Ui.CARD, Ui.dp(this, 12)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 6);
            p.addView(t, lp);
        }
    }

    private void renderStats(LinearLayout p, List<Sport.StatPeriod> list) {
        if (list.isEmpty()) { p.addView(note("No stats yet.")); return; }
        for (Sport.StatPeriod sp : list) {
            // The codes "ALL", "1ST" and "2ND" get readable names; any other period is shown as it
            // comes.
            p.addView(heading("ALL".equals(sp.period) ? "Full match" : "1ST".equals(sp.period) ? "1st half"
                    : "2ND".equals(sp.period) ? "2nd half" : sp.period));
            for (Sport.Stat s : sp.items) {
                LinearLayout row = new LinearLayout(this);
                row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
                // The unit follows each value, so home "55" with unit "%" shows "55%".
                row.addView(Ui.text(this, s.home + s.unit, 14, 0xFFFFFFFF, true));
                TextView name = Ui.text(this, statName(s.code), 13, Ui.MUTED, false);
                name.setGravity(Gravity.CENTER);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(Ui.text(this, s.away + s.unit, 14, 0xFFFFFFFF, true));
                p.addView(row);
            }
        }
    }

    /** "shotsOnTarget" → "Shots on target". */
    private static String statName(String code) {
        // A space is inserted only between a lowercase letter and the capital after it: "xG"
        // becomes "x g", then "X g"; an empty code returns "".
        String words = code.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
        return words.isEmpty() ? "" : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private void renderLineup(LinearLayout p, Sport.Lineup l) {
        // When neither side has starters, only the note is drawn.
        if (l.home.starters.isEmpty() && l.away.starters.isEmpty()) {
            p.addView(note("Line-ups are not out yet."));
            return;
        }
        p.addView(heading(match.team1.name + "  " + l.home.formation + "   ·   " + l.away.formation + "  "
                + match.team2.name));
        if (!l.status.isEmpty()) p.addView(Ui.label(this, l.status));
        PitchView pitch = new PitchView(this);
        // Both teams go on one pitch, home first and then away.
        addTeam(pitch, l.home, false);
        addTeam(pitch, l.away, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        p.addView(pitch, lp);
        p.addView(heading("Substitutes"));
        LinearLayout subs = new LinearLayout(this);
        subs.addView(benchColumn(l.home, Gravity.START), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        subs.addView(benchColumn(l.away, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        p.addView(subs);
    }

    /** Home in the top half from its goal line down, away mirrored into the bottom half. */
    private void addTeam(PitchView pitch, Sport.LineupTeam t, boolean away) {
        int color = away ? 0xFFFFFFFF : Ui.ACCENT;
        // The team's own colour replaces the default only if parseColor accepts it; an unknown
        // string throws and the default stays.
        try { if (!t.color.isEmpty()) color = Color.parseColor(t.color); } catch (IllegalArgumentException ignored) { }
        for (int i = 0; i < t.starters.size(); i++) {
            float[] s = spot(t, i);
            // y is halved to fit half the pitch, and away is mirrored on both axes. A spot of (50,
            // 6) is placed at (50, 3) for home and at (50, 97) for away.
            pitch.addMarker(marker(t.starters.get(i), color), away ? 100 - s[0] : s[0], away ? 100 - s[1] / 2 : s[1] / 2);
        }
    }

    /**
     * The player's x,y: 0–100 across, and 0–100 from the team's own goal line to halfway. When
     * both are 0 the spot comes from the formation: goalkeeper first, then its rows in order.
     */
    private static float[] spot(Sport.LineupTeam t, int i) {
        Sport.LineupPlayer p = t.starters.get(i);
        // A stored position is used whenever either coordinate is non-zero.
        if (p.x != 0 || p.y != 0) return new float[]{p.x, p.y};
        if (i == 0) return new float[]{50, 6};
        List<Integer> rows = new ArrayList<>();
        // "4-3-3" gives rows [4, 3, 3]; parts that are not numbers are skipped.
        for (String s : t.formation.split("-")) try { rows.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) { }
        // With no usable formation, all outfield starters share one row.
        if (rows.isEmpty()) rows.add(t.starters.size() - 1);
        int k = i - 1, r = 0;
        while (r < rows.size() - 1 && k >= rows.get(r)) k -= rows.get(r++);
        // n is at least k + 1, so players beyond the formation's count still land between 0 and
        // 100.
        int n = Math.max(rows.get(r), k + 1);
        // With k = 1 and n = 3, x = 100·2/4 = 50. With r = 1 of 3 rows, y = 24 + 60/2 = 54, so
        // rows run from 24 to 84; a single row sits at 50.
        return new float[]{100f * (k + 1) / (n + 1), rows.size() == 1 ? 50 : 24 + r * 60f / (rows.size() - 1)};
    }

    private View marker(Sport.LineupPlayer pl, int color) {
        LinearLayout m = column();
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        // The shirt number is black on light colours (luminance above 0.6) and white otherwise.
        TextView num = Ui.text(this, pl.number, 11, Color.luminance(color) > 0.6f ? 0xFF000000 : 0xFFFFFFFF, true);
        num.setGravity(Gravity.CENTER);
        num.setBackground(Ui.rounded(color, Ui.dp(this, 13)));
        m.addView(num, new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26)));
        // Shows the last word of the name; a name with no space gives lastIndexOf -1, so the whole
        // name is shown.
        String last = pl.name.substring(pl.name.lastIndexOf(' ') + 1);
        TextView name = Ui.text(this, last + (pl.captain ? " (C)" : ""), 10, 0xFFFFFFFF, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setMaxWidth(Ui.dp(this, 72));
        m.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return m;
    }

    private View benchColumn(Sport.LineupTeam t, int gravity) {
        LinearLayout col = column();
        for (Sport.LineupPlayer pl : t.substitutes) {
            TextView r = Ui.text(this, pl.number + "  " + pl.name, 13, 0xFFFFFFFF, false);
            r.setGravity(gravity);
            r.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
            col.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return col;
    }

    /** A refresh of the first page puts the entries newer than the top one above it and keeps the rest. */
    private MovieBox.Callback<Sport.FlowPage> newerFlow() {
        return new MovieBox.Callback<Sport.FlowPage>() {
            @Override public void onSuccess(Sport.FlowPage page) {
                int at = 0;
                // Entries newer than the current top are inserted at positions 0, 1, … in page
                // order, so they stay in that order above the rows already shown.
                for (Sport.FlowItem f : page.list) if (f.sort > flowTop) panes[3].addView(flowRow(f), at++);
                // The top moves to the page's first entry only when something was inserted.
                if (at > 0) flowTop = page.list.get(0).sort;
            }
            // A failed refresh leaves the commentary as it was.
            @Override public void onError(String message) { }
        };
    }

    private View flowRow(Sport.FlowItem f) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        row.addView(Ui.text(this, f.time, 13, Ui.ACCENT, true), new LinearLayout.LayoutParams(Ui.dp(this, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(Ui.text(this, f.text, 14, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /** Appends a page; "Load more" follows while the service has more and hands back a cursor. */
    private void renderFlow(LinearLayout p, Sport.FlowPage page) {
        // The note appears only when the pane is still empty, so an empty later page adds nothing
        // under existing rows.
        if (page.list.isEmpty() && p.getChildCount() == 0) p.addView(note("No commentary yet."));
        // flowTop is set once, from the first entry of the first non-empty page; later pages never
        // change it.
        if (flowTop == 0 && !page.list.isEmpty()) flowTop = page.list.get(0).sort;
        for (Sport.FlowItem f : page.list) p.addView(flowRow(f));
        flowCursor = page.lastSort;
        // No button is shown when the service has no more pages or gives no cursor.
        if (!page.hasMore || flowCursor.isEmpty()) return;
        final Button more = Ui.button(this, "Load more", false);
        more.setOnClickListener(v -> {
            // Disabling the button stops another tap from starting a second request while one is
            // pending.
            more.setEnabled(false);
            more.setText("Loading…");
            moreCall = Sport.matchFlow(id, flowCursor, new MovieBox.Callback<Sport.FlowPage>() {
                // The button removes itself before renderFlow() appends the next page, which may
                // add a new button for the page after.
                @Override public void onSuccess(Sport.FlowPage next) { p.removeView(more); renderFlow(p, next); }
                // On failure the button comes back as it was, so the user can tap it again to
                // retry.
                @Override public void onError(String message) { more.setEnabled(true); more.setText("Load more"); }
            });
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui.dp(this, 8);
        p.addView(more, lp);
    }

    private void renderH2H(LinearLayout p, List<Sport.H2HSection> list) {
        if (list.isEmpty()) { p.addView(note("No previous meetings.")); return; }
        for (Sport.H2HSection s : list) {
            // Known scopes get readable headings with team names; any other scope is shown raw.
            p.addView(heading("h2h".equals(s.scope) ? "Head to head"
                    : "home".equals(s.scope) ? "Recent form: " + match.team1.name
                    : "away".equals(s.scope) ? "Recent form: " + match.team2.name : s.scope));
            for (Sport.H2HGroup g : s.groups) {
                if (!g.stage.isEmpty()) p.addView(Ui.label(this, g.stage));
                for (Sport.H2HMatch m : g.matches) {
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
                    row.addView(Ui.text(this, Fmt.h2hDate(m.startTime), 12, Ui.MUTED, false),
                            new LinearLayout.LayoutParams(Ui.dp(this, 92), ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.addView(Ui.text(this, m.home + "  " + m.homeScore + " - " + m.awayScore + "  " + m.away,
                            13, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    if (!m.result.isEmpty()) {
                        TextView r = Ui.text(this, m.result, 12, 0xFFFFFFFF, true);
                        r.setGravity(Gravity.CENTER);
                        // W is shown green, L in the live red, and any other result grey.
                        r.setBackground(Ui.rounded("W".equals(m.result) ? 0xFF1E9E5A : "L".equals(m.result)
                                ? LIVE_RED : 0xFF6B7280, Ui.dp(this, 6)));
                        row.addView(r, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
                    }
                    p.addView(row);
                }
            }
        }
    }

    private void renderTable(LinearLayout p, List<Sport.Standing> list) {
        if (list.isEmpty()) { p.addView(note("No table for this league yet.")); return; }
        // Starting from null makes the first standing open a group. A new heading and column row
        // follow each change of group, and an empty group name still gets the column row.
        String group = null;
        for (Sport.Standing s : list) {
            if (!s.group.equals(group)) {
                group = s.group;
                if (!group.isEmpty()) p.addView(heading(group));
                p.addView(tableRow(new String[]{"#", "Team", "P", "W", "D", "L", "GD", "Pts"}, null, Ui.MUTED));
            }
            // Rows for either team in this match are highlighted by exact name match.
            boolean ours = s.name.equals(match.team1.name) || s.name.equals(match.team2.name);
            p.addView(tableRow(new String[]{String.valueOf(s.rank), s.name, String.valueOf(s.played),
                    String.valueOf(s.won), String.valueOf(s.drawn), String.valueOf(s.lost),
                    String.valueOf(s.goalDifference), String.valueOf(s.points)}, s.icon, ours ? Ui.ACCENT : 0xFFFFFFFF));
        }
    }

    /** Rank, logo (null for the heading row), team, then six narrow number columns. */
    private View tableRow(String[] cells, String icon, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
        row.addView(Ui.text(this, cells[0], 12, color, true), new LinearLayout.LayoutParams(Ui.dp(this, 24), ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView logo = new ImageView(this);
        // The heading row passes a null icon, but the empty logo view still takes its space, so
        // the columns line up with the team rows.
        if (icon != null) Img.load(logo, icon);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18));
        ll.rightMargin = Ui.dp(this, 8);
        row.addView(logo, ll);
        TextView name = Ui.text(this, cells[1], 13, color, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (int i = 2; i < cells.length; i++) {
            // Only the last column, points, is bold.
            TextView t = Ui.text(this, cells[i], 12, color, i == cells.length - 1);
            t.setGravity(Gravity.CENTER);
            row.addView(t, new LinearLayout.LayoutParams(Ui.dp(this, 30), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    // ---------------------------------------------------------------- small views

    private LinearLayout column() {
        // A vertical LinearLayout, used as the container for most blocks on this screen.
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private TextView heading(String s) {
        TextView t = Ui.text(this, s, 15, 0xFFFFFFFF, true);
        t.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        return t;
    }

    /**
     * The centred grey text used for empty, loading-failed and retry messages in the header and
     * tabs.
     */
    private TextView note(String s) {
        TextView t = Ui.text(this, s, 14, Ui.MUTED, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 30), 0, Ui.dp(this, 30));
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }
}
