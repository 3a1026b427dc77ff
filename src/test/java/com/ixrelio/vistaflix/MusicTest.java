/*
 * Drives the Music tab end to end under Robolectric against the local server StandIn starts, which
 * the static block launches before any app class reads its base URL. host opens MainActivity on
 * the Music tab and returns its decor view. row climbs from a title's TextView to its list row,
 * and playing reads the id of the current song from the shared MusicPlayer instance. One test
 * pages the song list and steers the queue through the mini player. One starts MusicService, works
 * its notification actions, and then probes MusicPlayer's error handling through its private
 * ExoPlayer. The last saves a song, downloads it and then rebuilds the tab offline.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** The Music tab (songs 6001-6026 of the stand-in): browse, queue, mini player, service, save, download. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    static { StandIn.start(); }

    /** MainActivity opened on the Music tab. */
    private static View host() {
        // EX_TAB chooses the tab to open, and setup takes the activity through create, start and
        // resume so the tab's views exist before the decor view is returned.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EX_TAB, MainActivity.TAB_MUSIC);
        return Robolectric.buildActivity(MainActivity.class, open).setup().get().getWindow().getDecorView();
    }

    /** The song list's row holding this title. */
    private static View row(View root, String title) { return (View) find(root, title).getParent().getParent(); }

    /**
     * current() is dereferenced directly, so this throws when nothing is queued; call it only
     * while a song is current.
     */
    private static String playing(Context c) { return MusicPlayer.get(c).current().id; }

    @Test
    public void musicTabPagesPlaysAQueueAndShowsTheMiniPlayer() {
        View root = host();
        Context c = root.getContext();
        // Searching under the "Popular songs" heading's parent keeps matches inside this list
        // rather than the whole window.
        View list = (View) find(root, "Popular songs").getParent();
        // The first page arrives asynchronously, and its "Load more" row only appears once it has
        // loaded.
        StandIn.waitFor(() -> find(list, "Load more") != null);
        assertNotNull(find(list, "Lagos Sunrise"));
        // City of Kites is on the second page, so its absence proves paging. After the second page
        // loads, "Load more" is gone because no page is left.
        assertNull(find(list, "City of Kites"));
        find(list, "Load more").performClick();
        StandIn.waitFor(() -> find(list, "City of Kites") != null);
        assertNotNull(find(list, "Last Train Home"));
        assertNull(find(list, "Load more"));

        // Tapping the third row queues the list from that song, so the current id is 6003. The
        // mini player updates through the main looper, hence the idle before it is looked up.
        row(list, "Coastline Drive").performClick();
        assertEquals("6003", playing(c));
        shadowOf(Looper.getMainLooper()).idle();
        // The mini player is reached as the grandparent of its next button, which gives a text to
        // search by.
        View mini = (View) find(root, "⏭").getParent().getParent();
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertNotNull(find(mini, "Coastline Drive"));
        find(mini, "⏭").performClick();
        assertEquals("6004", playing(c));
        // Previous is tapped twice. From 6004 the first tap goes back to 6003 and the second to
        // 6002, so the queue moves one song per tap in either direction.
        find(mini, "⏮").performClick();
        find(mini, "⏮").performClick();
        assertEquals("6002", playing(c));
        // Close empties the player, and the mini player hides once the looper has run the update.
        find(mini, "✕").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mini.getVisibility());
    }

    @Test
    public void serviceShowsTheSongAndItsActionsDriveThePlayer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The tracks are built by hand, so this test needs no UI to fill the queue.
        MusicApi.Track a = new MusicApi.Track(), b = new MusicApi.Track();
        a.id = "6006"; a.title = "Nairobi Nights"; a.detailPath = "nairobi-nights";
        b.id = "6007"; b.title = "Static Hearts"; b.detailPath = "static-hearts";
        // The queue starts at index 0 before the service is created, so the foreground
        // notification built at start shows Nairobi Nights.
        MusicPlayer.get(c).playQueue(Arrays.asList(a, b), 0);
        // The second argument is the start id. Each later command passes a new one (2, then 3).
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Nairobi Nights", n.extras.getString(Notification.EXTRA_TITLE));
        // The default of -1 makes a missing tab extra fail the check rather than match by chance.
        assertEquals(MainActivity.TAB_MUSIC, shadowOf(n.contentIntent).getSavedIntent().getIntExtra(MainActivity.EX_TAB, -1));
        assertEquals("Next", n.actions[2].title.toString());
        // Replaying an action's saved intent into the running service stands for a tap on that
        // notification button.
        controller.withIntent(shadowOf(n.actions[2].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("6007", playing(c));
        // The fourth action clears the current song and makes the service stop itself.
        controller.withIntent(shadowOf(n.actions[3].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertNull(MusicPlayer.get(c).current());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // Next is tapped as the first stream fails, before its retry runs: the retry is dropped, not played under the next song's name.
        a.id = "1005"; a.detailPath = "night-shift-at-kettle-road"; // its lowest stream is broken
        b.id = "1012"; b.detailPath = "ember-tide"; // no streams
        MusicPlayer music = MusicPlayer.get(c);
        // Reflection reaches the private player field. Reading it back after playQueue gives the
        // ExoPlayer that the new queue built.
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        field.set(music, null); // an earlier test's player runs on loopers that test quit
        music.playQueue(Arrays.asList(a, b), 0);
        ExoPlayer player = (ExoPlayer) field.get(music);
        // The listener calls next at the first playback error, while the first song's retry is
        // still pending.
        Player.Listener next = new Player.Listener() { @Override public void onPlayerError(PlaybackException e) { music.next(); } };
        player.addListener(next);
        // A stepMs of 50 moves the clock on so ExoPlayer's retry delays can elapse. The wait ends
        // once MusicPlayer reports any error.
        StandIn.waitFor(() -> !music.error().isEmpty(), 50);
        // The listener is removed so later steps in this test don't skip songs on their own
        // errors.
        player.removeListener(next);
        // The id and item count are joined into one string so a failure shows both. 1012 with 0
        // items means the dropped retry was not loaded under the second song.
        assertEquals("1012 0", music.current().id + " " + player.getMediaItemCount());

        // A downloaded file that can't play reports its error; the last remote song's other streams stay out of it.
        a.id = "1001"; a.detailPath = "harbor-lights";
        // The remote song first loads exactly one item into the player, which is what the wait
        // below looks for.
        music.playAudio(a);
        StandIn.waitFor(() -> player.getMediaItemCount() == 1, 50);
        // A temp file holding plain text has an audio extension but cannot decode, so
        // playLocalAudio has to end in an error.
        File junk = File.createTempFile("junk", ".m4a");
        Files.write(junk.toPath(), "not audio".getBytes());
        music.playLocalAudio(junk, "Junk");
        StandIn.waitFor(() -> !music.error().isEmpty(), 50);
        // The current item is still the junk file, so the error is its own and no stream of the
        // earlier remote song replaced it.
        assertEquals(Uri.fromFile(junk), player.getCurrentMediaItem().localConfiguration.uri);
        music.close();
    }

    @Test
    public void saveTogglesTheLibraryAndDownloadStoresAMusicItem() {
        View root = host();
        Context c = root.getContext();
        View list = (View) find(root, "Popular songs").getParent();
        StandIn.waitFor(() -> find(list, "River Song") != null);
        // The song's id is 6009. Its row's Save label becomes Saved while the song is in
        // MusicLibrary, and a second tap removes it.
        TextView save = find(row(list, "River Song"), "Save");
        save.performClick();
        assertTrue(MusicLibrary.has(c, "6009"));
        assertEquals("Saved", save.getText().toString());
        save.performClick();
        assertFalse(MusicLibrary.has(c, "6009"));

        // The download entry is stored asynchronously, so the wait scans DownloadStore for
        // subjectId 6009. The one-slot array lets the lambda hand the match out.
        find(row(list, "River Song"), "Download").performClick();
        DownloadItem[] stored = new DownloadItem[1];
        StandIn.waitFor(() -> { for (DownloadItem d : DownloadStore.all(c)) if (d.subjectId.equals("6009")) stored[0] = d; return stored[0] != null; });
        assertEquals("music", stored[0].kind);
        assertTrue(stored[0].audioOnly && stored[0].fileName.endsWith(".m4a"));
        // The download is handed to DownloadService, checked as the next service the application
        // started.
        assertEquals(DownloadService.class.getName(), shadowOf((android.app.Application) c.getApplicationContext()).getNextStartedService().getComponent().getClassName());

        // Offline, a rebuild shows the message instead of a request.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A fresh host is built after the network is removed, so the tab's first load sees no
        // connection.
        assertNotNull(find(host(), "No internet connection"));
    }
}
