/*
 * Runs as a foreground service that mirrors the MusicPlayer singleton into a media notification
 * and turns the notification's buttons back into player calls. onCreate creates the low-importance
 * channel and registers as listener. Each onStartCommand first promotes the service with a freshly
 * built notification and then hands the intent's action to the player. Each onMusicChanged reposts
 * the notification under the same id. stopIfIdle runs after every command and every change, and it
 * removes the notification and stops the service once the player has no current track.
 */
package com.ixrelio.vistaflix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Keeps music playing in the background: a foreground service whose notification shows the
 * current song with previous, play/pause, next and close. MusicPlayer starts it whenever a song
 * starts and stops it on close or failure; it also stops itself once no song is loaded.
 */
public final class MusicService extends Service implements MusicPlayer.Listener {
    /**
     * The notification's buttons start this service with one of these actions; a missing or
     * unknown action only refreshes the notification.
     */
    public static final String ACTION_PREVIOUS = "com.ixrelio.vistaflix.music.PREVIOUS",
            ACTION_TOGGLE = "com.ixrelio.vistaflix.music.TOGGLE",
            ACTION_NEXT = "com.ixrelio.vistaflix.music.NEXT",
            ACTION_CLOSE = "com.ixrelio.vistaflix.music.CLOSE";
    private static final String CHANNEL = "movieflix_music";
    /**
     * The same id is used by startForeground and notify, so each update replaces the one
     * notification.
     */
    private static final int NOTIF_ID = 4102;
    private MusicPlayer player;

    @Override public void onCreate() {
        super.onCreate();
        player = MusicPlayer.get(this);
        // Notification channels exist from API 26 only; on older versions the channel id passed to
        // the builder goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Music", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        player.addListener(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground first, whatever follows: a service started with startForegroundService must
        // call startForeground promptly even when it is about to stop.
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (Exception ignored) { /* playback goes on without the notification */ }
        // A null intent is treated as having no action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PREVIOUS.equals(action)) player.previous();
        else if (ACTION_TOGGLE.equals(action)) player.togglePlay();
        else if (ACTION_NEXT.equals(action)) player.next();
        else if (ACTION_CLOSE.equals(action)) player.close();
        // After the action runs, a close leaves the player without a track, so the service stops
        // straight away.
        stopIfIdle();
        // START_NOT_STICKY: if the system kills the service it is not recreated; it runs again
        // only when started anew.
        return START_NOT_STICKY;
    }

    @Override public void onMusicChanged() {
        // Checking for idle first means no notification is posted for an empty player.
        if (stopIfIdle()) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notify errors are swallowed, so a failed update leaves the previous notification in
            // place.
            if (nm != null) nm.notify(NOTIF_ID, build());
        } catch (Exception ignored) { }
    }

    private boolean stopIfIdle() {
        if (player.current() != null) return false;
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
        return true;
    }

    @Override public void onDestroy() {
        // Balances the addListener in onCreate.
        player.removeListener(this);
        super.onDestroy();
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification build() {
        MusicApi.Track track = player.current();
        // Text priority matches the mini player: error, then "Loading…", then the artist; it is
        // empty when no track is loaded.
        String text = track == null ? "" : !player.error().isEmpty() ? player.error()
                : player.isLoading() ? "Loading…" : track.artist;
        // Opens the Music tab; the flags reuse the running MainActivity.
        Intent open = new Intent(this, MainActivity.class).putExtra(MainActivity.EX_TAB, MainActivity.TAB_MUSIC)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // wantsPlay picks the toggle's icon and label, and it keeps the notification ongoing, so
        // it can't be swiped away, while playing.
        boolean playing = player.wantsPlay();
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(track == null ? "BlizzFlix music" : track.title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 7, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_rewind, "Previous", action(ACTION_PREVIOUS, 1))
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play, playing ? "Pause" : "Play", action(ACTION_TOGGLE, 2))
                .addAction(R.drawable.ic_forward, "Next", action(ACTION_NEXT, 3))
                .addAction(0, "Close", action(ACTION_CLOSE, 4))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .build();
    }

    /**
     * Each button gets its own request code and action, so the four PendingIntents stay distinct,
     * and FLAG_UPDATE_CURRENT refreshes any existing one.
     */
    private PendingIntent action(String name, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, MusicService.class).setAction(name),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
