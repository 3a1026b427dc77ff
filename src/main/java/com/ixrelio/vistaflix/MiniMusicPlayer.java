/*
 * Builds the mini player bar in code and keeps it in step with the shared MusicPlayer through the
 * Listener callback. The constructor assembles the views, registers this bar as a listener and
 * calls onMusicChanged once, so the bar matches the player from the start. Each onMusicChanged
 * cancels the pending tick, redraws the title, subtitle, cover and buttons, then calls tick, which
 * re-posts itself on the main handler to refresh the seek bar and time. The dragging flag, set by
 * the seek bar's touch callbacks, stops tick from moving the thumb while the user holds it.
 * release has to be called when the bar is dropped, so that the listener and the posted tick stop.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The bar above the bottom nav that follows MusicPlayer: the song, its state, the transport
 * controls and a seek bar. Hidden while nothing is loaded. The position is re-read twice a second
 * while the bar is showing.
 */
public final class MiniMusicPlayer implements MusicPlayer.Listener {
    private final Context ctx;
    private final MusicPlayer player;
    /**
     * Every tick is posted on the main looper, so all view updates run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout root;
    private final ImageView cover, play;
    private final TextView title, subtitle, time, previous, next;
    private final SeekBar progress;
    /**
     * One Runnable instance is kept so that removeCallbacks(tick) matches the posted one; each new
     * method reference would be a different object and would never be removed.
     */
    private final Runnable tick = this::tick;
    /**
     * The cover url last loaded into the image. It is reset to null when nothing is loaded, so the
     * next song always loads its cover.
     */
    private String coverUrl;
    /**
     * True from the start of a thumb drag until it is released.
     */
    private boolean dragging;

    public MiniMusicPlayer(Context context) {
        ctx = context;
        player = MusicPlayer.get(ctx);
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 4));
        root.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 16)));
        root.setElevation(Ui.dp(ctx, 8));
        // Taps on the bar's empty space must not fall through to the list underneath.
        root.setClickable(true);

        LinearLayout top = new LinearLayout(ctx);
        top.setGravity(Gravity.CENTER_VERTICAL);
        cover = new ImageView(ctx);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.rounded(Ui.BG, Ui.dp(ctx, 8)));
        top.addView(cover, new LinearLayout.LayoutParams(Ui.dp(ctx, 44), Ui.dp(ctx, 44)));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 6), 0);
        title = Ui.text(ctx, "", 14, Color.WHITE, true);
        title.setSingleLine(true);
        subtitle = Ui.text(ctx, "", 12, Ui.MUTED, false);
        subtitle.setSingleLine(true);
        texts.addView(title);
        texts.addView(subtitle);
        top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = Ui.text(ctx, "✕", 18, Ui.MUTED, true);
        close.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6));
        close.setOnClickListener(v -> player.close());
        top.addView(close);
        root.addView(top);

        LinearLayout controls = new LinearLayout(ctx);
        controls.setGravity(Gravity.CENTER);
        previous = skip(controls, "⏮", v -> player.previous());
        button(controls, R.drawable.ic_rewind, 26, v -> player.seekBy(-10_000));
        play = button(controls, R.drawable.ic_play, 38, v -> player.togglePlay());
        button(controls, R.drawable.ic_forward, 26, v -> player.seekBy(10_000));
        next = skip(controls, "⏭", v -> player.next());
        root.addView(controls);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        progress = new SeekBar(ctx);
        progress.getProgressDrawable().setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        progress.getThumb().setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user moves update the label, so the target time shows while dragging; for
            // example 83000 of a max of 200000 reads "1:23 / 3:20".
            @Override public void onProgressChanged(SeekBar s, int value, boolean fromUser) { if (fromUser) time.setText(clock(value) + " / " + clock(s.getMax())); }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            // The seek happens once, on release, rather than on every progress step of the drag.
            @Override public void onStopTrackingTouch(SeekBar s) { dragging = false; player.seekTo(s.getProgress()); }
        });
        bar.addView(progress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        time = Ui.text(ctx, "", 11, Ui.MUTED, false);
        bar.addView(time);
        root.addView(bar);

        root.setVisibility(View.GONE);
        player.addListener(this);
        // Syncs the new bar with whatever the player already holds.
        onMusicChanged();
    }

    public View view() { return root; }

    /** Detaches from the player; the music keeps playing. */
    public void release() {
        player.removeListener(this);
        // Removing the tick as well stops the handler from running it every half second and
        // keeping this bar alive.
        main.removeCallbacks(tick);
    }

    /**
     * Square icon button of sizeDp with 10dp side margins; it is returned so the play button's
     * icon can be swapped later.
     */
    private ImageView button(LinearLayout parent, int icon, int sizeDp, View.OnClickListener click) {
        ImageView b = new ImageView(ctx);
        b.setImageResource(icon);
        b.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        b.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(ctx, sizeDp), Ui.dp(ctx, sizeDp));
        lp.setMargins(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10), 0);
        parent.addView(b, lp);
        return b;
    }

    /**
     * Text-glyph button; it is returned so onMusicChanged can dim it.
     */
    private TextView skip(LinearLayout parent, String glyph, View.OnClickListener click) {
        TextView b = Ui.text(ctx, glyph, 20, Color.WHITE, true);
        b.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4), Ui.dp(ctx, 10), Ui.dp(ctx, 4));
        b.setOnClickListener(click);
        parent.addView(b);
        return b;
    }

    @Override public void onMusicChanged() {
        MusicApi.Track track = player.current();
        // Cancelling first keeps at most one tick queued, because the tick() call at the end posts
        // a new one; without this every change would start another loop.
        main.removeCallbacks(tick);
        if (track == null) { root.setVisibility(View.GONE); coverUrl = null; return; }
        root.setVisibility(View.VISIBLE);
        title.setText(track.title);
        // The error wins over loading; both replace the artist line.
        String error = player.error();
        // Subtitle priority: the error, then "Loading…", then the artist, then "Music" when the
        // artist is empty.
        subtitle.setText(!error.isEmpty() ? error : player.isLoading() ? "Loading…" : track.artist.isEmpty() ? "Music" : track.artist);
        subtitle.setTextColor(error.isEmpty() ? Ui.MUTED : Ui.ACCENT);
        // The image is reloaded only when the cover url differs from the last one, so play, pause
        // and loading updates of the same song leave it alone.
        if (!track.cover.equals(coverUrl)) { coverUrl = track.cover; Img.load(cover, track.cover); }
        // The icon follows wantsPlay, so it shows pause while the player means to play even if it
        // is still loading.
        play.setImageResource(player.wantsPlay() ? R.drawable.ic_pause : R.drawable.ic_play);
        // The skip glyphs fade to 40% opacity when there is nothing before or after.
        previous.setAlpha(player.hasPrevious() ? 1f : 0.4f);
        next.setAlpha(player.hasNext() ? 1f : 0.4f);
        next.setEnabled(player.hasNext());
        tick();
    }

    private void tick() {
        if (!dragging) {
            // Position is capped at the duration so the thumb never passes the end; for example
            // 185000 against 180000 shows "3:00 / 3:00".
            long duration = player.durationMs(), position = Math.min(player.positionMs(), duration);
            progress.setMax((int) duration);
            progress.setProgress((int) position);
            time.setText(clock(position) + " / " + clock(duration));
        }
        // Re-posted even while dragging, so updates resume right after release.
        main.postDelayed(tick, 500);
    }

    /** 83 000 ms gives "1:23". */
    private static String clock(long ms) {
        // Integer division drops the milliseconds, and minutes are not capped at an hour: 3 723
        // 000 ms gives "62:03".
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
