/*
 * Exercises PlayerActivity against the server StandIn starts, whose URL is kept in SERVER for
 * building media links. start builds the activity from an intent and runs the main looper, moving
 * the clock stepMs a round, until the ExoPlayer reaches STATE_READY. playing reads the current
 * item's URI back so a test can tell which stream won. The tests cover resolving and playing a
 * title online with a subtitle cue and saved progress, falling through broken streams to the error
 * view, stepping through an offline episode queue, and switching servers in sport mode.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.StandIn.find;
import static com.ixrelio.vistaflix.StandIn.tap;
import static com.ixrelio.vistaflix.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Starting in this static initializer runs before PlayerActivity or any other app class loads,
     * so their base URLs point at the local server.
     */
    private static final String SERVER = StandIn.start();

    /**
     * A stepMs of 0 only runs tasks already due. Tests whose streams fail pass 50 so ExoPlayer's
     * retry delays can pass.
     */
    private static ActivityController<PlayerActivity> start(Intent intent, long stepMs) throws InterruptedException {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        waitFor(() -> c.get().player.getPlaybackState() == Player.STATE_READY, stepMs);
        return c;
    }

    private static String playing(PlayerActivity a) {
        // This throws when no item is current, so it is only called after the player has become
        // ready.
        return a.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Clicks the view showing text, or the row holding it (server chips are rows). */
    private static void click(PlayerActivity a, String text) throws InterruptedException {
        // Waits until the text exists, since panels fill in asynchronously, then taps it or its
        // nearest clickable ancestor.
        waitFor(() -> find(a.getWindow().getDecorView(), text) != null);
        tap(a.getWindow().getDecorView(), text);
    }

    private static Intent intent() { return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class); }

    @Test
    public void watchOnlineResolvesPlaysAndSavesProgressOnPause() throws Exception {
        // Only the id, season 1 and episode 2 are given, with an empty path, so the activity
        // resolves the stream itself.
        ActivityController<PlayerActivity> c = start(intent().putExtra("id", "2001").putExtra("path", "")
                .putExtra("title", "The Lighthouse Keepers").putExtra("se", 1).putExtra("ep", 2), 0);
        PlayerActivity a = c.get();
        assertTrue(playing(a).contains("/stream/sample.mp4"));
        // The first cue shows above the controls' seek row, not under it.
        waitFor(() -> find(a.getWindow().getDecorView(), "Hello from the stand-in server.") != null);
        View line = find(a.getWindow().getDecorView(), "Hello from the stand-in server.");
        // The seek row is the third child of the control group that holds the Subtitles button's
        // row.
        View seekRow = ((ViewGroup) find(a.getWindow().getDecorView(), "Subtitles").getParent().getParent()).getChildAt(2);
        // The cue's bottom edge must be at or above the seek row's top. The check only means
        // something while the row is shown.
        assertTrue(seekRow.isShown() && line.getY() + line.getHeight() <= seekRow.getY());
        // Pausing saves progress under WatchProgress.key for 2001 season 1 episode 2, as position
        // and duration joined by a comma.
        c.pause();
        String saved = a.getSharedPreferences("movieflix_progress", Context.MODE_PRIVATE).getString(WatchProgress.key("2001", 1, 2), "");
        assertEquals(a.player.getCurrentPosition() + "," + a.player.getDuration(), saved);
        c.stop().destroy();
    }

    @Test
    public void aFailingStreamGivesWayToTheNext() throws Exception {
        // The stand-in's 360p and 1080p links for this title are broken; whichever comes first, 720p plays.
        ActivityController<PlayerActivity> c = start(intent().putExtra("id", "1005").putExtra("title", "Night Shift"), 50);
        // Whichever broken link is tried first, the stream that ends up playing is the sample
        // file.
        assertTrue(playing(c.get()).contains("/stream/sample.mp4"));
        c.pause().stop().destroy();
        // With no stream left the error shows and the controls (title "Missing" on top) hide.
        c = Robolectric.buildActivity(PlayerActivity.class, intent().putExtra("url", SERVER + "/media/missing.mp4").putExtra("title", "Missing")).setup();
        View r = c.get().getWindow().getDecorView();
        waitFor(() -> find(r, "Couldn't play this video.\n\nTap to retry") != null, 50);
        // The title view still exists but is not shown, because the controls are hidden.
        assertFalse(find(r, "Missing").isShown());
        c.pause().stop().destroy();
    }

    @Test
    public void offlineQueueNextPlaysTheSecondEpisode() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONArray queue = new JSONArray();
        // Two local copies of the sample file form the queue. Each entry carries the id, file URI,
        // title, an empty subtitle field and its own progress key.
        for (int ep = 1; ep <= 2; ep++) {
            File f = new File(ctx.getFilesDir(), "S1E" + ep + ".mp4");
            java.nio.file.Files.copy(new File("stubs/server/media/sample.mp4").toPath(), f.toPath());
            queue.put(new JSONObject().put("id", "2001").put("url", Uri.fromFile(f).toString()).put("title", "Keepers S1 E" + ep)
                    .put("subs", "").put("progressKey", WatchProgress.key("2001", 1, ep)).put("se", 1).put("ep", ep));
        }
        // The first episode goes in as url, and the whole queue goes in as a JSON string in
        // offlineQueue.
        ActivityController<PlayerActivity> c = start(intent().putExtra("url", queue.getJSONObject(0).getString("url"))
                .putExtra("id", "2001").putExtra("se", 1).putExtra("ep", 1).putExtra("title", "Keepers S1 E1")
                .putExtra("progressKey", WatchProgress.key("2001", 1, 1)).putExtra("offlineQueue", queue.toString()), 0);
        PlayerActivity a = c.get();
        click(a, "Next episode");
        // Ready is awaited again because moving to the next item loads the second file.
        waitFor(() -> queue.optJSONObject(1).optString("url").equals(playing(a)) && a.player.getPlaybackState() == Player.STATE_READY);
        // With the last episode of the queue playing, the Next episode button is gone.
        assertEquals(View.GONE, find(a.getWindow().getDecorView(), "Next episode").getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void sportModeSwitchesServersFromThePanel() throws Exception {
        // The sport host points at the server's sportstream.example route, which is where the
        // panel's server list loads from.
        Prefs.setSportStreamHost(RuntimeEnvironment.getApplication(), SERVER + "/sportstream.example/");
        SportStreamApi.Event event = new SportStreamApi.Event();
        // links holds the event's channel ids, separated by commas.
        event.teamA = "R. Ortega"; event.teamB = "K. Lund"; event.status = "live"; event.links = "101,103";
        String first = SERVER + "/media/live.m3u8";
        // streamOptions puts the link first, then its headers after a pipe, joined by an
        // ampersand.
        ActivityController<PlayerActivity> c = start(intent().putExtra("url", first).putExtra("sportMode", true)
                .putExtra("streamOptions", first + "|Referer=https://sportstream.example/&User-Agent=VistaFlix")
                .putExtra("referer", "https://sportstream.example/").putExtra("title", event.displayName())
                .putExtra("sportEvent", event.toJsonString()).putExtra("sportChannelName", "Star Sports 1"), 0);
        PlayerActivity a = c.get();
        // In sport mode the server panel shows from the start.
        assertTrue(a.panel.view().isShown());
        click(a, "Sky Arena");
        // Picking Sky Arena switches playback to the SD playlist, and the player has to reach
        // ready on it.
        waitFor(() -> playing(a).equals(SERVER + "/media/live-sd.m3u8") && a.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(find(a.getWindow().getDecorView(), "Server: Sky Arena") != null);
        c.pause().stop().destroy();
    }
}
