/*
 * The title page: backdrop, title, meta, genres, description and credits, then Play/Resume,
 * Trailer, the dubs, My List and Download; a series adds the episode browser. Cast and related
 * titles close the page. Extras: id (required), title and cover, shown before the detail loads.
 */
package com.ixrelio.vistaflix;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the episode browser's host: the browser calls back play, download, downloadMany,
 * subjectId and onSelectionChanged, and each of these works on this activity's current id and
 * path, which a dub switch can change.
 */
public class DetailActivity extends AppCompatActivity implements EpisodeBrowser.Host {

    /**
     * id is the subject on screen and changes when another dub is picked; path comes from the
     * fetched detail or the dub; title and cover start from the intent extras and are replaced
     * only by non-empty values from the detail.
     */
    private String id = "", path = "", title = "", cover = "";
    /**
     * Null until a fetch succeeds, and set back to null by load, so every reader must check it
     * first.
     */
    private MovieBox.Detail detail;
    /**
     * Holds every request started here (the detail fetch and each stream resolve), so cancelAll
     * can cancel them together on a new fetch and on destroy.
     */
    private final List<MovieBox.Handle> handles = new ArrayList<>();

    private ImageView backdrop;
    private TextView titleView, meta, genres, description, credits, comingSoon, message;
    private View loading, castSection, relatedSection;
    private LinearLayout actions, dubsRow;
    private Button play, trailer, myList, download;
    private EpisodeBrowser episodes;
    private Cards.CastAdapter castAdapter;
    private Cards.PosterAdapter relatedAdapter;

