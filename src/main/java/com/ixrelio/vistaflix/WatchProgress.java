package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Remembers how far into each title/episode the user had got, and which episode
 * of each show they watched last.
 *
 * Stored in a single prefs file: one key per title/episode, one value holding
 * "position,duration".
 */
public final class WatchProgress {

    private WatchProgress() {}

    /**
     * Renaming this loses every saved position.
     */
    private static final String PREFS = "movieflix_progress";

    private static SharedPreferences prefs(Context c) {
        // The application context ensures every caller reaches the same file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A position this early isn't worth offering to the user ("You were at 0:07"). */
    private static final long MIN_RESUME_MS = 10_000;

    /** Treat the tail as a finished watch, so it doesn't linger as resume-able. */
    private static final int DONE_PERCENT = 95;

    /** `last:<showId>` keys carry the full "id|season|episode" key; plain keys carry "pos,total". */
    private static final String LAST_PREFIX = "last:";

    // ── Key builders — one place owns the format ───────────────────────────

    public static String key(String id, int season, int episode) {
        // id must not contain '|': save() takes the show id up to the first '|', and lastEpisode
        // splits on every '|'.
        return id + "|" + season + "|" + episode;
    }

    public static void save(Context c, String key, long pos, long dur) {
        // Null or empty keys, a duration of 0 or less, and negative positions are dropped without
        // being written.
        if (key == null || key.isEmpty() || dur <= 0 || pos < 0) return;
        // A position past the end is stored as the duration, so percent stays at 100 or below.
        pos = Math.min(pos, dur);

        SharedPreferences.Editor ed = prefs(c).edit().putString(key, pos + "," + dur);

        // Remember the most recently watched key of each show.
        int bar = key.indexOf('|');
        // Only keys with a non-empty id before '|' update the last-watched entry; keys without '|'
        // save just their position.
        if (bar > 0) {
            ed.putString(LAST_PREFIX + key.substring(0, bar), key);
        }
        ed.apply();
    }

    /** Stored "position,total" value for a key, or null. */
    private static long[] read(Context c, String key) {
        if (key == null || key.isEmpty()) return null;
        String raw = prefs(c).getString(key, null);
        if (raw == null) return null;

        // Splits at the first comma; a value with extra commas fails to parse and reads as null.
        int first = raw.indexOf(',');
        if (first < 0) return null;
        try {
            long pos   = Long.parseLong(raw.substring(0, first));
            long total = Long.parseLong(raw.substring(first + 1));
            return new long[]{pos, total};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 0..100 watched, 0 when unknown. */
    public static int percent(Context c, String key) {
        long[] row = read(c, key);
        if (row == null || row[1] <= 0) return 0;
        // For example, 45 min of 60 gives 75.
        return (int) Math.max(0, Math.min(100, row[0] * 100 / row[1]));
    }

    public static boolean isFinished(Context c, String key) {
        return percent(c, key) >= DONE_PERCENT;
    }

    public static long durationMs(Context c, String key) {
        long[] row = read(c, key);
        return row == null ? 0 : row[1];
    }

    /** Milliseconds worth seeking to on open, or 0 for "start from the beginning". */
    public static long resumeMs(Context c, String key) {
        long[] row = read(c, key);
        if (row == null || row[1] <= 0) return 0;
        long pos = row[0], total = row[1];
        // For example, 9 s reads as 0, meaning start over.
        if (pos < MIN_RESUME_MS) return 0;
        // For example, 57 of 60 min is 95%, counted as finished, so playback starts over.
        if (100 * pos / total >= DONE_PERCENT) return 0;  // finished — start over
        return pos;
    }

    /** Forget a position, so the next open starts from the beginning. */
    public static void clear(Context c, String key) {
        if (key == null || key.isEmpty()) return;
        // Removes only the position; the show's last-episode entry stays.
        prefs(c).edit().remove(key).apply();
    }

    /**
     * The last episode {@code [season, episode]} the user watched for a show, or
     * null.
     */
    public static int[] lastEpisode(Context c, String showId) {
        String key = prefs(c).getString(LAST_PREFIX + showId, null);
        if (key == null) return null;
        String[] parts = key.split("\\|");
        // Needs at least id, season and episode.
        if (parts.length < 3) return null;
        try {
            return new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Display helpers ────────────────────────────────────────────────────

    /** "1:23:45" or "23:45". */
    public static String clock(long ms) {
        // Negative input reads as 0:00. For example, 5 025 000 ms gives "1:23:45".
        long s = Math.max(0, ms / 1000);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }

    /** "72% watched" / "Watched", or "" when there's nothing to show. */
    public static String label(Context c, String key) {
        int p = percent(c, key);
        if (p <= 0) return "";
        // The label uses 98 while isFinished uses 95, so 95–97% shows as "% watched" even though
        // it counts as finished.
        if (p >= 98) return "Watched";
        return p + "% watched";
    }
}
