/*
 * Builds a downloads screen with a row of filter tabs, a search field and a selection bar above a
 * scrolling list, and rebuilds that list only when the set of rows or their buttons has changed.
 * refresh() turns every DownloadStore item into a signature string; when the string matches the
 * last one and the call is not forced, it only calls update() on the Row widgets cached in rows,
 * so progress ticks never recreate views. start() registers this object as a DownloadStore
 * listener so that onDownloadsChanged drives those refreshes, and stop() must be called to
 * unregister it. The filter, query, selecting and selectedIds fields hold state that rebuild() and
 * the row builders read. Taps go to the host's Actions callbacks or straight to Downloads and
 * NovelDownloadStore.
 */
package com.ixrelio.vistaflix;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The Downloads screen body: filter tabs, search, multi-selection, an in-progress
 * section with live progress rows (speed · size/total · pause · … menu), thumbnails
 * with an accent resume bar, a "Save to phone" action on finished rows and a Novels
 * library. Listens to DownloadStore so progress ticks update live. */
public final class DownloadsView implements DownloadStore.Listener {

    /**
     * Callbacks the host supplies for playing and exporting items; only onPlay and onSave must be
     * implemented.
     */
    public interface Actions {
        void onPlay(DownloadItem item);
        void onSave(DownloadItem item);
        /** Save several items at once. The default simply starts each one. */
        default void onSaveMany(List<DownloadItem> items) {
            // Calls onSave once per item, in list order; an empty list does nothing.
            for (DownloadItem item : items) onSave(item);
        }
        /** Play a queue of downloaded audio items. The default plays only the
         * item at startIndex. */
        default void onPlayQueue(List<DownloadItem> queue, int startIndex) {
            // queue.get throws when startIndex is out of range; this class only calls onPlayQueue
            // with a queue of two or more items and an index found inside it.
            onPlay(queue.get(startIndex));
        }
    }

    private final Context ctx;
    private final Actions actions;
    private final LinearLayout root;   // the panel's content
    private final LinearLayout list;   // rebuilt on change
    private final ScrollView scroll;

    /**
     * WARN colours the status text of paused and failed rows in update().
     */
    private static final int ACCENT = Ui.ACCENT, WARN = 0xFFEF4444;

    /** One row's live widgets so progress ticks can update it in place. */
    static final class Row {
        DownloadItem item;
        ProgressBar bar, spinner, saveBar;
        TextView status, size, speed, watched, saveBtn, saveStatus;
        ImageView actionIcon;
        FrameLayout actionBtn;
    }
    /**
     * Keyed by item id, cleared on every rebuild and filled only for rows currently on screen, so
     * progress ticks skip items hidden by the tab or the search.
     */
    private final Map<String, Row> rows = new HashMap<>();
    /**
     * Holds the last signature built by refresh(). start() forces a rebuild, so this empty
     * starting value never suppresses the first build.
     */
    private String signature = "";

    // --- Filter tabs (All / Movies / Music / Novels) ----------------------------
    private int filter = 0;                                      // 0 All, 1 Movies, 2 Music, 3 Novels
    private final Set<String> selectedNovelIds = new HashSet<>();
    /**
     * Ids survive across rebuilds. An id whose item has left the store counts toward nothing,
     * because every count walks DownloadStore.all and checks membership.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    /**
     * While true, rows show a Select label, and tapping a finished card toggles its selection
     * instead of playing it.
     */
    private boolean selecting;
    private LinearLayout selectionBar;
    private TextView selectButton, saveSelectedButton, deleteSelectedButton;

    private String query = "";                                   // filters the open-download list

    /**
     * Builds the fixed widget tree once, in vertical order: tabs, search, selection bar, then the
     * scrolling list. Only the list's children change later; the first content appears when
     * start() runs.
     */
    public DownloadsView(Context ctx, Actions actions) {
        this.ctx = ctx;
        this.actions = actions;
        root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL);

