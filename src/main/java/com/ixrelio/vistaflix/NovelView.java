/*
 * Builds a novel browsing screen in code: a search bar, three tabs (Discover, Library, History), a
 * status line and a scrolling content column. Showing a tab or running a search cancels the
 * pending search requests held in calls, clears the column and fills it again, partly from
 * NovelApi callbacks that arrive later. Tapping a novel loads its chapter list into a dialog that
 * offers a favorites toggle, single chapters and an all-chapters PDF download; reading a chapter
 * loads its text into a full-screen reader dialog. Static methods open a downloaded PDF page by
 * page and show plain stored text. A host must call ensureLoaded before anything appears, and
 * release to cancel the tracked searches.
 */
package com.ixrelio.vistaflix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class NovelView {
    private final Context ctx;
    private final LinearLayout root;
    private final EditText search;
    private final TextView status;
    private final LinearLayout content;
    /**
     * Handles of the shelf and search requests started by loadShelf and doSearch; chapter-list and
     * chapter-text requests are not added here, so cancel() does not reach them.
     */
    private final List<NovelApi.Handle> calls = new ArrayList<>();
    /**
     * Set by the first ensureLoaded call so the Discover tab is built only once, however often the
     * host calls it.
     */
    private boolean started;
    /**
     * Index of the tab last shown, kept so a pull-to-refresh can rebuild the same tab.
     */
    private int tab;
    private ScrollView contentScroll;
    /**
     * Y position of the last ACTION_DOWN on the content scroll, compared with the ACTION_UP
     * position to detect a downward pull.
     */
    private float refreshDownY;
    /**
     * Trimmed text of the last submitted search; while it is non-empty a pull reruns the search,
     * and once showTab clears it a pull rebuilds the tab.
     */
    private String lastSearch = "";
    /**
     * Pairs of header label and search query; discover() builds shelves only for the first five
     * pairs.
     */
    private static final String[][] CATEGORIES = {
            {"Forbidden Love", "forbidden"},
            {"Werewolf & Alpha", "alpha"},
            {"Billionaire", "billionaire"},
            {"Son-In-Law", "son-in-law"},
            {"Urban", "urban"},
            {"Reborn", "reborn"},
            {"Cultivation", "cultivation"},
            {"Game", "game"}
    };

    /**
     * Builds the whole view tree once; the order of the root.addView calls fixes the vertical
     * order of search bar, tabs, status line and content.
     */
    public NovelView(Context context) {
        ctx = context;
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);

        LinearLayout searchBar = new LinearLayout(ctx);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 6), 0);
        searchBar.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 12)));
        ImageView glass = new ImageView(ctx);
        glass.setImageResource(R.drawable.ic_search);
        glass.setColorFilter(Ui.MUTED, PorterDuff.Mode.SRC_IN);
        searchBar.addView(glass, new LinearLayout.LayoutParams(Ui.dp(ctx, 22), Ui.dp(ctx, 22)));
        search = new EditText(ctx);
        search.setHint("Search novels, authors, genres");
        search.setHintTextColor(Ui.MUTED);
        search.setTextColor(Color.WHITE);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(null);
        search.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10));
        // Only the keyboard's search action is consumed here; any other editor action returns
        // false and is left to the default handling.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });
        // Zero width with weight 1 lets the field take all the space left between the icon and the
        // SEARCH button.
        searchBar.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView searchButton = Ui.text(ctx, "SEARCH", 12, Ui.ACCENT, true);
        searchButton.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10));
        searchButton.setOnClickListener(view -> doSearch());
        searchBar.addView(searchButton);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.setMargins(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        root.addView(searchBar, barParams);

        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 4), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        String[] names = {"Discover", "Library", "History"};
        for (int i = 0; i < names.length; i++) {
            // Copied into a per-iteration local because the click lambda needs an effectively
            // final value; each label then opens its own tab.
            int index = i;
            TextView t = Ui.text(ctx, names[index], 14, Ui.MUTED, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
            t.setOnClickListener(view -> showTab(index));
            tabs.addView(t);

            // A 6 dp spacer goes between labels but not after the last, so the three names get two
            // spacers.
            if (index < names.length - 1) tabs.addView(new View(ctx), new LinearLayout.LayoutParams(Ui.dp(ctx, 6), 1));
        }
        root.addView(tabs);

        status = Ui.text(ctx, "Loading novels…", 14, Ui.MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 8));
        root.addView(status);

        contentScroll = new ScrollView(ctx);
        contentScroll.setFillViewport(true);
        // Pull to refresh: the gesture counts only when the drag ran downward by more than
        // Ui.dp(ctx, 80) and the content is at its top. For example, if that call returns 160, a
        // press at y 100 released at y 300 moves 200, which refreshes; refreshDownY > 0 also
        // rejects a press recorded at exactly 0. The release is consumed only when it triggers a
        // refresh.
        contentScroll.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) refreshDownY = event.getY();
            else if (event.getAction() == MotionEvent.ACTION_UP && refreshDownY > 0 && event.getY() - refreshDownY > Ui.dp(ctx, 80) && contentScroll.getScrollY() == 0) {
                if (lastSearch.isEmpty()) showTab(tab); else doSearch();
                return true;
            }
            return false;
        });
        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 150));
        contentScroll.addView(content);
        // Zero height with weight 1 makes the scroll area fill whatever height the bar, tabs and
        // status line leave.
        root.addView(contentScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Safe to call repeatedly; only the first call shows the Discover tab, later calls do nothing.
     */
    public void ensureLoaded() {
        if (!started) {
            started = true;
            showTab(0);
        }
    }

    /**
     * Cancels the tracked shelf and search requests only; open dialogs and chapter requests are
     * left as they are.
     */
    public void release() { cancel(); }

    public View view() { return root; }

    private void showTab(int index) {
        tab = index;
        // The tab replaces any search results, so a later pull rebuilds the tab.
        lastSearch = "";
        // Pending requests are cancelled before the views are removed, so old shelf callbacks are
        // not left to fill holders that no longer belong to the screen.
        cancel();
        content.removeAllViews();
        status.setVisibility(View.GONE);
        // Any index other than 0 or 1 falls through to the History tab.
        if (index == 0) discover();
        else if (index == 1) library();
        else history();
    }

    private void cancel() {
        // Cancels every tracked handle, then empties the list so the same handles are not
        // cancelled again on the next call.
        for (NovelApi.Handle h : calls) h.cancel();
        calls.clear();
    }

    private void discover() {
        // Offline, only the message and hint are shown and no request is started; Library and
        // History do not check the network.
        if (!Net.isOnline(ctx)) {
            status.setText("No internet connection.");
            status.setVisibility(View.VISIBLE);
            content.addView(Ui.text(ctx, "Connect to the internet to discover novels. Your Library and downloaded chapters remain available offline.", 14, Ui.MUTED, false));
            return;
        }
        // The Continue Reading card appears only when NovelLibrary has a stored entry; with none,
        // Discover starts with Best Novels.
        NovelLibrary.Entry history = NovelLibrary.history(ctx);
        if (history != null) {
            addHeader("Continue Reading");
            LinearLayout continueCard = new LinearLayout(ctx);
            continueCard.setGravity(Gravity.CENTER_VERTICAL);
            continueCard.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
            continueCard.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 14)));
            continueCard.addView(cover(history.novel.cover, 54, 76));
            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
            texts.addView(Ui.text(ctx, history.novel.title, 15, Color.WHITE, true));
            // An empty chapter title falls back to a one-based label, so a stored chapter index of
            // 0 reads as "Chapter 1".
            texts.addView(Ui.text(ctx, history.chapterTitle.isEmpty() ? "Chapter " + (history.chapter + 1) : history.chapterTitle, 13, Ui.MUTED, false));
            continueCard.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            continueCard.addView(Ui.text(ctx, "READ", 12, Ui.ACCENT, true));
            continueCard.setOnClickListener(view -> openChapter(history.novel, history.chapter));
            content.addView(continueCard);
        }
        // Seven shelves are requested in all: Best Novels, five categories and Featured, each
        // adding one handle to calls.
        addHeader("Best Novels");
        loadShelf("alpha", 12, false);
        int shelves = 0;
        for (String[] category : CATEGORIES) {
            // The count is compared before it is incremented, so iterations with counts 0 to 4
            // build shelves and the sixth iteration breaks before adding anything.
            if (shelves++ >= 5) break;
            addHeader(category[0]);
            loadShelf(category[1], 10, false);
        }
        addHeader("Featured For You");
        // The last argument true lays this shelf out as full-width rows rather than the two-column
        // grid.
        loadShelf("love", 10, true);
    }

    /**
     * The holder is added to the column right away with a loading label, so every shelf keeps its
     * place in the order of calls even when responses arrive in a different order. The callback
     * replaces the label with cards, a list, an empty notice or the error text.
     */
    private void loadShelf(String query, int limit, boolean list) {
        LinearLayout holder = new LinearLayout(ctx);
        holder.setOrientation(LinearLayout.VERTICAL);
        TextView loading = Ui.text(ctx, "Loading…", 13, Ui.MUTED, false);
        holder.addView(loading);
        content.addView(holder);
        calls.add(NovelApi.search(query, new NovelApi.Callback<List<NovelApi.Novel>>() {
            @Override public void ok(List<NovelApi.Novel> novels) {
                holder.removeAllViews();
                if (novels.isEmpty()) {
                    holder.addView(Ui.text(ctx, "Nothing here yet.", 13, Ui.MUTED, false));
                    return;
                }
                if (list) {
                    for (NovelApi.Novel novel : novels) holder.addView(listRow(novel));
                } else {
                    // Novels are laid out two per row: with five results the rows hold (0, 1), (2,
                    // 3) and (4, blank).
                    for (int i = 0; i < novels.size(); i += 2) {
                        LinearLayout row = new LinearLayout(ctx);
                        for (int j = 0; j < 2; j++) {
                            int index = i + j;
                            // The blank view has weight 1 and height 1, so a lone last card still
                            // takes half the row instead of stretching across it.
                            View card = index < novels.size() ? card(novels.get(index)) : new View(ctx);
                            row.addView(card, new LinearLayout.LayoutParams(0, index < novels.size() ? ViewGroup.LayoutParams.WRAP_CONTENT : 1, 1));
                        }
                        holder.addView(row);
                    }
                }
            }
            @Override public void error(String message) {
                holder.removeAllViews();
                holder.addView(Ui.text(ctx, "Couldn’t load: " + message, 13, Ui.ACCENT, false));
            }
        }));
    }

    /**
     * Reads the saved list synchronously from NovelLibrary, so this tab needs no network and no
     * request handle.
     */
    private void library() {
        addHeader("Your Library");
        List<NovelApi.Novel> saved = NovelLibrary.saved(ctx);
        if (saved.isEmpty()) {
            content.addView(Ui.text(ctx, "Your library is empty. Add novels from a chapter list.", 14, Ui.MUTED, false));
            return;
        }
        for (NovelApi.Novel novel : saved) content.addView(listRow(novel));
    }

    private void history() {
        addHeader("Continue Reading");
        // Only the single most recent reading entry is shown; its row opens that chapter directly.
        NovelLibrary.Entry entry = NovelLibrary.history(ctx);
        if (entry == null) {
            content.addView(Ui.text(ctx, "You haven't read any novels yet.", 14, Ui.MUTED, false));
            return;
        }
        content.addView(listRow(entry.novel, entry));
    }

    private void doSearch() {
        String value = search.getText().toString().trim();
        // Stored before the empty check, so submitting an empty field leaves the current content
        // but makes the next pull rebuild the tab instead of rerunning a search.
        lastSearch = value;
		if (value.isEmpty()) return;
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
        // Offline, only the status line changes; the current content and any pending requests are
        // left untouched.
        if (!Net.isOnline(ctx)) { status.setText("No internet connection."); status.setVisibility(View.VISIBLE); return; }
        // From here the column is rebuilt: old requests are cancelled, the results header is
        // added, and results are appended below it when the callback arrives.
        cancel();
        content.removeAllViews();
        addHeader("Results for “" + value + "”");
        status.setText("Searching…");
        status.setVisibility(View.VISIBLE);
        calls.add(NovelApi.search(value, new NovelApi.Callback<List<NovelApi.Novel>>() {
            @Override public void ok(List<NovelApi.Novel> novels) {
                // Results are added one row per novel below the header; an empty list adds a
                // single notice instead.
                status.setVisibility(View.GONE);
                for (NovelApi.Novel novel : novels) content.addView(listRow(novel));
                if (novels.isEmpty()) content.addView(Ui.text(ctx, "No novels found.", 14, Ui.MUTED, false));
            }
            // The status line stays visible on error; it shows the message, or the offline notice
            // when the connection dropped meanwhile.
            @Override public void error(String message) { status.setText(Net.isOnline(ctx) ? message : "No internet connection."); }
        }));
    }

    private void addHeader(String value) {
        TextView title = Ui.text(ctx, value, 18, Color.WHITE, true);
        title.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 14), 0, Ui.dp(ctx, 8));
        content.addView(title);
    }

    /**
     * Grid card with a 96 by 128 dp cover and a title cut to two lines; a tap loads the novel's
     * chapter list through open.
     */
    private View card(NovelApi.Novel novel) {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(Ui.dp(ctx, 3), Ui.dp(ctx, 3), Ui.dp(ctx, 3), Ui.dp(ctx, 9));
        column.addView(cover(novel.cover, 96, 128));
        TextView title = Ui.text(ctx, novel.title, 12, Color.WHITE, true);
        title.setMaxLines(2);
        title.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 5), Ui.dp(ctx, 4), 0);
        column.addView(title);
        column.setOnClickListener(view -> open(novel));
        return column;
    }

    /**
     * Plain row with no reading entry, used by shelves, search results and the library.
     */
    private View listRow(NovelApi.Novel novel) { return listRow(novel, null); }

    /**
     * With no entry, the row shows the author, or "Novel" when the author is empty, and a tap
     * opens the chapter list. With an entry, the row shows a "Continue" label in the accent, and a tap opens
     * that chapter directly.
     */
    private View listRow(NovelApi.Novel novel, NovelLibrary.Entry entry) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
        row.addView(cover(novel.cover, 62, 86));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
        texts.addView(Ui.text(ctx, novel.title, 15, Color.WHITE, true));
        texts.addView(Ui.text(ctx, entry == null ? (novel.author.isEmpty() ? "Novel" : novel.author) : "Continue · " + (entry.chapterTitle.isEmpty() ? "Chapter " + (entry.chapter + 1) : entry.chapterTitle), 13, entry == null ? Ui.MUTED : Ui.ACCENT, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The entry's stored chapter index is handed to openChapter, which clamps it against the
        // fetched chapter list.
        row.setOnClickListener(view -> { if (entry == null) open(novel); else openChapter(novel, entry.chapter); });
        return row;
    }

    /**
     * Sizes are given in dp and converted by Ui.dp; fetching the image is left to Img.load.
     */
    private View cover(String url, int width, int height) {
        ImageView image = new ImageView(ctx);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Img.load(image, url);
        image.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, width), Ui.dp(ctx, height)));
        return image;
    }

    /**
     * A novel without a non-blank id cannot be looked up, so a toast is shown and no chapter
     * request is made.
     */
    public void openFromFavorites(NovelApi.Novel novel) {
        if (novel == null || novel.id == null || novel.id.trim().isEmpty()) {
            Toast.makeText(ctx, "This saved novel is unavailable. Remove it and add it again.", Toast.LENGTH_SHORT).show();
            return;
        }
        open(novel);
    }

    /**
     * Shows a loader, fetches the chapter list and opens a dialog; the loader is hidden on both
     * success and error.
     */
    private void open(NovelApi.Novel novel) {
        AppLoader.show(ctx, "Loading chapters…");
        NovelApi.chapters(novel.id, new NovelApi.Callback<List<NovelApi.Chapter>>() {
            @Override public void ok(List<NovelApi.Chapter> chapters) {
                AppLoader.hide();
                // Item 0 is the favorites toggle and chapters follow shifted by one: with three
                // chapters there are four labels, and tapping item 2 opens chapters.get(1).
                String[] labels = new String[chapters.size() + 1];
                labels[0] = NovelLibrary.isSaved(ctx, novel.id) ? "✓  Added to favorites" : "＋  Add to favorites";
				for (int i = 0; i < chapters.size(); i++) labels[i + 1] = chapters.get(i).title;
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                        .setTitle(novel.title)
                        .setItems(labels, (dialog, index) -> {
                           if (index == 0) {
                               NovelLibrary.toggle(ctx, novel);
                               // The saved state is read again after the toggle, so the toast
                               // reports the state NovelLibrary now holds.
                               Toast.makeText(ctx, NovelLibrary.isSaved(ctx, novel.id) ? "Added to favorites" : "Removed from favorites", Toast.LENGTH_SHORT).show();
                               return;
                           }
                           chapterActions(novel, chapters.get(index - 1));
                        })
                        .setNegativeButton("Close", null);
                // The download-all button is offered only when the novel has more than one
                // chapter.
                if (chapters.size() > 1) builder.setPositiveButton("Download all as PDF", (dialog, index) -> downloadAll(novel, chapters));
					builder.show();
            }
            @Override public void error(String message) { AppLoader.hide(); Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Offers reading or single-chapter download for one chapter picked from the list dialog.
     */
    private void chapterActions(NovelApi.Novel novel, NovelApi.Chapter chapter) {
        new AlertDialog.Builder(ctx)
                .setTitle(chapter.title)
                .setItems(new String[]{"Read now", "Download chapter as PDF"}, (dialog, index) -> {
                    // Chapter numbers are treated as one-based positions in the list that
                    // openChapter fetches again; a number out of range opens the first chapter.
                    if (index == 0) { openChapter(novel, chapter.number - 1); return; }
                    AppLoader.show(ctx, "Downloading chapter…");
                    NovelApi.chapter(chapter, new NovelApi.Callback<String>() {
                        @Override public void ok(String text) {
                            AppLoader.hide();
                            // The downloaded text is stored in the app by NovelDownloadStore;
                            // copying it to the phone is a separate step from the Downloads
                            // screen.
                            NovelDownloadStore.put(ctx, novel, chapter, text);
                            Toast.makeText(ctx, "Chapter downloaded. Use Save to phone in Downloads.", Toast.LENGTH_SHORT).show();
                        }
                        @Override public void error(String message) { AppLoader.hide(); Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
                    });
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Copies the novel title, chapter title and chapter text into a new NovelDownloadStore.Item;
     * no PDF path is set here.
     */
    private NovelDownloadStore.Item makeItem(NovelApi.Novel novel, NovelApi.Chapter chapter, String text) {
        NovelDownloadStore.Item item = new NovelDownloadStore.Item();
        item.title = novel.title;
        item.chapterTitle = chapter.title;
        item.text = text;
        return item;
    }

    /**
     * Starts the chained fetch at index 0 with empty title and text lists; the loader stays up
     * until the PDF is written or a chapter fails.
     */
    private void downloadAll(NovelApi.Novel novel, List<NovelApi.Chapter> chaptersToDownload) {
        AppLoader.show(ctx, "Downloading all chapters…");
        fetchAll(novel, chaptersToDownload, 0, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Fetches chapters strictly one at a time, requesting the next only from the previous success,
     * so titles and texts stay in chapter order and at equal length. With three chapters, indexes
     * 0, 1 and 2 are fetched and the call with index 3 writes the PDF.
     */
    private void fetchAll(NovelApi.Novel novel, List<NovelApi.Chapter> chapterList, int index, List<String> titles, List<String> texts) {
        if (index >= chapterList.size()) {
            // The PDF is written on a new thread, and UI updates go back through runOnUiThread,
            // which requires ctx to be an Activity.
            new Thread(() -> {
                try {
                    NovelDownloadStore.putPdf(ctx, novel, titles, texts);
                    ((Activity) ctx).runOnUiThread(() -> {
                        AppLoader.hide();
                        Toast.makeText(ctx, "Complete novel PDF downloaded in the app", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception error) {
                    ((Activity) ctx).runOnUiThread(() -> {
                        AppLoader.hide();
                        Toast.makeText(ctx, "Couldn't create the PDF", Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
            return;
        }
        NovelApi.Chapter chapter = chapterList.get(index);
        NovelApi.chapter(chapter, new NovelApi.Callback<String>() {
            @Override public void ok(String text) {
                titles.add(chapter.title);
                texts.add(text);
                fetchAll(novel, chapterList, index + 1, titles, texts);
            }
            @Override public void error(String message) {
                // A failure stops the chain: no later chapter is requested, no PDF is written and
                // the texts fetched so far are dropped. The toast number is one-based.
                AppLoader.hide();
                Toast.makeText(ctx, "Couldn't download chapter " + (index + 1), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the chapter list again, then the chosen chapter's text, and only then saves progress
     * and shows the reader.
     */
    private void openChapter(NovelApi.Novel novel, int requestedIndex) {
        AppLoader.show(ctx, "Opening chapter…");
        NovelApi.chapters(novel.id, new NovelApi.Callback<List<NovelApi.Chapter>>() {
            @Override public void ok(List<NovelApi.Chapter> chapters) {
                // Out-of-range requests fall back to the first chapter: with five chapters, 7 and
                // -1 both become 0.
                final int index = requestedIndex >= 0 && requestedIndex < chapters.size() ? requestedIndex : 0;
                NovelApi.Chapter chapter = chapters.get(index);
                NovelApi.chapter(chapter, new NovelApi.Callback<String>() {
                    // Progress is saved with the clamped index and the title of the chapter
                    // actually shown.
                    @Override public void ok(String text) { AppLoader.hide(); NovelLibrary.saveProgress(ctx, novel, index, chapter.title); showReader(novel, chapter, text); }
                    @Override public void error(String message) { AppLoader.hide(); Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
                });
            }
            @Override public void error(String message) { AppLoader.hide(); Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
        });
    }

    private void showReader(NovelApi.Novel novel, NovelApi.Chapter chapter, String text) {
        showOnlineReader(novel, chapter, text);
    }

    /**
     * Builds a full-screen reader dialog with a close button, the novel and chapter titles, a
     * chapter switcher, a chapter favorite toggle and the scrolling text.
     */
    private void showOnlineReader(NovelApi.Novel novel, NovelApi.Chapter chapter, String text) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout reader = new LinearLayout(ctx);
        reader.setOrientation(LinearLayout.VERTICAL);
        reader.setBackgroundColor(Ui.BG);
        LinearLayout top = new LinearLayout(ctx);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8));
        TextView close = Ui.text(ctx, "×", 30, Color.WHITE, false);
        top.addView(close, new LinearLayout.LayoutParams(Ui.dp(ctx, 42), Ui.dp(ctx, 42)));
        LinearLayout labels = new LinearLayout(ctx);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(Ui.text(ctx, novel.title, 15, Color.WHITE, true));
        labels.addView(Ui.text(ctx, chapter.title, 12, Ui.MUTED, false));
        top.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView list = Ui.text(ctx, "CHAPTERS", 11, Ui.ACCENT, true);
        list.setGravity(Gravity.CENTER);
        top.addView(list, new LinearLayout.LayoutParams(Ui.dp(ctx, 78), Ui.dp(ctx, 42)));
        reader.addView(top);
        // The label starts from the stored favorite state for this novel id and chapter id.
        TextView saveChapter = Ui.text(ctx, ChapterLibrary.has(ctx, novel.id, String.valueOf(chapter.id)) ? "✓  Chapter favorite" : "＋  Add chapter favorite", 12, Ui.ACCENT, true);
        saveChapter.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        reader.addView(saveChapter);
        ScrollView scroll = new ScrollView(ctx);
        TextView body = Ui.text(ctx, text, 16, Color.WHITE, false);
        body.setTextIsSelectable(true);
        body.setLineSpacing(0, 1.35f);
        body.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), Ui.dp(ctx, 100));
        scroll.addView(body);
        reader.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        close.setOnClickListener(view -> dialog.dismiss());
        saveChapter.setOnClickListener(view -> {
            // The toggle's return value is used as the new state to set the label.
            boolean savedNow = ChapterLibrary.toggle(ctx, novel.id, String.valueOf(chapter.id));
            saveChapter.setText(savedNow ? "✓  Chapter favorite" : "＋  Add chapter favorite");
        });
        list.setOnClickListener(view -> showChapterSwitcher(dialog, novel, chapter));
        dialog.setContentView(reader);
        // The window is stretched to full screen in the show listener, once the dialog is showing.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        });
        dialog.show();
    }

    /**
     * Loads the chapter list and marks the current chapter by id; picking one fetches its text and
     * replaces the reader.
     */
    private void showChapterSwitcher(Dialog reader, NovelApi.Novel novel, NovelApi.Chapter current) {
        AppLoader.show(ctx, "Loading chapters…");
        NovelApi.chapters(novel.id, new NovelApi.Callback<List<NovelApi.Chapter>>() {
            @Override public void ok(List<NovelApi.Chapter> chapters) {
                AppLoader.hide();
                String[] labels = new String[chapters.size()];
                for (int i = 0; i < chapters.size(); i++) labels[i] = chapters.get(i).id.equals(current.id) ? "✓  " + chapters.get(i).title : chapters.get(i).title;
                new AlertDialog.Builder(ctx).setTitle("Chapters").setItems(labels, (dialog, which) -> {
                    NovelApi.Chapter selected = chapters.get(which);
                    AppLoader.show(ctx, "Opening chapter…");
                    NovelApi.chapter(selected, new NovelApi.Callback<String>() {
                        @Override public void ok(String next) {
                            AppLoader.hide();
                            // The old reader is dismissed only after the new text arrives, so a
                            // failed load leaves the current chapter open.
                            reader.dismiss();
                            showOnlineReader(novel, selected, next);
                        }
                        @Override public void error(String message) { AppLoader.hide(); Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
                    });
                }).setNegativeButton("Close", null).show();
            }
            @Override public void error(String message) { AppLoader.hide(); Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Opens the stored PDF read-only and shows one rendered page at a time with previous and next
     * controls and a save-to-phone action. Any failure while setting up the dialog is caught below
     * and shown as a toast.
     */
    public static void showPdfReader(Context context, NovelDownloadStore.Item item) {
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(item.pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer;
            // If the renderer cannot be built, the descriptor is closed before the exception is
            // rethrown to the outer catch.
            try { renderer = new PdfRenderer(descriptor); } catch (Exception e) { descriptor.close(); throw e; }
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout viewer = new LinearLayout(context);
            viewer.setOrientation(LinearLayout.VERTICAL);
            viewer.setBackgroundColor(Ui.BG);
            LinearLayout top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(Ui.dp(context, 10), Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8));
            TextView close = Ui.text(context, "×", 30, Color.WHITE, false);
            top.addView(close, new LinearLayout.LayoutParams(Ui.dp(context, 42), Ui.dp(context, 42)));
            top.addView(Ui.text(context, item.title + "\n" + item.chapterTitle, 14, Color.WHITE, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView savePhone = Ui.text(context, "SAVE TO PHONE", 11, Ui.ACCENT, true);
            savePhone.setGravity(Gravity.CENTER);
            top.addView(savePhone, new LinearLayout.LayoutParams(Ui.dp(context, 112), Ui.dp(context, 42)));
            viewer.addView(top);
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewer.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout controls = new LinearLayout(context);
            controls.setGravity(Gravity.CENTER);
            TextView previous = Ui.text(context, "‹", 32, Color.WHITE, true);
            TextView next = Ui.text(context, "›", 32, Color.WHITE, true);
            TextView counter = Ui.text(context, "", 12, Ui.MUTED, false);
            controls.addView(previous, new LinearLayout.LayoutParams(Ui.dp(context, 60), Ui.dp(context, 48)));
            controls.addView(counter);
            controls.addView(next, new LinearLayout.LayoutParams(Ui.dp(context, 60), Ui.dp(context, 48)));
            viewer.addView(controls);
            // A one-element array holds the page index because the lambdas below must change it
            // and can capture only effectively final locals.
            int[] pageIndex = {0};
            Runnable render = () -> {
                try {
                    PdfRenderer.Page page = renderer.openPage(pageIndex[0]);
                    // The bitmap is twice the page size in each direction and filled white first,
                    // so the page is drawn on a white background.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // Each page is closed right after rendering, as PdfRenderer allows only one
                    // page open at a time and the next click opens another.
                    page.close();
                    imageView.setImageBitmap(bitmap);
                    counter.setText((pageIndex[0] + 1) + " / " + renderer.getPageCount());
                } catch (Exception ignored) {}
            };
            previous.setOnClickListener(view -> { if (pageIndex[0] > 0) { pageIndex[0]--; render.run(); } });
            // Navigation stops at both ends: with three pages, next does nothing at index 2 and
            // previous does nothing at index 0.
            next.setOnClickListener(view -> { if (pageIndex[0] + 1 < renderer.getPageCount()) { pageIndex[0]++; render.run(); } });
            // The renderer and descriptor are closed when the dialog goes, however it is dismissed.
            close.setOnClickListener(view -> dialog.dismiss());
            // Closing is tied to dismissal, so the back key or an outside tap releases the
            // renderer and file as the close button does.
            dialog.setOnDismissListener(d -> { try { renderer.close(); descriptor.close(); } catch (Exception ignored) {} });
            savePhone.setOnClickListener(view -> {
                try {
                    // On success the button reads SAVED; an exception leaves the label unchanged
                    // and shows a toast.
                    NovelDownloadStore.exportToPhone(context, item);
                    savePhone.setText("SAVED");
                } catch (Exception error) { Toast.makeText(context, "Couldn't save PDF", Toast.LENGTH_SHORT).show(); }
            });
            dialog.setContentView(viewer);
            dialog.setOnShowListener(d -> {
                Window window = dialog.getWindow();
                if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The first page is drawn only once the dialog is showing and its window has been
                // stretched.
                render.run();
            });
            dialog.show();
        } catch (Exception error) {
            Toast.makeText(context, "Couldn't open downloaded PDF", Toast.LENGTH_SHORT).show();
        }
    }


	/**
	 * Shows stored chapter text in a full-screen dialog with text size controls and a fullscreen
	 * toggle; it needs no instance, so it works without a NovelView.
	 */
	public static void showOfflineReader(Context context, String title, String chapterTitle, String text) {
		Dialog reader = new Dialog(context);
		reader.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Ui.BG);
		LinearLayout top = new LinearLayout(context);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setPadding(Ui.dp(context, 14), Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10));
		TextView close = Ui.text(context, "×", 30, Color.WHITE, false);
		close.setGravity(Gravity.CENTER);
		top.addView(close, new LinearLayout.LayoutParams(Ui.dp(context, 42), Ui.dp(context, 42)));
		TextView heading = Ui.text(context, title + "\n" + chapterTitle, 14, Color.WHITE, true);
		heading.setMaxLines(2);
		top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView full = Ui.text(context, "FULLSCREEN", 11, Ui.ACCENT, true);
		full.setGravity(Gravity.CENTER);
		top.addView(full, new LinearLayout.LayoutParams(Ui.dp(context, 92), Ui.dp(context, 42)));
		root.addView(top);
		ScrollView scroll = new ScrollView(context);
		TextView body = Ui.text(context, text, 17, Color.WHITE, false);
		body.setTextIsSelectable(true);
		body.setLineSpacing(Ui.dp(context, 5), 1.08f);
		body.setPadding(Ui.dp(context, 24), Ui.dp(context, 18), Ui.dp(context, 24), Ui.dp(context, 50));
		scroll.addView(body);
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout controls = new LinearLayout(context);
		controls.setGravity(Gravity.CENTER);
		TextView smaller = Ui.text(context, "A−", 18, Color.WHITE, true);
		TextView larger = Ui.text(context, "A+", 18, Color.WHITE, true);
		controls.addView(smaller);
		controls.addView(Ui.text(context, "  Text size  ", 12, Ui.MUTED, false));
		controls.addView(larger);
		root.addView(controls);
		// getTextSize returns pixels, so dividing by scaledDensity gives sp before one is
		// subtracted; the size never drops below 13. For example, 34 px at scaledDensity 2 is 17
		// sp and becomes 16 sp.
		smaller.setOnClickListener(view -> body.setTextSize(Math.max(13, body.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity - 1)));
		// Same conversion upward, capped at 28 sp.
		larger.setOnClickListener(view -> body.setTextSize(Math.min(28, body.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity + 1)));
		close.setOnClickListener(view -> reader.dismiss());
		// One-element array so the click lambda can flip the fullscreen state it captures.
		final boolean[] isFullscreen = {false};
		full.setOnClickListener(view -> {
			// The state flips before the window check, so when no window is available the stored
			// state changes while the screen does not.
			isFullscreen[0] = !isFullscreen[0];
			Window window = reader.getWindow();
			if (window == null) return;
			// Entering fullscreen sets the window flag and immersive sticky system UI, then hides
			// the top bar and the text size row; the other branch clears the flag and shows both
			// again.
			if (isFullscreen[0]) {
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
				top.setVisibility(View.GONE);
				controls.setVisibility(View.GONE);
				full.setText("EXIT");
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				top.setVisibility(View.VISIBLE);
				controls.setVisibility(View.VISIBLE);
				full.setText("FULLSCREEN");
			}
		});
		reader.setContentView(root);
		// The window is stretched to full screen in the show listener, once the dialog is showing.
		reader.setOnShowListener(dialog -> {
			Window window = reader.getWindow();
			if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		});
		reader.show();
	}



}
