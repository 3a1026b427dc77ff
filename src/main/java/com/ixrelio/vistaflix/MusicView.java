/*
 * Builds the Music tab in code and fills it from MusicApi.search one page at a time. ensureLoaded
 * and every search call rebuild, which cancels outstanding requests, clears the list and requests
 * page 1. loadPage appends a row per result and then keeps one footer view at the bottom: a
 * spinner while loading, a "Load more" button after a full page, a retry line on error, or a
 * message when the list is empty. The tracks list runs parallel to the rows, so each row's tap
 * passes the whole list and its own index to MusicPlayer.playQueue. Downloads resolve streams
 * through MovieBox.play and go to the Downloads store, not through MusicApi.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Music tab: a search bar over one scrolling list of songs from MusicApi, paged 24 at a time.
 * A blank search browses every song. Tapping a song plays the loaded list as a queue from it; each
 * row can save the song to My List or download it as audio.
 */
public final class MusicView {
    /**
     * A result count of at least this many counts as a full page, which offers "Load more".
     */
    private static final int PAGE_SIZE = 24;
    private final Context ctx;
    private final LinearLayout root;
    private final EditText search;
    private final LinearLayout content;
    /**
     * Handles of the requests started since the last rebuild; rebuild cancels them all together.
     */
    private final List<MusicApi.Handle> calls = new ArrayList<>();
    /** Every song shown so far, in order; a tap queues a copy of it. */
    private final List<MusicApi.Track> tracks = new ArrayList<>();
    /**
     * Set on the first ensureLoaded, so that switching back to the tab does not reload it.
     */
    private boolean started;
    /**
     * Trimmed text of the last search; empty means browse.
     */
    private String query = "";
    /**
     * 1-based number of the page last requested. "Load more" raises it before loading, and retry
     * reuses it unchanged.
     */
    private int page;
    /**
     * The one view kept below the rows, or null when there is none.
     */
    private View footer;