        // filter tabs
        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 4));
        String[] labels = {"All", "Movies", "Music", "Novels"};
        for (int i = 0; i < labels.length; i++) {
            // Each tab's lambda captures its own copy of the index, so the tabs in order set
            // filter to 0..3.
            final int idx = i;
            TextView t = Ui.text(ctx, labels[i], 13, Ui.MUTED, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
            // A forced refresh is needed because the filter is not part of the signature; a plain
            // refresh would keep the old rows.
            t.setOnClickListener(v -> { filter = idx; paintTabs(tabs); refresh(true); });
            tabs.addView(t);
        }
        root.addView(tabs);

        // Search the currently open download list by title or file name.
        EditText search = new EditText(ctx);
        search.setSingleLine();
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(Ui.MUTED);
        search.setHint("Search downloads");
        search.setTextSize(14);
        search.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 12)));
        search.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 9), Ui.dp(ctx, 14), Ui.dp(ctx, 9));
        LinearLayout.LayoutParams srch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        srch.setMargins(Ui.dp(ctx, 12), Ui.dp(ctx, 4), Ui.dp(ctx, 12), Ui.dp(ctx, 4));
        root.addView(search, srch);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The query is trimmed and lower-cased with Locale.ROOT to match how rebuild()
            // lower-cases the row text. Every edit forces a full rebuild, because the query is not
            // in the signature.
            public void afterTextChanged(Editable s) { query = s.toString().trim().toLowerCase(Locale.ROOT); refresh(true); }
        });

        // Multi-selection bar; hidden on the Novels tab.
        selectionBar = new LinearLayout(ctx);
        selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        selectionBar.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 2),
                Ui.dp(ctx, 12), Ui.dp(ctx, 4));
        selectButton = Ui.text(ctx, "Select downloads", 12.5f, Ui.HIGHLIGHT, true);
        selectButton.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8),
                Ui.dp(ctx, 10), Ui.dp(ctx, 8));
        // Entering or leaving selection mode always clears the previous selection, then forces a
        // rebuild to add or remove the per-row Select labels.
        selectButton.setOnClickListener(v -> {
            selecting = !selecting;
            selectedIds.clear();
            updateSelectionBar();
            refresh(true);
        });
        selectionBar.addView(selectButton);
        saveSelectedButton = Ui.text(ctx, "Save selected (0)", 12.5f, Ui.BG, true);
        saveSelectedButton.setGravity(Gravity.CENTER);
        saveSelectedButton.setTextSize(11.5f);
        saveSelectedButton.setPadding(Ui.dp(ctx, 5), Ui.dp(ctx, 8),
                Ui.dp(ctx, 5), Ui.dp(ctx, 8));
        saveSelectedButton.setBackground(Ui.rounded(Ui.HIGHLIGHT, Ui.dp(ctx, 10)));
        saveSelectedButton.setVisibility(View.GONE);
        saveSelectedButton.setOnClickListener(v -> saveSelected());
        // A width of 0 with weight 1 makes the save and delete buttons split the space left after
        // the select toggle equally.
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        saveLp.leftMargin = Ui.dp(ctx, 8);
        selectionBar.addView(saveSelectedButton, saveLp);

        deleteSelectedButton = Ui.text(ctx, "Delete selected (0)", 11.5f, 0xFFFFFFFF, true);
        deleteSelectedButton.setGravity(Gravity.CENTER);
        deleteSelectedButton.setPadding(Ui.dp(ctx, 5), Ui.dp(ctx, 8),
                Ui.dp(ctx, 5), Ui.dp(ctx, 8));
        deleteSelectedButton.setBackground(Ui.rounded(Ui.ACCENT, Ui.dp(ctx, 10)));
        deleteSelectedButton.setVisibility(View.GONE);
        deleteSelectedButton.setOnClickListener(v -> deleteSelected());
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        deleteLp.leftMargin = Ui.dp(ctx, 6);
        selectionBar.addView(deleteSelectedButton, deleteLp);
        root.addView(selectionBar);

        scroll = new ScrollView(ctx); scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(ctx); list.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding keeps the last card scrollable clear of anything drawn over the
        // bottom of the panel.
        list.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 120));
        scroll.addView(list);
        // A height of 0 with weight 1 gives the scroll view all the height left under the tabs,
        // search and selection bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Paints once so tab 0 (All) shows as active before any click.
        paintTabs(tabs);
    }

    public View view() { return root; }

    /**
     * Assumes every child of tabs is a label TextView in filter order; the cast would fail for any
     * other child.
     */
    private void paintTabs(LinearLayout tabs) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView t = (TextView) tabs.getChildAt(i);
            boolean on = i == filter;
            t.setBackground(Ui.rounded(on ? ACCENT : Ui.CARD, Ui.dp(ctx, 10)));
            t.setTextColor(on ? Ui.BG : Ui.MUTED);
        }
    }

    /**
     * Returns early while selectButton is unset. The two counts differ: saving needs a finished,
     * unsaved item that is not saving, while deleting only needs an item that is not saving. For
     * example, with three items selected (finished and unsaved, finished and saved, still
     * downloading), the bar shows Save selected (1) and Delete selected (3).
     */
    private void updateSelectionBar() {
        if (selectButton == null) return;
        selectButton.setText(selecting ? "Cancel selection" : "Select downloads");
        saveSelectedButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        deleteSelectedButton.setVisibility(selecting ? View.VISIBLE : View.GONE);

        int eligible = 0;
        for (DownloadItem d : DownloadStore.all(ctx)) {
            if (selectedIds.contains(d.id) && d.status == DownloadItem.COMPLETED && d.savedPath.isEmpty() && !d.saving) eligible++;
        }

        int deleteEligible = 0;
        for (DownloadItem d : DownloadStore.all(ctx)) {
            if (selectedIds.contains(d.id) && !d.saving) deleteEligible++;
        }

        saveSelectedButton.setText("Save selected (" + eligible + ")");
        // A zero count disables the button, but saveSelected() still re-checks the items itself.
        saveSelectedButton.setEnabled(eligible > 0);

        deleteSelectedButton.setText("Delete selected (" + deleteEligible + ")");
        deleteSelectedButton.setEnabled(deleteEligible > 0);
    }

    /**
     * Set.add returns false when the id is already present, so a second tap removes it. Taps
     * outside selection mode or with a null item are ignored.
     */
    private void toggleSelection(DownloadItem item) {
        if (!selecting || item == null) return;
        if (!selectedIds.add(item.id)) selectedIds.remove(item.id);
        updateSelectionBar();
        refresh(true);
    }

    /**
     * Eligibility is recomputed from the store at click time, with the same rule as the bar count,
     * so the list passed to onSaveMany follows store order and reflects the latest state.
     */
    private void saveSelected() {
        List<DownloadItem> selected = new ArrayList<>();
        for (DownloadItem d : DownloadStore.all(ctx)) {
            if (selectedIds.contains(d.id) && d.status == DownloadItem.COMPLETED && d.savedPath.isEmpty() && !d.saving) {
                selected.add(d);
            }
        }

        if (selected.isEmpty()) {
            Toast.makeText(ctx, "No selected downloads are ready to save.", Toast.LENGTH_SHORT).show();
            return;
        }
        actions.onSaveMany(selected);
    }

    /** Remove the selected downloads from BlizzFlix after confirmation. */
    private void deleteSelected() {
        // The dialog's lambda acts on this list, which is built when the dialog opens rather than
        // when Delete is pressed.
        List<DownloadItem> selected = new ArrayList<>();
        for (DownloadItem d : DownloadStore.all(ctx)) {
            if (selectedIds.contains(d.id) && !d.saving) selected.add(d);
        }
        if (selected.isEmpty()) return;

        new AlertDialog.Builder(ctx)
                .setTitle("Delete " + selected.size() + " selected download"
                        + (selected.size() == 1 ? "?" : "s?"))
                .setMessage("The selected downloads will be removed from BlizzFlix. "
                        + "Copies already saved to your phone will remain.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Selection mode stays on after the delete; only the chosen ids are cleared
                    // before the bar and the list are rebuilt.
                    for (DownloadItem item : selected) Downloads.delete(ctx, item);
                    selectedIds.clear();
                    updateSelectionBar();
                    refresh(true);
                })
                .show();
    }

    /**
     * Registers first, then forces a rebuild so the list is drawn even when the signature is
     * unchanged.
     */
    public void start() { DownloadStore.addListener(this); refresh(true); }
    /**
     * Must pair with start(); until it runs, store changes keep calling refresh() on this view.
     */
    public void stop() { DownloadStore.removeListener(this); }

    /**
     * Store notifications use a non-forced refresh, so changes that leave the signature unchanged,
     * such as byte counts, only tick the existing rows.
     */
    @Override public void onDownloadsChanged() { refresh(false); }

    /**
     * The signature records, per item and in store order, the id, the status, whether a saved path
     * exists, whether saving is underway and the watch percent. Byte counts, speeds and saving
     * progress are left out so they update in place. For example, a downloading item "a" that is
     * unsaved and unwatched gives "a:1:0:0:0;"; more downloaded bytes keep that string and only
     * tick, while pausing gives "a:2:0:0:0;" and rebuilds.
     */
    public void refresh(boolean force) {
        List<DownloadItem> all = DownloadStore.all(ctx);
        StringBuilder sig = new StringBuilder();
        for (DownloadItem d : all)
            sig.append(d.id).append(':').append(d.status).append(':')
               .append(d.savedPath.isEmpty() ? 0 : 1).append(':').append(d.saving ? 1 : 0)
               .append(':').append(WatchProgress.percent(ctx, WatchProgress.key(d.subjectId, d.se, d.ep)))
               .append(';');
        String s = sig.toString();
        // force skips the comparison for changes the signature cannot see: the filter, the query
        // and the selection.
        if (!force && s.equals(signature)) {
            // Same rows/buttons; tick live progress in place.
            for (DownloadItem d : all) { Row row = rows.get(d.id); if (row != null) update(row, d); }
            return;
        }
        signature = s;
        rebuild(all);
    }

    private void rebuild(List<DownloadItem> all) {
        // rows is cleared together with the views so that ticks never reach widgets that have been
        // detached.
        list.removeAllViews();
        rows.clear();
        // Updates the counts, since the selected items may have changed status since the last
        // build.
        updateSelectionBar();
        // Selection is unavailable in Novels; collapse the full-width control so
        // the novel library starts immediately below the tabs/search.
        selectionBar.setVisibility(filter == 3 ? View.GONE : View.VISIBLE);
        // The Novels branch returns before any download rows are made, so rows stays empty and
        // store ticks do nothing on this tab.
        if (filter == 3) { rebuildNovels(); return; }             // Novels library
        // apply the All/Movies/Music filter (kind "music" = music, the rest movies)
        List<DownloadItem> items = new ArrayList<>();
        for (DownloadItem d : all) {
            boolean music = "music".equals(d.kind);
            // "music".equals tolerates a null kind, which counts as a movie. For example, with
            // filter 1 (Movies) an item of kind "music" is dropped, and with filter 0 every item
            // is kept.
            boolean keep = filter == 0 || (filter == 1 && !music) || (filter == 2 && music);
            // The display title, title and file name are joined so that a substring match on any
            // of them keeps the item; an empty query keeps every item that passed the filter.
            String text = (Downloads.displayTitle(d) + " " + d.title + " " + d.fileName)
                    .toLowerCase(Locale.ROOT);
            if (keep && (query.isEmpty() || text.contains(query))) items.add(d);
        }
        List<DownloadItem> active = new ArrayList<>(), done = new ArrayList<>();
        // Only status 3 counts as finished; waiting, downloading, paused and failed items all go
        // to the in-progress section, and store order is kept in both groups.
        for (DownloadItem d : items) if (d.status == DownloadItem.COMPLETED) done.add(d); else active.add(d);
        if (items.isEmpty()) {
            // The message depends only on whether a query is active, so an empty Movies or Music
            // tab with no search also shows the "No downloads yet" text.
            TextView empty = Ui.text(ctx, query.isEmpty()
                    ? "No downloads yet.\nTap the download button on any title\nand it will show up here."
                    : "No downloads match your search.", 15, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, Ui.dp(ctx, 120), 0, 0);
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        // Each header is added only when its group is non-empty, and it shows that group's size.
        if (!active.isEmpty()) {
            addHeader("In progress (" + active.size() + ")");
            for (DownloadItem d : active) addActiveRow(d);
        }
        if (!done.isEmpty()) {
            addHeader("Downloaded (" + done.size() + ")");
            for (DownloadItem d : done) addDoneRow(d);
        }
    }

    private void addHeader(String label) {
        TextView h = Ui.text(ctx, label, 14, Ui.MUTED, true);
        h.setPadding(0, Ui.dp(ctx, 16), 0, Ui.dp(ctx, 10));
        list.addView(h);
    }

    // ---- Novels tab: saved chapters, opened fully offline -------------------
    private void rebuildNovels() {
        List<NovelDownloadStore.Item> novels = NovelDownloadStore.all(ctx);
        if (!query.isEmpty()) {
            List<NovelDownloadStore.Item> matched = new ArrayList<>();
            for (NovelDownloadStore.Item d : novels) {
                String text = (d.title + " " + d.chapterTitle).toLowerCase(Locale.ROOT);
                if (text.contains(query)) matched.add(d);
            }
            novels = matched;
        }
        if (novels.isEmpty()) {
            TextView empty = Ui.text(ctx, "No downloaded novels yet.", 15, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(ctx, 120), 0, 0);
            list.addView(empty);
            return;
        }
        addHeader("Downloaded novels (" + novels.size() + ")");
        // Each iteration's lambdas capture that iteration's d, so every row's buttons act on their
        // own novel.
        for (NovelDownloadStore.Item d : novels) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8),
                    Ui.dp(ctx, 8), Ui.dp(ctx, 8));
            row.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 12)));
            ImageView cover = new ImageView(ctx);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.load(cover, d.cover);
            row.addView(cover, new LinearLayout.LayoutParams(Ui.dp(ctx, 58), Ui.dp(ctx, 78)));
            LinearLayout info = new LinearLayout(ctx);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 6), 0);
            info.addView(Ui.text(ctx, d.title, 15, 0xFFFFFFFF, true));
            info.addView(Ui.text(ctx, d.chapterTitle, 13, Ui.MUTED, false));
            LinearLayout actions = new LinearLayout(ctx);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            TextView read = Ui.text(ctx, "READ", 11.5f, Ui.ACCENT, true);
            TextView save = Ui.text(ctx, "SAVE", 11.5f, Ui.ACCENT, true);
            TextView delete = Ui.text(ctx, "DELETE", 11.5f, Ui.ACCENT, true);
            read.setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 6),
                    Ui.dp(ctx, 7), Ui.dp(ctx, 6));
            save.setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 6),
                    Ui.dp(ctx, 7), Ui.dp(ctx, 6));
            delete.setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 6),
                    Ui.dp(ctx, 7), Ui.dp(ctx, 6));
            actions.addView(read); actions.addView(save); actions.addView(delete);
            info.addView(actions);
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // PDF items open the PDF reader; all others open the text reader with the chapter text
            // stored in the item.
            read.setOnClickListener(v -> {
                if (d.isPdf()) { NovelView.showPdfReader(ctx, d); return; }
                NovelView.showOfflineReader(ctx, d.title, d.chapterTitle, d.text);
            });
            // Tapping anywhere on the row does the same as READ.
            row.setOnClickListener(v -> {
                if (d.isPdf()) { NovelView.showPdfReader(ctx, d); return; }
                NovelView.showOfflineReader(ctx, d.title, d.chapterTitle, d.text);
            });
            // The export runs on a new thread so it does not block the UI. ctx must be an
            // Activity, because results are posted back through runOnUiThread after a cast.
            save.setOnClickListener(v -> {
                AppLoader.show(ctx, "Saving PDF…");
                new Thread(() -> {
                    try {
                        // Any Exception from the export goes to the failure branch; the loader is
                        // hidden on both paths.
                        NovelDownloadStore.exportToPhone(ctx, d);
                        ((Activity)ctx).runOnUiThread(() -> {
                            AppLoader.hide(); save.setText("SAVED");
                            save.setTextColor(Ui.MUTED);
                        });
                    } catch (Exception e) {
                        ((Activity)ctx).runOnUiThread(() -> {
                            AppLoader.hide();
                            Toast.makeText(ctx, "Couldn't save PDF", Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
            });
            // After removal a forced refresh is needed: novel changes are not in the download
            // signature, and this view listens only to DownloadStore.
            delete.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                    .setTitle("Delete download?")
                    .setMessage(d.title + "\n" + d.chapterTitle)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (dialog, which) -> {
                        NovelDownloadStore.remove(ctx, d);
                        refresh(true);
                    }).show());
            list.addView(row);
        }
    }

    /** Thumbnail = the poster (offline copy if present, else a remote load), plus,
     *  when requested, the saved runtime, a resume-progress bar and a play overlay. */
    private FrameLayout thumb(DownloadItem d, boolean withProgress) {
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 10)));
        frame.setClipToOutline(true);
        ImageView img = new ImageView(ctx); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Uses the local cover file when coverFile is set and the file exists; otherwise it loads
        // the remote cover URL.
        File cover = d.coverFile.isEmpty() ? null : new File(d.coverFile);
        if (cover != null && cover.exists()) Img.loadFile(img, cover);
        else Img.load(img, d.cover);
        // Only finished rows ask for these overlays; active rows get a bare poster.
        if (withProgress) {
            String k = WatchProgress.key(d.subjectId, d.se, d.ep);
            long total = WatchProgress.durationMs(ctx, k);
            int pct = WatchProgress.percent(ctx, k);
            // The runtime label appears only when a duration has been saved for this title, that
            // is, when it is above zero.
            if (total > 0) {
                // Saved runtime in the bottom-right corner.
                TextView length = Ui.text(ctx, WatchProgress.clock(total), 11, 0xFFFFFFFF, true);
                length.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2),
                        Ui.dp(ctx, 6), Ui.dp(ctx, 2));
                length.setBackground(Ui.rounded(0x99000000, Ui.dp(ctx, 6)));
                FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
                timeParams.setMargins(0, 0, Ui.dp(ctx, 6), Ui.dp(ctx, 8));
                frame.addView(length, timeParams);
            }
            // With a maximum of 100 the watch percent maps straight onto the bar, which is left
            // out entirely at 0%.
            if (pct > 0) {
                ProgressBar bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100); bar.setProgress(pct);
                bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x66000000));
                frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 3), Gravity.BOTTOM));
            }
            // Centered play overlay.
            ImageView play = new ImageView(ctx);
            play.setImageResource(R.drawable.ic_play);
            play.setPadding(Ui.dp(ctx, 3), Ui.dp(ctx, 3),
                    Ui.dp(ctx, 3), Ui.dp(ctx, 3));
            frame.addView(play, new FrameLayout.LayoutParams(Ui.dp(ctx, 30),
                    Ui.dp(ctx, 30), Gravity.CENTER));
        }
        return frame;
    }

    /** Shared "⋮" button that opens the row's popup menu, anchored to itself. */
    private ImageView moreButton(final Row row) {
        ImageView more = new ImageView(ctx);
        more.setImageResource(R.drawable.ic_more);
        more.setColorFilter(Ui.MUTED);
        more.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8),
                Ui.dp(ctx, 4), Ui.dp(ctx, 8));
        more.setOnClickListener(v -> showMenu(v, row.item));
        return more;
    }

    /**
     * Builds a card for an item still in progress, registers its Row, then calls update() to fill
     * the initial status, size, speed and icon.
     */
    private void addActiveRow(DownloadItem d) {
        Row row = new Row(); row.item = d;
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 10));
        card.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 14)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.bottomMargin = Ui.dp(ctx, 8); card.setLayoutParams(cp);

        card.addView(thumb(d, false), new LinearLayout.LayoutParams(Ui.dp(ctx, 104), Ui.dp(ctx, 68)));

        LinearLayout mid = new LinearLayout(ctx);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 8), 0);

        TextView title = Ui.text(ctx, Downloads.displayTitle(d), 15, 0xFFFFFFFF, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(title);

        row.bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 matches permille(), so the bar moves in 0.1% steps; conversion percent
        // is multiplied by 10 into the same scale, so 45% gives 450.
        row.bar.setMax(1000);
        row.bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        row.bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 4));
        bp.topMargin = Ui.dp(ctx, 10); bp.bottomMargin = Ui.dp(ctx, 6);
        mid.addView(row.bar, bp);

        LinearLayout meta = new LinearLayout(ctx); meta.setOrientation(LinearLayout.HORIZONTAL);
        row.spinner = new ProgressBar(ctx);                      // small indeterminate spinner
        row.spinner.getIndeterminateDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        sl.rightMargin = Ui.dp(ctx, 6);
        meta.addView(row.spinner, sl);
        row.status = Ui.text(ctx, "", 12.5f, Ui.MUTED, true);
        row.size = Ui.text(ctx, "", 11.5f, Ui.MUTED, false); row.size.setGravity(Gravity.RIGHT); row.size.setMaxLines(1); row.size.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(row.status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        meta.addView(row.size);
        mid.addView(meta);

        row.speed = Ui.text(ctx, "", 13, ACCENT, true);          // big accent speed line
        row.speed.setGravity(Gravity.CENTER_HORIZONTAL); row.speed.setPadding(0, Ui.dp(ctx, 3), 0, 0);
        // Stays hidden until update() sees status 1 (downloading).
        row.speed.setVisibility(View.GONE);
        mid.addView(row.speed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // On active cards only this label toggles selection, because the card itself has no click
        // handler.
        if (selecting) {
            TextView check = Ui.text(ctx,
                    selectedIds.contains(d.id) ? "✓ Selected" : "○ Select",
                    12f, selectedIds.contains(d.id) ? ACCENT : Ui.MUTED, true);
            check.setPadding(0, Ui.dp(ctx, 6), 0, 0);
            check.setOnClickListener(v -> toggleSelection(d));
            mid.addView(check);
        }
        card.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row.actionIcon = new ImageView(ctx); row.actionIcon.setColorFilter(0xFFFFFFFF);
        row.actionBtn = Ui.circle(ctx, row.actionIcon);
        row.actionIcon.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(ctx, 20), Ui.dp(ctx, 20), Gravity.CENTER));
        // Passes row.item, which update() refreshes on every tick, so pause or resume acts on the
        // current status.
        row.actionBtn.setOnClickListener(v -> toggle(row.item));
        card.addView(row.actionBtn, new LinearLayout.LayoutParams(Ui.dp(ctx, 36), Ui.dp(ctx, 36)));
        card.addView(moreButton(row));

        list.addView(card);
        // Every active-row widget must exist before update() runs, since its non-finished branch
        // touches all of them.
        rows.put(d.id, row);
        update(row, d);
    }

    /**
     * Builds a card for a finished item: the poster with watch overlays, size, watch label and the
     * save-to-phone control with its progress line.
     */
    private void addDoneRow(final DownloadItem d) {
        Row row = new Row(); row.item = d;
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 10));
        card.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 14)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.bottomMargin = Ui.dp(ctx, 8); card.setLayoutParams(cp);
        // Tapping ANYWHERE on a downloaded item's card plays it — except when the
        // user is selecting downloads, where the same tap toggles its selection.
        card.setOnClickListener(v -> {
            if (selecting) { toggleSelection(d); return; }
            File playable = Downloads.finalFile(ctx, d);
            // Counts as music when the item is audio-only or its final file name ends in ".m4a",
            // compared case-insensitively.
            boolean music = d.audioOnly || playable.getName().toLowerCase(Locale.ROOT).endsWith(".m4a");
            if (music) {
                List<DownloadItem> queue = new ArrayList<>();
                int index = -1;
                // The queue takes every finished music item whose file exists, in store order,
                // ignoring the current tab and search. For example, with the store [m1 done, v1
                // done video, m2 done, m3 downloading], tapping m2 gives the queue [m1, m2] with
                // index 1.
                for (DownloadItem item : DownloadStore.all(ctx)) {
                    File file = Downloads.finalFile(ctx, item);
                    boolean isMusic = item.audioOnly || file.getName().toLowerCase(Locale.ROOT).endsWith(".m4a");
                    if (item.status == DownloadItem.COMPLETED && file.exists() && isMusic) {
                        if (item.id.equals(d.id)) index = queue.size();
                        queue.add(item);
                    }
                }
                // A queue of one, or a tapped item missing from the queue because its file is
                // absent, falls through to playing only that item.
                if (queue.size() > 1 && index >= 0) { actions.onPlayQueue(queue, index); return; }
            }
            actions.onPlay(d);
        });

        card.addView(thumb(d, true), new LinearLayout.LayoutParams(Ui.dp(ctx, 104), Ui.dp(ctx, 68)));

        LinearLayout mid = new LinearLayout(ctx);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 8), 0);

        TextView title = Ui.text(ctx, Downloads.displayTitle(d), 15, 0xFFFFFFFF, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(title);

        row.size = Ui.text(ctx, "", 12, Ui.MUTED, false);
        row.size.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        mid.addView(row.size);

        // how far the user has watched this title — shown under the size and
        // kept live by update()'s ticks
        row.watched = Ui.text(ctx, "", 12, Ui.MUTED, false);
        row.watched.setPadding(0, Ui.dp(ctx, 2), 0, 0);
        mid.addView(row.watched);

        // "Save to phone" action; saveBtn also doubles as the Saved label.
        row.saveBtn = Ui.text(ctx, "", 12.5f, ACCENT, true);
        row.saveBtn.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 7), Ui.dp(ctx, 14), Ui.dp(ctx, 7));
        // The label doubles as the saved marker, so taps are ignored once a saved path exists or
        // while saving is underway.
        row.saveBtn.setOnClickListener(v -> { if (row.item.savedPath.isEmpty() && !row.item.saving) actions.onSave(row.item); });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = Ui.dp(ctx, 8);
        mid.addView(row.saveBtn, sp);
        // visible save-progress under the button — revealed only while saving
        row.saveStatus = Ui.text(ctx, "", 11.5f, Ui.MUTED, false); row.saveStatus.setVisibility(View.GONE);
        row.saveBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        row.saveBar.setMax(100);
        row.saveBar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        row.saveBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        row.saveBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 3)); sbp.topMargin = Ui.dp(ctx, 4);
        mid.addView(row.saveStatus); mid.addView(row.saveBar, sbp);

        if (selecting) {
            TextView check = Ui.text(ctx,
                    selectedIds.contains(d.id) ? "✓ Selected" : "○ Select",
                    12f, selectedIds.contains(d.id) ? ACCENT : Ui.MUTED, true);
            check.setPadding(0, Ui.dp(ctx, 6), 0, 0);
            check.setOnClickListener(v -> toggleSelection(d));
            mid.addView(check);
        }

        card.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // the ⋮ popup offers Play and Delete even before exporting
        card.addView(moreButton(row));

        list.addView(card);
        rows.put(d.id, row);
        update(row, d);
    }

    /** Tick the live numbers + refresh the button label without rebuilding. */
    private void update(Row row, DownloadItem d) {
        // Storing the newest item lets click handlers that read row.item see current data.
        row.item = d;
        // Finished rows use only their own widgets and return before the active-row code below. The
        // row's kind decides, not the live status, which a download thread may change meanwhile.
        if (row.saveBtn != null) {
            row.size.setText(Downloads.fmtBytes(d.total) + "  ·  BlizzFlix");
            // how far the user has watched this title
            String k = WatchProgress.key(d.subjectId, d.se, d.ep);
            String watchedLabel = WatchProgress.label(ctx, k);
            row.watched.setText(watchedLabel);
            // The watch line collapses when WatchProgress has no label for this title.
            row.watched.setVisibility(watchedLabel.isEmpty() ? View.GONE : View.VISIBLE);
            // Both are hidden by default on each tick; only the saving branch shows them again.
            row.saveBar.setVisibility(View.GONE); row.saveStatus.setVisibility(View.GONE);
            if (!d.savedPath.isEmpty()) {
                row.saveBtn.setText("✓  Saved to phone");
                row.saveBtn.setTextColor(Ui.MUTED);
                row.saveBtn.setBackground(null); row.saveBtn.setEnabled(false);
            } else if (d.saving) {
                // Integer percent, capped at 100, and 0 when the total is unknown, which avoids
                // dividing by zero. For example, 30 MB of 120 MB gives 3000/120 = 25.
                int pct = d.savingTotal > 0 ? (int) Math.min(100, d.savingBytes * 100 / d.savingTotal) : 0;
                row.saveBtn.setText("Saving… " + pct + "%");
                row.saveBtn.setTextColor(ACCENT);
                row.saveBtn.setBackground(Ui.rounded(0x22FFFFFF, Ui.dp(ctx, 8)));
                row.saveBtn.setEnabled(false);
                // visible progress bar + speed line under the button
                row.saveBar.setProgress(pct);
                row.saveBar.setVisibility(View.VISIBLE);
                String sp = Downloads.fmtSpeed(d.savingSpeed);
                String sz = Downloads.fmtBytes(d.savingBytes) + " / " + Downloads.fmtBytes(d.savingTotal);
                row.saveStatus.setText(pct + "%  ·  " + (sp.isEmpty() ? "Starting…" : sp) + "  ·  " + sz);
                row.saveStatus.setVisibility(View.VISIBLE);
            } else {
                row.saveBtn.setText("Save to phone");
                row.saveBtn.setTextColor(ACCENT);
                row.saveBtn.setBackground(Ui.rounded(0x22FFFFFF, Ui.dp(ctx, 8)));
                row.saveBtn.setEnabled(true);
            }
            return;
        }
        // The conversion state is checked before the status switch; a negative conversionPercent
        // means this branch is skipped. The speed line's visibility is left as it was.
        if (d.audioOnly && d.conversionPercent >= 0) {
            row.bar.setProgress(d.conversionPercent * 10); row.spinner.setVisibility(View.VISIBLE);
            row.status.setText("Converting audio… " + d.conversionPercent + "%"); row.status.setTextColor(ACCENT);
            row.size.setText(Downloads.fmtBytes(d.downloaded) + " / " + (d.total > 0 ? Downloads.fmtBytes(d.total) : "?"));
            row.actionIcon.setImageResource(R.drawable.ic_pause); return;
        }
        row.bar.setProgress(d.permille());
        // pct is empty when the total size is unknown, so the status text falls back to words.
        String pct = d.total > 0 ? d.percent() + "%" : "";
        switch (d.status) {
            case DownloadItem.DOWNLOADING: {
                String sp = Downloads.fmtSpeed(d.speed);
                row.spinner.setVisibility(View.VISIBLE);                 // animate while moving
                row.status.setText(pct.isEmpty() ? "Downloading" : pct);
                row.size.setText(Downloads.fmtBytes(d.downloaded) + " / " + (d.total > 0 ? Downloads.fmtBytes(d.total) : "?"));
                row.speed.setText(sp.isEmpty() ? "Starting…" : sp); row.speed.setVisibility(View.VISIBLE);
                row.status.setTextColor(ACCENT);
                row.actionIcon.setImageResource(R.drawable.ic_pause);
                break;
            }
            case DownloadItem.PAUSED:
                row.spinner.setVisibility(View.GONE);                    // frozen — no spinning
                // trim() drops the trailing spaces when pct is empty, leaving just "Paused".
                row.status.setText(("Paused  " + pct).trim());
                row.size.setText(Downloads.fmtBytes(d.downloaded) + " / " + (d.total > 0 ? Downloads.fmtBytes(d.total) : "?"));
                row.speed.setVisibility(View.GONE); row.status.setTextColor(WARN);
                row.actionIcon.setImageResource(R.drawable.ic_download); // tap ⇒ resume
                break;
            case DownloadItem.FAILED:
                row.spinner.setVisibility(View.GONE);
                row.status.setText(d.error.isEmpty() ? "Failed" : "Failed · " + d.error);
                row.size.setText(Downloads.fmtBytes(d.downloaded) + " / " + (d.total > 0 ? Downloads.fmtBytes(d.total) : "?"));
                // Two lines leave room for the error text after "Failed · ".
                row.speed.setVisibility(View.GONE); row.status.setTextColor(WARN); row.status.setMaxLines(2);
                row.actionIcon.setImageResource(R.drawable.ic_refresh); // tap ⇒ retry
                break;
            default:                                                      // waiting
                row.spinner.setVisibility(View.VISIBLE); row.status.setText("Waiting…");
                row.size.setText(Downloads.fmtBytes(d.downloaded) + " / " + (d.total > 0 ? Downloads.fmtBytes(d.total) : "?"));
                row.speed.setVisibility(View.GONE); row.status.setTextColor(Ui.MUTED);
                row.actionIcon.setImageResource(R.drawable.ic_pause);
                break;
        }
    }

    /** ▶/⏸ button: queued/running ⇒ pause; paused/failed ⇒ resume. */
    private void toggle(DownloadItem d) {
        switch (d.status) {
            case DownloadItem.QUEUED:
            case DownloadItem.DOWNLOADING:
                Downloads.pause(ctx, d); break;
            case DownloadItem.PAUSED:
            case DownloadItem.FAILED:
                Downloads.start(ctx, d.id); break;
            default: break; // done — shouldn't be in the active section
        }
    }

    /**
     * The menu is built per tap from the item's current status. Ids 1 to 5 map to the cases in the
     * listener, and Delete's order value of 9 keeps it last.
     */
    private void showMenu(View anchor, DownloadItem d) {
        PopupMenu pm = new PopupMenu(ctx, anchor);
        if (d.status == DownloadItem.COMPLETED) {
            pm.getMenu().add(0, 1, 0, "Play");
            if (d.savedPath.isEmpty()) pm.getMenu().add(0, 2, 1, "Save to phone");
        } else if (d.status == DownloadItem.DOWNLOADING || d.status == DownloadItem.QUEUED) {
            pm.getMenu().add(0, 3, 0, "Pause");
        } else {
            // Status 4 is labelled Retry and any other remaining status Resume; both map to id 4,
            // which starts the download again.
            pm.getMenu().add(0, 4, 0, d.status == DownloadItem.FAILED ? "Retry" : "Resume");
        }
        pm.getMenu().add(0, 5, 9, "Delete");
        pm.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: actions.onPlay(d); return true;
                case 2: actions.onSave(d); return true;
                case 3: Downloads.pause(ctx, d); return true;
                case 4: Downloads.start(ctx, d.id); return true;
                case 5: confirmDelete(d); return true;
            }
            return false;
        });
        pm.show();
    }

    /**
     * The message depends on whether a finished item already has a saved phone copy. Unlike bulk
     * delete, no refresh is called here after Downloads.delete.
     */
    private void confirmDelete(final DownloadItem d) {
        String msg = (d.status == DownloadItem.COMPLETED && !d.savedPath.isEmpty())
                ? "This removes the copy inside BlizzFlix. The copy you saved to your phone stays."
                : "The downloaded data will be removed.";
        new AlertDialog.Builder(ctx)
                .setTitle("Delete download?").setMessage(msg)
                .setPositiveButton("Delete", (dlg, w) -> Downloads.delete(ctx, d))
                .setNegativeButton("Cancel", null).show();
    }
}
