/*
 * Shows one news article on a single scrolling page. onCreate builds a fixed frame: a back button,
 * a spinner, a tappable error line and an empty container. load asks Sport.article for the link in
 * the intent and keeps the returned handle in call. The callbacks then either show the error text
 * or pass the article to render, which fills the container. Each render replaces what the last one
 * drew. onDestroy cancels whatever request is still pending.
 */
package com.ixrelio.vistaflix;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// News article reader. Loads the article behind EX_HREF through Sport and renders
// the hero image, category, headline, byline, body blocks (paragraphs and inline
// images in source order), tags and a link to the original source.
//  Open it with:
//     startActivity(new Intent(c, NewsActivity.class)
//         .putExtra(NewsActivity.EX_HREF, item.href)
//         .putExtra(NewsActivity.EX_TITLE, item.title)
//         .putExtra(NewsActivity.EX_COVER, item.cover));
public class NewsActivity extends AppCompatActivity {

    /**
     * Intent extra keys. Only EX_HREF is required; title and cover are used only when the loaded
     * article leaves its own title or hero empty.
     */
    public static final String EX_HREF  = "href";
    public static final String EX_TITLE = "title";
    public static final String EX_COVER = "cover";

    /**
     * Handle of the latest article request, kept so onDestroy can cancel it. Each call to load
     * overwrites it.
     */
    private MovieBox.Handle call;

    private LinearLayout body;     // hero panel + article accumulate here
    private ProgressBar progress;
    private TextView errorView;

    private String href = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        href = getIntent().getStringExtra(EX_HREF);
        // Without a link there is nothing to load, so the activity closes before any views are
        // built.
        if (href == null || href.isEmpty()) { finish(); return; }

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setVerticalScrollBarEnabled(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, Ui.dp(this, 36), 0, Ui.dp(this, 40));

        // Circular back control on a translucent white scrim.
        ImageButton back = new ImageButton(this);
        back.setBackground(Ui.rounded(0x33FFFFFF, Ui.dp(this, 22)));
        back.setImageResource(R.drawable.ic_back);
        back.setContentDescription("Back");     // labelled glyph, not a text button
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
        backLp.leftMargin = Ui.dp(this, 16);
        // Children of root stack in this order: back button, spinner, error line, article
        // container. The spinner and error line therefore sit just under the back button.
        root.addView(back, backLp);

        progress = new ProgressBar(this);
        progress.getIndeterminateDrawable().setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        plp.topMargin = Ui.dp(this, 60);
        root.addView(progress, plp);

        // The error line also works as the retry control: a tap calls load again, which hides it
        // and shows the spinner.
        errorView = Ui.text(this, "", 14, Ui.MUTED, false);
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(Ui.dp(this, 24), Ui.dp(this, 40), Ui.dp(this, 24), 0);
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(v -> load());
        root.addView(errorView);