    @Override protected void onCreate(Bundle b) {
        // The theme is applied before super.onCreate, because the platform takes the theme when
        // the activity's window and views are first set up.
        AppSettings.applyTheme(this);
        super.onCreate(b);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        // The views must exist before load runs, since load writes the extras straight into them.
        buildUi();
        load(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new extras; load then resets the page
        // for the new id.
        setIntent(intent);
        load(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Progress may have changed in the player.
        if (detail != null && detail.series) episodes.refresh();
        // Resume progress and My List membership may have changed while the page was hidden, so
        // the labels are read again.
        refreshButtons();
    }

    @Override protected void onDestroy() {
        // Outstanding requests are cancelled before the activity is torn down.
        cancelAll();
        super.onDestroy();
    }

    /**
     * Keeps the string fields non-null, so the isEmpty checks below never need a null test.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    private int dp(int v) { return Ui.dp(this, v); }

    private void cancelAll() {
        // The list is cleared after cancelling, so each handle is cancelled once and only new
        // requests remain tracked.
        for (MovieBox.Handle h : handles) h.cancel();
        handles.clear();
    }

    // ---------------------------------------------------------------- layout

    private void buildUi() {
        // Builds the page in code: a scroll view over one vertical column, a 260dp hero with
        // backdrop, gradient fade and round back button, then a padded body; the fields assigned
        // here are the only references the other methods use.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout hero = new FrameLayout(this);
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setBackgroundColor(Ui.CARD);
        hero.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The fade is added after the backdrop, so the FrameLayout draws it on top of the picture.
        View fade = new View(this);
        fade.setBackground(Ui.fade());
        hero.addView(fade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView backIcon = new ImageView(this);
        backIcon.setImageResource(R.drawable.ic_back);
        backIcon.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout back = Ui.circle(this, backIcon);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dp(44), dp(44));
        // The back button sits 14dp in from the left and 30dp down from the top of the hero.
        backLp.setMargins(dp(14), dp(30), 0, 0);
        hero.addView(back, backLp);
        root.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), 0, dp(16), dp(32));
        root.addView(body);

        titleView = Ui.text(this, "", 26, Ui.TEXT, true);
        body.addView(titleView);
        meta = Ui.text(this, "", 13, Ui.MUTED, false);
        meta.setPadding(0, dp(6), 0, 0);
        body.addView(meta);
        genres = Ui.label(this, "");
        genres.setPadding(0, dp(6), 0, 0);
        body.addView(genres);
        comingSoon = Cards.tag(this, "Coming soon", Ui.ACCENT);
        comingSoon.setVisibility(View.GONE);
        LinearLayout.LayoutParams soonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        soonLp.topMargin = dp(10);
        body.addView(comingSoon, soonLp);

        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        play = Ui.whiteButton(this, "▶  Play");
        play.setOnClickListener(v -> {
            // A series plays the season and episode picked in the browser; a movie passes 0 and 0,
            // the same pair that refreshButtons uses for the progress key.
            boolean series = detail != null && detail.series;
            play(series ? episodes.season() : 0, series ? episodes.episode() : 0);
        });
        trailer = Ui.glassButton(this, "Trailer");
        trailer.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("url", detail.trailerUrl).putExtra("title", title + " · Trailer")));
        myList = Ui.glassButton(this, "+  My List");
        myList.setOnClickListener(v -> toggleMyList());
        download = Ui.glassButton(this, "⬇  Download");
        download.setOnClickListener(v -> download(detail.series ? episodes.season() : 0, detail.series ? episodes.episode() : 0));
        // Every action button gets an 8dp right margin; the row sits in a horizontal scroll view
        // so four buttons can run past a narrow screen.
        for (Button button : new Button[]{play, trailer, myList, download}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            actions.addView(button, lp);
        }
        HorizontalScrollView actionScroll = new HorizontalScrollView(this);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.addView(actions);
        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLp.topMargin = dp(14);
        body.addView(actionScroll, actionLp);

        dubsRow = new LinearLayout(this);
        dubsRow.setOrientation(LinearLayout.HORIZONTAL);
        dubsRow.setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView dubScroll = new HorizontalScrollView(this);
        dubScroll.setHorizontalScrollBarEnabled(false);
        dubScroll.addView(dubsRow);
        LinearLayout.LayoutParams dubLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dubLp.topMargin = dp(12);
        body.addView(dubScroll, dubLp);

        description = Ui.text(this, "", 14, Ui.TEXT, false);
        description.setLineSpacing(0, 1.25f);
        description.setPadding(0, dp(14), 0, 0);
        body.addView(description);
        credits = Ui.text(this, "", 13, Ui.MUTED, false);
        credits.setLineSpacing(0, 1.25f);
        credits.setPadding(0, dp(10), 0, 0);
        body.addView(credits);

        loading = Ui.loadingRow(this, "Loading details…", 28);
        loading.setPadding(0, dp(16), 0, 0);
        body.addView(loading);
        message = Ui.text(this, "", 14, Ui.MUTED, false);
        message.setPadding(0, dp(16), 0, 0);
        // The error message also works as the retry control: tapping it fetches the current id
        // again.
        message.setOnClickListener(v -> fetch());
        body.addView(message);

        episodes = new EpisodeBrowser(this, this);
        // Hidden until a series detail is bound.
        episodes.view().setVisibility(View.GONE);
        body.addView(episodes.view());

        // A cast tap opens that person's page.
        castAdapter = new Cards.CastAdapter(cast -> ActorActivity.open(this, cast));
        castSection = row(body, "Cast", castAdapter);
        // A related title opens a new detail page with its id, title and cover, so that page shows
        // the title and picture before its own detail arrives.
        relatedAdapter = new Cards.PosterAdapter(dp(110), false, t -> startActivity(
                new Intent(this, DetailActivity.class).putExtra("id", t.id)
                        .putExtra("title", t.title).putExtra("cover", t.cover)));
        relatedSection = row(body, "More like this", relatedAdapter);

        sv.addView(root);
        setContentView(sv);
    }

    /** A headed horizontal carousel, hidden until it has items. */
    private View row(LinearLayout parent, String heading, RecyclerView.Adapter<?> adapter) {
        // Builds one headed section; it starts hidden and bind shows it only when its list has
        // items.
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(0, dp(22), 0, 0);
        section.addView(Ui.text(this, heading, 18, Ui.TEXT, true));
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Nested scrolling is turned off so vertical drags go to the outer ScrollView.
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        section.addView(rv, lp);
        section.setVisibility(View.GONE);
        parent.addView(section);
        return section;
    }

    // ---------------------------------------------------------------- loading

    private void load(Intent intent) {
        // A missing or empty id closes the page, as nothing can be fetched without it.
        id = nz(intent.getStringExtra("id"));
        if (id.isEmpty()) { finish(); return; }
        // path belongs to the previous title, so it is cleared until the new detail supplies one.
        path = "";
        title = nz(intent.getStringExtra("title"));
        cover = nz(intent.getStringExtra("cover"));
        detail = null;
        titleView.setText(title);
        Img.load(backdrop, cover);
        // Every text view is cleared and hidden, so nothing from the previous title shows while
        // the new one loads.
        for (TextView t : new TextView[]{meta, genres, description, credits}) { t.setText(""); t.setVisibility(View.GONE); }
        comingSoon.setVisibility(View.GONE);
        dubsRow.removeAllViews();
        episodes.view().setVisibility(View.GONE);
        castSection.setVisibility(View.GONE);
        relatedSection.setVisibility(View.GONE);
        fetch();
    }

    private void fetch() {
        // Earlier requests are cancelled first, so after a retry or a dub switch only the latest
        // fetch is tracked.
        cancelAll();
        actions.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        handles.add(MovieBox.detail(id, new MovieBox.Callback<MovieBox.Detail>() {
            @Override public void onSuccess(MovieBox.Detail d) { loading.setVisibility(View.GONE); bind(d); }
            @Override public void onError(String error) {
                loading.setVisibility(View.GONE);
                // The error text gets a retry hint, because the message view fetches again when
                // tapped.
                message.setText(error + "\n\nTap to retry");
                message.setVisibility(View.VISIBLE);
            }
        }));
    }

    private void bind(MovieBox.Detail d) {
        detail = d;
        // Only non-empty values replace what the extras supplied, so a detail that lacks a title,
        // path or cover keeps the earlier ones.
        if (!d.title.isEmpty()) title = d.title;
        if (!d.detailPath.isEmpty()) path = d.detailPath;
        if (!d.cover.isEmpty()) cover = d.cover;
        titleView.setText(title);
        // Without a backdrop the cover is shown instead.
        Img.load(backdrop, d.backdrop.isEmpty() ? cover : d.backdrop);

        // The meta line joins the parts that are present, e.g. rating 7.8, year 2021, a movie and
        // duration "6120" give "★ 7.8  ·  2021  ·  Movie  ·  1h 42m"; the rating appears only if
        // Cards.hasRating accepts it.
        List<String> parts = new ArrayList<>();
        if (Cards.hasRating(d.rating)) parts.add("★ " + d.rating);
        if (!d.year.isEmpty()) parts.add(d.year);
        parts.add(d.series ? "Series" : "Movie");
        if (!d.country.isEmpty()) parts.add(d.country);
        String length = duration(d.duration);
        if (!length.isEmpty()) parts.add(length);
        if (!d.contentRating.isEmpty()) parts.add(d.contentRating);
        show(meta, String.join("  ·  ", parts));
        show(genres, String.join("  /  ", d.genres).toUpperCase());
        show(description, d.description);
        // Writers go on a new line only when a Director line comes before them.
        StringBuilder people = new StringBuilder();
        if (!d.directors.isEmpty()) people.append("Director: ").append(String.join(", ", d.directors));
        if (!d.writers.isEmpty()) people.append(people.length() > 0 ? "\n" : "").append("Writers: ").append(String.join(", ", d.writers));
        show(credits, people.toString());
        // Without a resource the "Coming soon" tag shows and Play and Download are hidden; Trailer
        // shows only when there is a trailer URL.
        comingSoon.setVisibility(d.hasResource ? View.GONE : View.VISIBLE);

        actions.setVisibility(View.VISIBLE);
        play.setVisibility(d.hasResource ? View.VISIBLE : View.GONE);
        download.setVisibility(d.hasResource ? View.VISIBLE : View.GONE);
        trailer.setVisibility(d.trailerUrl.isEmpty() ? View.GONE : View.VISIBLE);
        bindDubs(d);

        episodes.view().setVisibility(d.series ? View.VISIBLE : View.GONE);
        // Only a series passes its detail to the episode browser.
        if (d.series) episodes.setDetail(d, cover);
        castAdapter.setItems(d.cast);
        castSection.setVisibility(d.cast.isEmpty() ? View.GONE : View.VISIBLE);
        relatedAdapter.setItems(d.related);
        relatedSection.setVisibility(d.related.isEmpty() ? View.GONE : View.VISIBLE);
        // The labels are set here as well as in onResume, because before this point detail was
        // null and refreshButtons did nothing.
        refreshButtons();
    }

    private static void show(TextView view, String text) {
        // Empty text hides the view, so missing fields take up no space.
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Seconds (over 600) or minutes as "1h 42m"; zero or less as ""; anything else as given. */
    private static String duration(String raw) {
        // Values above 600 count as seconds: "6120" becomes 102 minutes, "1h 42m"; "102" stays
        // minutes, also "1h 42m"; "600" counts as minutes, "10h 0m"; "45" gives "45m"; "95.7" is
        // cut to 95; "0" gives ""; text that is not a number, such as "1h 30m", comes back
        // unchanged.
        try {
            long m = (long) Double.parseDouble(raw);
            if (m > 600) m /= 60;
            if (m <= 0) return "";
            return m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
        } catch (NumberFormatException e) { return raw; }
    }

    private void bindDubs(MovieBox.Detail d) {
        // The row is cleared first, since bind runs again after each dub switch.
        dubsRow.removeAllViews();
        if (d.dubs.isEmpty()) return;
        dubsRow.addView(Ui.label(this, "AUDIO  "));
        for (MovieBox.Dub dub : d.dubs) {
            // The dub whose subject id matches the current id is drawn as selected and gets no
            // click listener.
            boolean current = dub.subjectId.equals(id);
            Button b = Ui.compactButton(this, dub.name.isEmpty() ? dub.code : dub.name, current);
            // Another dub switches id and path and fetches again without going through load, so
            // the page keeps showing its current content until the new detail is bound.
            if (!current) b.setOnClickListener(v -> {
                id = dub.subjectId;
                path = dub.detailPath;
                fetch();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(6);
            dubsRow.addView(b, lp);
        }
    }

    private void refreshButtons() {
        // Nothing to label until a detail is bound.
        if (detail == null) return;
        boolean series = detail.series;
        int se = series ? episodes.season() : 0, ep = series ? episodes.episode() : 0;
        // Progress is keyed by id, season and episode (0 and 0 for a movie); any saved position
        // above zero turns Play into Resume.
        boolean resume = WatchProgress.resumeMs(this, WatchProgress.key(id, se, ep)) > 0;
        // A series adds the selection, e.g. season 2, episode 5 with progress gives "▶  Resume S2
        // E5".
        play.setText((resume ? "▶  Resume" : "▶  Play") + (series ? " S" + se + " E" + ep : ""));
        myList.setText(Library.has(this, id) ? "✓  My List" : "+  My List");
    }

    // ---------------------------------------------------------------- actions

    private void toggleMyList() {
        // Builds the entry from the current fields; the detail-derived fields are filled only once
        // a detail is loaded, with genres joined by commas.
        Title t = new Title();
        t.id = id; t.title = title; t.cover = cover; t.detailPath = path;
        if (detail != null) {
            t.year = detail.year; t.rating = detail.rating; t.country = detail.country;
            t.genre = String.join(",", detail.genres); t.description = detail.description;
            t.isSeries = detail.series; t.hasResource = detail.hasResource;
        }
        // Library.toggle reports true when the title was added and false when it was removed.
        boolean added = Library.toggle(this, t);
        Toast.makeText(this, added ? "Added to My List" : "Removed from My List", Toast.LENGTH_SHORT).show();
        refreshButtons();
    }

    @Override public void play(int se, int ep) {
        // Also reached from the episode browser through the host interface; a movie passes season
        // and episode 0.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("id", id).putExtra("path", path)
                .putExtra("title", title).putExtra("se", se).putExtra("ep", ep));
    }

    /**
     * Receives the whole result, for its subtitles, along with the streams that passed the filter.
     */
    private interface OnStreams { void on(MovieBox.PlayResult result, List<Stream> progressive); }

    /** Resolves an episode's streams and keeps the ones that save as one file. */
    private void resolve(int se, int ep, OnStreams then) {
        // Adaptive streams are dropped; if none remain the user is told, e.g. "No downloadable
        // file for S1 E3." (no suffix for a movie), and the callback never runs.
        handles.add(MovieBox.play(id, path, se, ep, new MovieBox.Callback<MovieBox.PlayResult>() {
            @Override public void onSuccess(MovieBox.PlayResult result) {
                List<Stream> progressive = new ArrayList<>();
                for (Stream s : result.streams) if (!s.isAdaptive()) progressive.add(s);
                if (progressive.isEmpty()) toast("No downloadable file" + (se > 0 ? " for S" + se + " E" + ep : "") + ".");
                else then.on(result, progressive);
            }
            @Override public void onError(String error) { toast(error); }
        }));
    }

    /** Asks for a quality among the streams, by label and size. */
    private void chooseQuality(List<Stream> streams, OnStream then) {
        // Each label is the stream label plus its formatted size when the size is known; labels
        // keep the list order, so the dialog's index picks the same stream.
        String[] labels = new String[streams.size()];
        for (int i = 0; i < labels.length; i++) {
            Stream s = streams.get(i);
            labels[i] = s.label + (s.size > 0 ? "  ·  " + Downloads.fmtBytes(s.size) : "");
        }
        new AlertDialog.Builder(this).setTitle("Download quality")
                .setItems(labels, (dialog, which) -> then.on(streams.get(which)))
                .setNegativeButton("Cancel", null).show();
    }

    private interface OnStream { void on(Stream stream); }

    @Override public String subjectId() { return id; }

    @Override public void download(int season, int episode) {
        // Resolve, then ask for a quality, then enqueue the chosen stream with the resolved
        // subtitles.
        resolve(season, episode, (result, streams) -> chooseQuality(streams, s -> enqueue(s, season, episode, result.subs)));
    }

    @Override public void downloadMany(int season, List<Integer> numbers) {
        // One quality for all, chosen from the first episode; each episode resolves its own file.
        resolve(season, numbers.get(0), (first, streams) -> chooseQuality(streams, chosen -> {
            enqueue(chosen, season, numbers.get(0), first.subs);
            for (int i = 1; i < numbers.size(); i++) {
                int ep = numbers.get(i);
                resolve(season, ep, (result, list) -> {
                    // Each later episode takes the stream with the same label, else the last in
                    // its list, e.g. chosen "1080P" with [480P, 720P] takes 720P; an episode with
                    // no downloadable file only gets a toast.
                    Stream pick = list.get(list.size() - 1);
                    for (Stream s : list) if (s.label.equals(chosen.label)) { pick = s; break; }
                    enqueue(pick, season, ep, result.subs);
                });
            }
        }));
    }

    /**
     * A new selection in the browser changes the Play label and the progress it checks.
     */
    @Override public void onSelectionChanged() { refreshButtons(); }

    private void enqueue(Stream s, int se, int ep, List<Stream.Sub> subs) {
        // A download is matched by id, season, episode and quality label: a finished one is left
        // alone, any other state is started again.
        DownloadItem existing = Downloads.find(this, id, se, ep, s.label);
        if (existing != null) {
            if (existing.status == DownloadItem.COMPLETED) { toast("Already downloaded."); return; }
            Downloads.start(this, existing.id);
            toast("Already in Downloads.");
            return;
        }
        // Series files are named like "Title S1 E2"; a movie keeps its bare title.
        String name = se > 0 ? title + " S" + se + " E" + ep : title;
        DownloadItem item = Downloads.create(this, id, path, name, cover, s, se, ep, subs);
        if (detail != null && !detail.dubs.isEmpty()) {
            // Every language version of one episode shares a group, so offline play can switch audio.
            MovieBox.Dub root = detail.dubs.get(0);
            for (MovieBox.Dub dub : detail.dubs) {
                if (dub.original) root = dub;
                if (dub.subjectId.equals(id)) item.audioLabel = dub.name.isEmpty() ? dub.code : dub.name;
            }
            item.audioGroup = root.subjectId + "|" + se + "|" + ep;
        }
        // The item is stored first, then started by its id.
        DownloadStore.add(this, item);
        Downloads.start(this, item.id);
        toast("Downloading " + s.label + ": " + name);
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
}
