/*
 * Supplies a RecyclerView with one card per title, and each card fills the list's full size.
 * onCreateViewHolder builds a card's view tree in code: a backdrop, a bottom fade, then a text and
 * button panel. It keeps direct references to the parts in a VH. onBindViewHolder fills those
 * parts from the title at a position and attaches click listeners that pass that title to the
 * Listener. The titles are copied into the adapter's own list once, at construction.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-size "hero" cards. Each card shows a wide backdrop with a dark fade and lists movie/series
 * details (rating, year, type, country, genre, description), plus Play and "More info" actions.
 */
public final class HeroAdapter extends RecyclerView.Adapter<HeroAdapter.VH> {

    /** Click callbacks. */
    public interface Listener {
        void onPlay(Title title);
        void onInfo(Title title);
    }

    /**
     * Filled once in the constructor. Nothing here adds or removes items afterwards, so
     * getItemCount stays fixed.
     */
    private final List<Title> items = new ArrayList<>();
    private final Listener listener;

    public HeroAdapter(List<Title> items, Listener listener) {
        // Copies the element references into a new list, so later adds or removals on the caller's
        // list do not reach the adapter.
        this.items.addAll(items);
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        FrameLayout card = new FrameLayout(context);
        // MATCH_PARENT in both directions makes each card as large as the RecyclerView itself.
        card.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.setBackgroundColor(Ui.CARD);

        ImageView backdrop = new ImageView(context);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so it draws underneath the fade and the info panel that follow.
        card.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Tall fade so the lower information panel is readable over any poster.
        View fade = new View(context);
        fade.setBackground(Ui.fade());
        card.addView(fade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 330), Gravity.BOTTOM));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        // Side and bottom padding keep the text and buttons off the card edges.
        info.setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), Ui.dp(context, 44));

        TextView title = Ui.text(context, "", 28, Color.WHITE, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);

        TextView meta = Ui.text(context, "", 12.5f, Color.WHITE, false);
        meta.setPadding(0, Ui.dp(context, 6), 0, 0);
        info.addView(meta);

        TextView genres = Ui.label(context, "");
        genres.setPadding(0, Ui.dp(context, 6), 0, 0);
        info.addView(genres);

        TextView desc = Ui.text(context, "", 13, 0xFFD4D4D8, false);
        desc.setMaxLines(3);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setLineSpacing(0, 1.15f);
        desc.setPadding(0, Ui.dp(context, 8), 0, 0);
        info.addView(desc);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button play = Ui.whiteButton(context, "▶  Play");
        Button detail = Ui.glassButton(context, "ⓘ  More info");
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playLp.rightMargin = Ui.dp(context, 10);
        actions.addView(play, playLp);
        actions.addView(detail);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = Ui.dp(context, 14);
        info.addView(actions, actionsLp);

        card.addView(info, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Keeps direct references, so binding never searches the view tree.
        return new VH(card, backdrop, title, meta, genres, desc, play, detail);
    }

    @Override
    public void onBindViewHolder(@NonNull VH vh, int position) {
        Title title = items.get(position);
        vh.title.setText(title.title);

        // One info line: "★ rating · year · kind · country".
        StringBuilder meta = new StringBuilder();
        // Separators are added only between parts that are present. Rating "7.8", year "2021", a
        // movie and an empty country give "★ 7.8  ·  2021  ·  Movie". The kind is always appended,
        // so the country can always take a separator.
        if (!title.rating.isEmpty()) meta.append("★ ").append(title.rating);
        if (!title.year.isEmpty()) meta.append(meta.length() > 0 ? "  ·  " : "").append(title.year);
        meta.append(meta.length() > 0 ? "  ·  " : "").append(title.isSeries ? "Series" : "Movie");
        if (!title.country.isEmpty()) meta.append("  ·  ").append(title.country);
        vh.meta.setText(meta.toString());

        // "Action,Drama" becomes "ACTION  /  DRAMA", uppercased with the default locale. The label
        // is hidden when the genre is empty.
        String genres = title.genre.replace(",", "  /  ");
        vh.genres.setText(genres.toUpperCase());
        vh.genres.setVisibility(genres.isEmpty() ? View.GONE : View.VISIBLE);

        vh.desc.setText(title.description);
        vh.desc.setVisibility(title.description.isEmpty() ? View.GONE : View.VISIBLE);

        // Prefers the wide backdrop image and falls back to the cover when the backdrop is empty.
        Img.load(vh.image, title.backdrop.isEmpty() ? title.cover : title.backdrop);

        // Listeners are set on every bind, replacing those from the holder's earlier position, so
        // a recycled card reports its current title.
        vh.play.setOnClickListener(v -> listener.onPlay(title));
        vh.info.setOnClickListener(v -> listener.onInfo(title));
        // Tapping anywhere on the card also opens info. Making it focusable lets key or remote
        // navigation select it.
        vh.itemView.setOnClickListener(v -> listener.onInfo(title));
        vh.itemView.setFocusable(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the parts of one card as created in onCreateViewHolder, for reuse across binds.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView meta;
        final TextView genres;
        final TextView desc;
        final Button play;
        final Button info;

        VH(@NonNull View itemView, ImageView image, TextView title, TextView meta,
           TextView genres, TextView desc, Button play, Button info) {
            super(itemView);
            this.image = image;
            this.title = title;
            this.meta = meta;
            this.genres = genres;
            this.desc = desc;
            this.play = play;
            this.info = info;
        }
    }
}
