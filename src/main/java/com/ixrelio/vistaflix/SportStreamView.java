/*
 * Builds a sports-event browsing screen entirely in code: a title and subtitle, a search field
 * with a sort button, a sport chip bar, a state chip bar and a content column of event cards.
 * Events arrive once from SportStreamApi.load and are kept in the shared events list. Every change
 * to the search text, sport, state or sort mode filters that list again and rebuilds the cards
 * through render, and the state chips are rebuilt too so their counts follow the current sport and
 * query. Tapping a card requests that event's channels behind a loading dialog and passes the
 * picked channel to Host.play. Callers take the root from view(), call ensureLoaded() to start the
 * first request, and call release() so that late callbacks touch nothing.
 */
package com.ixrelio.vistaflix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sport Stream screen. The remote list supplies events; tapping an event card
 * loads its channels and hands the chosen one to the {@link Host} for playback.
 */
public final class SportStreamView {

    /**
     * Receives the event together with the channel the user picked; it is called only from the
     * picker callback in chooseChannel.
     */
    public interface Host {
        void play(SportStreamApi.Event event, SportStreamApi.Channel channel);
    }

    /**
     * Seed list for the sport chips. "All" has to stay in it because sportMatches treats that
     * label as matching every event; categories seen in loaded events are appended after these.
     */
    private static final String[] DEFAULT_SPORTS =
            {"All", "Cricket", "Football", "Boxing", "Basketball", "Motorsport", "WWE"};
    /**
     * Each label is also tested by name in stateMatches, so a label renamed here but not there
     * would match nothing and always count zero.
     */
    private static final String[] STATES = {"All", "Live", "Upcoming", "Finished"};

    private final Context context;
    private final Host host;
    private final ScrollView scroll;
    private final LinearLayout root;
    private final LinearLayout content;
    private final LinearLayout sportBar;
    private final LinearLayout stateBar;
    private final TextView subtitle;
    /**
     * A mutable copy, so that load can append new categories; containsIgnoreCase keeps out entries
     * that differ only in case.
     */
    private final List<String> sports = new ArrayList<>(Arrays.asList(DEFAULT_SPORTS));

    /**
     * Replaced as a whole when a load succeeds; until then it is empty, so every state chip reads
     * (0).
     */
    private List<SportStreamApi.Event> events = new ArrayList<>();
    private String sport = "All";
    private String state = "All";
    /**
     * Stored trimmed and lower-cased in Locale.ROOT, because queryMatches compares it with a
     * haystack lower-cased the same way.
     */
    private String query = "";
    private TextView sortButton;
    /**
     * Index into the sort menu: 0 recommended, 1 earliest first, 2 latest first, 3 name, 4 sport.
     * It also indexes the short labels in updateSortLabel, so all three places must keep the same
     * order.
     */
    private int sortMode = 0;

    /**
     * started stops ensureLoaded from sending a second request; released is checked at the top of
     * every network callback so nothing is drawn after release.
     */
    private boolean started;
    private boolean released;
    /**
     * Handles are kept so release can cancel both requests and a new channel request can cancel
     * the previous one.
     */
    private MovieBox.Handle eventsCall;
    private MovieBox.Handle channelCall;

