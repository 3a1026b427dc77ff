/*
 * Builds every card view in code and binds it to data through three RecyclerView adapters: a wide
 * ranked Top 10 card, a cast chip and a poster card. Each adapter creates its view tree in
 * onCreateViewHolder, keeps the child views in its VH, and fills them in onBindViewHolder, where
 * views are recycled and every field must be reset. The shared helpers hasRating, rateView,
 * bindRate and tag give the rating label and badges the same look in each card. Clicks go to the
 * OnTitle or OnCast callback passed in by the caller. Top10Adapter copies its titles once at
 * construction, while CastAdapter and PosterAdapter start empty and replace their whole list
 * through setItems.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

// Card components: the standard poster card, the wide "Top 10" card and the
// cast chip, each with its own adapter.
public final class Cards {
    /**
     * Not meant to be instantiated; the class only groups static helpers and nested adapters.
     */
    private Cards() {}

    // "★ x.y" used across every section. Anything that does not parse to a score
    // greater than zero is treated as "no rating".
    static boolean hasRating(String rating) {
        // Checked before parsing because Double.parseDouble throws NullPointerException on null,
        // not the NumberFormatException caught below.
        if (rating == null) return false;
        try {
            // For example "7.4" gives true, while "0", "0.0", "-1", "N/A" and "NaN" all give
            // false: NaN parses but fails the comparison.
            return Double.parseDouble(rating) > 0d;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // A rating label with a soft shadow instead of a filled chip.
    static TextView rateView(Context context, float size) {
        // Starts with empty text, so nothing shows until bindRate supplies a value.
        TextView rate = Ui.text(context, "", size, 0xFFFFC83D, true);
        // The shadow (radius 3dp, offset 1dp down, opaque black) keeps the gold text readable over
        // bright artwork without a background.
        rate.setShadowLayer(Ui.dp(context, 3), 0, Ui.dp(context, 1), 0xFF000000);
        // Hidden by default, so a card whose rating is never bound shows no star.
        rate.setVisibility(View.GONE);
        return rate;
    }

    /**
     * Both branches set visibility because holders are recycled; without the else, a view that
     * once showed a rating would keep showing it for an unrated title.
     */
    static void bindRate(TextView rate, String rating) {
        if (hasRating(rating)) {
            rate.setText("★ " + rating);
            rate.setVisibility(View.VISIBLE);
        } else {
            // The old text is left in place but hidden, and the next rated bind overwrites it.
            rate.setVisibility(View.GONE);
        }
    }

    // A small rounded badge - used for the coming-soon / corner flags.
    public static TextView tag(Context context, String label, int color) {
        // Padding is 6dp across and 2dp up and down, on a background with 4dp corners in the given
        // colour.
        TextView tag = Ui.text(context, label, 9.5f, 0xFFFFFFFF, true);
        tag.setPadding(Ui.dp(context, 6), Ui.dp(context, 2), Ui.dp(context, 6), Ui.dp(context, 2));
        tag.setBackground(Ui.rounded(color, Ui.dp(context, 4)));
        return tag;
    }

    /**
     * Callback for a tapped title card; PosterAdapter and Top10Adapter both use it.
     */
    public interface OnTitle { void onTitle(Title title); }

    // A card for the wide "Top 10" shelf: a large backdrop still, a huge rank number
    // on the left and the title beside it.
    public static final class Top10Adapter extends RecyclerView.Adapter<Top10Adapter.VH> {
        /**
         * Filled only in the constructor and never changed, so each position and its rank stay
         * fixed for the adapter's lifetime.
         */
        private final List<Title> items = new ArrayList<>();
        private final OnTitle listener;

        public Top10Adapter(List<Title> titles, OnTitle listener) {
            // Copies the elements, so later changes to the caller's list do not reach this
            // adapter, and no notify call is needed.
            items.addAll(titles);
            this.listener = listener;
        }

        @Override public VH onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            FrameLayout root = new FrameLayout(context);
            // Each card has a fixed size of 270 by 152 dp, about 16:9, with 4dp margins on all
            // sides.
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(Ui.dp(context, 270), Ui.dp(context, 152));
            rp.setMargins(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4));
            root.setLayoutParams(rp);
            root.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 12)));
            // Clips the backdrop and overlays to the rounded background's outline, so the corners
            // stay round.
            root.setClipToOutline(true);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Added first, so every later child draws on top of the image in FrameLayout's order.
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The title and the rank sit at the bottom, above a fade for legibility.
            View fade = new View(context);
            fade.setBackground(Ui.fade());
            // The fade is 90dp tall and pinned to the bottom, below the rank and name added next.
            root.addView(fade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 90), Gravity.BOTTOM));

            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.HORIZONTAL);
            // Bottom gravity lines up the foot of the tall rank numeral with the foot of the title
            // text.
            info.setGravity(Gravity.BOTTOM);
            info.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 12), Ui.dp(context, 8));
            TextView rank = Ui.text(context, "", 40, 0xFFFFFFFF, true);
            rank.setTypeface(rank.getTypeface(), Typeface.BOLD_ITALIC);
            // Drops the font's extra top and bottom spacing so the 40sp numeral sits tight against
            // the bottom padding.
            rank.setIncludeFontPadding(false);
            info.addView(rank);
            TextView name = Ui.text(context, "", 13, 0xFFFFFFFF, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 gives the name all the width left after the rank; longer
            // names wrap to two lines and end in an ellipsis.
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            np.leftMargin = Ui.dp(context, 10);
            np.bottomMargin = Ui.dp(context, 4);
            info.addView(name, np);
            root.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            TextView rate = rateView(context, 15);
            // The rating goes in the top-end corner, away from the rank and name at the bottom.
            FrameLayout.LayoutParams rateLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            rateLp.setMargins(0, Ui.dp(context, 8), Ui.dp(context, 10), 0);
            root.addView(rate, rateLp);

            return new VH(root, image, rank, name, rate);
        }

        @Override public void onBindViewHolder(VH holder, int position) {
            Title title = items.get(position);
            // The rank comes from list order, so position 0 shows "1" and position 9 shows "10".
            holder.rank.setText(String.valueOf(position + 1));
            holder.name.setText(title.title);
            bindRate(holder.rate, title.rating);
            // Uses the wide backdrop and falls back to the cover when the backdrop string is
            // empty.
            Img.load(holder.image, title.backdrop.isEmpty() ? title.cover : title.backdrop);
            View root = holder.itemView;
            // Set again on every bind so a recycled view reports the title it shows now, not the
            // one it was created for.
            root.setOnClickListener(v -> listener.onTitle(title));
            // Makes the card reachable by keyboard or D-pad focus as well as by touch.
            root.setFocusable(true);
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Keeps direct references to the child views so binding does not search the view tree.
         */
        static final class VH extends RecyclerView.ViewHolder {
            final ImageView image; final TextView rank, name, rate;
            VH(View view, ImageView image, TextView rank, TextView name, TextView rate) {
                super(view); this.image = image; this.rank = rank; this.name = name; this.rate = rate;
            }
        }
    }

    /**
     * Callback for a tapped cast member.
     */
    public interface OnCast { void onCast(MovieBox.Cast cast); }

    // A person in the cast carousel: rounded photo (initial underneath), name and
    // character below. The caption goes below the art - nothing overlays it.
    public static final class CastAdapter extends RecyclerView.Adapter<CastAdapter.VH> {
        /**
         * Empty until setItems is called, so the carousel shows nothing at first.
         */
        private final List<MovieBox.Cast> items = new ArrayList<>();
        private final OnCast listener;

        public CastAdapter(OnCast listener) { this.listener = listener; }

        public void setItems(List<MovieBox.Cast> cast) {
            items.clear();
            items.addAll(cast);
            // Rebinds every row, because the whole list has been replaced.
            notifyDataSetChanged();
        }

        @Override public VH onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Fixed 100dp width; the height wraps the 126dp photo plus two text lines.
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(Ui.dp(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 6), Ui.dp(context, 4));
            root.setLayoutParams(rp);

            FrameLayout art = new FrameLayout(context);
            art.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 10)));
            art.setClipToOutline(true);
            // Added before the photo, so the photo draws over it and the letter shows only where
            // the photo has no content.
            TextView initial = Ui.text(context, "", 30, Ui.MUTED, true);
            initial.setGravity(Gravity.CENTER);
            art.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView photo = new ImageView(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 126)));

            TextView name = Ui.text(context, "", 12, 0xFFFFFFFF, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(0, Ui.dp(context, 6), 0, 0);
            root.addView(name);
            TextView role = Ui.text(context, "", 10, Ui.MUTED, false);
            role.setMaxLines(1);
            role.setEllipsize(TextUtils.TruncateAt.END);
            root.addView(role);

            return new VH(root, photo, initial, name, role);
        }

        @Override public void onBindViewHolder(VH holder, int position) {
            MovieBox.Cast cast = items.get(position);
            holder.name.setText(cast.name);
            // Prefers the character name and falls back to the role, e.g. an empty character with
            // role "Director" shows "Director".
            holder.role.setText(!cast.character.isEmpty() ? cast.character : cast.role);
            holder.itemView.setOnClickListener(v -> listener.onCast(cast));
            holder.itemView.setFocusable(true);

            // Takes the first character and uppercases it, e.g. "ana" gives "A"; an empty name
            // gives an empty initial instead of a substring exception.
            holder.initial.setText(cast.name.isEmpty() ? "" : cast.name.substring(0, 1).toUpperCase());
            Img.load(holder.photo, cast.avatar);
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Holds the photo, initial, name and role views for reuse on each bind.
         */
        static final class VH extends RecyclerView.ViewHolder {
            final ImageView photo; final TextView initial, name, role;
            VH(View v, ImageView photo, TextView initial, TextView name, TextView role) {
                super(v); this.photo = photo; this.initial = initial; this.name = name; this.role = role;
            }
        }
    }

    // A standard poster card: the cover with a corner badge and rating over a bottom
    // scrim, and the title plus a year/FILM/SERIES line below. {@code widthPx} is the
    // card width; pass {@code grid} to make the card fill its column instead of using
    // a fixed width.
    public static final class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.VH> {
        private final List<Title> items = new ArrayList<>();
        /**
         * Sets the poster height in both modes, and the card width as well when grid is false.
         */
        private final int widthPx;
        private final boolean grid;
        private final OnTitle listener;

        public PosterAdapter(int widthPx, boolean grid, OnTitle listener) {
            this.widthPx = widthPx;
            this.grid = grid;
            this.listener = listener;
        }

        public void setItems(List<Title> titles) {
            items.clear();
            items.addAll(titles);
            notifyDataSetChanged();
        }

        @Override public VH onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // In grid mode the card fills the width its parent gives it; otherwise it is exactly
            // widthPx wide.
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(grid ? ViewGroup.LayoutParams.MATCH_PARENT : widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 8));
            root.setLayoutParams(rp);

            FrameLayout posterFrame = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterFrame.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 10)));
            posterFrame.setClipToOutline(true);
            posterFrame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A clean scrim keeps only the badges legible over the art.
            View scrim = new View(context);
            // Runs from fully clear to black at alpha 0xB3, about 70% opaque, toward the bottom.
            scrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xB3000000}));
            // The scrim covers only the bottom 54dp, where the badge and rating sit.
            posterFrame.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 54), Gravity.BOTTOM));
            // The badge sits bottom-start and stays hidden until a bind gives it text.
            TextView badge = tag(context, "", Ui.ACCENT);
            badge.setVisibility(View.GONE);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            tp.setMargins(Ui.dp(context, 6), 0, 0, Ui.dp(context, 6));
            posterFrame.addView(badge, tp);
            // The rating sits bottom-right.
            TextView rate = rateView(context, 15);
            FrameLayout.LayoutParams rateLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
            rateLp.setMargins(0, 0, Ui.dp(context, 7), Ui.dp(context, 5));
            posterFrame.addView(rate, rateLp);
            ProgressBar watchedBar = new ProgressBar(
                    context, null, android.R.attr.progressBarStyleHorizontal);
            // With a maximum of 100, the percent from WatchProgress can be passed straight to
            // setProgress.
            watchedBar.setMax(100);
            watchedBar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            watchedBar.setProgressBackgroundTintList(
                    ColorStateList.valueOf(0x66000000));
            watchedBar.setVisibility(View.GONE);
            // Added last, so the 3dp bar draws over the scrim and badges at the poster's foot.
            posterFrame.addView(watchedBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 3), Gravity.BOTTOM));
            // The poster is 2:3 tall: widthPx 300 gives a 450px frame. In grid mode the height
            // still comes from widthPx while the width follows the column.
            root.addView(posterFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(widthPx * 1.5f)));

            TextView name = Ui.text(context, "", 12, 0xFFFFFFFF, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(Ui.dp(context, 2), Ui.dp(context, 6), Ui.dp(context, 2), 0);
            root.addView(name);

            // The second line - year, type and how far you had got - kept quieter
            // than the title so the eye lands on the title first.
            TextView sub = Ui.text(context, "", 10, Ui.MUTED, false);
            sub.setMaxLines(1);
            sub.setPadding(Ui.dp(context, 2), Ui.dp(context, 1), Ui.dp(context, 2), 0);
            root.addView(sub);

            return new VH(root, image, name, sub, badge, rate, watchedBar);
        }

        @Override public void onBindViewHolder(VH holder, int position) {
            Title title = items.get(position);
            holder.name.setText(title.title);

            StringBuilder sub = new StringBuilder();
            // Example: year "2021" on a series gives "2021  ·  SERIES"; an empty year on a film
            // gives just "FILM", with no leading separator.
            if (!title.year.isEmpty()) sub.append(title.year);
            sub.append(sub.length() > 0 ? "  ·  " : "").append(title.isSeries ? "SERIES" : "FILM");
            // Progress on the episode you will actually resume, not the show overall.
            int[] last = title.isSeries ? WatchProgress.lastEpisode(holder.itemView.getContext(), title.id) : null;
            // The two numbers from lastEpisode go into the progress key; films, and series with no
            // recorded episode, use 0 and 0.
            String prog = WatchProgress.key(title.id, last == null ? 0 : last[0], last == null ? 0 : last[1]);
            // This one percent drives both the text suffix and the bar below.
            int done = WatchProgress.percent(holder.itemView.getContext(), prog);
            if (done > 0) {
                // Example: 45 gives "45% watched", while 98 or more gives "Watched".
                sub.append("  ·  ").append(done >= 98 ? "Watched" : done + "% watched");
            }
            holder.sub.setText(sub.toString());
            // The thin bar along the poster's foot — a glance tells which shows you
            // are in the middle of without opening them.
            holder.watchedBar.setProgress(done);
            // The bar appears only while a title is in progress — 0% and 100%
            // both hide it.
            holder.watchedBar.setVisibility(done > 0 && done < 100 ? View.VISIBLE : View.GONE);
            // Sets the rating every time, since the holder may have shown another title's rating
            // before.
            bindRate(holder.rate, title.rating);
            // A title without a resource always reads "Coming soon", replacing any corner label;
            // an empty result hides the badge.
            String corner = !title.hasResource ? "Coming soon" : title.corner;
            holder.badge.setText(corner);
            holder.badge.setVisibility(corner.isEmpty() ? View.GONE : View.VISIBLE);

            // Always uses the cover, unlike the Top 10 card, which prefers the backdrop.
            Img.load(holder.image, title.cover);
            holder.itemView.setOnClickListener(v -> listener.onTitle(title));
            holder.itemView.setFocusable(true);
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Holds the views each bind rewrites, including the progress bar.
         */
        static final class VH extends RecyclerView.ViewHolder {
            final ImageView image; final TextView name; final TextView sub;
            final TextView badge; final TextView rate;
            final ProgressBar watchedBar;
            VH(View v, ImageView image, TextView name, TextView sub, TextView badge,
                    TextView rate, ProgressBar watchedBar) {
                super(v); this.image = image; this.name = name; this.sub = sub; this.badge = badge;
                this.rate = rate; this.watchedBar = watchedBar;
            }
        }
    }
}
