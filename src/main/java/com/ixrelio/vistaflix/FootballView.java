/*
 * Builds and drives a scrollable sport screen with four sub-tabs that share one content container,
 * so every load or render clears that container first. The Matches tab has two modes keyed by
 * leagueId. The value "0" fetches one day of grouped matches, chosen through the date strip. Any
 * other id pages through that league's matches with a Load more button. Search text and sort
 * choice only re-render data already held in currentGroups or leagueList. Async callbacks compare
 * a captured contentRequestId, the active tab and the selection before painting, so a late
 * response never replaces newer content; nothing loads before ensureLoaded, and release stops the
 * ticker and cancels requests.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.Ui.CARD;
import static com.ixrelio.vistaflix.Ui.MUTED;
import static com.ixrelio.vistaflix.Ui.ACCENT;
import static com.ixrelio.vistaflix.Ui.button;
import static com.ixrelio.vistaflix.Ui.dp;
import static com.ixrelio.vistaflix.Ui.rounded;
import static com.ixrelio.vistaflix.Ui.text;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** The sport hub: Matches (with lazy-loaded leagues), Highlights, Replays, News. */
public final class FootballView {

    /** Host bridge so clips / news / matches can open reels and readers. */
    public interface Host {
        /**
         * Invoked when a clip card is tapped, with the clip that card was built for.
         */
        void playClip(Sport.Clip clip);

        /**
         * Invoked when a news row is tapped.
         */
        void openNews(Sport.NewsItem news);

        /**
         * Invoked when any match card is tapped, in either matches mode.
         */
        void openMatch(Sport.Match match);
    }

    /**
     * Colour for the Live now section title.
     */
    private static final int LIVE_RED = 0xFFFF3B30;
    /**
     * The index of each label is the sub value used throughout: 0 Matches, 1 Highlights, 2
     * Replays, 3 News.
     */
    private static final String[] SUBS = {"Matches", "Highlights", "Replays", "News"};

    private final Context ctx;
    private final Host host;
    /**
     * Returned by view() as the whole screen; restoreScroll reads and restores its offset around
     * re-renders.
     */
    private final ScrollView scroll;
    /**
     * Single body shared by all sub-tabs; loading, message and every render method clear it before
     * adding views.
     */
    private final LinearLayout content;
    private final LinearLayout leagueBar;
    private final HorizontalScrollView leagueScroll;
    /**
     * Filled in the constructor, one per SUBS entry; showSub restyles them to mark the active tab.
     */
    private final TextView[] subViews = new TextView[SUBS.length];
    /**
     * Shown only on the Matches tab.
     */
    private final LinearLayout searchSortRow;
    private TextView sortButton;
    /**
     * Bound to the main looper so the ticker runs and reschedules itself on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Requests not tracked as current, such as the league list and silent refreshes, kept here so
     * release can cancel them too.
     */
    private final List<MovieBox.Handle> handles = new ArrayList<>();
    /**
     * The last day response, kept so search and sort can re-render without a request; null until a
     * day fetch succeeds, and reset to null whenever a new day fetch starts.
     */
    private List<Sport.Group> currentGroups;
    private final LinearLayout dateBar;
    private final HorizontalScrollView dateScroll;
    /**
     * The single foreground content request; starting another foreground load or switching tabs
     * cancels it first.
     */
    private MovieBox.Handle current;
    /**
     * Incremented on tab switch, new match load and release; match callbacks capture it and drop
     * their result once it has moved on.
     */
    private int contentRequestId;
    /**
     * Makes ensureLoaded run its body only once.
     */
    private boolean started;
    /**
     * Index into SUBS of the active tab.
     */
    private int sub = 0;
    /**
     * Cached after the first successful fetch; both Highlights and Replays render from it.
     */
    private Sport.Aggregate agg;
    /** 0 = today in Nairobi; negative = past days, positive = future days. */
    private int dayOffset = 0;
    /**
     * Zone in which the date label is formatted and calendar picks are converted to offsets.
     */
    private static final TimeZone NAIROBI = TimeZone.getTimeZone("Africa/Nairobi");
    /**
     * "0" selects the all-leagues day view; any other value is a league id from the fetched list.
     */
    private String leagueId = "0";
    /**
     * Empty until loadLeagues succeeds, which is why buildLeagueChips needs its single-chip
     * fallback.
     */
    private List<Sport.League> leagues = new ArrayList<>();
    /**
     * Cached news list; null means not fetched yet, so loadNews shows a spinner and requests it.
     */
    private List<Sport.NewsItem> news;

    /** Loaded matches of the selected league, paged with Load more and filtered by text search. */
    private final List<Sport.Match> leagueList = new ArrayList<>();
    /**
     * Lowercased and trimmed by the search listener; an empty string disables filtering.
     */
    private String query = "";
    /**
     * Next page number to request; starts at 1 and advances only after a page is accepted.
     */
    private int leaguePage = 1;
    /**
     * Decides whether renderLeagueList appends a Load more button.
     */
    private boolean leagueHasMore;
    /**
     * Index of the chosen sort menu item; 0 keeps the default order, 1 to 5 select a comparator
     * branch in sortMatches.
     */
    private int sortMode;

