/*
 * Robolectric tests of the football features: the day list on the football tab, the match page
 * with its header, stream choice, tabs, pitch and timed refreshes, the live-match notification
 * check, its periodic job and a news article. Most tests build an activity, then wait with
 * StandIn.waitFor until the answers show up as texts read from the view tree. Taps fire intents
 * that shadowOf(...).getNextStartedActivity catches, and the test then builds the next activity
 * from that intent itself.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.StandIn.find;
import static com.ixrelio.vistaflix.StandIn.root;
import static com.ixrelio.vistaflix.StandIn.texts;
import static com.ixrelio.vistaflix.StandIn.views;
import static com.ixrelio.vistaflix.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FootballTest {
    static { StandIn.start(); }

    /**
     * Ids of the matches expected to be live. The day-list test counts one LIVE badge per id, and
     * the notification test expects exactly this set of ids, so it must match the live matches the
     * tests receive.
     */
    private static final Set<String> LIVE = Set.of("880102", "880103", "880201", "880301");

    /**
     * Walks from the football tab to a live match. It checks the section order, the stream dialog
     * and the player intent, then that the commentary page is kept across the match page's timed
     * refreshes.
     */
    @Test
    public void todayByLeagueLiveFirstThenAMatchOpensAndWatchesLive() {
        MainActivity host = main();
        waitFor(() -> texts(root(host)).contains("●  Live now"));
        List<String> t = texts(root(host));
        // League names come first as chips; the section headings follow the live section.
        int live = t.indexOf("●  Live now"), pl = t.lastIndexOf("Premier League");
        // indexOf takes the first Live now, while lastIndexOf on each league name skips the chip
        // copies at the top and lands on that league's section heading. So the check reads: the
        // live section first, then the three league sections in this order.
        assertTrue(live >= 0 && live < pl && pl < t.lastIndexOf("LaLiga") && t.lastIndexOf("LaLiga") < t.lastIndexOf("Serie A"));
        // Between the live heading and the first league heading there must be exactly one LIVE
        // badge per live id.
        assertEquals(LIVE.size(), t.subList(live, pl).stream().filter("LIVE"::equals).count());

        // The first card under "Live now" is Liverpool v Manchester City, live with video.
        View card = (View) find(root(host), "Liverpool").getParent().getParent().getParent();
        // Three getParent steps climb from the team-name text to the clickable card, so any change
        // in the card's nesting breaks this lookup.
        card.performClick();
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals("880102", sent.getStringExtra(MatchActivity.EX_ID));
        // Uptime taken just before the match page starts; the refresh is posted 45 s after
        // onStart, so later idling is aimed from this moment.
        long opened = SystemClock.uptimeMillis();
        MatchActivity page = Robolectric.buildActivity(MatchActivity.class, sent).setup().get();
        // The snapshot draws the header before any request answers.
        assertTrue(texts(root(page)).containsAll(List.of("Liverpool", "Manchester City", "LIVE")));
        // The live button, unlike the header, needs a request's answer, so the test waits for it.
        waitFor(() -> find(root(page), "Watch live") != null);
        find(root(page), "Watch live").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getCount()); // HD, the wrapped one, SD; the web player is no HLS
        // Position 2 and id 2 pick the third entry of the list counted above.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("url").endsWith("/media/live.m3u8"));
        // The options end with request headers after a '|', given as Referer and User-Agent pairs
        // joined by '&'.
        assertTrue(player.getStringExtra("streamOptions").endsWith("|Referer=https://goalnivo.com/&User-Agent=VistaFlix"));
        assertEquals(Sport.SITE + "/", player.getStringExtra("referer"));
        assertEquals("Liverpool vs Manchester City", player.getStringExtra("title"));

        // The 45 s refresh doesn't cancel Load more's page on the way, and the next one keeps that page.
        find(root(page), "Commentary").performClick();
        waitFor(() -> find(root(page), "Load more") != null);
        // Advances the looper to one millisecond before the first refresh. The span is computed
        // from the current uptime because the waits above have already used some time; for
        // example, 1,200 ms already spent gives an idle of 43,799 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 44_999 - SystemClock.uptimeMillis()));
        // Tapped now so that the next page is still loading when the refresh fires a millisecond
        // later.
        find(root(page), "Load more").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // the refresh, posted 45 s after onStart
        // Loading… disappearing means the Load more page arrived even though the refresh ran in
        // the meantime.
        waitFor(() -> find(root(page), "Loading…") == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45)); // the next refresh
        StandIn.<Sport.FlowPage>await(cb -> Sport.matchFlow("880102", "0", cb)); // answered after the refresh's own request
        // A line starting with this text must still be listed after both refreshes, which is how
        // the test sees that the loaded commentary was kept.
        assertTrue(texts(root(page)).stream().anyMatch(s -> s.startsWith("Line-ups are in: ")));
    }

    @Test
    public void endedMatchFromItsIdShowsHeaderClipsAndEveryTab() {
        MatchActivity a = open("880101");
        View r = root(a);
        waitFor(() -> texts(r).contains("Arsenal won 2-1"));
        List<String> t = texts(r);
        assertTrue(t.containsAll(List.of("Arsenal", "Chelsea", "2 - 1", "Full time", "Highlights", "Replays")));
        assertTrue(t.stream().anyMatch(s -> s.startsWith("Premier League  ·  Round 12  ·  20")));
        assertFalse(t.contains("Watch live"));

        // Each pair is a tab label and a regex that some text must match once that tab has loaded;
        // for example, an H2H row needs a three-letter month, a two-digit day and a four-digit
        // year.
        String[][] tabs = {{"Timeline", "\\d+'   ⚽ .*"}, {"Stats", "Shots on target"}, {"Lineups", "Substitutes"},
                {"Commentary", "Load more"}, {"H2H", "[A-Z][a-z]{2} \\d{2}, \\d{4}"}, {"Table", "Pts"}};
        for (String[] tab : tabs) {
            find(r, tab[0]).performClick();
            waitFor(() -> texts(r).stream().anyMatch(s -> s.matches(tab[1])));
        }

        find(r, "Lineups").performClick();
        PitchView pitch = pitch(r);
        assertEquals(22, pitch.getChildCount());
        // Markers 0 to 10 must sit in the upper half of the 760 px pitch, with tops under 380, and
        // markers 11 to 21 must not.
        for (int i = 0; i < 22; i++) assertEquals(i < 11, pitch.getChildAt(i).getTop() < 380);

        find(r, "Commentary").performClick();
        int before = texts(r).size();
        find(r, "Load more").performClick();
        waitFor(() -> find(r, "Loading…") == null);
        assertTrue(texts(r).size() > before);
        assertNull(find(r, "Load more")); // the second page is the last
    }

    @Test
    public void lineupWithoutCoordinatesTakesItsRowsFromTheFormation() {
        MatchActivity a = open("880103"); // Manchester United 3-4-3 v Tottenham 4-3-3, no x/y
        find(root(a), "Lineups").performClick();
        waitFor(() -> pitch(root(a)) != null);
        PitchView pitch = pitch(root(a));
        for (int side = 0; side < 2; side++) {
            Set<Integer> rows = new HashSet<>(), spots = new HashSet<>();
            for (int i = side * 11; i < side * 11 + 11; i++) {
                View m = pitch.getChildAt(i);
                rows.add(m.getTop());
                // top*10000+left packs both coordinates into one key, which stays unique while
                // left is below 10000, as it is in the 400 px layout; for example, top 95 and left
                // 200 give 950200.
                spots.add(m.getTop() * 10000 + m.getLeft());
            }
            // Four rows: the three lines each formation names, plus one more.
            assertEquals(4, rows.size());
            assertEquals(11, spots.size());
        }
    }

    @Test
    public void checkNowNotifiesEachLiveMatchOnce() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        int[] done = {0};
        LiveFootballNotifications.checkNow(app, () -> done[0]++);
        waitFor(() -> done[0] == 1);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(LIVE.size(), posted.size());
        Set<String> ids = new HashSet<>();
        for (Notification n : posted) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MatchActivity.class.getName(), tap.getComponent().getClassName());
            ids.add(tap.getStringExtra(MatchActivity.EX_ID));
            assertEquals("movieflix_live_football", n.getChannelId());
        }
        // With the sizes already equal, equal sets mean every live match got exactly one
        // notification.
        assertEquals(LIVE, ids);

        nm.cancelAll();
        LiveFootballNotifications.checkNow(app, () -> done[0]++);
        assertEquals(2, done[0]); // within the minute: no request at all
        // Zeroing last_check in this prefs file lets the next call ask again; the file name is the
        // same string as the channel id.
        app.getSharedPreferences("movieflix_live_football", 0).edit().putLong("last_check", 0).commit();
        LiveFootballNotifications.checkNow(app, () -> done[0]++);
        waitFor(() -> done[0] == 3);
        // Nothing is posted after a real fetch: matches that were already notified stay silent.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void ensureScheduledKeepsOnePeriodicNetworkJob() {
        Application app = RuntimeEnvironment.getApplication();
        LiveFootballJobService.ensureScheduled(app);
        LiveFootballJobService.ensureScheduled(app);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(15 * 60 * 1000L, jobs.get(0).getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    }

    @Test
    public void newsArticleShowsItsParagraphs() throws Exception {
        MainActivity host = main();
        // As if an earlier request had found no news: the offered retry asks again.
        Field view = MainActivity.class.getDeclaredField("footballView"), news = FootballView.class.getDeclaredField("news");
        view.setAccessible(true);
        news.setAccessible(true);
        // Set before News is tapped, so the tab starts from this empty list.
        news.set(view.get(host), new ArrayList<Sport.NewsItem>());
        find(root(host), "News").performClick();
        find(root(host), "No news right now.\n\nTap to retry").performClick();
        String title = "Late drama as the title race tightens: \"We never stop believing\"";
        waitFor(() -> find(root(host), title) != null);
        ((View) find(root(host), title).getParent().getParent()).performClick();
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(root(a)).contains(title));
        List<String> t = texts(root(a));
        assertTrue(t.contains("Both sides traded chances in a frantic second half, with the visitors reduced to ten men after a second booking."));
        assertTrue(t.contains("The two meet again in the cup next month, with both managers promising changes to their line-ups."));
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra(MainActivity.EX_TAB, MainActivity.TAB_FOOTBALL)).setup().get();
    }

    private static MatchActivity open(String id) {
        return Robolectric.buildActivity(MatchActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MatchActivity.class).putExtra(MatchActivity.EX_ID, id)).setup().get();
    }

    /**
     * Returns the first PitchView, laid out at 400 by 760 px so that marker tops and lefts are
     * real numbers, or null while none is in the tree, which the formation test waits out. The
     * height spec of 0 is UNSPECIFIED.
     */
    private static PitchView pitch(View r) {
        for (View v : views(r)) if (v instanceof PitchView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
            v.layout(0, 0, 400, 760);
            return (PitchView) v;
        }
        return null;
    }
}
