/*
 * Posts "top movie" notifications built from the trending list in two ways: a daily alarm near
 * 20:00 Nairobi time, and a throttled notice each time the app opens. schedule arms one alarm
 * whose broadcast comes back into onReceive, which re-arms the next day and then fetches trending
 * titles through MovieBox.trending, using goAsync so the receiver stays alive until the callback
 * finishes. The daily path writes the Nairobi date to shared preferences after posting, so it
 * posts at most once per day. The open path stores the last open time and last shown id so
 * successive opens rotate through playable movies, with both paths sharing one channel and
 * preferences file.
 */
package com.ixrelio.vistaflix;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class MovieNotificationReceiver extends BroadcastReceiver {
    private static final String PREFS = "movieflix_movie_notifications";
    private static final String CHANNEL_ID = "movieflix_movie_picks";
    private static final String LAST_DAY = "last_day";
    /**
     * The daily and open notifications use different ids, so each one replaces only its own
     * earlier copy and both can be shown together.
     */
    private static final int NOTIFICATION_ID = 4201;
    /**
     * Fixed request code for the alarm intent; with FLAG_UPDATE_CURRENT every schedule call
     * resolves to the same PendingIntent, which is what lets cancel remove the previous alarm.
     */
    private static final int REQUEST_CODE = 4202;
    private static final int OPEN_NOTIFICATION_ID = 4204;
    private static final String LAST_OPEN_AT = "last_open_at";
    private static final String LAST_OPEN_ID = "last_open_id";
    private static final long OPEN_COOLDOWN_MS = 20_000L; // Påminn högst var 20:e sekund vid app-öppning
    private static final int HOUR_NAIROBI = 20; // 20:00 every Nairobi day
    private static final TimeZone NAIROBI = TimeZone.getTimeZone("Africa/Nairobi");

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction can itself return null; the equals calls below are made on the constants, so a
        // null action falls through and is ignored.
        String action = intent == null ? "" : intent.getAction();
        // Alarms do not survive a reboot or an app update, so these broadcasts only re-arm the
        // chain and post nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            schedule(context);
            return;
        }
        if (!"com.example.vistaflix.DAILY_MOVIE_PICK".equals(action)) return;
        // Re-arm before fetching so tomorrow's alarm exists even if the fetch below fails or the
        // process dies.
        schedule(context);
        // goAsync returns a PendingResult that every branch of notifyTopMovie must finish, or the
        // broadcast is held open.
        notifyTopMovie(context, goAsync());
    }

    public static void schedule(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(context, MovieNotificationReceiver.class).setAction("com.example.vistaflix.DAILY_MOVIE_PICK"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Builds today's 20:00:00.000 on the Nairobi calendar, whatever the device time zone is.
        Calendar next = Calendar.getInstance(NAIROBI);
        next.set(Calendar.HOUR_OF_DAY, HOUR_NAIROBI);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // At 19:30 Nairobi the alarm targets today's 20:00; at exactly 20:00 or later it moves to
        // tomorrow's 20:00, so a fire is never scheduled in the past.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        // Clearing first keeps only one pending alarm; setAndAllowWhileIdle can fire in Doze, but
        // its timing is not exact.
        alarm.cancel(pending);
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
    }

    private static void notifyTopMovie(Context context, PendingResult pending) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getSystemService(NotificationManager.class) != null) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Movie picks", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Without the runtime permission on Android 13+ nothing can be posted, so the async result
        // is finished right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pending.finish();
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(NAIROBI);
        // The day key is formatted yyyy-MM-dd in Nairobi time, matching the alarm's day boundary
        // rather than the device's.
        String today = day.format(new Date());
        // If the stored key equals today, the daily pick was already posted, so repeated alarms or
        // reboots on the same day post nothing.
        if (today.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LAST_DAY, ""))) {
            pending.finish();
            return;
        }
        // Requests page 1 with 20 items; both outcomes below finish the PendingResult.
        MovieBox.trending(1, 20, new MovieBox.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject res) {
                ArrayList<Title> titles = new ArrayList<>();
                Title.collect(res, titles, new HashSet<String>());
                Title top = choose(titles);
                // When no title qualifies, nothing is posted and LAST_DAY stays unchanged, so a
                // later alarm the same day tries again.
                if (top != null) post(context, top, today);
                pending.finish();
            }
            @Override public void onError(String message) { pending.finish(); }
        });
    }

    /** Anropas när appen öppnas — skickar en rullande "top movie"-notis med covern direkt. */
    public static void notifyOnOpen(Context context) {
        // The application context is kept because the network callback and picture thread can
        // outlive the caller.
        final Context app = context.getApplicationContext();
        if (!Net.isOnline(app)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Throttle: an open 15 s after the last counted one is skipped, one 25 s after proceeds;
        // the time is saved before fetching, so a failed fetch still uses up the window.
        if (now - prefs.getLong(LAST_OPEN_AT, 0L) < OPEN_COOLDOWN_MS) return;
        prefs.edit().putLong(LAST_OPEN_AT, now).apply();
        ensureChannel(app);
        MovieBox.trending(1, 20, new MovieBox.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject res) {
                ArrayList<Title> titles = new ArrayList<>();
                Title.collect(res, titles, new HashSet<String>());
                // On first run the stored id is empty, so chooseNext starts at the first
                // candidate.
                Title top = chooseNext(titles, prefs.getString(LAST_OPEN_ID, ""));
                if (top == null) return;
                // The id is saved before the picture is fetched, so the next open moves on even if
                // this notification never appears.
                prefs.edit().putString(LAST_OPEN_ID, top.id).apply();
                postWithPicture(app, top);
            }
            @Override public void onError(String message) { /* stille */ }
        });
    }

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getSystemService(NotificationManager.class) != null) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Movie picks", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Väljer nästa titel att rekommendera — roterar mellan topp-filmerna i trending. */
    public static Title chooseNext(List<Title> titles, String lastId) {
        // Candidates are the first ten titles that have an id, a title and a resource, and are not
        // series.
        ArrayList<Title> cand = new ArrayList<>();
        for (Title t : titles) {
            if (t == null || t.id.isEmpty() || t.title.isEmpty()) continue;
            // Påminn bara om titlar som faktiskt är spelbara (ingen "Unavailable" i notisen).
            if (!t.hasResource || t.isSeries) continue; // endast spelbara filmer
            cand.add(t);
            if (cand.size() == 10) break;
        }
        // With no playable movie, this falls back to choose, which also accepts series.
        if (cand.isEmpty()) return choose(titles);
        int pos = 0;
        // Rotation: for candidates A, B, C, a last id of B gives C, C wraps to A, and an id not in
        // the list gives A.
        for (int i = 0; i < cand.size(); i++) {
            if (cand.get(i).id.equals(lastId)) { pos = (i + 1) % cand.size(); break; }
        }
        return cand.get(pos);
    }

    /** Hämtar affischen (stor bild) och postar sedan notisen med bilden. */
    public static void postWithPicture(final Context context, final Title movie) {
        // The download runs off the main thread; the notification is posted back on the main
        // looper whether or not a bitmap came back.
        new Thread(new Runnable() {
            @Override public void run() {
                final Bitmap picture = fetchBitmap(movie.cover);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { postOpenNotification(context, movie, picture); }
                });
            }
        }).start();
    }

    private static Bitmap fetchBitmap(String url) {
        // Null or non-http URLs, non-200 responses and any exception all yield null, which makes
        // postOpenNotification use the text style.
        if (url == null || !url.startsWith("http")) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");
            c.setRequestProperty("Referer", "https://moviebox.ph/");
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            try (InputStream in = c.getInputStream()) { return BitmapFactory.decodeStream(in); }
            finally { c.disconnect(); }
        } catch (Exception e) { return null; }
    }

    /** Visar den rullande top-movie-notisen med den STORA affischen som bild (imgurl). */
    public static void postOpenNotification(Context context, Title movie, Bitmap picture) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // This quietly does nothing when the user has turned off notifications for the app.
        if (!manager.areNotificationsEnabled()) return;
        // FLAG_UPDATE_CURRENT with a fixed request code means the tap intent always carries the
        // latest movie's extras.
        PendingIntent open = PendingIntent.getActivity(context, OPEN_NOTIFICATION_ID,
                new Intent(context, DetailActivity.class)
                        .putExtra("id", movie.id).putExtra("title", movie.title).putExtra("cover", movie.cover)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        StringBuilder meta = new StringBuilder();
        if (!movie.year.isEmpty()) meta.append(movie.year);
        // Joins year and rating with a dot separator; with no year and rating "7.5" the line is
        // just "★ 7.5", and with neither the line is left out.
        if (!movie.rating.isEmpty()) meta.append(meta.length() > 0 ? "  ·  " : "").append("★ ").append(movie.rating);
        String metaLine = meta.length() > 0 ? meta + "\n" : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("🔥 Hot right now: " + movie.title)
                .setContentText("Most watched on BlizzFlix today. Tap to watch.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (picture != null) {
            builder.setLargeIcon(picture);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(picture)
                    .bigLargeIcon((Bitmap) null)
                    .setSummaryText(metaLine + "Most watched on BlizzFlix today. Tap to watch."));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(metaLine + movie.title + " is one of the most watched movies on BlizzFlix today. Tap to watch."));
        }
        // Reusing OPEN_NOTIFICATION_ID replaces the previous open notice instead of stacking them.
        manager.notify(OPEN_NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns the first title with an id, a title and a resource, in list order; series are
     * accepted, and null means nothing qualifies.
     */
    public static Title choose(List<Title> titles) {
        for (Title title : titles) if (title != null && !title.id.isEmpty() && !title.title.isEmpty() && title.hasResource) return title;
        return null;
    }

    public static void post(Context context, Title movie, String day) {
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(context, DetailActivity.class).putExtra("id", movie.id)
                        .putExtra("title", movie.title).putExtra("cover", movie.cover)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Hot movie today").setContentText(movie.title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(movie.title + " is one of today's top movies on BlizzFlix. Tap to watch."))
                .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // LAST_DAY is written only after an actual notify, so with notifications disabled the next
        // alarm tries again.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LAST_DAY, day).apply();
        }
    }
}
