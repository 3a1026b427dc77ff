/*
 * Checks today's matches and posts a notification the first time each one is seen live, whether
 * called from the app or from the periodic job. checkNow() first tests connectivity, notification
 * permission, whether notifications are enabled, and a one-minute throttle. It then stamps the
 * check time and asks Sport for the day's matches. The callback compares the matches against the
 * notified-id set, calls post() for newly live ones, and writes a trimmed set back. Both
 * LAST_CHECK and NOTIFIED live in the same private prefs file, and done is run on every exit path
 * so a caller can wait for the end.
 */
package com.ixrelio.vistaflix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Posts one notification for each of today's matches the first time it is seen live. Run when the
 * app opens and by LiveFootballJobService; the ids already notified are kept in prefs.
 */
public final class LiveFootballNotifications {
    /**
     * post() uses this id both to create the channel and to build each notification, so the two
     * must match.
     */
    static final String CHANNEL_ID = "movieflix_live_football";
    private static final String PREFS = "movieflix_live_football";
    private static final String LAST_CHECK = "last_check", NOTIFIED = "notified";

    private LiveFootballNotifications() { }

    public static void checkNow(Context context) { checkNow(context, null); }

    /** done (may be null) runs once the check is over, whichever way it ends. */
    static void checkNow(Context context, final Runnable done) {
        // The application context is used for prefs, posting and the callback, so the work does
        // not depend on the caller's context staying around.
        final Context app = context.getApplicationContext();
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // On Android 13+ posting needs the runtime permission. The last clause throttles checks:
        // with LAST_CHECK at 1_000_000 and now at 1_040_000, the gap of 40_000 is under 60_000, so
        // the check is skipped. The first run reads the default 0 and always passes.
        if (!Net.isOnline(app) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                || !NotificationManagerCompat.from(app).areNotificationsEnabled()
                || now - prefs.getLong(LAST_CHECK, 0L) < 60_000L) {
            // Each early exit still runs done, so a job waiting on it is finished.
            if (done != null) done.run();
            return;
        }
        // The stamp is written before the request, so a request that fails still counts toward the
        // one-minute throttle.
        prefs.edit().putLong(LAST_CHECK, now).apply();
        // Today's range as FootballView.silentRefresh asks for it.
        long s = Fmt.dayStart(0);
        // s + 86_399_999 is one millisecond short of 24 hours after s, so the range ends on the
        // last millisecond before the next day starts.
        Sport.dayMatches(s, s + 86_399_999L, new MovieBox.Callback<List<Sport.Group>>() {
            @Override public void onSuccess(List<Sport.Group> groups) {
                // The set returned by getStringSet is only read here; a new set is built and
                // stored instead of editing it.
                Set<String> notified = prefs.getStringSet(NOTIFIED, new HashSet<>());
                // Only ids still listed are kept, so the set never outgrows one day's matches.
                Set<String> keep = new HashSet<>();
                for (Sport.Group g : groups) for (Sport.Match m : g.matches) {
                    // A match already in the set is kept without posting again. A live match not
                    // yet notified is posted once and then recorded. A match that is not live is
                    // left out, so it can still be notified when it goes live.
                    if (notified.contains(m.id)) keep.add(m.id);
                    else if (m.isLive()) { post(app, m); keep.add(m.id); }
                }
                // Replacing the whole set drops ids of matches that are no longer in today's list.
                prefs.edit().putStringSet(NOTIFIED, keep).apply();
                if (done != null) done.run();
            }
            // On error the notified set is left as it was, and LAST_CHECK stays at the time just
            // stamped.
            @Override public void onError(String message) { if (done != null) done.run(); }
        });
    }

    private static void post(Context app, Sport.Match m) {
        // On Android 8+ notifications need a channel; calling this again with the same id does not
        // create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Live football", NotificationManager.IMPORTANCE_DEFAULT));
        // The id's hash is used as both the notification id and the PendingIntent request code, so
        // each match gets its own tap intent and a repeat post replaces its notification.
        int nid = m.id.hashCode();
        PendingIntent open = PendingIntent.getActivity(app, nid,
                new Intent(app, MatchActivity.class).putExtra(MatchActivity.EX_ID, m.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String teams = m.team1.name + " vs " + m.team2.name;
        // The score part is added only when team1 has a score; scores "2" and "1" give "  ·  2 -
        // 1".
        String score = m.team1.score.isEmpty() ? "" : "  ·  " + m.team1.score + " - " + m.team2.score;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Live now: " + teams)
                .setContentText(m.league + score + ". Tap to follow the match.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat.from(app).notify(nid, builder.build());
    }
}