    /**
     * Only builds views and starts no requests, so ensureLoaded must be called before the tab
     * shows any data.
     */
    public FootballView(Context c, Host h) {
        this.ctx = c;
        this.host = h;

        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, dp(c, 120));
        // Views are added to root in the order they stack on screen: tab bar, search row, league
        // chips, date strip, then the content body.
        scroll.addView(root);

        // Sub-tabs: pill bar
        LinearLayout subBar = new LinearLayout(c);
        subBar.setOrientation(LinearLayout.HORIZONTAL);
        subBar.setBackground(rounded(0xFF17171E, dp(c, 22)));
        subBar.setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
        for (int i = 0; i < SUBS.length; i++) {
            final int idx = i;
            TextView t = text(c, SUBS[i], 13, 0xFFFFFFFF, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
            // idx is a per-iteration copy because the lambda cannot capture the changing loop
            // variable i.
            t.setOnClickListener(v -> showSub(idx));
            subViews[i] = t;
            // Zero width with weight 1 gives every tab an equal share of the bar.
            subBar.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        LinearLayout.LayoutParams subBarLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subBarLp.setMargins(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 10));
        root.addView(subBar, subBarLp);

        // Search and sorting apply only to matches that are already loaded.
        // Pressing Load more increases the set to which both operations are applied.
        searchSortRow = new LinearLayout(c);
        searchSortRow.setOrientation(LinearLayout.HORIZONTAL);
        searchSortRow.setGravity(Gravity.CENTER_VERTICAL);
        searchSortRow.setPadding(dp(c, 16), 0, dp(c, 16), dp(c, 8));
        EditText search = new EditText(c);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(MUTED);
        search.setHint("Search events, teams or leagues");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(dp(c, 12), dp(c, 9), dp(c, 12), dp(c, 9));
        search.setBackground(rounded(CARD, dp(c, 12)));
        searchSortRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sortButton = text(c, "Sort", 12.5f, 0xFFFFFFFF, true);
        sortButton.setGravity(Gravity.CENTER);
        sortButton.setPadding(dp(c, 9), dp(c, 10), dp(c, 9), dp(c, 10));
        sortButton.setBackground(rounded(CARD, dp(c, 12)));
        sortButton.setOnClickListener(v -> showSortMenu());
        LinearLayout.LayoutParams sortLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sortLp.leftMargin = dp(c, 8);
        searchSortRow.addView(sortButton, sortLp);
        root.addView(searchSortRow);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; a null sequence becomes an empty query, which shows
                // everything.
                query = s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
                // Re-renders from held data only, so typing never starts a request.
                renderCurrentMatches();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // League chips (wired in buildLeagueChips)
        leagueScroll = new HorizontalScrollView(c);
        leagueScroll.setHorizontalScrollBarEnabled(false);
        leagueBar = new LinearLayout(c);
        leagueBar.setOrientation(LinearLayout.HORIZONTAL);
        leagueBar.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        leagueScroll.addView(leagueBar);
        root.addView(leagueScroll);

        // Date strip — hidden unless Matches + All leagues is active.
        dateScroll = new HorizontalScrollView(c);
        dateScroll.setHorizontalScrollBarEnabled(false);
        dateBar = new LinearLayout(c);
        dateBar.setOrientation(LinearLayout.HORIZONTAL);
        dateBar.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), 0);
        dateScroll.addView(dateBar);
        root.addView(dateScroll);

        content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), 0);
        root.addView(content);

        buildLeagueChips();   // Shows a lone "All" chip until leagues are loaded.
        buildDateChips();
    }

    public View view() { return scroll; }

    /**
     * The first call fetches leagues, opens Matches (which loads today's all-league list) and
     * starts the refresh ticker; later calls return at once.
     */
    public void ensureLoaded() {
        if (started) return;
        started = true;
        loadLeagues();
        showSub(0);
        startTicker();
    }

    /** Cancel every outstanding request belonging to this tab and stop auto-refresh. */
    public void release() {
        // Moving the token makes any match callback still in flight fail its guard and discard its
        // result.
        contentRequestId++;
        stopTicker();
        for (MovieBox.Handle h : handles) h.cancel();
        // handles never holds current, so the foreground request is cancelled separately.
        if (current != null) current.cancel();
    }

    // ----------------------------------------------------------------------
    // Chrome: league chips

    private TextView chip(String label, boolean sel) {
        // Builds one pill chip; selection only changes its text and fill colours, and the right
        // margin spaces chips apart in a row.
        TextView c = text(ctx, label, 13, sel ? 0xFF000000 : 0xFFFFFFFF, true);
        c.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8));
        c.setBackground(rounded(sel ? 0xFFFFFFFF : 0xFF1C1C24, dp(ctx, 18)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(ctx, 8);
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * Rebuilds the whole row each time, so the highlighted chip always follows leagueId.
     */
    public void buildLeagueChips() {
        leagueBar.removeAllViews();
        // Works on a copy so the placeholder chip below is never stored in the leagues field.
        List<Sport.League> ls = new ArrayList<>(leagues);
        // With no leagues loaded, keep a single working "All" chip instead of an empty row.
        if (ls.isEmpty()) {
            Sport.League only = new Sport.League();
            only.id = "0"; only.name = "All";
            ls.add(only);
        }
        for (Sport.League l : ls) {
            // The lambda captures l, so each chip sets its own league id when tapped.
            TextView c = chip(l.name, l.id.equals(leagueId));
            c.setOnClickListener(v -> {
                leagueId = l.id;
                // Rebuilding first moves the highlight, then applyLeagueMode shows or hides the
                // date strip for the new mode before loadMatches starts the matching request.
                buildLeagueChips();
                applyLeagueMode();
                loadMatches();
            });
            leagueBar.addView(c);
        }
    }


    private void buildDateChips() {
        // The row always holds three chips: previous day, a centre chip showing the date that
        // opens the calendar, and next day.
        dateBar.removeAllViews();
        TextView prev = chip("\u2039", false);
        prev.setTextSize(21);
        prev.setOnClickListener(v -> {
            // Each arrow moves one day and rebuilds the row so the centre label follows dayOffset
            // before the new day is requested.
            dayOffset--;
            buildDateChips();
            loadMatches();
        });
        dateBar.addView(prev);

        TextView center = chip(dateLabel(), true);
        center.setOnClickListener(v -> showCalendarPicker());
        dateBar.addView(center);

        TextView next = chip("\u203a", false);
        next.setTextSize(21);
        next.setOnClickListener(v -> {
            dayOffset++;
            buildDateChips();
            loadMatches();
        });
        dateBar.addView(next);
    }

    /**
     * Formats the start of the selected day as day number and full month name in the NAIROBI zone,
     * so the label agrees with the day that is fetched.
     */
    private String dateLabel() {
        SimpleDateFormat f = new SimpleDateFormat("d MMMM", Locale.getDefault());
        f.setTimeZone(NAIROBI);
        return f.format(new Date(Fmt.dayStart(dayOffset)));
    }

    private void showCalendarPicker() {
        Calendar now = Calendar.getInstance(NAIROBI);
        // Seeds the picker with the day currently shown rather than the device's today.
        now.setTimeInMillis(Fmt.dayStart(dayOffset));
        DatePickerDialog dialog = new DatePickerDialog(ctx, (picker, year, month, day) -> {
            Calendar chosen = Calendar.getInstance(NAIROBI);
            // clear() zeroes every field, milliseconds included, so chosen is exactly midnight of
            // the picked date in that zone.
            chosen.clear();
            chosen.set(year, month, day, 0, 0, 0);
            long today = Fmt.dayStart(0);
            // Offset is the millisecond gap divided by one day's length, rounded; if chosen lies
            // 172,800,000 ms after Fmt.dayStart(0), the division gives 2.0 and dayOffset becomes
            // 2, while an earlier date yields a negative offset.
            dayOffset = (int) Math.round((chosen.getTimeInMillis() - today) / 86_400_000.0);
            buildDateChips();
            loadMatches();
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void applyLeagueMode() {
        // Only the all-leagues view is day-based; a single league is paged with no date, so the
        // strip is hidden on other tabs and in league mode.
        dateScroll.setVisibility(sub == 0 && "0".equals(leagueId) ? View.VISIBLE : View.GONE);
    }

    private void loadLeagues() {
        // Tracked in handles rather than current, so switching tabs does not cancel the league
        // fetch.
        handles.add(Sport.leagues(new MovieBox.Callback<List<Sport.League>>() {
            @Override public void onSuccess(List<Sport.League> l) {
                // Selection survives the rebuild because chips are highlighted by comparing with
                // leagueId.
                leagues = l;
                buildLeagueChips();
            }
            @Override public void onError(String message) { /* chips stay as they are */ }
        }));
    }

    // ----------------------------------------------------------------------
    // Sub-tabs

    private void showSub(int i) {
        // The token moves before any load so match callbacks from the previous tab are ignored.
        sub = i;
        contentRequestId++;
        for (int j = 0; j < subViews.length; j++) {
            boolean on = (j == i);
            subViews[j].setTextColor(on ? 0xFF000000 : 0xFFFFFFFF);
            subViews[j].setBackground(on ? rounded(0xFFFFFFFF, dp(ctx, 18)) : null);
        }
        // League chips and search/sort belong to Matches only; the date strip also depends on
        // league mode, which applyLeagueMode handles.
        leagueScroll.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        searchSortRow.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        applyLeagueMode();
        // Clip and news callbacks do not compare the token, so they check sub themselves before
        // drawing.
        if (current != null) current.cancel();
        if (i == 0) loadMatches();
        else if (i == 1 || i == 2) loadClips();
        else loadNews();
    }

    private void loading() {
        // Replaces whatever the body held with a centred spinner.
        content.removeAllViews();
        ProgressBar pb = new ProgressBar(ctx);
        pb.getIndeterminateDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = dp(ctx, 60);
        content.addView(pb, lp);
    }

    /**
     * Replaces the body with one centred line; with a retry action the text gains a tap hint and
     * tapping runs it, while a null retry leaves a plain, untappable note.
     */
    public void message(String msg, final Runnable retry) {
        content.removeAllViews();
        TextView t = text(ctx, retry != null ? msg + "\n\nTap to retry" : msg, 15, MUTED, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(ctx, 60), 0, 0);
        if (retry != null) t.setOnClickListener(v -> retry.run());
        content.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private ImageView logo(String url, int size) {
        // The oval background plus setClipToOutline clips the loaded image to a circle, and the
        // oval shows behind it until the image appears.
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x22FFFFFF);
        iv.setBackground(bg);
        iv.setClipToOutline(true);
        Img.load(iv, url);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, size), dp(ctx, size)));
        return iv;
    }

    // ----------------------------------------------------------------------
    // MATCHES sub-tab

    /** Every 45 seconds, silently refreshes today's all-league list while it is visible. */
    private void startTicker() {
        // Stopping first prevents two self-rescheduling runnables from running together when this
        // is called again.
        stopTicker();
        ticker = new Runnable() { @Override public void run() {
            // Conditions are checked on every tick, so the loop keeps running while hidden or on
            // another day and resumes refreshing once the view is back on today's all-league list.
            if (scroll.isShown() && sub == 0 && "0".equals(leagueId) && dayOffset == 0) {
                silentRefresh();
            }
            // Reposts itself after every tick, refreshed or not, so only stopTicker ends the loop.
            ui.postDelayed(this, 45000);
        }};
        ui.postDelayed(ticker, 45000);
    }
    /**
     * Null when no loop is scheduled; stopTicker needs this same instance to remove it from the
     * handler.
     */
    private Runnable ticker;
    /** The latest silent refresh's request, the one of them that handles still holds. */
    private MovieBox.Handle silentCall;
    private void stopTicker() {
        if (ticker != null) ui.removeCallbacks(ticker);
        ticker = null;
    }
    private void silentRefresh() {
        // Requests today's full range, the same 86,399,999 ms span loadMatches uses for offset 0.
        long s = Fmt.dayStart(0);
        // Only the latest tick's request stays in handles, so the list does not grow each tick.
        handles.remove(silentCall);
        handles.add(silentCall = Sport.dayMatches(s, s + 86_399_999L,
                new MovieBox.Callback<List<Sport.Group>>() {
                    @Override public void onSuccess(List<Sport.Group> groups) {
                        // State is re-checked on arrival because tab, league or day may have
                        // changed while waiting; no spinner is shown first, so a refresh never
                        // blanks the list.
                        if (sub == 0 && "0".equals(leagueId) && dayOffset == 0 && scroll.isShown()) {
                            renderGroups(groups);
                        }
                    }
                    @Override public void onError(String message) { /* keep current screen */ }
                }));
    }

    private void loadMatches() {
        // Pre-incrementing both invalidates older match callbacks and gives this request its own
        // id to check on return.
        final int requestId = ++contentRequestId;
        if (current != null) current.cancel();
        // The spinner replaces the previous list at once, in both modes.
        loading();

        if ("0".equals(leagueId)) {
            // Fresh day fetch: the visible list belongs only to the day being opened.
            // The local search text remains active and is reapplied after the response.
            currentGroups = null;
            // Captured so the callback can tell whether the user moved to another day meanwhile.
            final int pickedOffset = dayOffset;
            long from = Fmt.dayStart(pickedOffset);
            // The range ends one millisecond before a full 86,400,000 ms day from the start
            // Fmt.dayStart returns.
            long to = from + 86_399_999L;
            current = Sport.dayMatches(from, to, new MovieBox.Callback<List<Sport.Group>>() {
                @Override public void onSuccess(List<Sport.Group> groups) {
                    // League chips and the date strip change state during the network
                    // wait. A stale all-leagues response must never paint over either
                    // a league list or a newer calendar selection.
                    if (requestId != contentRequestId || sub != 0
                            || !"0".equals(leagueId) || pickedOffset != dayOffset) return;
                    // A null result is rendered as an empty list, which shows the empty-day
                    // message.
                    renderGroups(groups != null ? groups : new ArrayList<>());
                }

                @Override public void onError(String message) {
                    if (requestId != contentRequestId || sub != 0
                            || !"0".equals(leagueId) || pickedOffset != dayOffset) return;
                    // The retry restarts the whole day load, which issues a new token.
                    message(message, () -> loadMatches());
                }
            });
            return;
        }

        // Specific league: paged list with load-more.
        leagueList.clear();
        leaguePage = 1;
        leagueHasMore = false;
        fetchLeaguePage();
    }

    /** Fetch the next page of the specific-league list, guarded by the same token rule
     * as every other swap so a league change mid-fetch can never paint the new league
     * over stale content. */
    private void fetchLeaguePage() {
        // League, page and token are captured so the callback can reject a response for another
        // league, a page already consumed or an older load.
        final String asked = leagueId;
        final int page = leaguePage;
        // Unlike loadMatches this reads the token without incrementing it, so Load more pages
        // count as part of the same load as the first page.
        final int token = contentRequestId;
        current = Sport.leagueMatches(asked, page, 15, new MovieBox.Callback<Sport.MatchPage>() {
            @Override public void onSuccess(Sport.MatchPage result) {
                // page != leaguePage also drops a second response for a page after the first one
                // has advanced the counter.
                if (token != contentRequestId || page != leaguePage
                        || sub != 0 || !asked.equals(leagueId)) return;
                if (result == null) {
                    message("No matches found.", null);
                    return;
                }
                // De-duplicate against earlier pages.
                Set<String> seen = new HashSet<>();
                // Set.add returns false for a repeat, so a match already held, or repeated within
                // this page, is skipped below.
                for (Sport.Match m : leagueList) seen.add(m.id);
                int before = leagueList.size();
                for (Sport.Match m : result.list) if (seen.add(m.id)) leagueList.add(m);

                // Stop offering "Load more" when a page adds nothing new.
                leagueHasMore = result.hasMore && leagueList.size() > before;
                // The page counter advances even when the page added nothing new.
                leaguePage++;
                renderLeagueList();
            }

            @Override public void onError(String message) {
                if (token != contentRequestId || page != leaguePage
                        || sub != 0 || !asked.equals(leagueId)) return;
                // Already-loaded pages never disappear because a later page failed.
                if (!leagueList.isEmpty()) { renderLeagueList(); return; }
                // With nothing loaded yet, a failed first page shows the error, and retry restarts
                // from page 1.
                message(message, () -> loadMatches());
            }
        });
    }

    /** Renders matches grouped by league, live matches first, unless a sort is chosen. */
    public void renderGroups(List<Sport.Group> groups) {
        // The copy is kept in currentGroups so search and sort changes can re-render later without
        // a request.
        currentGroups = groups == null
                ? new ArrayList<Sport.Group>() : new ArrayList<>(groups);
        // Read before clearing, because removing views shortens the content and can move the
        // scroll position.
        final int scrollY = scroll.getScrollY();
        content.removeAllViews();
        // scoped gathers every match passing the search across all groups; it decides the empty
        // message and is the flat list used when a sort is chosen.
        List<Sport.Match> scoped = new ArrayList<>();
        for (Sport.Group g : currentGroups) {
            if (g.matches == null) continue;
            for (Sport.Match m : g.matches) {
                if (matchesQuery(m, g.league)) scoped.add(m);
            }
        }
        // The message separates an empty day from a search that filtered everything out.
        if (scoped.isEmpty()) {
            message(query.isEmpty() ? "No matches on this day."
                    : "No matches match your search.", null);
            return;
        }
        if (sortMode != 0) {
            sortMatches(scoped);
            // Sorted mode drops league headings and the live section and shows a date on each
            // card.
            for (Sport.Match m : scoped) content.addView(matchCard(m, true));
            restoreScroll(scrollY);
            return;
        }
        List<Sport.Match> live = new ArrayList<>();
        for (Sport.Group g : currentGroups) {
            if (g.matches == null) continue;
            // In default mode a live match appears twice: once under Live now and again in its
            // league group.
            for (Sport.Match m : g.matches) if (matchesQuery(m, g.league) && m.isLive()) live.add(m);
        }
        if (!live.isEmpty()) {
            content.addView(sectionTitle("●  Live now", LIVE_RED));
            for (Sport.Match m : live) content.addView(matchCard(m, false));
        }
        for (Sport.Group g : currentGroups) {
            List<Sport.Match> visible = new ArrayList<>();
            if (g.matches != null) {
                for (Sport.Match m : g.matches) if (matchesQuery(m, g.league)) visible.add(m);
            }
            // Groups with no matching matches, or a null list, get no heading.
            if (visible.isEmpty()) continue;
            content.addView(sectionTitle(g.league, 0xFFFFFFFF));
            for (Sport.Match m : visible) content.addView(matchCard(m, false));
        }
        restoreScroll(scrollY);
    }

    private void restoreScroll(final int y) {
        // Posted rather than applied at once, since the container was just cleared and refilled
        // within this call.
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    private boolean matchesQuery(Sport.Match match, String league) {
        if (query.isEmpty()) return true;
        // Group league, match league, round, both team names and abbreviations and status are
        // joined with spaces and lowercased the same way as query.
        String haystack = ((league == null ? "" : league) + " " + match.league + " "
                + match.round + " " + match.team1.name + " "
                + match.team1.abbr + " " + match.team2.name + " "
                + match.team2.abbr + " " + match.status).toLowerCase(Locale.ROOT);
        // Every whitespace-separated word must occur somewhere in that text, possibly in different
        // fields; a query of "ars live" passes only if both "ars" and "live" appear.
        for (String word : query.split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) return false;
        }
        return true;
    }

    /**
     * Sorts in place by sortMode; mode 0 or any unknown value compares all matches as equal, and
     * because Collections.sort is stable the existing order is kept.
     */
    private void sortMatches(List<Sport.Match> matches) {
        Collections.sort(matches, (a, b) -> {
            if (sortMode == 3) {
                // Arguments are reversed so live matches come before non-live ones; ties fall back
                // to earliest kickoff.
                int live = Boolean.compare(b.isLive(), a.isLive());
                if (live != 0) return live;
                return compareKickoff(a, b, false);
            }
            if (sortMode == 1) return compareKickoff(a, b, false);
            if (sortMode == 2) return compareKickoff(a, b, true);
            if (sortMode == 4) {
                // Mode 4 orders by first team name, then second, ignoring case; a null name
                // compares as empty.
                int home = safe(a.team1.name).compareToIgnoreCase(safe(b.team1.name));
                return home != 0 ? home : safe(a.team2.name).compareToIgnoreCase(safe(b.team2.name));
            }
            if (sortMode == 5) {
                // Mode 5 orders by league name, then first team name.
                int compared = safe(a.league).compareToIgnoreCase(safe(b.league));
                return compared != 0 ? compared : safe(a.team1.name).compareToIgnoreCase(safe(b.team1.name));
            }
            return 0;
        });
    }


    /**
     * A start time of zero or less counts as unknown and always sorts after known times in both
     * directions; the direction applies only when both are known or both unknown. Example: a=0,
     * b=1000 returns 1, so a goes last even in latest-first order.
     */
    private int compareKickoff(Sport.Match a, Sport.Match b, boolean descending) {
        long left = a.startTime;
        long right = b.startTime;
        if (left <= 0 && right > 0) return 1;
        if (right <= 0 && left > 0) return -1;
        return descending ? Long.compare(right, left) : Long.compare(left, right);
    }

    /**
     * Lets the text comparators treat null as the empty string.
     */
    private String safe(String value) { return value == null ? "" : value; }

    private void showSortMenu() {
        // The label order must match sortMode values, because each item's id is its index.
        String[] labels = {"Default grouped order", "Kickoff time: earliest first",
                "Kickoff time: latest first", "Live matches first",
                "Teams: A–Z", "Leagues: A–Z"};
        PopupMenu popup = new PopupMenu(ctx, sortButton);
        for (int i = 0; i < labels.length; i++) {
            // Only the item equal to sortMode starts checked.
            popup.getMenu().add(0, i, i, labels[i]).setCheckable(true).setChecked(sortMode == i);
        }
        // An exclusive checkable group makes the menu a single-choice selection.
        popup.getMenu().setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(item -> {
            // The item id is the index, so it becomes sortMode directly; label and list then
            // refresh from held data only.
            sortMode = item.getItemId();
            updateSortLabel();
            renderCurrentMatches();
            return true;
        });
        popup.show();
    }

    private void updateSortLabel() {
        String[] labels = {"Sort", "Time ↑", "Time ↓", "Live first", "Team A–Z", "League A–Z"};
        // Clamping keeps any out-of-range sortMode inside the label array instead of throwing.
        sortButton.setText(labels[Math.max(0, Math.min(sortMode, labels.length - 1))]);
    }

    private void renderCurrentMatches() {
        // Search and sort changes only affect the Matches tab.
        if (sub != 0) return;
        if ("0".equals(leagueId)) {
            // Null means no day has loaded yet, so there is nothing to re-render and the spinner
            // or message stays.
            if (currentGroups != null) renderGroups(currentGroups);
        } else if (!leagueList.isEmpty()) renderLeagueList();
    }

    /** Render whatever has been loaded so far — called on every page too, so the list
     * grows with each loaded page. */
    public void renderLeagueList() {
        // Same scroll preservation as renderGroups.
        final int scrollY = scroll.getScrollY();
        content.removeAllViews();
        // This branch covers only an empty loaded list; a search that hides every loaded match is
        // handled below and still offers Load more.
        if (leagueList.isEmpty()) {
            message(query.isEmpty() ? "No matches found." : "No matches match your search.", null);
            return;
        }
        // Search and sort work on loaded pages only, so an active query never
        // causes another league or match request.
        List<Sport.Match> visible = new ArrayList<>();
        for (Sport.Match match : leagueList) if (matchesQuery(match, match.league)) visible.add(match);
        // Always sorted, unlike renderGroups; with sortMode 0 the stable sort leaves matches in
        // load order.
        sortMatches(visible);
        if (visible.isEmpty()) {
            TextView empty = text(ctx, query.isEmpty() ? "No matches found."
                    : "No loaded matches match your search.", 14, MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(ctx, 36), 0, dp(ctx, 20));
            content.addView(empty);
        }
        // League cards always include the date line.
        for (Sport.Match m : visible) content.addView(matchCard(m, true));
        // The button is rebuilt on every render, so each re-render gives a fresh enabled button.
        if (leagueHasMore) addLoadMoreButton();
        restoreScroll(scrollY);
    }

    /** Explicit button at the bottom of the list that fetches the next page. */
    private void addLoadMoreButton() {
        // Disabling and relabelling on tap stop repeated taps while the page loads; the next
        // render replaces the button, or omits it when no more pages remain.
        final Button more = button(ctx, "Load more", false);
        more.setOnClickListener(v -> {
            more.setEnabled(false);
            more.setText("Loading…");
            fetchLeaguePage();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = dp(ctx, 8);
        content.addView(more, lp);
    }

    private TextView sectionTitle(String title, int color) {
        // Heading used for Live now and for each league group.
        TextView t = text(ctx, title, 15, color, true);
        t.setPadding(dp(ctx, 2), dp(ctx, 14), 0, dp(ctx, 8));
        return t;
    }

    private View teamRow(Sport.Team team, boolean showScore) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(ctx, 3), 0, dp(ctx, 3));
        r.addView(logo(team.avatar, 24));
        TextView name = text(ctx, team.name, 14, 0xFFFFFFFF, true);
        name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(ctx, 10);
        r.addView(name, lp);
        // Scores are drawn only when the caller asks; an empty score shows as "0".
        if (showScore)
            r.addView(text(ctx, team.score.isEmpty() ? "0" : team.score, 16, 0xFFFFFFFF, true));
        return r;
    }

    private View matchCard(final Sport.Match m, boolean showDate) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(CARD); cardBg.setCornerRadius(dp(ctx, 14));
        // Live matches get an outline stroke on top of the fill.
        if (m.isLive()) cardBg.setStroke(dp(ctx, 1), 0x88FF3B30);
        card.setBackground(cardBg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(ctx, 8);
        card.setLayoutParams(lp);

        // Left column: time / status
        LinearLayout stateCol = new LinearLayout(ctx);
        stateCol.setOrientation(LinearLayout.VERTICAL);
        stateCol.setGravity(Gravity.CENTER);
        stateCol.setPadding(0, 0, dp(ctx, 10), 0);
        // Status reads LIVE while live, FT once ended, otherwise the kickoff time from Fmt.time.
        String status = m.isLive() ? "LIVE" : (m.isEnded() ? "FT" : Fmt.time(m.startTime));
        TextView tv = text(ctx, status, m.isLive() ? 12 : 13,
                m.isLive() ? LIVE_RED : 0xFFFFFFFF, true);
        tv.setGravity(Gravity.CENTER);
        stateCol.addView(tv);
        // Text stays empty unless showDate is set; the view is still created for the branch below.
        TextView dateT = text(ctx, showDate ? Fmt.shortDate(m.startTime) : "", 10, MUTED, false);
        dateT.setGravity(Gravity.CENTER);
        if (showDate) stateCol.addView(dateT);
        // Without dates, the second line is only added for matches with a round in league mode.
        else if (!m.round.isEmpty() && !"0".equals(leagueId)) stateCol.addView(dateT);
        // A fixed-width status column keeps team rows aligned across cards.
        card.addView(stateCol, new LinearLayout.LayoutParams(dp(ctx, 64), ViewGroup.LayoutParams.WRAP_CONTENT));

        View sep = new View(ctx); sep.setBackgroundColor(0x22FFFFFF);
        card.addView(sep, new LinearLayout.LayoutParams(dp(ctx, 1), dp(ctx, 40)));

        // Middle: two team rows
        LinearLayout teamsCol = new LinearLayout(ctx);
        teamsCol.setOrientation(LinearLayout.VERTICAL);
        teamsCol.setPadding(dp(ctx, 12), 0, 0, 0);
        // Scores appear only for live or ended matches; upcoming ones show names only.
        boolean showScore = m.isLive() || m.isEnded();
        teamsCol.addView(teamRow(m.team1, showScore));
        teamsCol.addView(teamRow(m.team2, showScore));
        // Zero width with weight 1 gives the team column all space left after the status column
        // and separator.
        card.addView(teamsCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        card.setOnClickListener(v -> host.openMatch(m));
        return card;
    }

    // ----------------------------------------------------------------------
    // Highlights / Replays

    public void loadClips() {
        // A cached aggregate renders straight away with no spinner or request.
        if (agg != null) { renderClips(); return; }
        loading();
        // One request serves both Highlights and Replays, and its result is cached whatever tab is
        // active.
        current = Sport.home(new MovieBox.Callback<Sport.Aggregate>() {
            @Override public void onSuccess(Sport.Aggregate a) {
                agg = a;
                // Checks sub instead of a token, so it draws only if a clip tab is still showing,
                // and after switching between those two it draws the current one.
                if (sub == 1 || sub == 2) renderClips();
            }
            @Override public void onError(String message) {
                if (sub == 1 || sub == 2) message(message, () -> loadClips());
            }
        });
    }

    public void renderClips() {
        // Needs agg set; sub 1 selects highlights and any other value replays.
        content.removeAllViews();
        List<Sport.Clip> list = (sub == 1) ? agg.highlights : agg.replays;
        if (list.isEmpty()) { message(sub == 1 ? "No highlights yet." : "No replays yet.", null); return; }
        for (Sport.Clip cl : list) content.addView(clipCard(ctx, cl, host));
    }

    /** Cover (wide landscape) + duration chip + play badge + title + age. */
    static View clipCard(final Context ctx, final Sport.Clip cl, final Host host) {
        // Static and built only from its arguments, so it reads no instance fields.
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(ctx, 18);
        card.setLayoutParams(lp);

        // Screen width less dp(ctx, 32), matching the dp(ctx, 16) left and right padding of
        // content.
        int width = ctx.getResources().getDisplayMetrics().widthPixels - dp(ctx, 32);
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackground(rounded(CARD, dp(ctx, 14)));
        // Clipping to the outline makes the cover follow the rounded corners of the frame
        // background.
        frame.setClipToOutline(true);
        ImageView cover = new ImageView(ctx);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Img.load(cover, cl.cover);

        // bottom gradient so the duration reads over any cover
        View grad = new View(ctx);
        grad.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x99000000}));
        frame.addView(grad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 70),
                Gravity.BOTTOM));

        ImageView badge = new ImageView(ctx);
        badge.setImageResource(R.drawable.ic_play);
        badge.setColorFilter(0xFFFFFFFF);
        badge.setBackground(rounded(0x99000000, dp(ctx, 26)));
        badge.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12));
        // Fixed-size play badge centred over the cover.
        frame.addView(badge, new FrameLayout.LayoutParams(dp(ctx, 52), dp(ctx, 52), Gravity.CENTER));

        String dur = Fmt.duration(cl.durationSec);
        // No chip is added when Fmt.duration returns an empty string.
        if (!dur.isEmpty()) {
            TextView d = text(ctx, dur, 11.5f, 0xFFFFFFFF, true);
            d.setPadding(dp(ctx, 7), dp(ctx, 2), dp(ctx, 7), dp(ctx, 2));
            d.setBackground(rounded(0xCC000000, dp(ctx, 6)));
            FrameLayout.LayoutParams durationLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            durationLp.setMargins(0, 0, dp(ctx, 10), dp(ctx, 10));
            frame.addView(d, durationLp);
        }
        // Height is 9/16 of the width; a width of 1000 px gives Math.round(562.5f) = 563 px.
        card.addView(frame, new LinearLayout.LayoutParams(width, Math.round(width * 9f / 16f)));

        TextView title = text(ctx, cl.title, 14.5f, 0xFFFFFFFF, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(ctx, 2), dp(ctx, 8), dp(ctx, 2), 0);
        card.addView(title);
        String ago = Fmt.ago(cl.createdAt);
        // The age line is omitted when Fmt.ago returns an empty string.
        if (!ago.isEmpty()) {
            TextView tAgo = text(ctx, ago, 11.5f, MUTED, false);
            tAgo.setPadding(dp(ctx, 2), dp(ctx, 2), 0, 0);
            card.addView(tAgo);
        }
        card.setOnClickListener(v -> host.playClip(cl));
        return card;
    }

    // ----------------------------------------------------------------------
    // News sub-tab

    public void loadNews() {
        // A cached list renders at once; only the first visit, or a retry after a failure or an
        // empty list, requests news.
        if (news != null) { renderNews(); return; }
        loading();
        current = Sport.news(new MovieBox.Callback<List<Sport.NewsItem>>() {
            @Override public void onSuccess(List<Sport.NewsItem> n) {
                // Cached whatever the active tab, but drawn only if News is still showing.
                news = n;
                if (sub == 3) renderNews();
            }
            @Override public void onError(String message) {
                if (sub == 3) message(message, () -> loadNews());
            }
        });
    }

    public void renderNews() {
        content.removeAllViews();
        // A null or empty list both show the message with a retry, which drops the empty list so
        // loadNews requests news again.
        if (news == null || news.isEmpty()) { message("No news right now.", () -> { news = null; loadNews(); }); return; }
        for (final Sport.NewsItem n : news) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8));

            FrameLayout thumbFrame = new FrameLayout(ctx);
            thumbFrame.setBackground(rounded(CARD, dp(ctx, 12)));
            thumbFrame.setClipToOutline(true);
            ImageView thumb = new ImageView(ctx);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbFrame.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Img.load(thumb, n.coverUrl);
            // Fixed-size thumbnail on the left; the text column's weight gives it the remaining
            // width.
            row.addView(thumbFrame, new LinearLayout.LayoutParams(dp(ctx, 120), dp(ctx, 88)));

            LinearLayout txt = new LinearLayout(ctx);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(dp(ctx, 12), 0, 0, 0);
            TextView title = text(ctx, n.title, 14.5f, 0xFFFFFFFF, true);
            title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(title);
            // Starts with the age text, then appends the read count only when reads is positive;
            // the separator is skipped when the age is empty, so an empty age and 12 reads give
            // "12 reads".
            StringBuilder meta = new StringBuilder(Fmt.ago(n.createdAt));
            if (n.reads > 0) meta.append(meta.length() > 0 ? "  ·  " : "")
                    .append(n.reads).append(" reads");
            TextView tm = text(ctx, meta.toString(), 11.5f, MUTED, false);
            tm.setPadding(0, dp(ctx, 6), 0, 0);
            txt.addView(tm);
            row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // n is final per iteration, so each row opens its own item.
            row.setOnClickListener(v -> host.openNews(n));
            content.addView(row);
        }
    }
}
