/*
 * Tests the Sport Stream tab by pointing Prefs' sport host at a route of the StandIn server and
 * opening MainActivity on that tab. open waits until the loading text is gone, so each test starts
 * from either the loaded list or the error message. cards reduces the window's texts to each event
 * card's category in screen order. chips keeps only the status filter chips with their counts, and
 * assertions compare those lists. Other tests tap an event to check the channel picker and the
 * intent sent to PlayerActivity, tap an event with no links, try an unreachable host, and check
 * the live and ended rules on an Event built in code.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.StandIn.root;
import static com.ixrelio.vistaflix.StandIn.tap;
import static com.ixrelio.vistaflix.StandIn.texts;
import static com.ixrelio.vistaflix.StandIn.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Sport Stream tab against the stand-in's sportstream.example routes. */
@RunWith(RobolectricTestRunner.class)
public class SportStreamTest {
    /**
     * The URL is kept so open can prefix each host route with it. Starting the server in this
     * static initializer comes before any app class loads.
     */
    static final String SERVER = StandIn.start();

    /** MainActivity opened on the Sport Stream tab against the given host, once the load has answered. */
    private static MainActivity open(String host) {
        Prefs.setSportStreamHost(RuntimeEnvironment.getApplication(), SERVER + host);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra(MainActivity.EX_TAB, MainActivity.TAB_SPORT_STREAM)).setup().get();
        // Success and failure both replace the loading text, so this wait ends either way.
        StandIn.waitFor(() -> !texts(root(a)).contains("Loading live events…"));
        return a;
    }

    /** Event cards top to bottom, by their "CATEGORY  |  NAME" headline's category. */
    private static List<String> cards(View root) {
        List<String> out = new ArrayList<>();
        // A card headline contains two spaces, a bar and two spaces; the part before that
        // separator is the category.
        for (String t : texts(root)) if (t.contains("  |  ")) out.add(t.substring(0, t.indexOf("  |  ")));
        return out;
    }

    private static List<String> chips(View root) {
        List<String> out = new ArrayList<>();
        // The pattern keeps chips such as "Live (2)": one of the four status names, a space and a
        // count in brackets.
        for (String t : texts(root)) if (t.matches("(All|Live|Upcoming|Finished) \\(\\d+\\)")) out.add(t);
        return out;
    }

    @Test
    public void viewLoadsEventsAndCountsLiveUpcomingAndFinished() {
        View root = root(open("/sportstream.example/"));
        assertTrue(texts(root).contains("6 events  ·  Multi-sport live streams"));
        // Recommended order: live first, then upcoming, then finished, each by start time.
        assertEquals(Arrays.asList("CRICKET", "MOTOR RACING", "FOOTBALL", "TENNIS", "BOXING", "BASKETBALL"), cards(root));
        // The counts add up: 2 live + 3 upcoming + 1 finished = 6 under All.
        assertEquals(Arrays.asList("All (6)", "Live (2)", "Upcoming (3)", "Finished (1)"), chips(root));
        // A category the defaults lack gets its own sport chip.
        assertTrue(texts(root).contains("Tennis"));
    }

    @Test
    public void searchNarrowsTheListAndItsCountsAndSortReorders() {
        View root = root(open("/sportstream.example/"));
        EditText search = null; // the Football tab's hidden search has the same hint
        // The last shown EditText wins, which is this tab's own search box.
        for (View v : views(root)) if (v instanceof EditText && v.isShown()) search = (EditText) v;
        search.setText("final");
        // "final" matches the tennis and basketball events, so All drops to 2, with one upcoming
        // and one finished.
        assertEquals(Arrays.asList("TENNIS", "BASKETBALL"), cards(root));
        assertEquals(Arrays.asList("All (2)", "Live (0)", "Upcoming (1)", "Finished (1)"), chips(root));
        search.setText("");
        // Sort sits beside the search box. Its popup is read back, and item 2 is clicked by
        // calling the menu's listener directly.
        tap((View) search.getParent(), "Sort");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        // The Sort button then reads Time ↓, and every card is ordered by start time, latest
        // first, with no grouping by status.
        assertTrue(texts(root).contains("Time ↓"));
        assertEquals(Arrays.asList("BOXING", "TENNIS", "FOOTBALL", "MOTOR RACING", "CRICKET", "BASKETBALL"), cards(root));
    }

    @Test
    public void tappingAnEventLoadsItsChannelsIntoThePickerAndPlaysThePick() {
        MainActivity a = open("/sportstream.example/");
        // The card is tapped by its full headline text.
        tap(root(a), "MOTOR RACING  |  GRAND PRIX OF THE COAST");
        // Channels load after the tap, so the wait polls the latest dialog until its heading
        // appears.
        StandIn.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Choose a stream"));
        Dialog picker = ShadowDialog.getLatestDialog();
        List<String> rows = texts(picker.getWindow().getDecorView());
        assertTrue(rows.contains("Grand Prix of the Coast"));
        // Channel 104 has no link, so only 102 is offered.
        assertTrue(rows.contains("Willow HD"));
        assertFalse(rows.contains("Backup feed"));
        tap(picker.getWindow().getDecorView(), "Willow HD");
        // Choosing a row dismisses the picker before PlayerActivity starts.
        assertFalse(picker.isShowing());
        // Willow HD has no stream options and no referer: the link and the default referer stand in.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), sent.getComponent().getClassName());
        String link = SERVER + "/media/live.m3u8";
        // sportEventLinks carries the event's whole link list, 102 and 104, not just the chosen
        // channel. The DRM extras are sent as empty strings rather than left out.
        assertEquals(Arrays.asList(link, link, "https://123movienow.cc/", "Grand Prix of the Coast", "Willow HD", "102,104", "", ""),
                Arrays.asList(sent.getStringExtra("url"), sent.getStringExtra("streamOptions"), sent.getStringExtra("referer"),
                        sent.getStringExtra("title"), sent.getStringExtra("sportChannelName"), sent.getStringExtra("sportEventLinks"),
                        sent.getStringExtra("drmApi"), sent.getStringExtra("drmScheme")));
        assertTrue(sent.getBooleanExtra("sportMode", false));
        // The event travels as JSON and keeps its name, its links and its live state through the
        // round trip.
        SportStreamApi.Event event = SportStreamApi.Event.fromJsonString(sent.getStringExtra("sportEvent"));
        assertEquals("Grand Prix of the Coast 102,104 true", event.displayName() + " " + event.links + " " + event.live());
    }

    @Test
    public void eventWithoutLinksReportsNoStreams() {
        // The boxing event has no links, so the tap shows an alert instead of the picker.
        tap(root(open("/sportstream.example/")), "BOXING  |  TITLE FIGHT: CRUZ VS VANCE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No streams yet", shadowOf(dialog).getTitle().toString());
        assertEquals("No playable channels are configured for this event.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void unreachableHostShowsRetryMessage() {
        // Nothing answers on this route, so the load fails and the retry message replaces the
        // list.
        View root = root(open("/nowhere.example/"));
        assertTrue(texts(root).contains("We couldn't load live events. Check your connection and tap to retry."));
    }

    @Test
    public void withoutAStatusTheTimesDecideLiveAndEnded() {
        // With no status set, live and ended come from the start and end times.
        SportStreamApi.Event e = new SportStreamApi.Event();
        long now = System.currentTimeMillis();
        // The start is a minute ago and the end a minute ahead, so the event is live and not
        // ended.
        e.startMs = now - 60_000; e.endMs = now + 60_000;
        assertTrue(e.live() && !e.ended());
        // An end 1 ms in the past makes the event ended and no longer live.
        e.endMs = now - 1;
        assertTrue(!e.live() && e.ended());
        // A future start with an endMs of 0 is neither live nor ended.
        e.startMs = now + 60_000; e.endMs = 0;
        assertTrue(!e.live() && !e.ended());
        // A finished status makes the event ended even though its start lies in the future.
        e.status = "finished";
        assertTrue(!e.live() && e.ended());
        // Names fall back from teams to the event name to the category.
        e.category = "Boxing";
        // The event has no teams and no event name, so the category is what remains.
        assertEquals("Boxing", e.displayName());
    }
}
