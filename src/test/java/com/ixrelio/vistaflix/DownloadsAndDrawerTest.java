/*
 * Starts MainActivity on a chosen tab and checks several things: saving finished downloads into
 * MediaStore, playing downloaded songs, the drawer's auto-rotate and video-orientation settings,
 * and the app-update dialog's failure, cancel and forced-update paths. Finished downloads are
 * built directly. A media file from stubs/server/media is copied to the item's final file, and the
 * item is added to DownloadStore, whose in-memory list @Before clears. Taps and text lookups go
 * through StandIn's view helpers and MainActivityTest's sidebar and dialogTexts.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.MainActivityTest.dialogTexts;
import static com.ixrelio.vistaflix.MainActivityTest.sidebar;
import static com.ixrelio.vistaflix.StandIn.find;
import static com.ixrelio.vistaflix.StandIn.root;
import static com.ixrelio.vistaflix.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads tab (save to phone, downloaded music) and the drawer's settings and app update. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsAndDrawerTest {
    /**
     * StandIn.start() returns the base URL that the player test builds its media url from.
     */
    private static final String SERVER = StandIn.start();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        DownloadStoreTest.reload();
        // With the permission already granted, no permission request shows up among the activities
        // a test inspects.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS); // no prompt among started activities
    }

    private ActivityController<MainActivity> start(int tab) {
        // EX_TAB picks the starting tab, and setup() runs the activity through resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.EX_TAB, tab)).setup();
    }

    /** A finished download whose file is a copy of the stand-in's media file. */
    private DownloadItem finished(String id, String title, String file, String media) throws Exception {
        DownloadItem d = new DownloadItem();
        d.id = id; d.subjectId = id; d.title = title; d.quality = "720p"; d.fileName = file; d.status = DownloadItem.COMPLETED;
        // Files.copy without a replace option fails if the target exists, so each test's items
        // need distinct file names.
        Files.copy(Paths.get("stubs/server/media", media), Downloads.finalFile(app, d).toPath());
        DownloadStore.add(app, d);
        return d;
    }

    /**
     * The latest dialog's decor view is the root that find and tap search.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * The expected byte counts come from the source files themselves, so the assertions follow
     * whatever files are there.
     */
    private static final long MP4 = new File("stubs/server/media/sample.mp4").length(), VTT = new File("stubs/server/media/en.vtt").length();

    /** Saves a finished Harbor Lights with its English subtitles to the phone; what MediaStore then holds. */
    private List<String> saveToPhoneWithSubtitles() throws Exception {
        DownloadItem d = finished("1001", "Harbor Lights", "Harbor Lights.mp4", "sample.mp4");
        File vtt = new File(Downloads.dir(app), "1001.en.vtt");
        Files.copy(Paths.get("stubs/server/media/en.vtt"), vtt.toPath());
        // subsJson is a JSON array of objects with language, code and a local path.
        d.subsJson = new JSONArray().put(new JSONObject().put("language", "English").put("code", "en").put("path", vtt.getPath())).toString();
        MainActivity a = start(MainActivity.TAB_DOWNLOADS).get();
        tap(root(a), "Save to phone");
        assertTrue(dialogTexts().contains("Save subtitles to phone?"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> "1 saved to your phone".equals(ShadowToast.getTextOfLatestToast()));
        // savedPath is the MediaStore relative path joined with the file name.
        assertEquals("Movies/VistaFlix Downloads/Harbor Lights.mp4", d.savedPath);
        assertTrue(find(root(a), "✓  Saved to phone").isShown());
        List<String> saved = new ArrayList<>();
        Uri all = MediaStore.Files.getContentUri("external");
        String[] columns = {MediaColumns._ID, MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME, MediaColumns.IS_PENDING};
        try (Cursor f = app.getContentResolver().query(all, columns, null, null, null)) {
            // Each row is read in full through its content URI, so the list records the bytes
            // actually stored, not just metadata.
            while (f.moveToNext()) try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(all, f.getLong(0)))) {
                // Produces strings such as "Movies/VistaFlix Downloads/Harbor Lights.mp4 <bytes>
                // pending 0". Here pending 0 means the row's IS_PENDING flag was cleared after
                // writing.
                saved.add(f.getString(1) + "/" + f.getString(2) + " " + in.readAllBytes().length + " pending " + f.getInt(3));
            }
        }
        return saved;
    }

    @Test
    public void saveToPhoneExportsTheVideoAndTheChosenSubtitles() throws Exception {
        // The subtitle lands beside the video and takes the video's base name plus its language
        // code.
        assertEquals(Arrays.asList("Movies/VistaFlix Downloads/Harbor Lights.mp4 " + MP4 + " pending 0",
                "Movies/VistaFlix Downloads/Harbor Lights.en.vtt " + VTT + " pending 0"), saveToPhoneWithSubtitles());
    }

    /** MediaStore on a system whose Files collection refuses subtitles. */
    public static final class NoSubtitlesInFiles extends ContentProvider {
        /**
         * Captures the provider already registered for the external Files URI, before this class
         * replaces it. Every call except refused inserts is passed through to it.
         */
        private final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return media.query(uri, columns, where, args, order); }
        @Override public String getType(Uri uri) { return media.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (uri.equals(MediaStore.Files.getContentUri("external")) && values.getAsString(MediaColumns.MIME_TYPE).startsWith("text/"))
                throw new IllegalArgumentException("MIME type text/vtt cannot be inserted into " + uri);
            return media.insert(uri, values);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return media.delete(uri, where, args); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return media.update(uri, values, where, args); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return media.openFile(uri, mode); }
    }

    @Test
    public void subtitlesRefusedNextToTheVideoGoToDownloads() throws Exception {
        // Registering under the "media" authority puts this provider in front of MediaStore for
        // the rest of the test.
        Robolectric.setupContentProvider(NoSubtitlesInFiles.class, "media");
        assertEquals(Arrays.asList("Movies/VistaFlix Downloads/Harbor Lights.mp4 " + MP4 + " pending 0",
                "Download/VistaFlix Downloads/Harbor Lights.en.vtt " + VTT + " pending 0"), saveToPhoneWithSubtitles());
    }

    @Test
    public void aDownloadedSongPlaysInTheMusicPlayerWithItsQueue() throws Exception {
        for (String title : new String[]{"Coastline Drive", "River Song"}) {
            // The id is the first five letters of the title ("Coast", "River"), so the two songs
            // get distinct ids and file names.
            DownloadItem d = finished(title.substring(0, 5), title, title + ".m4a", "song.m4a");
            // These fields are set after add on the same object the store holds, so the store sees
            // them.
            d.kind = "music"; d.audioOnly = true; d.quality = "128kbps";
        }
        MainActivity a = start(MainActivity.TAB_DOWNLOADS).get();
        tap(root(a), "MUSIC 128KBPS Coastline Drive");
        MusicPlayer player = MusicPlayer.get(a);
        assertEquals("Coastline Drive", player.current().title);
        // The tapped song gets a "local:" id and is last in a two-song queue, with one song before
        // it and none after.
        assertTrue(player.current().id.startsWith("local:") && player.hasPrevious() && !player.hasNext());
        // No activity is started; the song plays in the music player instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Closes the shared player so it does not carry over into other tests.
        player.close();
    }

    @Test
    public void autoRotateTurnsTheHeroAndTheVideoOrientationReachesThePlayer() {
        ActivityController<MainActivity> c = start(MainActivity.TAB_HOME);
        MainActivity a = c.get();
        StandIn.waitFor(() -> find(root(a), "Top 10 Today") != null);
        ViewPager2 hero = null;
        for (View v : StandIn.views(root(a))) if (v instanceof ViewPager2) hero = (ViewPager2) v;
        // Six seconds with auto-rotate off leave the hero banner on its first page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, hero.getCurrentItem());
        tap(sidebar(a), "Auto-rotate banner");
        assertTrue(Prefs.autoRotate(a));
        // Once auto-rotate is on, 5.5 s is enough for the banner to advance one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(1, hero.getCurrentItem());
        tap(sidebar(a), "Auto-rotate banner");
        // With auto-rotate switched off again, six more seconds leave the banner where it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, hero.getCurrentItem());

        tap(sidebar(a), "Video orientation");
        ListView list = ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Picks the second orientation option, which the sidebar then shows as "Portrait".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the setting recreates the activity, so the controller now holds a new instance.
        assertTrue(c.get() != a && find(sidebar(c.get()), "Portrait") != null);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("url", SERVER + "/media/sample.mp4").putExtra("title", "Clip")).setup();
        // The player reads the saved setting and requests portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.get().getRequestedOrientation());
        // Takes the player through the rest of its lifecycle so it releases its resources.
        player.pause().stop().destroy();
    }

    @Test
    public void theUpdateDownloadIsRefusedByVerifyAndTheUserIsTold() {
        MainActivity a = start(MainActivity.TAB_HOME).get();
        tap(sidebar(a), "App update");
        StandIn.waitFor(() -> dialogTexts().contains("Update available"));
        tap(dialog(), "Update now");
        StandIn.waitFor(() -> dialogTexts().contains("Update failed"));
        assertTrue(dialogTexts().containsAll(Arrays.asList("The downloaded update couldn't be verified. Please try again later.", "Try again", "Close")));
        // A download that fails verification leaves no APK in the cache's updates folder.
        assertFalse(new File(a.getCacheDir(), "updates/vistaflix-update.apk").exists());
    }

    @Test
    public void backWhileTheUpdateDownloadsClosesTheDialogAndEndsTheDownload() throws Exception {
        MainActivity a = start(MainActivity.TAB_HOME).get();
        // Port 0 picks a free local port. The socket accepts the request but delays its reply, so
        // the download stays in progress.
        try (ServerSocket host = new ServerSocket(0)) {
            AppUpdater.Info info = new AppUpdater.Info();
            info.current = "1.0"; info.latest = "99.0";
            info.downloadUrl = "http://127.0.0.1:" + host.getLocalPort() + "/update.apk";
            new UpdateDialog(a).show(info);
            Dialog d = ShadowDialog.getLatestDialog();
            tap(dialog(), "Update now");
            try (Socket request = host.accept()) {
                // Back is pressed while the request is still waiting for an answer.
                d.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
                // The host answers only now; a cancelled download has hung up already.
                request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            } catch (IOException hungUp) { /* the download ended first */ }
            // Gives the background download up to about 1.5 s to wind down, draining the main
            // looper as it goes.
            for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
            assertFalse(d.isShowing());
            // A cancelled download must not be reported as a failure.
            assertNull(find(d.getWindow().getDecorView(), "Update failed"));
        }
    }

    @Test
    public void belowTheServedMinimumVersionTheUpdateCannotBeDismissed() {
        // Lowering the installed version name to 0.9 puts the app below the minimum the server
        // reports, which makes the update mandatory.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        MainActivity a = start(MainActivity.TAB_HOME).get();
        tap(sidebar(a), "App update");
        StandIn.waitFor(() -> dialogTexts().contains("Update available"));
        // A mandatory offer has no "Later" choice.
        assertTrue(dialogTexts().contains("Version 0.9  →  99.0") && !dialogTexts().contains("Later"));
        Dialog d = ShadowDialog.getLatestDialog();
        d.onBackPressed();
        // Back does not dismiss a mandatory update.
        assertTrue(d.isShowing());
        find(dialog(), "Update now").performClick();
        // Cancelling the download goes back to the offer, which still has no "Later".
        find(dialog(), "Cancel").performClick(); // cancelling the download returns to the offer
        assertTrue(d.isShowing() && dialogTexts().contains("Update available") && !dialogTexts().contains("Later"));
    }
}
