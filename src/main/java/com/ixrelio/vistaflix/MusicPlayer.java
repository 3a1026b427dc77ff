/*
 * Plays music through one lazily built ExoPlayer that is shared by the whole process, walking a
 * queue of remote tracks and downloaded files. A remote track cancels any pending resolve and asks
 * MovieBox for streams. It filters them into an ordered candidate list and posts startItem to the
 * main thread, and player errors step through the candidates before an error is shown. A local
 * file goes to the player directly. Each state change calls fire, and a foreground MusicService is
 * started when playback begins and stopped on failure or close.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MusicPlayer {
    public interface Listener { void onMusicChanged(); }

    /**
     * Created by get from the application context, so the player does not hold on to an activity.
     */
    private static MusicPlayer instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets fire iterate while a listener adds or removes listeners during its
     * own callback.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private ExoPlayer player;
    /**
     * The in-flight MovieBox resolve, cancelled before a new one starts and on close.
     */
    private MovieBox.Handle resolving;
    private MusicApi.Track current;
    private boolean loading;
    private String error = "";
    /**
     * Streams for the current remote track, tried in order; candidateIndex -1 means no fallback is
     * possible.
     */
    private List<Stream> candidates = new ArrayList<>();
    private int candidateIndex = -1;
    private final List<MusicApi.Track> queue = new ArrayList<>();
    /**
     * Maps the "local:" ids in the queue to their files; next and previous use membership here to
     * choose local or remote playback.
     */
    private final HashMap<String, File> localQueue = new HashMap<>();
    private int queueIndex = -1;

    private MusicPlayer(Context context) { app = context; }

    public static synchronized MusicPlayer get(Context context) {
        if (instance == null) instance = new MusicPlayer(context.getApplicationContext());
        return instance;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Posting keeps every listener call on the main thread, even when fire runs inside a resolve
     * callback.
     */
    private void fire() { main.post(() -> {
        for (Listener listener : listeners) {
            listener.onMusicChanged();
        }
    }); }

    /**
     * Builds the player once; the headers and user agent go on every HTTP request. The true flag
     * lets the player manage audio focus, and it pauses when headphones are unplugged and holds a
     * network wake lock.
     */
    private void ensurePlayer() {
        if (player != null) return;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://123movienow.cc/");
        headers.put("Origin", "https://123movienow.cc");
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(app, http);
        AudioAttributes audio = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build();
        player = new ExoPlayer.Builder(app)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(data))
                .setAudioAttributes(audio, true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // READY ends loading and clears any error. ENDED advances the queue, and next does
                // nothing after the last track.
                if (state == Player.STATE_READY) { loading = false; error = ""; fire(); }
                else if (state == Player.STATE_ENDED) next();
            }
            @Override public void onIsPlayingChanged(boolean playing) { fire(); }
            @Override public void onPlayerError(PlaybackException exception) {
                // Fall back to the next candidate stream before reporting an error.
                if (candidateIndex >= 0 && candidateIndex + 1 < candidates.size()) {
                    candidateIndex++;
                    String next = candidates.get(candidateIndex).url;
                    // Posted with the track current now, so startItem drops it if another track has
                    // started by then.
                    MusicApi.Track track = current; main.post(() -> startItem(track, next));
                } else { loading = false; error = "Couldn't play this song. Tap play to retry."; fire(); }
            }
        });
    }

    /**
     * Replaces the queue with this single track. A null track leaves the queue empty, and
     * playAudioResolved returns at once.
     */
    public void playAudio(MusicApi.Track track) {
        queue.clear();
        if (track != null) queue.add(track);
        queueIndex = 0;
        localQueue.clear();
        playAudioResolved(track);
    }

    public void playQueue(List<MusicApi.Track> tracks, int start) {
        queue.clear();
        if (tracks != null) queue.addAll(tracks);
        localQueue.clear();
        // Clamps start into the queue: start 5 with 3 tracks gives 2. An empty queue gives max(0,
        // -1) = 0, and nothing plays.
        queueIndex = Math.max(0, Math.min(start, queue.size() - 1));
        if (!queue.isEmpty()) playAudioResolved(queue.get(queueIndex));
    }

    /**
     * Tracks without an id are ignored. Setting current before resolving lets startItem's identity
     * check drop URLs from an older resolve. Stopping and firing first shows the loading state at
     * once.
     */
    private void playAudioResolved(MusicApi.Track track) {
        if (track == null || track.id == null || track.id.isEmpty()) return;
        ensurePlayer();
        current = track; loading = true; error = "";
        if (resolving != null) resolving.cancel();
        player.stop(); player.clearMediaItems(); fire();
        resolving = MovieBox.play(track.id, track.detailPath, 0, 0, new MovieBox.Callback<MovieBox.PlayResult>() {
            @Override public void onSuccess(MovieBox.PlayResult result) {
                try {
                    if (result == null || result.streams == null || result.streams.isEmpty()) { fail("No audio is available for this song."); return; }
                    candidates = audioCandidates(result.streams);
                    if (candidates.isEmpty()) { fail("No audio stream is available."); return; }
                    candidateIndex = 0;
                    String url = candidates.get(0).url;
                    // The URL is taken here and the player is started on the main thread.
                    main.post(() -> startItem(track, url));
                } catch (Throwable e) { fail("Could not start audio playback."); }
            }
            // A null or empty message is replaced with a generic one.
            @Override public void onError(String message) { fail(message == null || message.isEmpty() ? "Could not resolve audio." : message); }
        });
    }

    public void playLocalAudio(File file, String title) {
        localQueue.clear(); queue.clear();
        MusicApi.Track track = localTrack(file, title); queue.add(track);
        localQueue.put(track.id, file);
        queueIndex = 0;
        playLocalAudioResolved(file, title);
    }

    /**
     * Files missing on disk are skipped, so start indexes the filtered list. For items [a missing,
     * b, c] with start 1, the queue becomes [b, c] and c plays.
     */
    public void playLocalQueue(List<DownloadItem> items, int start) {
        queue.clear(); localQueue.clear();
        if (items != null) {
            for (DownloadItem item : items) {
                File file = Downloads.finalFile(app, item);
                if (file.exists()) {
                    MusicApi.Track track = localTrack(file, item.title);
                    queue.add(track); localQueue.put(track.id, file);
                }
            }
        }
        queueIndex = Math.max(0, Math.min(start, queue.size() - 1));
        if (!queue.isEmpty()) {
            MusicApi.Track track = queue.get(queueIndex);
            playLocalAudioResolved(localQueue.get(track.id), track.title);
        }
    }

    private MusicApi.Track localTrack(File file, String title) {
        MusicApi.Track track = new MusicApi.Track();
        // The prefix keeps local ids apart from remote ones and is the key into localQueue.
        track.id = "local:" + file.getAbsolutePath();
        track.title = title == null ? "Downloaded audio" : title;
        return track;
    }

    private void playLocalAudioResolved(File file, String title) {
        if (file == null || !file.exists()) return;
        ensurePlayer(); if (resolving != null) resolving.cancel();
        // Reuses current when it is already this file, so its title and object identity stay the
        // same.
        MusicApi.Track track = current == null || !current.id.equals("local:" + file.getAbsolutePath()) ? localTrack(file, title) : current;
        // A file has no other streams, so onPlayerError reports its failure instead of trying the
        // last remote song's candidates.
        candidateIndex = -1;
        current = track; loading = true; error = ""; player.stop(); player.clearMediaItems();
        // Any exception from setting, preparing or starting the item ends in fail.
        try { player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); player.prepare(); player.play(); startService(); fire(); }
        catch (Throwable ignored) { fail("Couldn't play downloaded audio."); }
    }

    /**
     * Also stops the foreground service, since nothing is playing.
     */
    private void fail(String message) { loading = false; error = message; fire(); stopService(); }

    private void startItem(MusicApi.Track track, String url) {
        try {
            // Identity comparison drops posts meant for a track that is no longer current.
            if (player == null || current != track) return;
            error = "";
            player.setMediaItem(MediaItem.fromUri(url));
            // loading stays true until the listener sees STATE_READY.
            player.prepare(); player.play(); startService(); loading = true; fire();
        } catch (Throwable e) {
            if (candidateIndex >= 0 && candidateIndex + 1 < candidates.size()) {
                candidateIndex++;
                // Retries the next candidate on a later main-loop turn rather than recursing. The URL
                // is taken now, as a new resolve may replace the list first.
                String next = candidates.get(candidateIndex).url;
                main.post(() -> startItem(track, next));
            } else fail("Could not start audio playback: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Keeps non-adaptive streams with a URL, sorted by ascending resolution so the lowest is tried
     * first: resolutions [720, 360] become [360, 720]. The fallback list keeps the given order
     * unsorted.
     */
    private static List<Stream> audioCandidates(List<Stream> streams) {
        List<Stream> result = new ArrayList<>();
        if (streams == null) return result;
        for (Stream s : streams) if (s != null && s.url != null && !s.url.isEmpty() && !s.isAdaptive()) result.add(s);
        Collections.sort(result, (a, b) -> Integer.compare(a.resolution, b.resolution));
        // No progressive streams: fall back to any stream with a URL.
        if (result.isEmpty()) for (Stream s : streams) if (s != null && s.url != null && !s.url.isEmpty()) result.add(s);
        return result;
    }

    /**
     * If the service cannot start, the error text is set, and wantsPlay then reports false.
     */
    private void startService() {
        try { ContextCompat.startForegroundService(app, new Intent(app, MusicService.class)); }
        catch (Throwable ignored) { error = "Audio notification unavailable"; fire(); }
    }

    private void stopService() { try { app.stopService(new Intent(app, MusicService.class)); } catch (Throwable ignored) {} }

    public MusicApi.Track current() { return current; }
    /**
     * A pending error overrides the player's own play intent.
     */
    public boolean wantsPlay() { return player != null && player.getPlayWhenReady() && error.isEmpty(); }
    public boolean isPlaying() { return player != null && player.isPlaying(); }
    /**
     * True while a resolve is pending, or while the player buffers with play requested.
     */
    public boolean isLoading() { return loading || (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_BUFFERING); }
    public String error() { return error; }

    public void togglePlay() {
        if (player == null) return;
        // Resuming clears any error so wantsPlay can report true again.
        if (player.isPlaying()) player.pause(); else { error = ""; player.play(); }
        fire();
    }

    public void pause() { if (player != null) player.pause(); fire(); }
    public void resume() { if (player != null) { error = ""; player.play(); } fire(); }

    /**
     * Chooses local or remote playback by whether the next id is in localQueue. At the end of the
     * queue it does nothing.
     */
    public void next() {
        if (!queue.isEmpty() && queueIndex + 1 < queue.size()) {
            queueIndex++; MusicApi.Track track = queue.get(queueIndex);
            if (localQueue.containsKey(track.id)) playLocalAudioResolved(localQueue.get(track.id), track.title);
            else playAudioResolved(track);
        }
    }

    /**
     * At the first track or with an empty queue, the current track restarts from zero.
     */
    public void previous() {
        if (!queue.isEmpty() && queueIndex > 0) {
            queueIndex--; MusicApi.Track track = queue.get(queueIndex);
            if (localQueue.containsKey(track.id)) playLocalAudioResolved(localQueue.get(track.id), track.title);
            else playAudioResolved(track);
        } else seekTo(0);
    }

    public boolean hasNext() { return queueIndex >= 0 && queueIndex + 1 < queue.size(); }
    public boolean hasPrevious() { return queueIndex > 0; }

    /**
     * Resets all state but keeps the player for reuse.
     */
    public void close() {
        if (resolving != null) resolving.cancel();
        if (player != null) { player.stop(); player.clearMediaItems(); }
        current = null; loading = false; error = ""; queue.clear(); localQueue.clear(); queueIndex = -1; fire(); stopService();
    }

    public long positionMs() { return player == null ? 0L : Math.max(0L, player.getCurrentPosition()); }
    /**
     * Duration is negative while unknown and is reported as 0.
     */
    public long durationMs() { return player == null ? 0L : Math.max(0L, player.getDuration()); }

    public void seekTo(long positionMs) {
        if (player != null) { player.seekTo(Math.max(0L, positionMs)); fire(); }
    }

    /**
     * The lower bound comes from seekTo: at 3000 with delta -10000 it seeks to 0. There is no
     * upper clamp here.
     */
    public void seekBy(long deltaMs) { seekTo(positionMs() + deltaMs); }
}
