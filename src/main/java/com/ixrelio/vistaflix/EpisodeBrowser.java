/*
 * Builds and runs an episode picker for one title, made of a season header, a search box, a
 * sortable list or two-column grid, and a multi-select download mode. Every toolbar or row tap
 * changes a small set of fields (season index, focused and expanded episode, grid, sort direction,
 * query, page limit, selection mode and selected numbers) and then calls rebuildList. rebuildList
 * discards every row and builds them again from those fields, so no row keeps its own state.
 * Nothing is listed until setDetail supplies the seasons. Play, download and selection changes go
 * back to the Host together with the season number that season() reports.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The episode picker for a series: season header, list/grid of episodes with gaps filled in,
 * search and sort toolbar, watch progress per episode, and multi-selection for downloads.
 *
 * {@link Host} supplies the title's id and receives play, download and selection events.
 */
public final class EpisodeBrowser {

    /**
     * Callbacks to the owning screen. subjectId() is called again for every watch-progress lookup,
     * several times per row on each rebuild, and once in setDetail.
     */
    public interface Host {
        /** The backend's id for this title. */
        String subjectId();

        /** Plays the given episode. */
        void play(int season, int episode);

        /**
         * Called from a single episode's download control outside selection mode, after selected
         * has been set to that episode.
         */
        void download(int season, int episode);

        /**
         * Gets the current season number and the chosen episode numbers in ascending order. It is
         * only called when at least one episode is chosen, and the choice is not cleared
         * afterwards.
         */
        void downloadMany(int season, List<Integer> episodes);

        /** The chosen season/episode changed - so the host can refresh whatever quotes it. */
        void onSelectionChanged();
    }

    /**
     * Rows rendered before the "Show more" button appears, and also the amount each press of that
     * button adds to limit.
     */
    private static final int PAGE = 30;
    private static final int ACCENT = Ui.ACCENT;

    private final Context ctx;
    private final Host host;
    /**
     * Vertical container holding the header, selection row, search row and episode list, in that
     * order.
     */
    private final LinearLayout root;

    /**
     * Null until setDetail is called. rebuildList, season() and the header and picker methods
     * return early or fall back to defaults while it is null.
     */
    private MovieBox.Detail detail;
    /**
     * Art shown for any episode without its own still. setDetail replaces it with the title's
     * backdrop or cover when those exist.
     */
    private String fallbackImage = "";

    /**
     * Position in detail.seasons, not a season number. Every read clamps it to the list bounds, so
     * an index left over from a longer season list still resolves to a valid season.
     */
    private int seasonIndex;
    private int selected = 1;   // focused episode
    /**
     * A value of -1 closes every row. Otherwise only the row whose number equals this value shows
     * its details block.
     */
    private int expanded = 1;   // episode with an open details block
    private boolean grid;
    /**
     * When false, the filtered episodes are reversed rather than re-sorted, so they run from the
     * highest number down.
     */
    private boolean ascending = true;
    /**
     * Search text, trimmed and lowercased. An empty string disables filtering.
     */
    private String query = "";
    /**
     * How many matching episodes are rendered. A new search or season resets it to PAGE, and "Show
     * more" raises it by PAGE.
     */
    private int limit = PAGE;
    private boolean selectionMode;
    /**
     * Episode numbers of the current season marked for download. The set is cleared whenever
     * selection mode toggles or the season changes, so numbers never leak from one season to
     * another.
     */
    private final Set<Integer> selectedForDownload = new LinkedHashSet<>();

    private final TextView seasonName;
    private final TextView seasonCount;
    private final TextView listSeg, gridSeg;
    private final LinearLayout searchRow;
    /**
     * The only container rebuilt after construction. The header, selection row and search row
     * views persist.
     */
    private final LinearLayout list;
    private final EditText searchInput;
    private TextView selectButton;
    private TextView selectAllButton;
    private TextView downloadSelectedButton;

    /**
     * Creates every fixed view once. The list stays empty until setDetail is called.
     */
    public EpisodeBrowser(Context context, Host host) {
        ctx = context;
        this.host = host;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // --- Header -----------------------------------------------------------------------
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, dp(22), 0, dp(14));

