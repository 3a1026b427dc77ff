/*
 * Shows a person's profile screen built entirely in code: portrait, name, role, birth line,
 * collapsible bio, a paged three-column filmography grid and a horizontal row of related people.
 * The static open method packs a cast entry into intent extras, and onCreate renders those extras
 * at once. When a staff id is present, it then starts three MovieBox requests whose callbacks fill
 * still-empty fields, append deduplicated titles and reveal the related row. Filmography paging
 * runs in rounds: loadFilms resets the round counters and fetchFilmPage chains page requests until
 * enough new titles arrive. Every request handle is kept so onDestroy can cancel it.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class ActorActivity extends AppCompatActivity {
    /**
     * Extra keys shared by open, which writes them, and onCreate, which reads them back; renaming
     * one side alone leaves that field blank on the screen.
     */
    public static final String EX_STAFF_ID = "staffId";
    public static final String EX_PATH = "path";
    public static final String EX_NAME = "name";
    public static final String EX_AVATAR = "avatar";
    public static final String EX_ROLE = "role";
    public static final String EX_BIO = "bio";
    public static final String EX_BORN = "born";
    public static final String EX_COUNT = "count";

    /**
     * Empty rather than null so isEmpty checks work; an empty staff id suppresses every network
     * request, while an empty detail path skips only the profile request.
     */
    private String staffId = "";
    private String detailPath = "";
    private ImageView avatar;
    private TextView nameView;
    private TextView roleView;
    private TextView bornView;
    private TextView countView;
    private TextView bioView;
    /**
     * Toggled by tapping the bio; false keeps it clamped to five lines.
     */
    private boolean bioExpanded;
    private LinearLayout filmSection;
    private TextView filmCount;
    private ProgressBar filmProgress;
    private Button loadMore;
    private Cards.PosterAdapter filmAdapter;
    /**
     * Titles shown in the grid, in arrival order; filmIds and filmKeys reject a title whose id or
     * normalized name-and-year was already seen, so the same name and year under a different id is
     * shown once.
     */
    private final List<Title> films = new ArrayList<>();
    private final Set<String> filmIds = new HashSet<>();
    private final Set<String> filmKeys = new HashSet<>();
    /**
     * Next page to request, starting at 1; it advances only after a successful page, so a retry
     * after an error asks for the same page again.
     */
    private int page = 1;
    /**
     * Per-round counters reset by loadFilms and checked after each page to decide whether to chain
     * another request.
     */
    private int pagesThisRound;
    private int addedThisRound;
    /**
     * Set while a page request is in flight, so a second call from the button is ignored instead
     * of requesting the same page twice.
     */
    private boolean loadingFilms;
    private boolean hasMore;
    private Cards.CastAdapter relatedAdapter;
    private LinearLayout relatedSection;
    /**
     * Every request started here, cancelled together in onDestroy; the list is never pruned, so
     * finished requests stay in it.
     */
    private final List<MovieBox.Handle> handles = new ArrayList<>();
    /**
     * Kept so the page callback can ask the grid to lay out again after new items arrive.
     */
    private RecyclerView filmRvRef;

    /**
     * Starts this screen for a cast entry, copying each of its fields into extras under the EX_
     * keys.
     */
    public static void open(Context context, MovieBox.Cast actor) {
        Intent intent = new Intent(context, ActorActivity.class);
        intent.putExtra(EX_STAFF_ID, actor.staffId);
        intent.putExtra(EX_PATH, actor.detailPath);
        intent.putExtra(EX_NAME, actor.name);
        intent.putExtra(EX_AVATAR, actor.avatar);
        intent.putExtra(EX_ROLE, actor.role);
        intent.putExtra(EX_BIO, actor.description);
        intent.putExtra(EX_BORN, actor.born);
        intent.putExtra(EX_COUNT, actor.subjectNum);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        Intent incoming = getIntent();
        staffId = nz(incoming.getStringExtra(EX_STAFF_ID));
        detailPath = nz(incoming.getStringExtra(EX_PATH));
        buildUi();

        // Show what the intent carries; the profile request fills gaps later.
        nameView.setText(nz(incoming.getStringExtra(EX_NAME)));
        // Role is upper-cased with the default locale and hidden when empty so the header leaves
        // no blank gap.
        roleView.setText(nz(incoming.getStringExtra(EX_ROLE)).toUpperCase());
        roleView.setVisibility(roleView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        setBorn(nz(incoming.getStringExtra(EX_BORN)));
        setBio(nz(incoming.getStringExtra(EX_BIO)));
        int count = incoming.getIntExtra(EX_COUNT, 0);
        // A missing extra or a count of 0 leaves the label empty; a later page response with a
        // positive total overwrites it.
        if (count > 0) countView.setText(count + " TITLES");
        Img.load(avatar, nz(incoming.getStringExtra(EX_AVATAR)));

        // Without a staff id there is nothing to query, so the filmography is hidden and the
        // related section stays hidden as built.
        if (staffId.isEmpty()) {
            filmSection.setVisibility(View.GONE);
            return;
        }
        loadProfile(); // fills bio, born, name and portrait where still empty
        loadFilms();
        loadRelated();
    }

    /**
     * Turns a missing extra or value into an empty string so callers can test isEmpty without null
     * checks.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /**
     * Builds the view tree and stores the views later callbacks update; it must run before
     * onCreate touches any of those fields.
     */
    private void buildUi() {
        NestedScrollView scroll = new NestedScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 36), Ui.dp(this, 16), Ui.dp(this, 40));
        scroll.addView(content);
        setContentView(scroll);

        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setContentDescription("Back");
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setBackground(Ui.rounded(0x33FFFFFF, Ui.dp(this, 22)));
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
        content.addView(back, backParams);

        // Editorial header: portrait poster on the left, name column beside it.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(0, Ui.dp(this, 20), 0, 0);

        FrameLayout portrait = new FrameLayout(this);
        portrait.setBackground(Ui.rounded(Ui.CARD, Ui.dp(this, 16)));
        portrait.setClipToOutline(true);
        avatar = new ImageView(this);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.addView(portrait, new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 160)));

        LinearLayout identity = new LinearLayout(this);
        identity.setOrientation(LinearLayout.VERTICAL);
        identity.setGravity(Gravity.BOTTOM);
        identity.setPadding(Ui.dp(this, 16), 0, 0, 0);
        roleView = Ui.label(this, "");
        identity.addView(roleView);
        nameView = Ui.text(this, "", 26, Color.WHITE, true);
        nameView.setPadding(0, Ui.dp(this, 4), 0, 0);
        identity.addView(nameView);
        bornView = Ui.text(this, "", 13, Ui.MUTED, false);
        bornView.setPadding(0, Ui.dp(this, 8), 0, 0);
        identity.addView(bornView);
        countView = Ui.label(this, "");
        countView.setPadding(0, Ui.dp(this, 8), 0, 0);
        identity.addView(countView);
        header.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        content.addView(header);

        bioView = Ui.text(this, "", 13.5f, 0xFFD4D4D8, false);
        bioView.setLineSpacing(0, 1.2f);
        bioView.setMaxLines(5);
        bioView.setEllipsize(TextUtils.TruncateAt.END);
        bioView.setPadding(0, Ui.dp(this, 18), 0, 0);
        // Tapping the bio switches between five lines with an ellipsis and no line limit.
        bioView.setOnClickListener(v -> {
            bioExpanded = !bioExpanded;
            bioView.setMaxLines(bioExpanded ? Integer.MAX_VALUE : 5);
        });
        content.addView(bioView);

        filmSection = new LinearLayout(this);
        filmSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.BOTTOM);
        heading.setPadding(0, Ui.dp(this, 28), 0, Ui.dp(this, 10));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(Ui.label(this, "—  Known for"));
        labels.addView(Ui.text(this, "Filmography", 22, Color.WHITE, true));
        heading.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filmCount = Ui.label(this, "");
        heading.addView(filmCount);
        filmSection.addView(heading);

        // Screen width minus the 16dp padding on both sides, split into three columns, minus 8dp
        // of spacing; for example with a 1080px screen where Ui.dp gives 96 for 32 and 24 for 8,
        // (1080 - 96) / 3 - 24 = 304px, using integer division.
        int cellW = (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32)) / 3 - Ui.dp(this, 8);
        RecyclerView filmRv = new RecyclerView(this);
        filmRv.setLayoutManager(new GridLayoutManager(this, 3));
        // The grid sits inside the NestedScrollView, so its own scrolling is off and the outer
        // view scrolls the whole page.
        filmRv.setNestedScrollingEnabled(false);
        filmAdapter = new Cards.PosterAdapter(cellW, true, t -> {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("id", t.id);
            intent.putExtra("title", t.title);
            intent.putExtra("cover", t.cover);
            startActivity(intent);
        });
        filmRv.setAdapter(filmAdapter);
        filmRvRef = filmRv;
        filmSection.addView(filmRv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        filmProgress = new ProgressBar(this);
        filmProgress.getIndeterminateDrawable().setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = Ui.dp(this, 12);
        filmSection.addView(filmProgress, progressParams);

        loadMore = Ui.button(this, "Load more", false);
        loadMore.setVisibility(View.GONE);
        // Each tap starts a new round from the current page; after an error this button doubles as
        // the retry control.
        loadMore.setOnClickListener(v -> loadFilms());
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        moreParams.gravity = Gravity.CENTER_HORIZONTAL;
        moreParams.topMargin = Ui.dp(this, 8);
        filmSection.addView(loadMore, moreParams);
        content.addView(filmSection);

        relatedSection = new LinearLayout(this);
        relatedSection.setOrientation(LinearLayout.VERTICAL);
        // Stays hidden until the related request returns at least one person.
        relatedSection.setVisibility(View.GONE);
        LinearLayout relHeading = new LinearLayout(this);
        relHeading.setOrientation(LinearLayout.VERTICAL);
        relHeading.setPadding(0, Ui.dp(this, 30), 0, Ui.dp(this, 10));
        relHeading.addView(Ui.label(this, "—  Related"));
        relHeading.addView(Ui.text(this, "Related people", 22, Color.WHITE, true));
        relatedSection.addView(relHeading);
        RecyclerView relatedRv = new RecyclerView(this);
        relatedRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        relatedAdapter = new Cards.CastAdapter(cast -> ActorActivity.open(this, cast));
        relatedRv.setAdapter(relatedAdapter);
        relatedSection.addView(relatedRv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(relatedSection);
    }

    /**
     * An empty value hides the line and also leaves its text empty, which loadProfile relies on to
     * detect a missing field.
     */
    public void setBorn(String value) {
        bornView.setText(value.isEmpty() ? "" : "Born  " + value);
        bornView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Empty text means hidden, and that empty text is what loadProfile checks before filling in
     * the bio.
     */
    public void setBio(String value) {
        bioView.setText(value);
        bioView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void loadProfile() {
        // The profile request needs the detail path, so without it the screen keeps only what the
        // intent carried.
        if (detailPath.isEmpty()) return;
        handles.add(MovieBox.actorProfile(staffId, detailPath, new MovieBox.Callback<MovieBox.Actor>() {
            @Override
            public void onSuccess(MovieBox.Actor actor) {
                // Callbacks may arrive after the user has left, so views of a finishing or
                // destroyed activity are not touched.
                if (isFinishing() || isDestroyed()) return;
                // Intent values win: each field is replaced only if still empty, and the portrait
                // only when the image view holds no drawable yet.
                if (bioView.getText().length() == 0 && !actor.bio.isEmpty()) setBio(actor.bio);
                if (bornView.getText().length() == 0 && !actor.born.isEmpty()) setBorn(actor.born);
                if (nameView.getText().length() == 0 && !actor.name.isEmpty()) nameView.setText(actor.name);
                if (avatar.getDrawable() == null && !actor.avatar.isEmpty()) Img.load(avatar, actor.avatar);
            }

            @Override
            public void onError(String message) {
            }
        }));
    }

    /**
     * Builds a dedup key from the lower-cased title with one trailing bracketed group and its
     * surrounding spaces removed, joined to the year; "Heat [4K]" with year 1995 gives
     * "heat|1995", matching plain "Heat" from 1995, while "A [x] [y]" keeps "[x]" because only the
     * last group is stripped.
     */
    public static String filmKey(Title title) {
        return title.title.replaceAll("\\s*\\[[^\\]]*\\]\\s*$", "").trim().toLowerCase(Locale.ROOT) + "|" + title.year;
    }

    /**
     * Starts a round of paging; the counters are reset here rather than in fetchFilmPage because
     * fetchFilmPage calls itself to continue the same round.
     */
    private void loadFilms() {
        pagesThisRound = 0;
        addedThisRound = 0;
        fetchFilmPage();
    }

    public void fetchFilmPage() {
        // The flag is cleared in the success callback before any chained call, so the chain passes
        // this check while an outside call during a fetch does not.
        if (loadingFilms) return;
        loadingFilms = true;
        loadMore.setVisibility(View.GONE);
        filmProgress.setVisibility(View.VISIBLE);
        // Requests the current page with nine titles per page.
        handles.add(MovieBox.staffSubjects(staffId, detailPath, page, 9, new MovieBox.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (isFinishing() || isDestroyed()) return;
                loadingFilms = false;
                List<Title> parsed = new ArrayList<>();
                // Title.collect gets a fresh set on each page, so dedup across pages comes only
                // from filmIds and filmKeys below.
                Title.collect(data.optJSONArray("items"), parsed, new HashSet<>());
                int added = 0;
                for (Title title : parsed) {
                    // The key set is consulted only when the id is new; a title whose id is new
                    // but whose key repeats is still recorded in filmIds and dropped.
                    if (filmIds.add(title.id) && filmKeys.add(ActorActivity.filmKey(title))) {
                        films.add(title);
                        added++;
                    }
                }
                addedThisRound += added;
                JSONObject pager = data.optJSONObject("pager");
                // A missing pager is treated as the last page with no known total.
                hasMore = pager != null && pager.optBoolean("hasMore", false);
                int total = pager != null ? pager.optInt("totalCount", 0) : 0;
                // The server total replaces the count from the intent in both labels; a total of 0
                // leaves both untouched.
                if (total > 0) {
                    filmCount.setText((total + " titles").toUpperCase());
                    countView.setText((total + " titles").toUpperCase());
                }
                page++;
                pagesThisRound++;
                // Passes a copy so the adapter never shares the growing list.
                filmAdapter.setItems(new ArrayList<>(films));
                // Posted so the grid, whose height wraps its content inside the scroll view, is
                // measured again after the new items are bound.
                filmRvRef.post(() -> filmRvRef.requestLayout());
                // Keep paging until this round has added 9 titles or fetched 6 pages.
                if (hasMore && addedThisRound < 9 && pagesThisRound < 6) {
                    // If page 1 adds 2 titles and page 2 adds 7, the round ends after page 2 with
                    // 9; if six pages add only 5 in total, it stops anyway and shows the button.
                    fetchFilmPage();
                    return;
                }
                // The button text is reset because an earlier error may have replaced it, and the
                // button shows only while the server reports more pages.
                filmProgress.setVisibility(View.GONE);
                loadMore.setText("Load more");
                loadMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                // Only an empty grid with nothing left to fetch hides the section; an empty grid
                // with more pages still offers the button.
                if (films.isEmpty() && !hasMore) filmSection.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                // The flag is cleared and page is left unchanged, so tapping the button retries
                // the same page in a new round.
                loadingFilms = false;
                filmProgress.setVisibility(View.GONE);
                loadMore.setText("Couldn't load titles: " + message + "\nTap to retry");
                loadMore.setVisibility(View.VISIBLE);
            }
        }));
    }

    private void loadRelated() {
        handles.add(MovieBox.staffRelated(staffId, detailPath, new MovieBox.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (isFinishing() || isDestroyed()) return;
                List<MovieBox.Cast> related = MovieBox.parseStaffList(data.optJSONArray("items"));
                // An empty list or an error leaves the related section hidden.
                if (!related.isEmpty()) {
                    relatedAdapter.setItems(related);
                    relatedSection.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String message) {
            }
        }));
    }

    @Override
    protected void onDestroy() {
        // Cancels every request this screen started, chained page fetches included, before the
        // activity goes away.
        for (MovieBox.Handle handle : handles) handle.cancel();
        super.onDestroy();
    }
}
