/*
 * The video player for every job that plays a video: titles resolved through MovieBox.play,
 * downloaded files, football clips and sport streams. Views are built in code around an ExoPlayer
 * that draws into a SurfaceView; subtitles come from the player's cues into a TextView. A non-empty
 * "url" extra plays directly; otherwise id, path, se and ep are resolved and the candidates are
 * tried one after another. Progress is saved under the progress key, except for clips and sport.
 * Sport mode shows a SportPlayerPanel under the video that switches servers and events.
 */
package com.ixrelio.vistaflix;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Action of the picture-in-picture play/pause broadcast that pipToggle receives.
     */
    private static final String ACTION_TOGGLE = "com.ixrelio.vistaflix.PIP_TOGGLE";
    /** Referer and Origin the MovieBox streams expect, as DownloadService sends them. */
    private static final String PLAY_SITE = "https://123movienow.cc";

    ExoPlayer player;
    SportPlayerPanel panel;
    /**
     * The MovieBox request in flight; start and onDestroy cancel it.
     */
    private MovieBox.Handle call;
    private final Handler main = new Handler(Looper.getMainLooper());

    // What plays now. Queue entries, audio variants and sport channels replace these.
    private String id = "", path = "", title = "", url = "", referer = "", progressKey = "", subs = "";
    private String streamOptions = "", drmApi = "", drmScheme = "", channelName = "";
    private int se, ep;
    private boolean sportMode;
    /**
     * JSON arrays of entry objects; queueIndex and variantIndex find the playing entry by
     * comparing its "url" with the url field.
     */
    private JSONArray queue = new JSONArray(), variants = new JSONArray();
    /** Streams from MovieBox.play in the order they are tried; empty for direct urls. */
    private List<Stream> candidates = new ArrayList<>();
    private List<Stream.Sub> onlineSubs = new ArrayList<>();
    /**
     * candidate indexes into candidates. ticks counts only ticker runs made while playing, because
     * the && short-circuits before the increment.
     */
    private int candidate, ticks;

    private LinearLayout root;
    private FrameLayout videoBox;
    private SurfaceView surface;
    private LinearLayout controls;
    private TextView titleView, infoView, subtitleView, errorView, timeView;
    private ProgressBar spinner;
    private ImageButton playButton;
    private SeekBar seek;
    private Button prevButton, nextButton, ccButton, audioButton;
    /**
     * Set during a seek-bar drag so updateTime leaves the thumb alone.
     */
    private boolean dragging;

    private final BroadcastReceiver pipToggle = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { togglePlay(); }
    };

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateTime();
            // Progress is written every five seconds while playing, besides pause and end.
            if (player != null && player.isPlaying() && ++ticks % 5 == 0) saveProgress();
            // The ticker re-posts itself every second until onDestroy clears the handler.
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Hides only while playing, so paused video keeps its controls.
     */
    private final Runnable hideControls = () -> {
        if (player != null && player.isPlaying()) showControls(false);
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        AppSettings.applyPlayerOrientation(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        Intent in = getIntent();
        // nz turns missing extras into empty strings, so none of these fields is ever null.
        url = nz(in.getStringExtra("url")); referer = nz(in.getStringExtra("referer"));
        title = nz(in.getStringExtra("title")); id = nz(in.getStringExtra("id"));
        path = nz(in.getStringExtra("path")); se = in.getIntExtra("se", 0); ep = in.getIntExtra("ep", 0);
        subs = nz(in.getStringExtra("subs")); streamOptions = nz(in.getStringExtra("streamOptions"));
        drmApi = nz(in.getStringExtra("drmApi")); drmScheme = nz(in.getStringExtra("drmScheme"));
        channelName = nz(in.getStringExtra("sportChannelName"));
        sportMode = in.getBooleanExtra("sportMode", false);
        // A missing or malformed JSON extra becomes an empty array instead of an error.
        queue = array(in.getStringExtra("offlineQueue")); variants = array(in.getStringExtra("audioVariants"));
        progressKey = nz(in.getStringExtra("progressKey"));
        // Clips and sport streams carry no id and keep no progress.
        if (progressKey.isEmpty() && !sportMode && !id.isEmpty()) progressKey = WatchProgress.key(id, se, ep);
        // Views come before the player because the player's listener updates them, and both come
        // before the sport panel and start.
        buildViews();
        buildPlayer();
        if (sportMode) {
            SportStreamApi.Event event = SportStreamApi.Event.fromJsonString(in.getStringExtra("sportEvent"));
            // When the event's own JSON has no links, they are taken from a separate extra.
            if (event.links == null || event.links.trim().isEmpty()) event.links = nz(in.getStringExtra("sportEventLinks"));
            panel = new SportPlayerPanel(this, new SportPlayerPanel.Host() {
                @Override public void onChannelsLoaded(SportStreamApi.Event e, List<SportStreamApi.Channel> channels) { }
                @Override public void onChannel(SportStreamApi.Event e, SportStreamApi.Channel channel) { playChannel(channel); }
                @Override public void onEvent(SportStreamApi.Event e, SportStreamApi.Channel channel) {
                    // Switching events updates the title and the panel before the new channel
                    // starts.
                    title = e.displayName(); panel.setEvent(e, channel.link); playChannel(channel);
                }
            }, event, url);
            // The panel takes whatever height is left under the video.
            root.addView(panel.view(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // Runs after the panel is added, so sport mode sizes the video above it.
        layoutVideo();
        // The picture-in-picture play/pause button broadcasts to this activity only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(pipToggle, new IntentFilter(ACTION_TOGGLE), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(pipToggle, new IntentFilter(ACTION_TOGGLE));
        // The ticker runs for the life of the activity, not just while playing.
        main.post(ticker);
        start();
    }

    private void buildViews() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        videoBox.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Refits only when the box's size really changes, and posts the refit so it runs after the
        // current layout pass.
        videoBox.addOnLayoutChangeListener((v, l, t, r, bt, ol, ot, or, ob) -> { if (r - l != or - ol || bt - t != ob - ot) v.post(this::fitVideo); });
        // A tap on the video toggles the controls.
        videoBox.setOnClickListener(v -> showControls(controls.getVisibility() != View.VISIBLE));

        subtitleView = Ui.text(this, "", 17, Color.WHITE, false);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setShadowLayer(4, 0, 0, Color.BLACK);
        subtitleView.setBackgroundColor(0x66000000);
        subtitleView.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        subtitleView.setVisibility(View.GONE);
        FrameLayout.LayoutParams subP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        subP.bottomMargin = Ui.dp(this, 28);
        videoBox.addView(subtitleView, subP);

        spinner = new ProgressBar(this);
        videoBox.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.CENTER));
        // The error line doubles as retry: a tap starts the same video again.
        errorView = Ui.text(this, "", 14, Color.WHITE, false);
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(v -> start());
        videoBox.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Controls: top bar, centre buttons, bottom seek row and extra buttons, on a dark scrim.
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0x66000000);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 12), 0);
        ImageButton back = iconButton(R.drawable.ic_back, 40);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(Ui.dp(this, 8), 0, 0, 0);
        titleView = Ui.text(this, "", 16, Color.WHITE, true);
        titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END);
        infoView = Ui.text(this, "", 12, 0xCCFFFFFF, false);
        names.addView(titleView); names.addView(infoView);
        top.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(top);

        LinearLayout middle = new LinearLayout(this);
        middle.setGravity(Gravity.CENTER);
        ImageButton rewind = iconButton(R.drawable.ic_rewind, 48);
        rewind.setOnClickListener(v -> seekBy(-10_000));
        // Starts with the pause icon; onIsPlayingChanged swaps it as playback changes.
        playButton = iconButton(R.drawable.ic_pause, 64);
        playButton.setOnClickListener(v -> togglePlay());
        ImageButton forward = iconButton(R.drawable.ic_forward, 48);
        forward.setOnClickListener(v -> seekBy(10_000));
        middle.addView(rewind); middle.addView(spacer()); middle.addView(playButton); middle.addView(spacer()); middle.addView(forward);
        controls.addView(middle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        seek = new SeekBar(this);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags rewrite the time label, so it previews the target; the real seek
                // happens on release.
                if (user) timeView.setText(WatchProgress.clock(p) + " / " + WatchProgress.clock(player.getDuration()));
            }
            // Auto-hide is held off while dragging, and the release restarts its four-second timer
            // through showControls(true).
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; main.removeCallbacks(hideControls); }
            @Override public void onStopTrackingTouch(SeekBar s) { dragging = false; player.seekTo(s.getProgress()); showControls(true); }
        });
        bottom.addView(seek, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timeView = Ui.text(this, "00:00 / 00:00", 12, Color.WHITE, false);
        bottom.addView(timeView);
        controls.addView(bottom);
        LinearLayout extras = new LinearLayout(this);
        extras.setGravity(Gravity.CENTER_HORIZONTAL);
        extras.setPadding(0, 0, 0, Ui.dp(this, 10));
        // optJSONObject returns null for an index out of range, and playEntry ignores null, so an
        // invalid previous index does nothing.
        prevButton = extraButton(extras, "Previous", v -> playEntry(queue.optJSONObject(queueIndex() - 1), false));
        nextButton = extraButton(extras, "Next episode", v -> next());
        ccButton = extraButton(extras, "Subtitles", v -> chooseSubtitles());
        audioButton = extraButton(extras, "Audio", v -> chooseAudio());
        controls.addView(extras);
        videoBox.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fills the screen at first; layoutVideo later replaces these params for sport mode and
        // picture-in-picture.
        root.addView(videoBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private ImageButton iconButton(int icon, int sizeDp) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setBackground(null);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Setting the params here lets the button keep its size when it is added without params.
        button.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, sizeDp), Ui.dp(this, sizeDp)));
        return button;
    }

    private View spacer() { View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 36), 1)); return v; }

    private Button extraButton(LinearLayout row, String label, View.OnClickListener click) {
        Button button = Ui.compactButton(this, label, false);
        button.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        row.addView(button, p);
        return button;
    }

    private void buildPlayer() {
        player = new ExoPlayer.Builder(this).build();
        // Video is drawn straight into the SurfaceView, which fitVideo resizes to the video's
        // shape.
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // The spinner shows only while buffering and is hidden in every other state.
                spinner.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                if (state == Player.STATE_ENDED) {
                    // The end counts as watched in full, then the next queued episode starts.
                    if (!progressKey.isEmpty() && player.getDuration() > 0) WatchProgress.save(PlayerActivity.this, progressKey, player.getDuration(), player.getDuration());
                    // The next episode starts only when the playing url is in the queue and is not
                    // its last entry; otherwise the controls return.
                    if (queueIndex() >= 0 && queueIndex() + 1 < queue.length()) next();
                    else showControls(true);
                }
                updateTime();
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
                // Progress is saved each time playback stops, which includes pauses, buffering and
                // the end.
                if (!playing) saveProgress();
                // Re-applies the current visibility, which restarts the auto-hide timer only when
                // the controls are showing.
                if (playing) showControls(controls.getVisibility() == View.VISIBLE);
                // Keeps the picture-in-picture button's icon in step with playback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) updatePip();
            }
            @Override public void onPlayerError(PlaybackException error) {
                // The next candidate starts where this one stopped; with none left the error shows.
                if (candidate + 1 < candidates.size()) {
                    candidate++;
                    play(candidates.get(candidate).url, Math.max(0, player.getCurrentPosition()));
                } else showError("Couldn't play this video.");
            }
            @Override public void onVideoSizeChanged(VideoSize size) { fitVideo(); }
            // Track changes decide whether the Subtitles button is shown.
            @Override public void onTracksChanged(Tracks tracks) { updateButtons(); }
            @Override public void onCues(CueGroup group) {
                StringBuilder text = new StringBuilder();
                // Lines of several cues are joined with newlines, and an empty result hides the
                // subtitle view.
                for (Cue cue : group.cues) if (cue.text != null) text.append(text.length() > 0 ? "\n" : "").append(cue.text);
                subtitleView.setText(text);
                subtitleView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Starts what the fields describe: a direct url, or the streams MovieBox resolves. */
    private void start() {
        // The previous resolve is cancelled so its result can't start playing over this one.
        if (call != null) call.cancel();
        errorView.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        titleView.setText(title);
        // The info line shows the server in sport mode, "S1 E3" style for resolved episodes, and
        // nothing otherwise.
        infoView.setText(sportMode ? (channelName.isEmpty() ? "" : "Server: " + channelName) : url.isEmpty() && se > 0 ? "S" + se + " E" + ep : "");
        // Candidates and online subtitles are reset for each start, so a retry resolves them
        // again.
        candidates = new ArrayList<>(); onlineSubs = new ArrayList<>(); candidate = 0;
        // The resume point is read only when a progress key exists, and otherwise playback starts
        // at 0.
        final long resume = progressKey.isEmpty() ? 0 : WatchProgress.resumeMs(this, progressKey);
        updateButtons();
        // A direct url skips MovieBox entirely.
        if (!url.isEmpty()) { play(url, resume); return; }
        // The old media stops while the new one resolves.
        player.stop();
        call = MovieBox.play(id, path, se, ep, new MovieBox.Callback<MovieBox.PlayResult>() {
            @Override public void onSuccess(MovieBox.PlayResult r) {
                // Results that arrive after the activity begins closing are dropped.
                if (isFinishing() || isDestroyed()) return;
                // Progressive files first, best first, then the adaptive ones.
                for (int i = r.streams.size() - 1; i >= 0; i--) if (!r.streams.get(i).isAdaptive()) candidates.add(r.streams.get(i));
                for (Stream s : r.streams) if (s.isAdaptive()) candidates.add(s);
                onlineSubs = r.subs;
                play(candidates.get(0).url, resume);
            }
            @Override public void onError(String message) {
                if (!isFinishing() && !isDestroyed()) showError(message);
            }
        });
    }

    private void play(String mediaUrl, long startMs) {
        Map<String, String> headers = new HashMap<>();
        // MovieBox streams, which have an empty url field, get the fixed Referer and Origin;
        // direct urls get their own referer, if any.
        boolean online = url.isEmpty();
        if (online) { headers.put("Referer", PLAY_SITE + "/"); headers.put("Origin", PLAY_SITE); }
        else if (!referer.isEmpty()) headers.put("Referer", referer);
        // streamOptions is "url|Header=Value&Header=Value"; the headers go with every request.
        int bar = streamOptions.indexOf('|');
        // For options "x|Referer=r&User-Agent=My%20Agent" the headers become Referer "r" and
        // User-Agent "My Agent". Pairs with no '=' or an empty name are skipped, and these entries
        // override the referer set above.
        if (bar >= 0) for (String pair : streamOptions.substring(bar + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) headers.put(pair.substring(0, eq).trim(), Uri.decode(pair.substring(eq + 1)).trim());
        }
        // User-Agent is taken out of the header map and set through setUserAgent, with MovieBox.UA
        // as the default.
        String agent = headers.remove("User-Agent");
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(agent != null ? agent : MovieBox.UA)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        MediaItem.Builder item = new MediaItem.Builder().setUri(mediaUrl).setSubtitleConfigurations(subtitles());
        Uri uri = Uri.parse(mediaUrl);
        // In sport mode, urls whose type can't be inferred, such as those with no known extension,
        // are played as HLS.
        if (sportMode && Util.inferContentType(uri) == C.CONTENT_TYPE_OTHER) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        // A candidate whose format mentions HLS is forced to HLS as well.
        for (Stream s : candidates) if (s.url.equals(mediaUrl) && s.format.toUpperCase(Locale.ROOT).contains("HLS")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Util.getDrmUuid gives null for scheme names it doesn't recognise, and then no DRM is
        // configured; an empty drmApi leaves the license uri null.
        UUID scheme = drmScheme.isEmpty() ? null : Util.getDrmUuid(drmScheme);
        if (scheme != null) item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(scheme)
                .setLicenseUri(drmApi.isEmpty() ? null : drmApi).setLicenseRequestHeaders(headers).build());
        errorView.setVisibility(View.GONE);
        // The start position is passed with the media source, so playback opens at the resume
        // point instead of seeking afterwards.
        player.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)).createMediaSource(item.build()), startMs);
        player.prepare();
        player.play();
    }

    /** Side-loaded files from the subs extra, else the play result's subtitles; English is on by default. */
    private List<MediaItem.SubtitleConfiguration> subtitles() {
        List<String[]> found = new ArrayList<>();
        // The subs extra holds a JSON array of objects with path, url, language and code.
        JSONArray side = array(subs);
        for (int i = 0; i < side.length(); i++) {
            JSONObject o = side.optJSONObject(i);
            if (o == null) continue;
            String file = Title.str(o, "path");
            // A local file is used when it exists, and otherwise the entry's url is used.
            String u = !file.isEmpty() && new File(file).exists() ? Uri.fromFile(new File(file)).toString() : Title.str(o, "url");
            if (!u.isEmpty()) found.add(new String[]{u, Title.str(o, "language"), Title.str(o, "code")});
        }
        // Online subtitles are added only for MovieBox streams, where the url field is empty.
        if (url.isEmpty()) for (Stream.Sub s : onlineSubs) found.add(new String[]{s.url, s.language, s.code});
        int chosen = found.isEmpty() ? -1 : 0;
        // Scanning backwards leaves the lowest English index chosen: codes [fr, en, eng] choose
        // index 1, and with no English code index 0 stays the default.
        for (int i = found.size() - 1; i >= 0; i--) if (found.get(i)[2].toLowerCase(Locale.ROOT).startsWith("en")) chosen = i;
        List<MediaItem.SubtitleConfiguration> out = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            String[] s = found.get(i);
            // Only the url's path counts, so a query string does not hide the extension.
            String file = Uri.parse(s[0]).getPath() == null ? "" : Uri.parse(s[0]).getPath().toLowerCase(Locale.ROOT);
            // .vtt maps to WebVTT, .ass and .ssa to SSA, and anything else is treated as SubRip.
            String mime = file.endsWith(".vtt") ? MimeTypes.TEXT_VTT : file.endsWith(".ass") || file.endsWith(".ssa") ? MimeTypes.TEXT_SSA : MimeTypes.APPLICATION_SUBRIP;
            out.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(s[0])).setMimeType(mime)
                    .setLanguage(s[2].isEmpty() ? null : s[2]).setLabel(s[1].isEmpty() ? s[2] : s[1])
                    .setSelectionFlags(i == chosen ? C.SELECTION_FLAG_DEFAULT : 0).build());
        }
        return out;
    }

    private void showError(String message) {
        spinner.setVisibility(View.GONE);
        errorView.setText(message + "\n\nTap to retry");
        errorView.setVisibility(View.VISIBLE);
        // While the error is visible, showControls keeps the controls hidden, so only the retry
        // line can be tapped.
        showControls(false);
    }

    // ── Controls ─────────────────────────────────────────────────────────────

    private void togglePlay() {
        // At the end, playback rewinds to 0 before playing again.
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
        if (player.isPlaying()) player.pause(); else player.play();
        showControls(true);
    }

    private void seekBy(long ms) {
        // At 5 s a 10 s rewind stops at 0; forward is capped at the duration only when the
        // duration is known.
        long to = Math.max(0, player.getCurrentPosition() + ms);
        if (player.getDuration() > 0) to = Math.min(to, player.getDuration());
        player.seekTo(to);
        showControls(true);
    }

    private void showControls(boolean show) {
        main.removeCallbacks(hideControls);
        // Controls never show in picture-in-picture or over the error text.
        controls.setVisibility(show && !inPip() && errorView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        // While the controls show, subtitles rise above their seek and button rows.
        subtitleView.setTranslationY(controls.getVisibility() == View.VISIBLE ? controls.getChildAt(2).getTop() - controls.getHeight() : 0);
        // Each show restarts the four-second auto-hide.
        if (show) main.postDelayed(hideControls, 4000);
    }

    private void updateTime() {
        if (player == null || dragging) return;
        // Unknown durations and positions, which are negative time-unset values, clamp to 0.
        long duration = Math.max(0, player.getDuration()), position = Math.max(0, player.getCurrentPosition());
        seek.setMax((int) duration);
        seek.setProgress((int) position);
        timeView.setText(WatchProgress.clock(position) + " / " + WatchProgress.clock(duration));
    }

    private void updateButtons() {
        int index = queueIndex();
        // Previous shows from the second queue entry on, and Next shows before the last entry;
        // both stay hidden when the url is not in the queue.
        prevButton.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(index >= 0 && index + 1 < queue.length() ? View.VISIBLE : View.GONE);
        // Audio shows only when there are several variants and the playing url is one of them.
        audioButton.setVisibility(variants.length() > 1 && variantIndex() >= 0 ? View.VISIBLE : View.GONE);
        ccButton.setVisibility(textGroups().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private List<Tracks.Group> textGroups() {
        List<Tracks.Group> out = new ArrayList<>();
        // Only text groups the player can decode are offered.
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) if (g.getType() == C.TRACK_TYPE_TEXT && g.isSupported()) out.add(g);
        return out;
    }

    private void chooseSubtitles() {
        final List<Tracks.Group> groups = textGroups();
        // Index 0 is "Off", so group i sits at i + 1.
        String[] names = new String[groups.size() + 1];
        names[0] = "Off";
        for (int i = 0; i < groups.size(); i++) {
            String label = groups.get(i).getTrackFormat(0).label, language = groups.get(i).getTrackFormat(0).language;
            names[i + 1] = label != null ? label : language != null ? language : "Track " + (i + 1);
        }
        new AlertDialog.Builder(this).setTitle("Subtitles").setItems(names, (d, which) -> {
            // Any earlier text override is cleared first; "Off" disables text, and any other
            // choice forces the first track of that group.
            TrackSelectionParameters.Builder p = player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, which == 0);
            if (which > 0) p.setOverrideForType(new TrackSelectionOverride(groups.get(which - 1).getMediaTrackGroup(), 0));
            player.setTrackSelectionParameters(p.build());
        }).show();
    }

    // ── Offline queue and audio variants ─────────────────────────────────────

    /** Position of the playing file in the offline queue, -1 when it isn't there. */
    private int queueIndex() { return indexOfUrl(queue); }

    private int variantIndex() { return indexOfUrl(variants); }

    private int indexOfUrl(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // An empty url never matches, so both indexes are -1 while a MovieBox stream plays.
            if (o != null && !url.isEmpty() && url.equals(Title.str(o, "url"))) return i;
        }
        return -1;
    }

    private void next() { playEntry(queue.optJSONObject(queueIndex() + 1), false); }

    private void chooseAudio() {
        String[] names = new String[variants.length()];
        for (int i = 0; i < names.length; i++) names[i] = Title.str(variants.optJSONObject(i), "audioLabel");
        new AlertDialog.Builder(this).setTitle("Audio").setItems(names, (d, which) -> {
            // Choosing the variant already playing does nothing.
            if (which == variantIndex()) return;
            JSONObject o = variants.optJSONObject(which);
            // The queue is replaced with the chosen variant's episode list, so Previous and Next
            // follow the new audio.
            queue = array(Title.str(o, "episodeQueue"));
            playEntry(o, true);
        }).show();
    }

    /** Plays a queue entry or audio variant; keepPosition carries the current position over. */
    private void playEntry(JSONObject o, boolean keepPosition) {
        if (o == null) return;
        // The old entry's progress is saved before its fields are replaced.
        saveProgress();
        // The position is read before start replaces the media.
        long position = player.getCurrentPosition();
        url = Title.str(o, "url"); title = Title.str(o, "title"); id = Title.str(o, "id");
        subs = Title.str(o, "subs"); progressKey = Title.str(o, "progressKey");
        se = o.optInt("se"); ep = o.optInt("ep");
        start();
        // With a direct url, start has already set the new media, so this seek lands on it.
        if (keepPosition) player.seekTo(position);
    }

    // ── Sport ────────────────────────────────────────────────────────────────

    private void playChannel(SportStreamApi.Channel channel) {
        url = nz(channel.link);
        // With no stream options the link itself is used; it has no '|' there, so play adds no
        // extra headers.
        streamOptions = nz(channel.streamOptions).trim().isEmpty() ? url : channel.streamOptions;
        // An empty channel referer falls back to the play site's root.
        referer = nz(channel.referer).trim().isEmpty() ? PLAY_SITE + "/" : channel.referer;
        drmApi = nz(channel.api); drmScheme = nz(channel.scheme); channelName = nz(channel.name);
        start();
    }

    /** In sport mode the video takes 16:9 of the width (at most 3/5 of the height) over the panel. */
    private void layoutVideo() {
        boolean pip = inPip();
        if (panel != null) panel.view().setVisibility(pip ? View.GONE : View.VISIBLE);
        int w = getResources().getDisplayMetrics().widthPixels, h = getResources().getDisplayMetrics().heightPixels;
        // On a 1080×2400 screen the sport video is min(607, 1440) = 607 px tall; outside sport
        // mode, or in picture-in-picture, it fills the window.
        videoBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sportMode && !pip ? Math.min(w * 9 / 16, h * 3 / 5) : ViewGroup.LayoutParams.MATCH_PARENT));
        if (pip) showControls(false);
    }

    private void fitVideo() {
        VideoSize v = player == null ? VideoSize.UNKNOWN : player.getVideoSize();
        int bw = videoBox.getWidth(), bh = videoBox.getHeight();
        if (v.width <= 0 || v.height <= 0 || bw <= 0 || bh <= 0) return;
        // The ratio includes the pixel aspect. The surface fills the width, or the height when the
        // fitted height would be too tall: 1920×1080 in a 1080×1920 box gives 1080×607.
        float ratio = v.width * v.pixelWidthHeightRatio / v.height;
        int w = bw, h = (int) (bw / ratio);
        if (h > bh) { h = bh; w = (int) (bh * ratio); }
        surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    // ── Progress, lifecycle and picture-in-picture ──────────────────────────

    private void saveProgress() {
        // Nothing is saved without a key or while the duration is unknown.
        if (player != null && !progressKey.isEmpty() && player.getDuration() > 0)
            WatchProgress.save(this, progressKey, player.getCurrentPosition(), player.getDuration());
    }

    /**
     * Picture-in-picture exists from API 24 only.
     */
    private boolean inPip() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode(); }

    private PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = Api26.pipParamsBuilder();
        VideoSize v = player.getVideoSize();
        // The platform refuses ratios outside 1:2.39 to 2.39:1.
        if (v.width > 0 && v.height > 0 && v.width <= v.height * 2.39f && v.height <= v.width * 2.39f)
            b.setAspectRatio(new Rational(v.width, v.height));
        // setPackage keeps the broadcast inside this app, matching the receiver registered as not
        // exported.
        PendingIntent toggle = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_TOGGLE).setPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean playing = player.isPlaying();
        List<RemoteAction> actions = new ArrayList<>();
        actions.add(Api26.remoteAction(Icon.createWithResource(this, playing ? R.drawable.ic_pause : R.drawable.ic_play),
                playing ? "Pause" : "Play", playing ? "Pause" : "Play", toggle));
        b.setActions(actions);
        return b.build();
    }

    private void updatePip() {
        // Failures while updating picture-in-picture are ignored.
        try { Api26.setPictureInPictureParams(this, pipParams()); } catch (Exception ignored) { }
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app enters picture-in-picture only while video is playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying())
            try { Api26.enterPictureInPictureMode(this, pipParams()); } catch (Exception ignored) { }
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration c) {
        super.onPictureInPictureModeChanged(inPip, c);
        // Hides the sport panel and resizes the video for the new mode.
        layoutVideo();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Recomputes the video height for the new display size.
        layoutVideo();
    }

    /** singleTask: a new video while this one is open (or in picture-in-picture) starts afresh. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that the recreated onCreate reads the new extras.
        setIntent(intent);
        recreate();
    }

    @Override protected void onPause() {
        super.onPause();
        saveProgress();
        // Playback continues in picture-in-picture and pauses otherwise.
        if (!inPip()) player.pause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Closing the picture-in-picture window stops the activity.
        player.pause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The request, panel, ticker and receiver are stopped before the player is released;
        // saveProgress reads the player, so it runs before release.
        if (call != null) call.cancel();
        if (panel != null) panel.release();
        main.removeCallbacksAndMessages(null);
        unregisterReceiver(pipToggle);
        saveProgress();
        player.release();
    }

    /**
     * Maps null to an empty string.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Blank or unparseable JSON gives an empty array.
     */
    private static JSONArray array(String json) {
        try { return json == null || json.trim().isEmpty() ? new JSONArray() : new JSONArray(json); }
        catch (Exception e) { return new JSONArray(); }
    }
}
