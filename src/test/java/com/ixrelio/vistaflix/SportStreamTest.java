package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The Sport Stream tab against the stand-in's sportstream.example routes. */
@RunWith(RobolectricTestRunner.class)
public class SportStreamTest {
    static final String SERVER = StandIn.start();

    private final List<String> played = new ArrayList<>();

    /** Opens the view on the given host and waits until the load answers. */
    private View open(String host) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.setSportStreamHost(activity, SERVER + host);
        SportStreamView view = new SportStreamView(activity,
                (event, channel) -> played.add(event.displayName() + " @ " + channel.name + " " + channel.link));
        activity.setContentView(view.view());
        view.ensureLoaded();
        StandIn.waitFor(() -> !texts(view.view()).contains("Loading live events…"));
        return view.view();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Event cards top to bottom, by their "CATEGORY  |  NAME" headline's category. */
    private static List<String> cards(View root) {
        List<String> out = new ArrayList<>();
        for (String t : texts(root)) if (t.contains("  |  ")) out.add(t.substring(0, t.indexOf("  |  ")));
        return out;
    }

    private static List<String> chips(View root) {
        List<String> out = new ArrayList<>();
        for (String t : texts(root)) if (t.matches("(All|Live|Upcoming|Finished) \\(\\d+\\)")) out.add(t);
        return out;
    }

    /** Clicks the nearest clickable ancestor of the first text view whose text starts with text. */
    private static void tap(View v, String text) {
        View hit = find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(text));
        while (!hit.hasOnClickListeners()) hit = (View) hit.getParent();
        hit.performClick();
    }

    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), wanted);
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    public void viewLoadsEventsAndCountsLiveUpcomingAndFinished() {
        View root = open("/sportstream.example/");
        assertTrue(texts(root).contains("6 events  ·  Multi-sport live streams"));
        // Recommended order: live first, then upcoming, then finished, each by start time.
        assertEquals(Arrays.asList("CRICKET", "MOTOR RACING", "FOOTBALL", "TENNIS", "BOXING", "BASKETBALL"), cards(root));
        assertEquals(Arrays.asList("All (6)", "Live (2)", "Upcoming (3)", "Finished (1)"), chips(root));
        // A category the defaults lack gets its own sport chip.
        assertTrue(texts(root).contains("Tennis"));
    }

    @Test
    public void searchNarrowsTheListAndItsCountsAndSortReorders() {
        View root = open("/sportstream.example/");
        EditText search = (EditText) find(root, t -> t instanceof EditText);
        search.setText("final");
        assertEquals(Arrays.asList("TENNIS", "BASKETBALL"), cards(root));
        assertEquals(Arrays.asList("All (2)", "Live (0)", "Upcoming (1)", "Finished (1)"), chips(root));
        search.setText("");
        tap(root, "Sort");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        assertTrue(texts(root).contains("Time ↓"));
        assertEquals(Arrays.asList("BOXING", "TENNIS", "FOOTBALL", "MOTOR RACING", "CRICKET", "BASKETBALL"), cards(root));
    }

    @Test
    public void tappingAnEventLoadsItsChannelsIntoThePickerAndPlaysThePick() {
        View root = open("/sportstream.example/");
        tap(root, "MOTOR RACING");
        StandIn.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Choose a stream"));
        Dialog picker = ShadowDialog.getLatestDialog();
        List<String> rows = texts(picker.getWindow().getDecorView());
        assertTrue(rows.contains("Grand Prix of the Coast"));
        // Channel 104 has no link, so only 102 is offered.
        assertTrue(rows.contains("Willow HD"));
        assertFalse(rows.contains("Backup feed"));
        tap(picker.getWindow().getDecorView(), "Willow HD");
        assertFalse(picker.isShowing());
        assertEquals(Arrays.asList("Grand Prix of the Coast @ Willow HD " + SERVER + "/media/live.m3u8"), played);
    }

    @Test
    public void eventWithoutLinksReportsNoStreams() {
        View root = open("/sportstream.example/");
        tap(root, "BOXING");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No streams yet", shadowOf(dialog).getTitle().toString());
        assertEquals("No playable channels are configured for this event.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void unreachableHostShowsRetryMessage() {
        View root = open("/nowhere.example/");
        assertTrue(texts(root).contains("We couldn't load live events. Check your connection and tap to retry."));
    }

    @Test
    public void eventJsonStringReadsBackAsTheSameEvent() throws Exception {
        SportStreamApi.Event e = new SportStreamApi.Event();
        e.category = "Cricket"; e.name = "Test Series"; e.teamA = "India"; e.teamAFlag = "http://f/in.png";
        e.teamB = "Australia"; e.teamBFlag = "http://f/au.png"; e.date = "16 Dec"; e.time = "18:00";
        e.status = "live"; e.links = "101,102"; e.linkNames = new JSONArray("[\"Sky\",\"Willow\"]");
        e.startMs = 1765900000000L; e.endMs = 1765910000000L; e.footballFallback = true;
        SportStreamApi.Event back = SportStreamApi.Event.fromJsonString(e.toJsonString());
        assertEquals("Cricket|Test Series|India|http://f/in.png|Australia|http://f/au.png|16 Dec|18:00|live|101,102",
                String.join("|", back.category, back.name, back.teamA, back.teamAFlag, back.teamB, back.teamBFlag,
                        back.date, back.time, back.status, back.links));
        assertEquals("[\"Sky\",\"Willow\"]", back.linkNames.toString());
        assertEquals(1765900000000L, back.startMs);
        assertEquals(1765910000000L, back.endMs);
        assertTrue(back.footballFallback && back.live());
        assertEquals("India vs Australia", back.displayName());
        // No extra or an unreadable one gives an empty event, never null.
        assertEquals("", SportStreamApi.Event.fromJsonString(null).links);
        assertEquals("", SportStreamApi.Event.fromJsonString("oops").displayName());
    }

    @Test
    public void withoutAStatusTheTimesDecideLiveAndEnded() {
        SportStreamApi.Event e = new SportStreamApi.Event();
        long now = System.currentTimeMillis();
        e.startMs = now - 60_000; e.endMs = now + 60_000;
        assertTrue(e.live() && !e.ended());
        e.endMs = now - 1;
        assertTrue(!e.live() && e.ended());
        e.startMs = now + 60_000; e.endMs = 0;
        assertTrue(!e.live() && !e.ended());
        e.status = "finished";
        assertTrue(!e.live() && e.ended());
        // Names fall back from teams to the event name to the category.
        e.category = "Boxing";
        assertEquals("Boxing", e.displayName());
    }
}
