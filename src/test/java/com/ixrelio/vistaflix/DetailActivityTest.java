/*
 * Opens DetailActivity through Robolectric with "id" and "title" extras, then checks the page by
 * finding shown TextViews by text prefix. Content arrives asynchronously, so most lookups go
 * through waitFind. Downloads are chosen in an AlertDialog list and then read back from
 * DownloadStore. Other effects are read from Library, WatchProgress and the intents the activity
 * starts.
 */
package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The title page against the stand-in: header, My List, downloads, episodes, play and cast. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    static { StandIn.start(); }

    private final Application app = RuntimeEnvironment.getApplication();

    private static DetailActivity open(String id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", id).putExtra("title", title);
        // setup() takes the activity through create, start and resume, so the layout exists.
        // Loaded content may still be missing at this point.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /** The shown text view whose text starts with the prefix, or null. */
    private static TextView find(android.app.Activity a, String prefix) {
        // Only views currently shown count, and the first match in traversal order wins, so hidden
        // copies of the same text are skipped.
        for (View t : StandIn.views(StandIn.root(a)))
            if (t instanceof TextView && t.isShown() && ((TextView) t).getText().toString().startsWith(prefix)) return (TextView) t;
        return null;
    }

    private static TextView waitFind(android.app.Activity a, String prefix) {
        StandIn.waitFor(() -> find(a, prefix) != null);
        // The lookup runs again after the wait and returns the view that now matches.
        return find(a, prefix);
    }

    /** Picks the quality at this index in the download dialog. */
    private static void chooseQuality(int index) {
        // Waits for the quality dialog to be both created and showing before reading its list.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each quality row must read like "720p  ·  12.3MB": a resolution, two spaces, a middle
        // dot, two spaces, then a size ending in MB.
        assertTrue(dialog.getListView().getAdapter().getItem(index).toString().matches("\\d+p  ·  .*MB"));
        // A null view is passed; the position and the id are both the index.
        dialog.getListView().performItemClick(null, index, index);
    }

    private static void chooseFirstQuality() { chooseQuality(0); }

    private List<DownloadItem> downloadsOf(String subjectId) {
        List<DownloadItem> out = new ArrayList<>();
        // DownloadStore holds every item the app has queued, so only the rows for this subjectId
        // are counted.
        for (DownloadItem d : DownloadStore.all(app)) if (d.subjectId.equals(subjectId)) out.add(d);
        return out;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a tall screen, where the actor's grid has to measure all its rows
    public void moviePageShowsHeaderTogglesMyListAndOpensTheCast() {
        DetailActivity a = open("1001", "Harbor Lights");
        assertNotNull(find(a, "Harbor Lights"));
        // The header joins rating, year, type, country, runtime and age rating with "  ·  ".
        assertEquals("★ 7.4  ·  2021  ·  Movie  ·  United States  ·  1h 42m  ·  PG-13", waitFind(a, "★").getText().toString());
        assertNotNull(find(a, "DRAMA  /  ROMANCE"));
        // For a title with only a year, type and country, the header holds just those parts.
        assertEquals("2027  ·  Movie  ·  United States", waitFind(open("1012", "Ember Tide"), "2027").getText().toString());
        assertEquals("Director: Daniel Reyes\nWriters: Sofia Brandt", find(a, "Director:").getText().toString());

        // The button text flips between "+  My List" and "✓  My List" as the title is added and
        // removed.
        find(a, "+  My List").performClick();
        assertTrue(Library.has(a, "1001"));
        assertEquals("harbor-lights", Library.all(a).get(0).detailPath);
        find(a, "✓  My List").performClick();
        assertFalse(Library.has(a, "1001"));

        ((View) waitFind(a, "Mara Ellison").getParent()).performClick();
        Intent actor = shadowOf(a).getNextStartedActivity();
        assertEquals(ActorActivity.class.getName(), actor.getComponent().getClassName());
        ActorActivity page = Robolectric.buildActivity(ActorActivity.class, actor).setup().get();
        // The wait is on the last title of the grid, so every row must have been laid out on the
        // tall screen.
        waitFind(page, "Velvet Static"); // the last title, in the fourth row
        assertNotNull(find(page, "Iron Meridian"));

        // A dub switches the page to its own title.
        find(a, "French").performClick();
        waitFind(a, "Harbor Lights [French]");
    }

    @Test
    public void downloadStoresTheMovieAndTheServiceFinishesIt() {
        DetailActivity a = open("1001", "Harbor Lights");
        waitFind(a, "⬇  Download").performClick();
        chooseFirstQuality();
        StandIn.waitFor(() -> downloadsOf("1001").size() == 1);
        DownloadItem item = downloadsOf("1001").get(0);
        assertEquals("Harbor Lights.mp4", item.fileName);
        assertEquals("1001|0|0", item.audioGroup);
        assertEquals("English", item.audioLabel);
        // A second quality, queued while the first has no file yet, gets its own name.
        find(a, "⬇  Download").performClick();
        chooseQuality(1);
        StandIn.waitFor(() -> downloadsOf("1001").size() == 2);
        // The newer item is listed first, and its name gets " (2)" because the first file does not
        // exist yet.
        assertEquals("Harbor Lights (2).mp4", downloadsOf("1001").get(0).fileName);

        // The intent that started the service carries the first queued item's id.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(item.id, start.getStringExtra("id"));
        // Runs the service by hand with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        StandIn.waitFor(() -> item.status == DownloadItem.COMPLETED);
        assertTrue(Downloads.finalFile(a, item).length() > 0);

        // The same quality again is found, not stored twice.
        find(a, "⬇  Download").performClick();
        chooseFirstQuality();
        // Drains the main looper so any second add would have happened before the count.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, downloadsOf("1001").size());
    }

    @Test
    public void seriesShowsSeasonsAndQueuesSelectedEpisodes() {
        DetailActivity a = open("2001", "The Lighthouse Keepers");
        assertEquals("Season 1  ▾", waitFind(a, "Season 1").getText().toString());
        assertNotNull(find(a, "4 episodes"));
        // The header's Download takes the selected episode; Select all then finds it in Downloads.
        find(a, "⬇  Download").performClick();
        chooseFirstQuality();
        StandIn.waitFor(() -> downloadsOf("2001").size() == 1);
        assertEquals("The Lighthouse Keepers S1 E1.mp4", downloadsOf("2001").get(0).fileName);
        find(a, "Select multiple episodes").performClick();
        find(a, "Select all").performClick();
        // The selection covers all four episodes, including E1, which is already queued. The count
        // reaching exactly 4 shows E1 is not stored twice.
        find(a, "Download selected (4)").performClick();
        chooseFirstQuality();
        StandIn.waitFor(() -> downloadsOf("2001").size() == 4);
        List<String> names = new ArrayList<>();
        for (DownloadItem d : downloadsOf("2001")) names.add(d.se + "/" + d.ep + " " + d.fileName + " " + d.quality);
        for (int ep = 1; ep <= 4; ep++)
            assertTrue(names.toString(), names.contains("1/" + ep + " The Lighthouse Keepers S1 E" + ep + ".mp4 360p"));
    }

    @Test
    public void playStartsThePlayerAtTheEpisodeToResume() {
        DetailActivity movie = open("1002", "Iron Meridian");
        waitFind(movie, "▶  Play").performClick();
        Intent sent = shadowOf(movie).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("1002", sent.getStringExtra("id"));
        assertEquals("iron-meridian", sent.getStringExtra("path"));
        // A movie is played with season 0 and episode 0.
        assertEquals(0, sent.getIntExtra("se", -1));
        assertEquals(0, sent.getIntExtra("ep", -1));

        // The saved progress (60 s of 2,580,000 ms) on season 2, episode 2 turns Play into "Resume
        // S2 E2".
        WatchProgress.save(app, WatchProgress.key("2001", 2, 2), 60_000, 2_580_000);
        DetailActivity series = open("2001", "The Lighthouse Keepers");
        waitFind(series, "▶  Resume S2 E2").performClick();
        sent = shadowOf(series).getNextStartedActivity();
        assertEquals("the-lighthouse-keepers", sent.getStringExtra("path"));
        assertEquals(2, sent.getIntExtra("se", 0));
        assertEquals(2, sent.getIntExtra("ep", 0));
    }

    @Test
    public void withoutAnIdThePageCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        // Without an "id" extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(DetailActivity.class, intent).setup().get().isFinishing());
    }
}