        LinearLayout stack = new LinearLayout(context);
        stack.setOrientation(LinearLayout.VERTICAL);
        // Placeholder label until refreshHeader runs. Tapping it opens the season picker, which
        // does nothing when there are fewer than two seasons.
        seasonName = Ui.text(context, "Season 1  ▾", 22, Color.WHITE, true);
        seasonName.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickSeason(); } });
        seasonCount = Ui.text(context, "", 14, Ui.MUTED, false);
        seasonCount.setPadding(0, dp(2), 0, 0);
        stack.addView(seasonName);
        stack.addView(seasonCount);
        // Zero width with weight 1 lets the season stack take all the space the tool buttons
        // leave.
        header.addView(stack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final ImageView searchIcon = new ImageView(context);
        searchIcon.setImageResource(R.drawable.ic_search);
        searchIcon.setColorFilter(Ui.ACCENT);
        searchIcon.setLayoutParams(new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        header.addView(tool(searchIcon, new View.OnClickListener() { @Override public void onClick(View v) { toggleSearch(); } }));

        final TextView sortIcon = Ui.text(context, "↕", 20, Color.WHITE, true);
        header.addView(tool(sortIcon, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the order and swaps the glyph. limit is kept, so the same number of rows
                // show, now counted from the other end.
                ascending = !ascending;
                sortIcon.setText(ascending ? "↕" : "⇅");
                rebuildList();
            }
        }));

        LinearLayout segment = new LinearLayout(context);
        segment.setOrientation(LinearLayout.HORIZONTAL);
        // Translucent pill behind both layout toggles. style() paints the active one on top of it.
        segment.setBackground(Ui.rounded(0x33FFFFFF, dp(22)));
        segment.setPadding(dp(3), dp(3), dp(3), dp(3));
        // setGrid ignores a tap on the toggle that is already active.
        listSeg = segment("☰", new Runnable() { @Override public void run() { setGrid(false); } });
        gridSeg = segment("▦", new Runnable() { @Override public void run() { setGrid(true); } });
        segment.addView(listSeg);
        segment.addView(gridSeg);
        LinearLayout.LayoutParams segParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        segParams.leftMargin = dp(10);
        header.addView(segment, segParams);
        root.addView(header);

        selectButton = Ui.text(context, "Select multiple episodes", 12.5f, Ui.HIGHLIGHT, true);
        selectButton.setGravity(Gravity.CENTER);
        selectButton.setPadding(dp(10), dp(7), dp(10), dp(7));
        // Both entering and cancelling selection mode empty the selection, so an abandoned
        // selection is not carried into the next session.
        selectButton.setOnClickListener(view -> {
            selectionMode = !selectionMode;
            selectedForDownload.clear();
            refreshSelectionControls();
            rebuildList();
        });
        selectAllButton = Ui.text(context, "Select all", 12.5f, Color.WHITE, true);
        selectAllButton.setGravity(Gravity.CENTER);
        selectAllButton.setPadding(dp(8), dp(7), dp(8), dp(7));
        selectAllButton.setVisibility(View.GONE);
        selectAllButton.setOnClickListener(view -> toggleVisibleSelection());
        downloadSelectedButton = Ui.text(context, "Download selected (0)", 12.5f, Ui.BG, true);
        downloadSelectedButton.setGravity(Gravity.CENTER);
        downloadSelectedButton.setPadding(dp(12), dp(8), dp(12), dp(8));
        downloadSelectedButton.setBackground(Ui.rounded(Ui.HIGHLIGHT, dp(10)));
        downloadSelectedButton.setVisibility(View.GONE);
        // Copies and sorts the set so the host gets ascending numbers regardless of tap order.
        // With nothing chosen the tap is ignored even though the button is visible showing "(0)".
        downloadSelectedButton.setOnClickListener(view -> {
            if (selectedForDownload.isEmpty()) return;
            ArrayList<Integer> numbers = new ArrayList<>(selectedForDownload);
            Collections.sort(numbers);
            host.downloadMany(season(), numbers);
        });
        LinearLayout selectionRow = new LinearLayout(context);
        selectionRow.setGravity(Gravity.CENTER_VERTICAL);
        selectionRow.addView(selectButton);
        LinearLayout.LayoutParams selectAllParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        selectAllParams.leftMargin = dp(4);
        selectionRow.addView(selectAllButton, selectAllParams);
        LinearLayout.LayoutParams downloadSelectedParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        downloadSelectedParams.leftMargin = dp(4);
        selectionRow.addView(downloadSelectedButton, downloadSelectedParams);
        root.addView(selectionRow);

        // --- Search -----------------------------------------------------------------------
        searchRow = new LinearLayout(context);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setVisibility(View.GONE);
        searchInput = new EditText(context);
        searchInput.setHint("Search by number or name");
        searchInput.setHintTextColor(Ui.MUTED);
        searchInput.setTextColor(Color.WHITE);
        searchInput.setTextSize(15);
        searchInput.setSingleLine(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setBackground(Ui.rounded(Ui.CARD, dp(12)));
        searchInput.setPadding(dp(14), dp(10), dp(14), dp(10));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Lowercasing with Locale.ROOT keeps matching independent of the device language.
                // Resetting limit starts every new search from the first page. Clearing the text
                // in toggleSearch also reaches this watcher, which removes the filter.
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                limit = PAGE;
                rebuildList();
            }
        });
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.bottomMargin = dp(12);
        root.addView(searchRow, searchParams);

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        // grid starts false, so the list toggle is drawn as active.
        refreshSegments();
    }

    /** The browser's view, to be attached wherever it is used. */
    public View view() {
        // The same view instance on every call; the browser updates it in place.
        return root;
    }

    /** Load a title's seasons. Resumes on the last watched episode when there is one. */
    public void setDetail(MovieBox.Detail detail, String fallbackImage) {
        this.detail = detail;
        // Prefers the backdrop, then the cover, then the caller's image. For example, an empty
        // backdrop with a non-empty cover uses the cover.
        this.fallbackImage = detail.backdrop.isEmpty() ? (detail.cover.isEmpty() ? fallbackImage : detail.cover) : detail.backdrop;

        // Resume on the last watched episode rather than always starting at 1.
        int[] last = WatchProgress.lastEpisode(ctx, host.subjectId());
        // Defaults to the first listed season and episode 1. A saved position is used only when
        // its season is listed and that season has at least as many episodes as the saved number.
        // For example, saved {2, 8} against seasons [{1,10},{2,6}] stays on index 0, episode 1.
        seasonIndex = 0;
        selected = 1;
        if (last != null) {
            for (int i = 0; i < detail.seasons.size(); i++) {
                if (detail.seasons.get(i)[0] == last[0] && last[1] <= detail.seasons.get(i)[1]) {
                    seasonIndex = i;
                    selected = last[1];
                    break;
                }
            }
        }
        // Opens the resumed episode's row. limit is raised to at least that number plus 5 so, in
        // ascending order, the row is on the first page with a few after it. For example, resuming
        // at 42 gives limit 47.
        expanded = selected;
        limit = Math.max(PAGE, expanded + 5);

        refreshHeader();
        rebuildList();
        // Runs after the repaint, so the host reads the new season() and episode().
        host.onSelectionChanged();
    }

    /** The season currently being browsed. */
    public int season() {
        // Returns the season number from the first slot of the season entry, or 1 when nothing is
        // loaded. The index is clamped the same way as everywhere else.
        if (detail == null || detail.seasons.isEmpty()) return 1;
        return detail.seasons.get(Math.max(0, Math.min(seasonIndex, detail.seasons.size() - 1)))[0];
    }

    /**
     * Reports the focused episode number, never below 1.
     */
    public int episode() { return Math.max(1, selected); }

    /** Repaint the rows, e.g. after progress was written. */
    public void refresh() { if (detail != null) rebuildList(); }

    // ----------------------------------------------------------------------------------------
    // Layout
    // ----------------------------------------------------------------------------------------

    private int dp(int v) { return Ui.dp(ctx, v); }

    /**
     * Wraps an icon in a 44dp circular bubble with a 10dp gap on its left, for the header's tool
     * buttons.
     */
    private View tool(View icon, View.OnClickListener onClick) {
        FrameLayout bubble = Ui.circle(ctx, icon);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44));
        p.leftMargin = dp(10);
        bubble.setLayoutParams(p);
        bubble.setOnClickListener(onClick);
        return bubble;
    }

    /**
     * One 46x38dp half of the list/grid toggle. The runnable decides which layout it selects.
     */
    private TextView segment(String icon, final Runnable on) {
        TextView t = Ui.text(ctx, icon, 18, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { on.run(); } });
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(38)));
        return t;
    }

    /**
     * Returns early when the layout is unchanged, so no rebuild happens. limit and the selection
     * are kept across the switch.
     */
    private void setGrid(boolean on) {
        if (grid == on) return;
        grid = on;
        refreshSegments();
        rebuildList();
    }

    private void refreshSegments() {
        style(listSeg, !grid);
        style(gridSeg, grid);
    }

    /**
     * The active toggle gets a white pill with black text. The inactive one loses its background
     * and shows white text on the translucent segment.
     */
    private void style(TextView t, boolean on) {
        t.setTextColor(on ? Color.BLACK : Color.WHITE);
        t.setBackground(on ? Ui.rounded(0xFFFFFFFF, dp(18)) : null);
    }

    /**
     * Opening the row only focuses the input. Closing it also empties the text, which through the
     * watcher clears query, resets limit and rebuilds.
     */
    private void toggleSearch() {
        boolean open = searchRow.getVisibility() != View.VISIBLE;
        searchRow.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) searchInput.requestFocus();
        else searchInput.setText("");
    }

    /**
     * The ▾ marker appears only with more than one season, matching the guard in pickSeason. The
     * count uses "episode" only for exactly 1.
     */
    private void refreshHeader() {
        if (detail == null || detail.seasons.isEmpty()) return;
        int[] season = detail.seasons.get(Math.max(0, Math.min(seasonIndex, detail.seasons.size() - 1)));
        seasonName.setText("Season " + season[0] + (detail.seasons.size() > 1 ? "  ▾" : ""));
        seasonCount.setText(season[1] + (season[1] == 1 ? " episode" : " episodes"));
    }

    /**
     * "Clear all" appears only when every episode matching the search is chosen. The download
     * count includes chosen episodes that the search currently hides.
     */
    private void refreshSelectionControls() {
        selectButton.setText(selectionMode ? "Cancel" : "Select multiple episodes");
        selectAllButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        selectAllButton.setText(allVisibleSelected() ? "Clear all" : "Select all");
        downloadSelectedButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        downloadSelectedButton.setText("Download selected (" + selectedForDownload.size() + ")");
    }

    /**
     * Applies the same filter and order as rebuildList but ignores limit, so "Select all" also
     * covers rows behind "Show more".
     */
    private List<Integer> visibleEpisodeNumbers() {
        List<Integer> numbers = new ArrayList<>();
        for (MovieBox.Episode episode : episodes()) {
            if (matchesEpisode(episode)) numbers.add(episode.number);
        }
        if (!ascending) Collections.reverse(numbers);
        return numbers;
    }

    /**
     * An episode matches on an exact number, a title substring, or a substring of "episode N". For
     * example, query "3" matches episode 3, any title containing "3", and episodes 13 and 23
     * through "episode 13" and "episode 23".
     */
    private boolean matchesEpisode(MovieBox.Episode episode) {
        return query.isEmpty()
                || String.valueOf(episode.number).equals(query)
                || titleOf(episode).toLowerCase(Locale.ROOT).contains(query)
                || ("episode " + episode.number).contains(query);
    }

    /**
     * Returns false when nothing matches, so an empty search result shows "Select all" rather than
     * "Clear all".
     */
    private boolean allVisibleSelected() {
        List<Integer> numbers = visibleEpisodeNumbers();
        if (numbers.isEmpty()) return false;
        for (Integer number : numbers) {
            if (!selectedForDownload.contains(number)) return false;
        }
        return true;
    }

    /**
     * Only acts on the matching episodes. Clearing removes just those, so chosen episodes hidden
     * by the search stay chosen.
     */
    private void toggleVisibleSelection() {
        if (!selectionMode) return;
        List<Integer> visible = visibleEpisodeNumbers();
        if (allVisibleSelected()) {
            selectedForDownload.removeAll(visible);
        } else {
            selectedForDownload.addAll(visible);
        }
        refreshSelectionControls();
        rebuildList();
    }

    private void toggleDownloadSelection(MovieBox.Episode episode) {
        if (!selectionMode || episode == null) return;
        // add returns false when the number is already present, so a second tap on the same
        // episode removes it.
        if (!selectedForDownload.add(episode.number)) selectedForDownload.remove(episode.number);
        refreshSelectionControls();
        rebuildList();
    }

    /**
     * Lists every season with its episode count. The choice arrives as an index into
     * detail.seasons.
     */
    private void pickSeason() {
        if (detail == null || detail.seasons.size() < 2) return;
        int n = detail.seasons.size();
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            int[] e = detail.seasons.get(i);
            labels[i] = "Season " + e[0] + "  ·  " + e[1] + (e[1] == 1 ? " episode" : " episodes");
        }
        new AlertDialog.Builder(ctx).setTitle("Season")
                .setSingleChoiceItems(labels, seasonIndex, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the current season just closes the dialog and keeps the
                        // position, open row and selection.
                        if (which == seasonIndex) return;
                        // A new season starts at episode 1 with its row open, on the first page,
                        // with an empty selection, and then tells the host.
                        seasonIndex = which;
                        selected = 1;
                        expanded = 1;
                        limit = PAGE;
                        selectedForDownload.clear();
                        refreshSelectionControls();
                        refreshHeader();
                        rebuildList();
                        host.onSelectionChanged();
                    }
                }).show();
    }

    // ----------------------------------------------------------------------------------------
    // Episodes
    // ----------------------------------------------------------------------------------------

    /**
     * Every episode of the season, gaps included.
     *
     * Episodes the detail does not list are numbered anyway and added as empty placeholders,
     * so the season always shows its full episode count.
     */
    private List<MovieBox.Episode> episodes() {
        List<MovieBox.Episode> out = new ArrayList<>();
        if (detail == null || detail.seasons.isEmpty()) return out;
        // Clamped so a stale index cannot read past the list.
        int[] season = detail.seasons.get(Math.max(0, Math.min(seasonIndex, detail.seasons.size() - 1)));
        // Known episodes are looked up by the season number. A null result gives a season made
        // only of placeholders.
        List<MovieBox.Episode> known = detail.episodes.get(season[0]);
        // Numbers always run from 1 to the season's episode count. A known episode numbered above
        // the count is left out, and for duplicate numbers the first one found wins. For example,
        // count 5 with known episodes 2 and 4 yields five entries, where 1, 3 and 5 are
        // placeholders that carry only their number.
        for (int n = 1; n <= season[1]; n++) {
            MovieBox.Episode episode = null;
            if (known != null) {
                for (MovieBox.Episode e : known) {
                    if (e.number == n) { episode = e; break; }
                }
            }
            if (episode == null) {
                episode = new MovieBox.Episode();
                episode.number = n;
            }
            out.add(episode);
        }
        return out;
    }

    /**
     * Falls back to "Episode N" when the title is empty, and search also relies on this fallback.
     */
    private String titleOf(MovieBox.Episode episode) {
        return episode.title.isEmpty() ? "Episode " + episode.number : episode.title;
    }

    /** Minutes for one episode: its own length, or a guess from the title's duration. */
    private int minutesOf(MovieBox.Episode episode) {
        if (episode.minutes > 0) return episode.minutes;
        int minutes = 0;
        try {
            // Used only when the episode has no length of its own. The title's duration text must
            // parse as a whole number after trimming.
            long value = Long.parseLong(detail.duration.trim());
            // Values above 600 are taken as seconds, so "2700" becomes 45, while "45" stays 45. A
            // result outside 1 to 299, such as 450 or "90000" which becomes 1500, gives 0 and
            // hides the minutes.
            if (value > 600) value /= 60; // seconds -> minutes
            if (value > 0 && value < 300) minutes = (int) value;
        } catch (Exception ignored) {
            // duration is not always a number; absent is fine
        }
        return minutes;
    }

    /**
     * Produces, for example, "Episode 3  ·  45 min", or just "Episode 3" when no length is known.
     */
    private String subtitleOf(MovieBox.Episode episode) {
        StringBuilder sb = new StringBuilder("Episode ").append(episode.number);
        int minutes = minutesOf(episode);
        if (minutes > 0) sb.append("  ·  ").append(minutes).append(" min");
        return sb.toString();
    }

    /**
     * Progress keys use the season being browsed, so each row reads the watch state for its own
     * season and number.
     */
    private String keyOf(MovieBox.Episode episode) {
        return WatchProgress.key(host.subjectId(), season(), episode.number);
    }

    /** Rebuilds the list or grid after any change of season, filter, sort or resume position. */
    public void rebuildList() {
        // Clears first, so with no detail the list is left empty.
        list.removeAllViews();
        if (detail == null) return;

        List<MovieBox.Episode> all = episodes();
        List<MovieBox.Episode> visible = new ArrayList<>();
        for (MovieBox.Episode episode : all) {
            if (matchesEpisode(episode)) visible.add(episode);
        }
        if (!ascending) Collections.reverse(visible);

        // Shown whenever nothing is visible, which also covers a season with zero episodes.
        if (visible.isEmpty()) {
            TextView empty = Ui.text(ctx, "No episodes match your search.", 14, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(24), 0, dp(24));
            list.addView(empty);
            return;
        }

        // limit caps the rows built. For example, 75 matches with limit 30 builds 30 rows.
        int shown = Math.min(limit, visible.size());
        if (grid) {
            // Builds cells two per row. An odd last episode is paired with an empty filler of the
            // same weight, so it keeps half the width. For example, 5 shown gives rows (1,2),
            // (3,4) and (5, filler).
            for (int i = 0; i < shown; i += 2) {
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.addView(gridCell(visible.get(i), true), cellParams(true));
                if (i + 1 < shown) {
                    row.addView(gridCell(visible.get(i + 1), false), cellParams(false));
                } else {
                    row.addView(new View(ctx), cellParams(false));
                }
                list.addView(row);
            }
        } else {
            for (int i = 0; i < shown; i++) list.addView(listRow(visible.get(i)));
        }

        // The label counts the rows not yet shown. Each tap adds PAGE and rebuilds, so 75 matches
        // go 30, then 60, then 75, and at 75 the button disappears.
        if (visible.size() > shown) {
            TextView more = Ui.text(ctx, "Show more episodes  (" + (visible.size() - shown) + " more)", 14, Color.WHITE, true);
            more.setGravity(Gravity.CENTER);
            more.setPadding(dp(16), dp(14), dp(16), dp(14));
            more.setBackground(Ui.rounded(0x22FFFFFF, dp(14)));
            more.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { limit += PAGE; rebuildList(); }
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = dp(6);
            list.addView(more, p);
        }
    }

    /**
     * Equal weights split the row in half. The 6dp inner margin on each side makes the 12dp gutter
     * that gridCell subtracts when sizing thumbnails.
     */
    private LinearLayout.LayoutParams cellParams(boolean left) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.rightMargin = left ? dp(6) : 0;
        p.leftMargin = left ? 0 : dp(6);
        p.bottomMargin = dp(14);
        return p;
    }

    /** Still with the watched line, the rating chip and, in the grid, the play mark. */
    private FrameLayout thumb(MovieBox.Episode episode, boolean box) {
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackground(Ui.rounded(0xFF22222B, dp(10)));
        // Clips the children to the background's outline so the still shares the rounded corners.
        frame.setClipToOutline(true);

        ImageView image = new ImageView(ctx);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The episode's still when it has one, otherwise the title's own art.
        Img.load(image, episode.image.isEmpty() ? fallbackImage : episode.image);

        if (box) {
            ImageView play = new ImageView(ctx);
            play.setImageResource(R.drawable.ic_play);
            play.setPadding(dp(3), dp(3), dp(3), dp(3));
            frame.addView(play, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        }

        if (!episode.rating.isEmpty()) {
            TextView rating = Ui.text(ctx, "★ " + episode.rating, 12, Color.WHITE, true);
            rating.setShadowLayer(4, 0, 1, Color.BLACK);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            p.setMargins(dp(8), 0, 0, dp(6));
            frame.addView(rating, p);
        }

        // A percent of 0 or less adds no bar. The bar is added last so it sits at the bottom edge
        // above the image and the rating.
        int watched = WatchProgress.percent(ctx, keyOf(episode));
        if (watched > 0) {
            ProgressBar line = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            line.setMax(100);
            line.setProgress(watched);
            line.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            line.setProgressBackgroundTintList(ColorStateList.valueOf(0x66000000));
            frame.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
        }
        return frame;
    }

    /**
     * Title is capped at two lines with an ellipsis. The accent status line is added only when the
     * watch-progress label is non-empty.
     */
    private LinearLayout titles(MovieBox.Episode episode, float titleSize, float subSize) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView name = Ui.text(ctx, titleOf(episode), titleSize, Color.WHITE, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(name);
        TextView sub = Ui.text(ctx, subtitleOf(episode), subSize, Ui.MUTED, false);
        sub.setPadding(0, dp(3), 0, 0);
        col.addView(sub);
        String status = WatchProgress.label(ctx, keyOf(episode));
        if (!status.isEmpty()) {
            TextView watchedLabel = Ui.text(ctx, status, subSize, ACCENT, true);
            watchedLabel.setPadding(0, dp(2), 0, 0);
            col.addView(watchedLabel);
        }
        return col;
    }

    /**
     * A rounded card with a thumbnail and titles, plus a details block when this row is the
     * expanded one.
     */
    private View listRow(final MovieBox.Episode episode) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.rounded(Ui.CARD, dp(16)));
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = dp(10);
        card.setLayoutParams(cp);

        // Captured when the row is built. A tap on an open row sets expanded to -1 and closes it,
        // while a tap on another row opens that one, and since only one number is stored the
        // previous row closes.
        final boolean open = expanded == episode.number;

        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(thumb(episode, false), new LinearLayout.LayoutParams(dp(112), dp(64)));
        LinearLayout text = titles(episode, 16.5f, 13.5f);
        text.setPadding(dp(14), 0, dp(8), 0);
        head.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Read-only tick or circle; the head's click handler does the toggling.
        if (selectionMode) {
            boolean checked = selectedForDownload.contains(episode.number);
            TextView box = Ui.text(ctx, checked ? "✓" : "○", 20, checked ? ACCENT : Ui.MUTED, true);
            head.addView(box);
        }
        TextView chev = Ui.text(ctx, open ? "▴" : "▾", 18, Ui.MUTED, true);
        chev.setPadding(dp(6), dp(6), dp(6), dp(6));
        head.addView(chev);
        head.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // In selection mode a tap only toggles the choice and leaves focus, the open row
                // and the host untouched.
                if (selectionMode) {
                    toggleDownloadSelection(episode);
                    return;
                }
                selected = episode.number;
                expanded = open ? -1 : episode.number;
                rebuildList();
                host.onSelectionChanged();
            }
        });
        card.addView(head);

        // An open row in selection mode shows only a select button, in place of the overview and
        // the play and download actions.
        if (open && selectionMode) {
            boolean checked = selectedForDownload.contains(episode.number);
            Button select = Ui.glassButton(ctx, checked ? "✓  Selected" : "+  Select episode");
            select.setOnClickListener(view -> toggleDownloadSelection(episode));
            LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            selectParams.topMargin = dp(12);
            card.addView(select, selectParams);
        } else if (open) {
            if (!episode.overview.isEmpty()) {
                TextView overview = Ui.text(ctx, episode.overview, 13.5f, 0xFFD4D4D8, false);
                overview.setLineSpacing(0, 1.15f);
                overview.setPadding(dp(4), dp(12), dp(4), 0);
                card.addView(overview);
            }

            LinearLayout actions = new LinearLayout(ctx);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setPadding(dp(2), dp(12), 0, dp(2));

            // The label reads "Resume" when a saved position above zero exists for this episode.
            boolean resumable = WatchProgress.resumeMs(ctx, keyOf(episode)) > 0;
            Button play = Ui.compactButton(ctx, resumable ? "▶  Resume" : "▶  Play", true);
            play.setOnClickListener(new View.OnClickListener() {
                // Records the focus without rebuilding or calling onSelectionChanged, then asks
                // the host to play.
                @Override public void onClick(View v) { selected = episode.number; host.play(season(), episode.number); }
            });
            actions.addView(play);

            Button download = Ui.compactButton(ctx, "⬇  Download", false);
            download.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (selectionMode) { toggleDownloadSelection(episode); return; }
                    selected = episode.number;
                    host.download(season(), episode.number);
                }
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.leftMargin = dp(10);
            actions.addView(download, p);
            card.addView(actions);
        }
        return card;
    }

    /**
     * Grid cells play straight from the thumbnail instead of expanding a details block like list
     * rows do.
     */
    private View gridCell(final MovieBox.Episode episode, boolean left) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);

        // Half of the screen width after removing 32dp and the 12dp gutter. For example, 1080px at
        // density 3 gives (1080 − 96 − 36) / 2 = 474px wide and 474 × 9 / 16 = 266px tall.
        int itemWidth = (ctx.getResources().getDisplayMetrics().widthPixels - dp(32) - dp(12)) / 2;
        FrameLayout frame = thumb(episode, true);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectionMode) { toggleDownloadSelection(episode); return; }
                selected = episode.number;
                host.play(season(), episode.number);
            }
        });
        // The 44dp right margin places the mark left of the download badge, which is 30dp wide
        // with a 6dp margin, leaving an 8dp gap.
        if (selectionMode) {
            boolean checked = selectedForDownload.contains(episode.number);
            TextView mark = Ui.text(ctx, checked ? "✓" : "○", 18, Color.WHITE, true);
            mark.setGravity(Gravity.CENTER);
            mark.setBackground(Ui.rounded(checked ? ACCENT : 0x99000000, dp(15)));
            FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams(
                    dp(30), dp(30), Gravity.TOP | Gravity.END);
            selectedParams.setMargins(0, dp(6), dp(44), 0);
            frame.addView(mark, selectedParams);
        }
        TextView dl = Ui.text(ctx, "⬇", 14, Color.WHITE, true);
        dl.setGravity(Gravity.CENTER);
        dl.setBackground(Ui.rounded(0x99000000, dp(15)));
        // The badge is its own clickable child on top of the still, so tapping it downloads
        // instead of playing.
        dl.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectionMode) { toggleDownloadSelection(episode); return; }
                selected = episode.number;
                host.download(season(), episode.number);
            }
        });
        FrameLayout.LayoutParams downloadLp = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.TOP | Gravity.END);
        downloadLp.setMargins(0, dp(6), dp(6), 0);
        frame.addView(dl, downloadLp);
        // Fixes the thumbnail at a 16:9 ratio of the computed width, using integer division.
        cell.addView(frame, new LinearLayout.LayoutParams(itemWidth, itemWidth * 9 / 16));

        // Smaller type than list rows to fit the half-width column.
        LinearLayout titles = titles(episode, 14.5f, 12f);
        titles.setPadding(dp(2), dp(8), dp(2), 0);
        cell.addView(titles);
        return cell;
    }
}