    public MusicView(Context context) {
        ctx = context;
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 12)));
        search = new EditText(ctx);
        search.setHint("Search songs, artists, genres");
        search.setHintTextColor(Ui.MUTED);
        search.setTextColor(Color.WHITE);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(null);
        search.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10));
        // Only the keyboard's search action runs the search; returning false for other actions
        // leaves them to the default handling.
        search.setOnEditorActionListener((view, actionId, event) -> {
            boolean go = actionId == EditorInfo.IME_ACTION_SEARCH;
            if (go) doSearch();
            return go;
        });
        bar.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView go = new ImageView(ctx);
        go.setImageResource(R.drawable.ic_search);
        go.setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        go.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        go.setOnClickListener(view -> doSearch());
        bar.addView(go, new LinearLayout.LayoutParams(Ui.dp(ctx, 44), Ui.dp(ctx, 44)));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.setMargins(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        root.addView(bar, barParams);

        ScrollView scroll = new ScrollView(ctx);
        // fillViewport stretches short content to the full height of the scroll view.
        scroll.setFillViewport(true);
        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding keeps the last rows clear of the mini player and the floating nav.
        content.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 220));
        scroll.addView(content);
        // Zero height with weight 1 gives the list all the space under the search bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Loads the song list on the first call only. */
    public void ensureLoaded() {
        if (started) return;
        started = true;
        rebuild();
    }

    public View view() { return root; }

    private void doSearch() {
        // Trimming turns a spaces-only search into browsing.
        query = search.getText().toString().trim();
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
        rebuild();
    }

    /** Drops the list and any request still running, then loads page 1 of the current query. */
    private void rebuild() {
        // Old requests are cancelled before the list is cleared, so the rows rebuilt here are not
        // mixed with answers to the previous query.
        for (MusicApi.Handle h : calls) h.cancel();
        calls.clear();
        tracks.clear();
        content.removeAllViews();
        footer = null;
        // When offline, the tab shows a message and sends no request, and page is left as it was.
        if (!Net.isOnline(ctx)) {
            addHeader("No internet connection");
            content.addView(Ui.text(ctx, "Connect to the internet to browse and search music. Saved songs stay in My List and downloaded songs in Downloads.", 14, Ui.MUTED, false));
            return;
        }
        addHeader(query.isEmpty() ? "Popular songs" : "Results for “" + query + "”");
        page = 1;
        loadPage();
    }

    private void loadPage() {
        // The spinner wording tells a first load apart from a further page.
        setFooter(Ui.loadingRow(ctx, page == 1 ? "Loading music…" : "Loading more…", 22));
        calls.add(MusicApi.search(query, page, new MusicApi.Callback<List<MusicApi.Track>>() {
            @Override public void ok(List<MusicApi.Track> found) {
                setFooter(null);
                // Each row gets tracks.size() before its track is added, so its index equals its
                // place in tracks: a first page of 24 gives 0–23, and the next page starts at 24.
                for (MusicApi.Track track : found) { content.addView(row(track, tracks.size())); tracks.add(track); }
                // "No songs found." appears only when nothing at all is loaded; a later short or
                // empty page simply ends with no footer.
                if (tracks.isEmpty()) setFooter(Ui.text(ctx, "No songs found.", 14, Ui.MUTED, false));
                // Only a full page can have another after it.
                else if (found.size() >= PAGE_SIZE) {
                    Button more = Ui.button(ctx, "Load more", false);
                    // The click replaces this button with the spinner, because loadPage sets a new
                    // footer.
                    more.setOnClickListener(view -> { page++; loadPage(); });
                    setFooter(more);
                }
            }
            @Override public void error(String message) {
                // Connectivity is checked again at error time; a tap retries the same page number.
                TextView retry = Ui.text(ctx, (Net.isOnline(ctx) ? message : "No internet connection.") + " Tap to retry.", 14, Ui.ACCENT, false);
                retry.setOnClickListener(view -> loadPage());
                setFooter(retry);
            }
        }));
    }

    private void setFooter(View view) {
        // The old footer is removed first, so there is never more than one at the bottom.
        if (footer != null) content.removeView(footer);
        footer = view;
        if (view == null) return;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(ctx, 4), Ui.dp(ctx, 12), Ui.dp(ctx, 4), Ui.dp(ctx, 12));
        content.addView(view, lp);
    }

    private void addHeader(String value) {
        TextView title = Ui.text(ctx, value, 18, Color.WHITE, true);
        title.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 14), 0, Ui.dp(ctx, 8));
        content.addView(title);
    }

    private View row(MusicApi.Track track, int index) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(ctx, 7), 0, Ui.dp(ctx, 7));
        ImageView cover = new ImageView(ctx);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 8)));
        Img.load(cover, track.cover);
        row.addView(cover, new LinearLayout.LayoutParams(Ui.dp(ctx, 56), Ui.dp(ctx, 56)));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 6), 0);
        TextView title = Ui.text(ctx, track.title, 15, Color.WHITE, true);
        title.setMaxLines(2);
        texts.addView(title);
        String sub = track.artist.isEmpty() ? track.genre : track.genre.isEmpty() ? track.artist : track.artist + " · " + track.genre;
        texts.addView(Ui.text(ctx, sub.isEmpty() ? "Music" : sub, 13, Ui.MUTED, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The label reflects the library at build time; toggle returns the new state, and that
        // state sets the label after each tap.
        Button save = Ui.compactButton(ctx, MusicLibrary.has(ctx, track.id) ? "Saved" : "Save", false);
        save.setOnClickListener(view -> save.setText(MusicLibrary.toggle(ctx, track) ? "Saved" : "Save"));
        row.addView(save);
        Button download = Ui.compactButton(ctx, "Download", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(ctx, 6);
        download.setOnClickListener(view -> download(track));
        row.addView(download, lp);
        // A copy of tracks is taken at tap time, so later pages or a rebuild don't change the
        // queue already handed to the player.
        row.setOnClickListener(view -> MusicPlayer.get(ctx).playQueue(new ArrayList<>(tracks), index));
        return row;
    }

    /** Resolves the song's streams, then queues the first progressive one as an audio-only download. */
    private void download(MusicApi.Track track) {
        if (!Net.isOnline(ctx)) { Toast.makeText(ctx, "No internet connection.", Toast.LENGTH_SHORT).show(); return; }
        Toast.makeText(ctx, "Preparing download…", Toast.LENGTH_SHORT).show();
        // Songs are resolved with season and episode 0.
        MovieBox.play(track.id, track.detailPath, 0, 0, new MovieBox.Callback<MovieBox.PlayResult>() {
            @Override public void onSuccess(MovieBox.PlayResult result) {
                Stream pick = null;
                // The first stream is kept unless a later progressive one replaces an adaptive
                // pick; for [HLS, mp4a, mp4b] the pick is mp4a, and when every stream is adaptive
                // the first one is kept.
                for (Stream s : result.streams) if (pick == null || (pick.isAdaptive() && !s.isAdaptive())) pick = s;
                // An empty stream list goes through the same toast as a request error.
                if (pick == null) { onError("No audio is available for this song."); return; }
                // The item is stored first and then started by its id.
                DownloadItem item = Downloads.create(ctx, track.id, track.detailPath, track.title, track.cover, pick, 0, 0, null, "music", true);
                DownloadStore.add(ctx, item);
                Downloads.start(ctx, item.id);
                Toast.makeText(ctx, "Downloading “" + track.title + "”. See Downloads.", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String message) { Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
        });
    }
}
