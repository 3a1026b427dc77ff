/*
 * Covers My List, which gathers saved movies, songs and novels, and the Novels tab; each test
 * opens MainActivity with a tab extra. Saved items are put in place by toggling Library,
 * MusicLibrary and NovelLibrary before the activity starts, so the list is built from them. input
 * finds a tab's EditText by its hint. index and pick locate an entry in the latest showing list
 * dialog, click it by position and idle the looper so the next dialog or action follows. The
 * novels test walks through search, chapter choice, reading, PDF download, a pull-down refresh of
 * Library, and reading the downloaded chapter offline.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.MainActivityTest.dialogTexts;
import static com.ixrelio.vistaflix.StandIn.find;
import static com.ixrelio.vistaflix.StandIn.tap;
import static com.ixrelio.vistaflix.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** My List (saved movies, songs and novels) and the Novels tab (search, chapters, reader, offline chapter). */
@RunWith(RobolectricTestRunner.class)
public class MyListAndNovelsTest {
    static { StandIn.start(); }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup brings the activity to resumed, so the chosen tab's views are in place before a test
     * searches them.
     */
    private MainActivity start(int tab) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.EX_TAB, tab)).setup().get();
    }

    /** The tab's search box, found by its hint. */
    static EditText input(MainActivity a, String hint) {
        // Walks every view in the window and returns the first EditText whose hint equals the
        // text. The result is null when none matches.
        for (View v : StandIn.views(StandIn.root(a)))
            if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        return null;
    }

    /**
     * Returns -1 when no dialog is showing or none of its rows, compared by their string form,
     * equals the item. pick's wait polls on that.
     */
    private static int index(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d == null || !d.isShowing() ? null : d.getListView().getAdapter();
        for (int i = 0; items != null && i < items.getCount(); i++) if (item.equals(String.valueOf(items.getItem(i)))) return i;
        return -1;
    }

    /** Waits for a list dialog offering the item and picks it. */
    private static void pick(String item) {
        StandIn.waitFor(() -> index(item) >= 0);
        int i = index(item);
        // The index is passed as both position and id, with no row view, which is enough to reach
        // the list's item listener.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
        // Idling runs what the pick posted, such as showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myListShowsSavedMoviesSongsAndNovelsFiltersSearchesAndOpensAMovie() {
        // Each library's toggle adds the item because it isn't saved yet; a second toggle would
        // remove it.
        Title movie = new Title(); movie.id = "1001"; movie.title = "Harbor Lights"; movie.genre = "Drama,Romance";
        MusicApi.Track song = new MusicApi.Track(); song.id = "6003"; song.title = "Coastline Drive"; song.artist = "The Low Tides";
        NovelApi.Novel novel = new NovelApi.Novel(); novel.id = "7002"; novel.title = "Forbidden Letters"; novel.author = "Clara Vane";
        Library.toggle(app, movie); MusicLibrary.toggle(app, song); NovelLibrary.toggle(app, novel);
        MainActivity a = start(MainActivity.TAB_LIST);
        EditText search = input(a, "Search favourites");
        ViewGroup tab = (ViewGroup) search.getParent();
        // The children are picked by position. Index 0 is the filter row and index 2 is the result
        // list; the search box is another child of the same group.
        View list = tab.getChildAt(2), filters = tab.getChildAt(0);
        // With no filter, results are grouped under Movies, Music and Novels headings. Each row
        // shows a title and a second line: the movie's kind, the song's artist or the novel's
        // author.
        assertEquals(Arrays.asList("Movies", "Harbor Lights", "Movie / series", "Music", "Coastline Drive", "The Low Tides",
                "Novels", "Forbidden Letters", "Clara Vane"), texts(list));
        tap(filters, "Music");
        assertEquals(Arrays.asList("Coastline Drive", "The Low Tides"), texts(list));
        tap(filters, "Novels");
        assertEquals(Arrays.asList("Forbidden Letters", "Clara Vane"), texts(list));
        tap(filters, "All");
        // Search ignores case and surrounding spaces. It matches a movie's genre, as with Drama,
        // and a novel's author, as with vane.
        search.setText(" DRAMA ");
        assertEquals(Arrays.asList("Movies", "Harbor Lights", "Movie / series"), texts(list));
        search.setText("vane");
        assertEquals(Arrays.asList("Novels", "Forbidden Letters", "Clara Vane"), texts(list));
        // A query that matches nothing shows a single message in place of the groups.
        search.setText("opera");
        assertEquals(Arrays.asList("No favourites match your search."), texts(list));
        // Clearing the search brings Harbor Lights back into the list before it is tapped.
        search.setText("");
        tap(list, "Harbor Lights");
        Intent detail = shadowOf(a).getNextStartedActivity();
        // The class name and id are joined so a failure shows both.
        assertEquals(DetailActivity.class.getName() + " 1001", detail.getComponent().getClassName() + " " + detail.getStringExtra("id"));
    }

    @Test
    public void novelsSearchOpenReadAndDownloadAChapterThatReadsOffline() {
        MainActivity a = start(MainActivity.TAB_NOVELS);
        EditText search = input(a, "Search novels, authors, genres");
        // The search box's grandparent holds both the search results and, later, the Library view.
        View tab = (View) search.getParent().getParent();
        search.setText("clara");
        // Setting the text does not search by itself; the IME search action starts it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.waitFor(() -> find(tab, "Forbidden Letters") != null);
        // The results heading quotes the query in curly quotes, exactly as typed.
        assertTrue(texts(tab).contains("Results for “clara”"));
        tap(tab, "Forbidden Letters");
        // Tapping the novel offers its chapters, and picking one offers what to do with it.
        pick("Ink and Ash");
        pick("Read now");
        // The reader is a dialog that shows the chapter title, and its body begins with the
        // chapter's text.
        StandIn.waitFor(() -> dialogTexts().contains("Ink and Ash"));
        String text = "Her father burned the second letter.";
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.startsWith(text)));
        // Opening the chapter records chapter 1 in NovelLibrary's history.
        assertEquals(1, NovelLibrary.history(app).chapter);

        tap(tab, "Forbidden Letters");
        pick("Ink and Ash");
        pick("Download chapter as PDF");
        // The toast is the only visible sign that the PDF was written, so the wait polls for its
        // text.
        StandIn.waitFor(() -> "Chapter downloaded. Use Save to phone in Downloads.".equals(ShadowToast.getTextOfLatestToast()));
        // After the search, Library and a pull down rebuild Library.
        tap(tab, "Library");
        // The pull down is faked with raw touches on the first ScrollView: down at y 10 and up at
        // y 1000, a drag of 990 pixels.
        View scroll = StandIn.views(tab).stream().filter(v -> v instanceof ScrollView).findFirst().get();
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
        // After the rebuild, the heading right after History reads Your Library.
        assertEquals("Your Library", texts(tab).get(texts(tab).indexOf("History") + 1));

        // A null active network makes the app see no connection for the rest of the test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The Downloads screen is opened from the sidebar, and its view is the parent of its
        // search box.
        tap(MainActivityTest.sidebar(a), "Downloads");
        View downloads = (View) input(a, "Search downloads").getParent();
        tap(downloads, "Novels");
        assertTrue(texts(downloads).toString(), texts(downloads).containsAll(Arrays.asList("Downloaded novels (1)", "Forbidden Letters", "Ink and Ash")));
        // READ opens the saved chapter with no network. The reader's title puts the novel and
        // chapter on two lines.
        tap(downloads, "READ");
        StandIn.waitFor(() -> dialogTexts().contains("Forbidden Letters\nInk and Ash"));
        assertTrue(dialogTexts().stream().anyMatch(t -> t.startsWith(text)));
    }
}