        // Everything below the header (hero + article) lives here, in order.
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body);

        sv.addView(root);
        setContentView(sv);
        // Runs after every view field is assigned, because the callbacks write to progress,
        // errorView and body.
        load();
    }

    private void load() {
        // Resets the visible state for both the first load and each retry from errorView.
        errorView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        call = Sport.article(href, new MovieBox.Callback<Sport.Article>() {
            @Override public void onSuccess(Sport.Article a) {
                // The reply can arrive after the user has left; this guard keeps it from changing
                // views of an activity that is closing or gone.
                if (isFinishing() || isDestroyed()) return;
                progress.setVisibility(View.GONE);
                render(a);
            }
            @Override public void onError(String m) {
                if (isFinishing() || isDestroyed()) return;
                progress.setVisibility(View.GONE);
                // The error line shows the caller's message with a retry hint under it.
                errorView.setText(m + "\n\nTap to retry");
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Rebuild the page: hero image, then a padded column with header, body blocks, tags and source link. */
    public void render(Sport.Article a) {
        // Clearing first means a repeated render replaces the page rather than appending a second
        // copy.
        body.removeAllViews();
        int pad = Ui.dp(this, 18);

        // ---- hero image, falling back to the cover passed in the intent ----
        String heroUrl = !a.hero.isEmpty() ? a.hero : nz(getIntent().getStringExtra(EX_COVER));
        if (!heroUrl.isEmpty()) {
            // Width-based 16:9 image panel with a card-coloured placeholder behind it.
            int screenW = getResources().getDisplayMetrics().widthPixels;
            FrameLayout heroFrame = new FrameLayout(this);
            heroFrame.setBackgroundColor(Ui.CARD);
            ImageView heroImg = new ImageView(this);
            heroImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            heroFrame.addView(heroImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Img.load(heroImg, heroUrl);
            // Full screen width with a 16:9 height. For example, 1080 px wide gives round(607.5) =
            // 608 px tall.
            LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(screenW, Math.round(screenW * 9f / 16f));
            hLp.topMargin = Ui.dp(this, 14);
            body.addView(heroFrame, hLp);
        }

        // ---- header: category, title, meta ----
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(pad, Ui.dp(this, 16), pad, 0);

        if (!a.category.isEmpty()) {
            TextView cat = Ui.label(this, a.category);
            cat.setTextColor(Ui.ACCENT);
            header.addView(cat);
        }

        // A title is always shown, falling back to the title extra, or to "" if that is absent
        // too.
        TextView title = Ui.text(this, !a.title.isEmpty() ? a.title : nz(getIntent().getStringExtra(EX_TITLE)), 24, 0xFFFFFFFF, true);
        title.setLineSpacing(0, 1.10f);
        title.setPadding(0, Ui.dp(this, 6), 0, 0);
        header.addView(title);

        StringBuilder metaSb = new StringBuilder();
        if (!a.publishedAt.isEmpty()) metaSb.append(a.publishedAt);
        // Fields are joined with a dot separator only when something is already there. With no
        // date, author "A" and 120 reads, this gives "By A  ·  120 reads".
        if (!a.author.isEmpty()) metaSb.append(metaSb.length() > 0 ? "  ·  " : "").append("By ").append(a.author);
        if (a.reads > 0) metaSb.append(metaSb.length() > 0 ? "  ·  " : "").append(a.reads).append(" reads");
        if (metaSb.length() > 0) {
            TextView meta = Ui.text(this, metaSb.toString(), 12, Ui.MUTED, false);
            meta.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 6));
            header.addView(meta);
        }

        // ---- article body: paragraphs and inline images in source order ----
        for (Sport.Block block : a.body) {
            if (block.image) {
                // Inline images fill the padded width at 16:9. At 3x density the 18 dp pad is 54
                // px, so a 1080 px screen gives 972 × 547.
                int bodyW = getResources().getDisplayMetrics().widthPixels - pad * 2;
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(Ui.rounded(Ui.CARD, Ui.dp(this, 12)));
                // Clipping to the outline makes the rounded-corner background also trim the loaded
                // picture.
                iv.setClipToOutline(true);
                Img.load(iv, block.src);
                LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(bodyW, Math.round(bodyW * 9f / 16f));
                iLp.topMargin = Ui.dp(this, 14);
                header.addView(iv, iLp);
            } else {
                // Lead paragraphs are larger, pure white and bold. Other paragraphs are 16 sp in a
                // grey tone.
                TextView p = Ui.text(this, block.text, block.lead ? 18 : 16,
                        block.lead ? 0xFFFFFFFF : 0xFFD4D4D8, block.lead);
                p.setLineSpacing(0, 1.30f);
                p.setPadding(0, Ui.dp(this, 14), 0, 0);
                header.addView(p);
            }
        }

        // ---- trailing chrome: tags, source ----
        if (!a.tags.isEmpty()) {
            LinearLayout tagRow = new LinearLayout(this);
            tagRow.setOrientation(LinearLayout.HORIZONTAL);
            tagRow.setPadding(0, Ui.dp(this, 22), 0, 0);
            int shown = 0;
            for (String t : a.tags) {
                // At most four tags are drawn. The post-increment lets shown values 0 to 3 through
                // and stops on the fifth tag.
                if (shown++ >= 4) break;
                TextView chip = Ui.text(this, t, 12, 0xFFFFFFFF, true);
                chip.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
                chip.setBackground(Ui.rounded(0xFF1C1C24, Ui.dp(this, 14)));
                LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tLp.rightMargin = Ui.dp(this, 8);
                tagRow.addView(chip, tLp);
            }
            header.addView(tagRow);
        }

        if (!a.sourceUrl.isEmpty()) {
            String url = a.sourceUrl;
            TextView src = Ui.text(this,
                    (a.sourceLabel.isEmpty() ? "Read the original" : "Source: " + a.sourceLabel) + "  ↗",
                    13, Ui.ACCENT, true);
            src.setPadding(0, Ui.dp(this, 22), 0, 0);
            // The label is "Source: " plus the name when one is given, otherwise "Read the
            // original".
            src.setOnClickListener(v -> {
                // Any failure here, such as no app able to open the link, shows a short toast
                // instead of crashing.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) { Toast.makeText(this, "No browser found.", Toast.LENGTH_SHORT).show(); }
            });
            header.addView(src);
        }

        body.addView(header);
    }

    /**
     * Turns a missing intent extra into "", so the isEmpty checks never see null.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    @Override protected void onDestroy() {
        // Stops a pending request so its result is never delivered to this destroyed activity.
        if (call != null) { call.cancel(); }
        super.onDestroy();
    }
}
