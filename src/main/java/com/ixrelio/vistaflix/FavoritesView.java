/*
 * Shows the saved movies and series, music tracks and novels as one scrolling list of tappable
 * rows. The list can be narrowed by a category tab and by a search text. The constructor builds a
 * tab row, a search field and an empty scrolling column; nothing is listed until start() or a tab
 * tap or text edit calls refresh(). The int field tab and the field query hold the current filter.
 * selectTab and the text listener write them, and refresh() reads them to clear and refill the
 * column. Each row's click listener passes its own object to the matching Host callback.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The "Favorites" tab: movies/series from {@link Library}, tracks from {@link MusicLibrary} and
 * novels from {@link NovelLibrary} in one searchable list grouped by kind. Tapping a row hands the
 * item to the {@link Host}.
 */
public final class FavoritesView {

    /** Callbacks for opening a saved item. */
    public interface Host {
        /**
         * Called from a row's click listener with the same object that row was built from.
         */
        void openMovie(Title t);
        void openNovel(NovelApi.Novel n);
        void playMusic(MusicApi.Track t);
    }

    private final Context ctx;
    private final Host host;
    /**
     * The outer view that view() returns; it stacks the tab row, the search field and the
     * scroller.
     */
    private final LinearLayout root;
    /**
     * The column inside the scroller that refresh() empties and refills each time it runs.
     */
    private final LinearLayout content;
    /** 0 All, 1 Movies (incl. series), 2 Music, 3 Novels. */
    private int tab = 0;
    /**
     * Already trimmed and lowercased when stored, so matches() only lowercases the fields. An
     * empty value means no filter.
     */
    private String query = "";

    public FavoritesView(Context context, Host host) {
        this.ctx = context;
        this.host = host;
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);

