/*
 * Each test opens MainActivity through start(), which keeps the controller in c so that close()
 * can pause, stop and destroy it after the test; before each test, fresh() reloads the download
 * store through DownloadStoreTest.reload(). Views are reached by text with StandIn's find, texts
 * and tap, and by fixed positions in the layout, as sidebar() and the card lookups do, so layout
 * changes break these paths. Asynchronous results are met either by polling with StandIn.waitFor
 * or by running the main looper through Robolectric's shadow, sometimes for a set span of time.
 * SERVER is the base URL returned by StandIn.start(), used as a download's source.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.StandIn.find;
import static com.ixrelio.vistaflix.StandIn.root;
import static com.ixrelio.vistaflix.StandIn.tap;
import static com.ixrelio.vistaflix.StandIn.texts;
import static com.ixrelio.vistaflix.StandIn.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The jobs that start on MainActivity against the stand-in: home feed, browse tabs, search, drawer rows (theme, app cache,
 * support links), offline start, update check, the daily pick, and the Downloads tab's pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so StandIn.start() runs once when the class loads; the string it returns is the base
     * that media paths are appended to.
     */
    private static final String SERVER = StandIn.start();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the latest activity. start() replaces it and close() tears down only that one,
     * so a test that starts twice must close the first activity itself.
     */
    private ActivityController<MainActivity> c;

    @Before
    public void fresh() throws Exception { DownloadStoreTest.reload(); }

    @After
    public void close() { if (c != null) c.pause().stop().destroy(); }

    private MainActivity start(int tab) {
        c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.EX_TAB, tab)).setup();
        return c.get();
    }

    /**
     * The drawer is child 1 of the first child under android.R.id.content. The method is
     * package-visible so LegalActivityTest can tap its rows too.
     */
    static View sidebar(MainActivity a) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /** The texts of the browse grid's cards. */
    private static List<String> grid(MainActivity a) {
        // Only a grid that isShown counts, and the first such grid wins; with none, the list is
        // empty, which the empty search relies on.
        for (View v : views(root(a)))
            if (v instanceof RecyclerView && ((RecyclerView) v).getLayoutManager() instanceof GridLayoutManager && v.isShown()) return texts(v);
        return new ArrayList<>();
    }

    private MainActivity home() {
        MainActivity a = start(MainActivity.TAB_HOME);
        // Top 10 Today marks a loaded home feed.
        StandIn.waitFor(() -> find(root(a), "Top 10 Today") != null);
        return a;
    }

    @Test
    public void homeFeedShowsHeroTop10AndShelves() {
        List<String> shown = texts(root(home()));
        // The text itself is the failure message, so a failure names what is missing.
        for (String s : new String[]{"Harbor Lights", "▶  Play", "ⓘ  More info", "Top 10 Today", "Trending Now", "Popular Movies", "Animation & Kids", "Coming Soon", "HOT MOVIES"})
            assertTrue(s, shown.contains(s));
    }

    @Test
    public void moviesTvAndKidsTabsFilterThePool() {
        MainActivity a = home();
        tap(sidebar(a), "Movies");
        String movies = String.join("|", grid(a));
        // Joining the card texts with '|' lets one string carry every card; FILM and SERIES are
        // the type labels the cards show.
        assertTrue(movies, movies.contains("Harbor Lights") && movies.contains("FILM") && !movies.contains("SERIES"));
        tap(sidebar(a), "TV Shows");
        String tv = String.join("|", grid(a));
        assertTrue(tv, tv.contains("The Lighthouse Keepers") && tv.contains("Pocket Planets") && !tv.contains("FILM"));
        tap(sidebar(a), "Kids");
        List<String> kids = grid(a);
        for (String t : new String[]{"The Paper Fox", "Little Lantern", "Starling Park", "Pocket Planets"}) assertTrue(t, kids.contains(t));
        assertFalse(kids.contains("Harbor Lights") || kids.contains("The Lighthouse Keepers"));
    }

    @Test
    public void backOnAnotherTabGoesHomeAfterHomeHandedOneToTheSystem() {
        MainActivity a = home();
        // Back on Home is passed on. The test then checks that this earlier press doesn't stop
        // back on another tab from returning Home.
        a.getOnBackPressedDispatcher().onBackPressed();
        tap(sidebar(a), "Movies");
        assertFalse(texts(root(a)).contains("Top 10 Today"));
        a.getOnBackPressedDispatcher().onBackPressed();
        StandIn.waitFor(() -> texts(root(a)).contains("Top 10 Today"));
    }

    @Test
    public void searchSuggestsFromTwoLettersAndImeSearchFillsTheGrid() {
        MainActivity a = home();
        EditText input = null;
        // The search field is found by its hint; if several fields matched, the last one would
        // win.
        for (View v : views(root(a))) if (v instanceof EditText && "Search movies & series".contentEquals(((EditText) v).getHint())) input = (EditText) v;
        // The field sits in a box inside a column whose child 0 is the top bar, and the
        // suggestions view is the column's child right after that box.
        ViewGroup column = (ViewGroup) input.getParent().getParent();
        ViewGroup topbar = (ViewGroup) column.getChildAt(0);
        View suggestions = column.getChildAt(column.indexOfChild((View) input.getParent()) + 1);
        // The top bar's last child opens search.
        topbar.getChildAt(topbar.getChildCount() - 1).performClick();
        assertTrue(input.isShown());
        // An empty search keeps Home and fills no grid.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(texts(root(a)).contains("Top 10 Today"));
        assertTrue(grid(a).isEmpty());
        // One letter is below the two needed for suggestions.
        input.setText("h");
        assertEquals(View.GONE, suggestions.getVisibility());
        input.setText("harbor");
        StandIn.waitFor(() -> texts(suggestions).contains("Harbor Lights  ·  2021"));
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.waitFor(() -> grid(a).contains("Harbor Lights"));
        // Submitting hides the suggestions, and the grid keeps only matching titles.
        assertEquals(View.GONE, suggestions.getVisibility());
        assertFalse(grid(a).contains("Iron Meridian"));
    }

    @Test
    public void aThemeChoiceRecreatesWithTheNewColours() {
        MainActivity a = start(MainActivity.TAB_HOME);
        tap(sidebar(a), "Color theme");
        ListView list = ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Position 3 is the fourth theme; its id comes from the adapter, as a real click would
        // pass it.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        // Idling lets the recreation finish.
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, the controller hands back the new activity, which must differ from the
        // destroyed first one.
        MainActivity b = c.get();
        assertTrue(a != b && a.isDestroyed());
        assertEquals(0xFF020A05, b.getWindow().getStatusBarColor());
        assertTrue(find(sidebar(b), "Matrix · Green") != null);
    }

    @Test
    public void anOfflineStartWithAFinishedDownloadOpensDownloads() throws Exception {
        // No active network info makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DownloadItem d = new DownloadItem();
        d.id = "done"; d.title = "Harbor Lights"; d.quality = "720p"; d.fileName = "Harbor Lights.mp4"; d.status = DownloadItem.COMPLETED;
        DownloadStore.add(app, d);
        // The stored item has no file yet, so this start stays on Home, read as the second text.
        assertEquals("Home", texts(root(start(MainActivity.TAB_HOME))).get(1));
        // The first activity is closed before the second start replaces c.
        close();
        // createNewFile returns true only when the file didn't exist, so the finished download now
        // has a file on disk.
        assertTrue(Downloads.finalFile(app, d).createNewFile());
        List<String> shown = texts(root(start(MainActivity.TAB_HOME)));
        assertEquals("You're offline — showing your downloads", ShadowToast.getTextOfLatestToast());
        assertTrue(shown.toString(), shown.contains("Downloads") && shown.contains("Downloaded (1)") && shown.contains("720P Harbor Lights")
                && shown.contains("⚠  You're offline — your downloads still play"));
    }

    /** The texts of every dialog showing now. */
    static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Filtering on isShowing leaves out dialogs that the shadow lists but that are closed now.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.addAll(texts(d.getWindow().getDecorView()));
        return out;
    }

    @Test
    public void theUpdateDialogAppearsForTheNewerVersion() throws Exception {
        MainActivity a = home();
        // The update check must not start before 1,400 ms. Idle that long, give any started
        // request 500 ms of real time, then run what it posted; no dialog may show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        Thread.sleep(500); // a check started by now would have answered
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogTexts().contains("Update available"));
        // Another 100 ms, 1,500 ms in all, must bring up the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StandIn.waitFor(() -> dialogTexts().contains("Update available"));
        assertTrue(dialogTexts().contains("Version 1.0  →  99.0") && dialogTexts().contains("Later"));
        // The drawer also announces the newer version.
        assertTrue(find(sidebar(a), "Version 99.0 is available") != null);
    }

    @Test
    public void appCacheClearsTheCacheFolder() throws Exception {
        MainActivity a = start(MainActivity.TAB_HOME);
        // A 4,096-byte file in a subfolder, so the clear has to remove nested content.
        File junk = new File(a.getCacheDir(), "img/poster.jpg");
        junk.getParentFile().mkdirs();
        java.nio.file.Files.write(junk.toPath(), new byte[4096]);
        tap(sidebar(a), "App cache");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Button clear = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(clear::isEnabled);
        clear.performClick();
        StandIn.waitFor(() -> "Cleared".contentEquals(clear.getText()));
        // An empty listing proves the subfolder went too, not only its file.
        assertEquals(0, a.getCacheDir().list().length);
    }

    @Test
    public void supportRowsSendTheirIntentsOrToastWithoutAnApp() {
        MainActivity a = start(MainActivity.TAB_HOME);
        tap(sidebar(a), "GitHub");
        assertEquals("https://github.com/example-developer", shadowOf(a).getNextStartedActivity().getDataString());
        tap(sidebar(a), "WhatsApp group");
        Intent whatsapp = shadowOf(a).getNextStartedActivity();
        assertTrue(Intent.ACTION_VIEW.equals(whatsapp.getAction()) && whatsapp.getDataString().startsWith("https://chat.whatsapp.com/EXAMPLEINVITE"));
        tap(sidebar(a), "Email");
        Intent email = shadowOf(a).getNextStartedActivity();
        // Action, data and subject joined by spaces give one comparison for the whole email
        // intent.
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@app.example BlizzFlix support",
                email.getAction() + " " + email.getDataString() + " " + email.getStringExtra(Intent.EXTRA_SUBJECT));
        // From here on, startActivity fails when no activity resolves the intent, so the rows must
        // fall back to toasts.
        shadowOf(app).checkActivities(true);
        tap(sidebar(a), "GitHub");
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
        tap(sidebar(a), "Email");
        assertEquals("No email app found. Write to support@app.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDailyPickAlarmIsSetForEightPmAndPostsTheTopMovie() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        start(MainActivity.TAB_HOME);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The trigger time is read in this zone and must be 20:00, falling within the next 24
        // hours, which is at most 86,400,000 ms ahead.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"));
        at.setTimeInMillis(alarm.triggerAtTime);
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(at.get(Calendar.HOUR_OF_DAY) == 20 && at.get(Calendar.MINUTE) == 0 && ahead > 0 && ahead <= 86_400_000L);
        // A notification is posted on start, before the alarm fires.
        StandIn.waitFor(() -> shadowOf(notes).getNotification(4204) != null);
        assertTrue(shadowOf(notes).getNotification(4204).extras.getString("android.title").startsWith("🔥 Hot right now: "));
        // Firing the alarm must post the daily pick.
        shadowOf(alarms).fireAlarm(alarm);
        StandIn.waitFor(() -> shadowOf(notes).getNotification(4201) != null);
        assertEquals("Hot movie today: Glass Canyon", shadowOf(notes).getNotification(4201).extras.getString("android.title")
                + ": " + shadowOf(notes).getNotification(4201).extras.getString("android.text"));
        // After firing, there is still exactly one alarm scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void downloadsViewPausesAndResumesAStoredItem() throws Exception {
        DownloadItem d = new DownloadItem();
        d.id = "run"; d.title = "Iron Meridian"; d.quality = "720p"; d.fileName = "Iron Meridian.mp4";
        d.url = SERVER + "/media/sample.mp4"; d.status = DownloadItem.DOWNLOADING;
        DownloadStore.add(app, d);
        MainActivity a = start(MainActivity.TAB_DOWNLOADS);
        assertTrue(texts(root(a)).contains("In progress (1)"));
        // The card is the title text's grandparent, and its child 2 is the pause and resume
        // control; the card is looked up again before each tap.
        ViewGroup card = (ViewGroup) find(root(a), "720P Iron Meridian").getParent().getParent();
        card.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same item object holds the new status, so d can be checked directly.
        assertEquals(DownloadItem.PAUSED, d.status);
        assertTrue(texts(root(a)).contains("Paused"));
        card = (ViewGroup) find(root(a), "720P Iron Meridian").getParent().getParent();
        card.getChildAt(2).performClick();
        // Resuming starts DownloadService with the item's id extra.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName() + " run", sent.getComponent().getClassName() + " " + sent.getStringExtra("id"));
        // With both workers held by a host that never answers, the item waits in the queue; paused there, it stays paused.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        try (ServerSocket silent = new ServerSocket(0)) {
            String[] busy = {"busy1", "busy2"};
            for (String id : busy) {
                DownloadItem b = new DownloadItem();
                // Each busy item points at the open socket's port, so its request gets no answer.
                b.id = id; b.fileName = id + ".mp4"; b.url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
                DownloadStore.add(app, b);
                service.withIntent(new Intent(app, DownloadService.class).putExtra("id", id)).startCommand(0, 1);
            }
            // Both busy ids must hold workers before the resumed item is sent.
            StandIn.waitFor(() -> DownloadService.ACTIVE.keySet().containsAll(Arrays.asList(busy)));
            // Start id 2 arrives while both workers are taken, so the item can only wait in the
            // queue.
            service.withIntent(sent).startCommand(0, 2);
            // Idle, then pause the item while it still waits in the queue.
            shadowOf(Looper.getMainLooper()).idle();
            ((ViewGroup) find(root(a), "720P Iron Meridian").getParent().getParent()).getChildAt(2).performClick();
            // Deleting the busy items frees the workers.
            for (String id : busy) Downloads.delete(app, DownloadStore.get(app, id));
            // Waits until the service stops itself; the paused item must then still be paused.
            StandIn.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        }
        assertEquals(DownloadItem.PAUSED, d.status);
        // Idle, then resume once more, now with free workers.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) find(root(a), "720P Iron Meridian").getParent().getParent()).getChildAt(2).performClick();
        sent = shadowOf(app).getNextStartedService();
        // A fresh service built from the new intent runs the download.
        Robolectric.buildService(DownloadService.class, sent).create().startCommand(0, 1);
        StandIn.waitFor(() -> texts(root(a)).contains("Downloaded (1)"));
        assertEquals(DownloadItem.COMPLETED, d.status);
        // The finished file must hold data.
        assertTrue(Downloads.finalFile(app, d).length() > 0);
    }
}