    /**
     * The order of the addView calls on root fixes the vertical layout: title, subtitle, search
     * row, sport bar, state bar, then content.
     */
    public SportStreamView(Context context, Host host) {
        this.context = context;
        this.host = host;

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(0, 0, 0, Ui.dp(context, 92));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = Ui.text(context, "Sport Stream", 25, Color.WHITE, true);
        title.setPadding(Ui.dp(context, 16), Ui.dp(context, 18),
                Ui.dp(context, 16), Ui.dp(context, 2));
        root.addView(title);
        subtitle = Ui.text(context, "Live events and scheduled streams", 13,
                Ui.MUTED, false);
        subtitle.setPadding(Ui.dp(context, 16), 0, Ui.dp(context, 16),
                Ui.dp(context, 12));
        root.addView(subtitle);

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(Ui.dp(context, 16), Ui.dp(context, 6),
                Ui.dp(context, 16), Ui.dp(context, 6));
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(Ui.MUTED);
        search.setHint("Search events, teams or leagues");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(Ui.dp(context, 16), Ui.dp(context, 12),
                Ui.dp(context, 16), Ui.dp(context, 12));
        search.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 18)));
        // Zero width with weight 1 lets the search field take all the width the sort button leaves
        // free.
        searchRow.addView(search, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sortButton = Ui.text(context, "Sort", 12.5f, Color.WHITE, true);
        sortButton.setGravity(Gravity.CENTER);
        sortButton.setPadding(Ui.dp(context, 9), Ui.dp(context, 11),
                Ui.dp(context, 9), Ui.dp(context, 11));
        sortButton.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 12)));
        sortButton.setOnClickListener(v -> showSortMenu());
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sortParams.leftMargin = Ui.dp(context, 8);
        searchRow.addView(sortButton, sortParams);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.setMargins(0, Ui.dp(context, 2), 0, Ui.dp(context, 8));
        root.addView(searchRow, searchParams);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; for example "  India CRICKET " becomes "india cricket",
                // which queryMatches splits into two words that must both match. States are
                // rebuilt before render because their counts depend on the query.
                query = s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
                buildStates();
                render();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Each call adds a bar to root, so these two lines must stay between the search row and
        // the content column to keep the layout order.
        sportBar = horizontalBar();
        stateBar = horizontalBar();

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(context, 16), Ui.dp(context, 12),
                Ui.dp(context, 16), 0);
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Runs before any events exist, so chips show the default sports and every state count is
        // zero until load succeeds.
        buildSports();
        buildStates();
    }

    /**
     * Returns the inner row, not the scroller, because chips are added to the row; the scroller
     * wrapped around it lets a long chip list scroll sideways.
     */
    private LinearLayout horizontalBar() {
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(Ui.dp(context, 12), Ui.dp(context, 3),
                Ui.dp(context, 12), Ui.dp(context, 3));
        scroller.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    public View view() { return scroll; }

    /**
     * A repeated call does nothing while a load is in flight or done; onError resets started, so a
     * later call retries.
     */
    public void ensureLoaded() {
        if (started || released) return;
        started = true;
        load();
    }

    /**
     * Sets released before cancelling, so any callback that still arrives returns early. Nothing
     * clears the flag, so ensureLoaded does nothing from then on.
     */
    public void release() {
        released = true;
        if (eventsCall != null) eventsCall.cancel();
        if (channelCall != null) channelCall.cancel();
    }

    /**
     * The active chip swaps its text and background colours; the right margin spaces chips apart
     * in the bar.
     */
    private TextView chip(String label, boolean active) {
        TextView chip = Ui.text(context, label, 13, active ? Ui.BG : Color.WHITE, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Ui.dp(context, 14), Ui.dp(context, 8),
                Ui.dp(context, 14), Ui.dp(context, 8));
        chip.setBackground(Ui.rounded(
                active ? Ui.HIGHLIGHT : Color.rgb(34, 34, 43), Ui.dp(context, 18)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = Ui.dp(context, 8);
        chip.setLayoutParams(params);
        return chip;
    }

    /**
     * Each listener keeps its own name. Picking a sport keeps the current state and rebuilds the
     * state chips, because their counts depend on the sport.
     */
    private void buildSports() {
        sportBar.removeAllViews();
        for (String name : sports) {
            TextView chip = chip(name, name.equalsIgnoreCase(sport));
            chip.setOnClickListener(v -> {
                sport = name;
                buildSports();
                buildStates();
                render();
            });
            sportBar.addView(chip);
        }
    }

    private void buildStates() {
        stateBar.removeAllViews();
        for (String name : STATES) {
            // Labels read like "Live (3)": the count uses the current sport and query but this
            // chip's own state, so users see totals before switching.
            TextView chip = chip(name + " (" + countForState(name) + ")", name.equalsIgnoreCase(state));
            chip.setOnClickListener(v -> {
                state = name;
                buildStates();
                render();
            });
            stateBar.addView(chip);
        }
    }

    /**
     * Clears the content column and shows a loading block in it; the next render or the error path
     * replaces it.
     */
    private void load() {
        content.removeAllViews();
        LinearLayout loading = new LinearLayout(context);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER_HORIZONTAL);
        loading.addView(Ui.appIconLoader(context, 68),
                new LinearLayout.LayoutParams(Ui.dp(context, 68), Ui.dp(context, 68)));
        TextView loadingText = Ui.text(context, "Loading live events…", 14,
                Ui.MUTED, false);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, Ui.dp(context, 10), 0, 0);
        loading.addView(loadingText);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingParams.topMargin = Ui.dp(context, 36);
        content.addView(loading, loadingParams);
        // The handle is stored so release can cancel the request.
        eventsCall = SportStreamApi.load(context, new MovieBox.Callback<List<SportStreamApi.Event>>() {
            @Override public void onSuccess(List<SportStreamApi.Event> result) {
                if (released) return;
                // A null result becomes an empty list; any other result is held as given, not
                // copied.
                events = result == null ? new ArrayList<>() : result;
                boolean fallback = false;
                for (SportStreamApi.Event event : events) {
                    // If any event carries the fallback flag, the subtitle switches to the
                    // football-only wording.
                    if (event.footballFallback) fallback = true;
                    String category = event.category == null ? "" : event.category.trim();
                    // Categories are trimmed and appended in arrival order when new; "cricket" is
                    // not added because "Cricket" already exists, while "Tennis" would go after
                    // "WWE".
                    if (!category.isEmpty() && !containsIgnoreCase(sports, category)) {
                        sports.add(category);
                    }
                }
                subtitle.setText(fallback
                        ? events.size() + " football streams  ·  Sports feed unavailable"
                        : events.size() + " events  ·  Multi-sport live streams");
                buildSports();
                buildStates();
                render();
            }
            @Override public void onError(String message) {
                if (released) return;
                // Clearing started lets a later ensureLoaded retry; tapping the error text also
                // retries, setting started itself before calling load.
                started = false;
                content.removeAllViews();
                TextView error = Ui.text(context,
                        "We couldn't load live events. Check your connection and tap to retry.",
                        14, Ui.MUTED, false);
                error.setGravity(Gravity.CENTER);
                error.setPadding(Ui.dp(context, 24), Ui.dp(context, 48),
                        Ui.dp(context, 24), Ui.dp(context, 48));
                error.setOnClickListener(v -> { started = true; load(); });
                content.addView(error, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }

    /**
     * Linear, case-insensitive scan; the sports list stays short, so this runs once per loaded
     * event.
     */
    private boolean containsIgnoreCase(List<String> values, String value) {
        for (String existing : values) if (existing.equalsIgnoreCase(value)) return true;
        return false;
    }

    /**
     * Null categories are treated as empty and so match only "All". The Motorsport chip also takes
     * any category containing "motor", so "Motor Racing" shows under it.
     */
    private boolean sportMatches(SportStreamApi.Event event) {
        if ("All".equalsIgnoreCase(sport)) return true;
        String category = event.category == null ? "" : event.category;
        return category.equalsIgnoreCase(sport)
                || ("Motorsport".equalsIgnoreCase(sport)
                && category.toLowerCase(Locale.ROOT).contains("motor"));
    }

    private boolean queryMatches(SportStreamApi.Event event) {
        if (query.isEmpty()) return true;
        // The string form of linkNames is searched too, so channel names can match a query.
        String links = event.linkNames == null ? "" : event.linkNames.toString();
        String haystack = (safe(event.category) + " " + safe(event.name) + " "
                + safe(event.teamA) + " " + safe(event.teamB) + " " + safe(event.date) + " "
                + safe(event.time) + " " + links).toLowerCase(Locale.ROOT);
        // Every whitespace-separated word must appear somewhere in the haystack: "india cricket"
        // needs both words, perhaps one in the category and one in a team name. Empty parts are
        // skipped.
        for (String part : query.split("\\s+")) if (!part.isEmpty() && !haystack.contains(part)) return false;
        return true;
    }

    private String safe(String value) { return value == null ? "" : value; }

    /**
     * Item ids are the label indexes, so the clicked id can be stored as sortMode directly; the
     * group is single-choice, so one item shows as checked.
     */
    private void showSortMenu() {
        String[] labels = {"Recommended: live and upcoming first",
                "Start time: earliest first", "Start time: latest first",
                "Event and teams: A–Z", "Sport: A–Z"};
        PopupMenu menu = new PopupMenu(context, sortButton);
        for (int i = 0; i < labels.length; i++) {
            MenuItem item = menu.getMenu().add(0, i, i, labels[i]).setCheckable(true);
            item.setChecked(sortMode == i);
        }
        menu.getMenu().setGroupCheckable(0, true, true);
        menu.setOnMenuItemClickListener(item -> {
            sortMode = item.getItemId();
            updateSortLabel();
            render();
            return true;
        });
        menu.show();
    }

    private void updateSortLabel() {
        String[] labels = {"Sort", "Time ↑", "Time ↓", "Name A–Z", "Sport A–Z"};
        // Clamps sortMode to the range 0 to 4 before indexing, so an out-of-range mode falls back
        // to an end label.
        sortButton.setText(labels[Math.max(0, Math.min(sortMode, labels.length - 1))]);
    }

    /**
     * Sorts in place the filtered copy that render builds, never the events list, so the load
     * order is kept.
     */
    private void sortEvents(List<SportStreamApi.Event> rows) {
        Collections.sort(rows, (a, b) -> {
            if (sortMode == 3) {
                // Compares event name and both teams joined by spaces and trimmed, ignoring case;
                // missing parts count as empty.
                return (safe(a.name) + " " + safe(a.teamA) + " " + safe(a.teamB)).trim()
                        .compareToIgnoreCase((safe(b.name) + " " + safe(b.teamA)
                                + " " + safe(b.teamB)).trim());
            }
            if (sortMode == 4) {
                // Same-sport events fall back to the earliest start time first.
                int sportCompare = safe(a.category).compareToIgnoreCase(safe(b.category));
                if (sportCompare != 0) return sportCompare;
                return compareTime(a, b, false);
            }
            if (sortMode == 1) return compareTime(a, b, false);
            if (sortMode == 2) return compareTime(a, b, true);

            // Recommended: live first, then upcoming, then finished.
            int statusA = a.live() ? 0 : (a.ended() ? 2 : 1);
            int statusB = b.live() ? 0 : (b.ended() ? 2 : 1);
            if (statusA != statusB) return Integer.compare(statusA, statusB);
            return compareTime(a, b, false);
        });
    }

    // Events without a known start time always sort last.
    private int compareTime(SportStreamApi.Event a, SportStreamApi.Event b, boolean descending) {
        // A startMs of zero or less means the time is unknown. For descending with a at 0 and b at
        // 5000, the result is 1, so a still goes after b. When both are unknown, the plain
        // comparison of their values decides.
        long left = a.startMs;
        long right = b.startMs;
        if (left <= 0 && right > 0) return 1;
        if (right <= 0 && left > 0) return -1;
        return descending ? Long.compare(right, left) : Long.compare(left, right);
    }

    private boolean stateMatches(SportStreamApi.Event event, String mode) {
        if ("All".equalsIgnoreCase(mode)) return true;
        if ("Live".equalsIgnoreCase(mode)) return event.live();
        // Upcoming means neither live nor ended, so it also takes events with no start time that
        // report neither flag; an unrecognised mode matches nothing.
        if ("Upcoming".equalsIgnoreCase(mode)) return !event.live() && !event.ended();
        if ("Finished".equalsIgnoreCase(mode)) return event.ended();
        return false;
    }

    /**
     * Uses the same three tests as render, with the given mode in place of the selected state, so
     * a chip's count equals what render would show for it.
     */
    private int countForState(String mode) {
        int count = 0;
        for (SportStreamApi.Event event : events) {
            if (sportMatches(event) && queryMatches(event) && stateMatches(event, mode)) count++;
        }
        return count;
    }

    /**
     * Clears the column and rebuilds every card each time; nothing is reused.
     */
    private void render() {
        content.removeAllViews();
        List<SportStreamApi.Event> shown = new ArrayList<>();
        for (SportStreamApi.Event event : events) {
            if (sportMatches(event) && queryMatches(event) && stateMatches(event, state)) shown.add(event);
        }
        sortEvents(shown);
        for (SportStreamApi.Event event : shown) {
            View card = eventCard(event);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Ui.dp(context, 12);
            content.addView(card, params);
        }
        if (shown.isEmpty()) {
            // With an empty query the message names the filters, such as "No live events for
            // Cricket."; otherwise it blames the search.
            String message = query.isEmpty()
                    ? "No " + state.toLowerCase(Locale.ROOT) + " events for " + sport + "."
                    : "No events match your search.";
            TextView empty = Ui.text(context, message, 14, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(Ui.dp(context, 12), Ui.dp(context, 48),
                    Ui.dp(context, 12), Ui.dp(context, 32));
            content.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Three rows: headline with status, the two teams around a centre label, and time with channel
     * count. The whole card is the click target that starts chooseChannel.
     */
    private View eventCard(SportStreamApi.Event event) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(context, 14), Ui.dp(context, 12),
                Ui.dp(context, 14), Ui.dp(context, 12));
        card.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 15)));
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(v -> chooseChannel(event));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // A null category shows as "SPORT". With category "Cricket" and no name, the text trims to
        // "CRICKET  |" before upper-casing.
        String titleText = (event.category == null ? "SPORT" : event.category)
                + "  |  " + (event.name == null ? "" : event.name);
        TextView headline = Ui.text(context, titleText.trim().toUpperCase(Locale.ROOT),
                11, Color.WHITE, true);
        headline.setMaxLines(2);
        headline.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(headline, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Live takes priority over ended here and in the time row, matching the recommended sort.
        String statusText = event.live() ? "LIVE" : (event.ended() ? "FINISHED" : "UPCOMING");
        TextView status = Ui.text(context, statusText, 10,
                event.live() ? Ui.HIGHLIGHT : Ui.MUTED, true);
        status.setPadding(Ui.dp(context, 6), Ui.dp(context, 4),
                Ui.dp(context, 6), Ui.dp(context, 4));
        top.addView(status);
        card.addView(top);

        LinearLayout middle = new LinearLayout(context);
        middle.setGravity(Gravity.CENTER);
        middle.setPadding(0, Ui.dp(context, 12), 0, Ui.dp(context, 8));
        middle.addView(team(event.teamA, event.teamAFlag), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView vs = Ui.text(context, event.live() ? "LIVE" : "VS", 12,
                event.live() ? Ui.HIGHLIGHT : Ui.MUTED, true);
        vs.setGravity(Gravity.CENTER);
        middle.addView(vs, new LinearLayout.LayoutParams(
                Ui.dp(context, 54), ViewGroup.LayoutParams.WRAP_CONTENT));
        middle.addView(team(event.teamB, event.teamBFlag), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(middle);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        String timeText = event.live() ? "LIVE NOW"
                : (event.ended() ? "Event Finished" : formatWhen(event));
        TextView time = Ui.text(context, timeText, 12,
                event.live() ? Ui.HIGHLIGHT : Ui.MUTED, true);
        bottom.addView(time, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Count comes from the length of linkNames; with none the label falls back to "Choose
        // stream".
        int channels = event.linkNames == null ? 0 : event.linkNames.length();
        TextView action = Ui.text(context,
                channels > 0 ? channels + " channels  ▶" : "Choose stream  ▶", 12, Color.WHITE, true);
        bottom.addView(action);
        card.addView(bottom);
        return card;
    }

    /**
     * The logo is requested only for a non-blank flag, so blank ones keep the plain rounded
     * placeholder; a blank name shows a dash.
     */
    private View team(String name, String flag) {
        LinearLayout column = new LinearLayout(context);
        column.setGravity(Gravity.CENTER);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(Ui.rounded(Color.rgb(34, 34, 43), Ui.dp(context, 12)));
        if (flag != null && !flag.trim().isEmpty()) Img.load(logo, flag.trim());
        column.addView(logo, new LinearLayout.LayoutParams(
                Ui.dp(context, 42), Ui.dp(context, 34)));
        TextView label = Ui.text(context,
                name == null || name.trim().isEmpty() ? "—" : name.trim(), 13, Color.WHITE, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxWidth(Ui.dp(context, 130));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(context, 3);
        column.addView(label, params);
        return column;
    }

    /**
     * Without a usable startMs the raw date and time strings are joined, for example "Sat" and
     * "19:30" become "Sat  ·  19:30". A missing time leaves only the date, and trim drops stray
     * spaces.
     */
    private String formatWhen(SportStreamApi.Event event) {
        if (event.startMs <= 0) {
            return ((event.date == null ? "" : event.date)
                    + (event.time == null || event.time.isEmpty() ? "" : "  ·  " + event.time)).trim();
        }
        // The pattern gives day, short month and 24-hour time, in the device's default locale and
        // time zone.
        return new SimpleDateFormat("dd MMM  ·  HH:mm", Locale.getDefault())
                .format(new Date(event.startMs));
    }

    private void chooseChannel(SportStreamApi.Event event) {
        // A null event or blank links string shows a dialog and sends no request.
        if (event == null || event.links == null || event.links.trim().isEmpty()) {
            new AlertDialog.Builder(context)
                    .setTitle("No streams yet")
                    .setMessage("No playable channels are configured for this event.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Any earlier channel request is cancelled before its handle is replaced, so at most one
        // is kept for release and the cancel listener.
        if (channelCall != null) channelCall.cancel();
        Dialog loading = SportChannelPicker.loading(context);
        // Dismissing the loading dialog by cancel also cancels the pending request.
        loading.setOnCancelListener(dialog -> { if (channelCall != null) channelCall.cancel(); });
        channelCall = SportStreamApi.loadChannels(context, event,
                new MovieBox.Callback<List<SportStreamApi.Channel>>() {
                    @Override public void onSuccess(List<SportStreamApi.Channel> channels) {
                        // The loading dialog is dismissed even after release, so it is not left on
                        // screen; no further dialog is shown.
                        if (released) {
                            loading.dismiss();
                            return;
                        }
                        loading.dismiss();
                        // An empty or null channel list gets a Retry that calls chooseChannel
                        // again with the same event, which cancels and restarts the request.
                        if (channels == null || channels.isEmpty()) {
                            new AlertDialog.Builder(context)
                                    .setTitle("No streams yet")
                                    .setMessage("No playable channels are available for this event.")
                                    .setPositiveButton("Retry", (dialog, which) -> chooseChannel(event))
                                    .setNegativeButton("Cancel", null).show();
                            return;
                        }
                        // The picker's choice goes to host.play together with the event whose card
                        // was tapped.
                        SportChannelPicker.show(context, event.displayName(), channels, -1,
                                channel -> host.play(event, channel));
                    }
                    @Override public void onError(String message) {
                        if (released) {
                            loading.dismiss();
                            return;
                        }
                        loading.dismiss();
                        // Retry calls chooseChannel again with the same event, sending a new
                        // request behind a new loading dialog.
                        new AlertDialog.Builder(context)
                                .setTitle("Live stream unavailable")
                                .setMessage("We couldn't load streams right now. Check your connection and try again.")
                                .setPositiveButton("Retry", (dialog, which) -> chooseChannel(event))
                                .setNegativeButton("Cancel", null).show();
                    }
                });
    }
}