        // Category tabs.
        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        String[] names = {"All", "Movies", "Music", "Novels"};
        // Within this loop, tab names the local TextView and not the int field. Only selectTab
        // changes the field.
        for (int index = 0; index < names.length; index++) {
            // A final copy of index, because the click lambda below needs an effectively final
            // value.
            final int t = index;
            TextView tab = Ui.text(ctx, names[index], 13, Ui.MUTED, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
            // The selection is stored before refresh() runs, so the rebuild reads the new
            // category.
            tab.setOnClickListener(v -> { selectTab(tabs, t); refresh(); });
            // Zero width with weight 1 makes the four labels share the row width equally.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        // This runs only after all four children are added, because selectTab walks every child of
        // the tabs row to recolour it.
        selectTab(tabs, 0);

        // Search across the favourites of the selected category.
        final EditText search = new EditText(ctx);
        search.setSingleLine(true);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(Ui.MUTED);
        search.setHint("Search favourites");
        search.setTextSize(14);
        search.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 12)));
        search.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 9), Ui.dp(ctx, 14), Ui.dp(ctx, 9));
        LinearLayout.LayoutParams searchParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.setMargins(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        root.addView(search, searchParams);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Normalises the text once per edit, so "  Dune " becomes "dune". Every keystroke
                // then rebuilds the whole list.
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                refresh();
            }
        });

        ScrollView scroll = new ScrollView(ctx);
        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // Adds 120dp of scrollable space below the last row.
        content.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 120));
        scroll.addView(content);
        // Zero height with weight 1 gives the scroller all the height left after the tabs and the
        // search field.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public View view() { return root; }

    /**
     * Fills the list for the first time; the constructor leaves content empty.
     */
    public void start() { refresh(); }

    /**
     * Stores the chosen index in the field, then recolours every child of the row. The selected
     * label gets ACCENT behind BG text; the others get CARD behind MUTED text. Every child is cast
     * to TextView, so the row must hold only those labels.
     */
    private void selectTab(LinearLayout tabs, int selected) {
        tab = selected;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            boolean on = i == selected;
            tab.setBackground(Ui.rounded(on ? Ui.ACCENT : Ui.CARD, Ui.dp(ctx, 10)));
            tab.setTextColor(on ? Ui.BG : Ui.MUTED);
        }
    }

    // ---- query matching ----------------------------------------------------

    private boolean matches(String... fields) {
        // Case-insensitive substring test over the given fields; null fields are skipped. For
        // example, query "20" matches a year "2021" and also a title "2046".
        if (query.isEmpty()) return true;
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    /**
     * Runs up to three sections: movies for tabs 0 and 1, music for 0 and 2, novels for 0 and 3.
     * Each section reads its library again, so changes to a library show on the next call. A first
     * pass over the items decides whether the section has any match. A second pass adds the
     * matching rows. Section headers appear only on the All tab. The local any records whether at
     * least one row was added.
     */
    public void refresh() {
        content.removeAllViews();
        boolean any = false;

        // Movies & series.
        if (tab == 0 || tab == 1) {
            List<Title> movies = Library.all(ctx);
            boolean hasMovie = false;
            for (Title t : movies) {
                if (matches(t.title, t.description, t.year, t.genre)) { hasMovie = true; }
            }
            if (hasMovie) {
                if (tab == 0) addHeader("Movies");
                for (Title t : movies) {
                    if (!matches(t.title, t.description, t.year, t.genre)) continue;
                    addMovie(t);
                    any = true;
                }
            }
        }

        // Music.
        if (tab == 0 || tab == 2) {
            List<MusicApi.Track> tracks = MusicLibrary.all(ctx);
            boolean hasTrack = false;
            for (MusicApi.Track t : tracks) {
                if (matches(t.title, t.artist, t.genre)) { hasTrack = true; }
            }
            if (hasTrack) {
                if (tab == 0) addHeader("Music");
                for (MusicApi.Track t : tracks) {
                    if (!matches(t.title, t.artist, t.genre)) continue;
                    addMusic(t);
                    any = true;
                }
            }
        }

        // Novels.
        if (tab == 0 || tab == 3) {
            List<NovelApi.Novel> novels = NovelLibrary.saved(ctx);
            boolean hasNovel = false;
            for (NovelApi.Novel n : novels) {
                if (matches(n.title, n.author)) { hasNovel = true; }
            }
            if (hasNovel) {
                if (tab == 0) addHeader("Novels");
                for (NovelApi.Novel n : novels) {
                    if (!matches(n.title, n.author)) continue;
                    addNovel(n);
                    any = true;
                }
            }
        }

        // With an empty query, tab 0 gives "No favorites yet." and other tabs give the category
        // message. Any non-empty query that found nothing gives the search message.
        if (!any) {
            empty(query.isEmpty() ? (tab == 0 ? "No favorites yet." : "No favorites in this category yet.")
                    : "No favourites match your search.");
        }
    }

    /**
     * Bold white section title, added only when tab is 0.
     */
    private void addHeader(String title) {
        TextView header = Ui.text(ctx, title, 17, Color.WHITE, true);
        header.setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 8));
        content.addView(header);
    }

    /**
     * Muted message with 30dp padding above and below, shown in place of rows.
     */
    private void empty(String message) {
        TextView emptyView = Ui.text(ctx, message, 14, Ui.MUTED, false);
        emptyView.setPadding(0, Ui.dp(ctx, 30), 0, Ui.dp(ctx, 30));
        content.addView(emptyView);
    }

    // ---- movie / music / novel rows ----------------------------------------

    private void addMovie(Title title) {
        // Every movie or series row gets the same fixed subtitle.
        LinearLayout row = row(title.cover, title.title, "Movie / series");
        row.setOnClickListener(v -> host.openMovie(title));
        content.addView(row);
    }

    private void addMusic(MusicApi.Track track) {
        // Uses the artist as the subtitle, or "Music" when it is empty. artist must be non-null
        // here, because isEmpty() is called on it without the null check that matches() has.
        LinearLayout row = row(track.cover, track.title,
                track.artist.isEmpty() ? "Music" : track.artist);
        row.setOnClickListener(v -> host.playMusic(track));
        content.addView(row);
    }

    private void addNovel(NovelApi.Novel novel) {
        // Uses the author as the subtitle, or "Novel" when it is empty. author must be non-null
        // for the same reason.
        LinearLayout row = row(novel.cover, novel.title,
                novel.author.isEmpty() ? "Novel" : novel.author);
        row.setOnClickListener(v -> host.openNovel(novel));
        content.addView(row);
    }

    /**
     * Builds a horizontal card with a 60x78dp cropped poster, then a text column with weight 1
     * that fills the remaining width. The caller attaches the click listener and adds the card to
     * content.
     */
    private LinearLayout row(String imageUrl, String title, String subtitle) {
        LinearLayout line = new LinearLayout(ctx);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 7), Ui.dp(ctx, 6), Ui.dp(ctx, 7));
        line.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 12)));

        ImageView poster = new ImageView(ctx);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Img.load(poster, imageUrl);
        line.addView(poster, new LinearLayout.LayoutParams(Ui.dp(ctx, 60), Ui.dp(ctx, 78)));

        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
        text.addView(Ui.text(ctx, title, 15, Color.WHITE, true));
        text.addView(Ui.text(ctx, subtitle, 13, Ui.MUTED, false));
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return line;
    }
}
