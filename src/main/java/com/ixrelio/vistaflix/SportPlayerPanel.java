/*
 * Builds and drives the scrollable area under a sports stream: a row of server chips for the event
 * now playing, a card with its title and status, and a list of other events. The constructor lays
 * out the views and starts two async loads, one for the current event's channels and one for all
 * events. setEvent repeats the channel load and re-filters the list when the player moves to
 * another event. Results reach the watch page through Host: loaded channels, a chip tap, or
 * another event plus a channel chosen through SportChannelPicker. Callbacks check released and,
 * for channels, that the event is still current, so late responses change nothing.
 */
package com.ixrelio.vistaflix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The watch-page panel under a sports stream — server switcher for the event in play
 * and a list of other live/upcoming events, all on the app's HIGHLIGHT card look.
 */
public final class SportPlayerPanel {

    /** Hooks back into the watch page. */
    public interface Host {
        /** The event's server list arrived (empty when loading failed). */
        void onChannelsLoaded(SportStreamApi.Event event, List<SportStreamApi.Channel> channels);

        /** Another event (from the more-events list) was picked together with one of its channels. */
        void onEvent(SportStreamApi.Event event, SportStreamApi.Channel channel);

        /** A server chip was tapped; the channel is already marked current here. */
        void onChannel(SportStreamApi.Event event, SportStreamApi.Channel channel);
    }

    private final Context context;
    private final Host host;
    /**
     * Root view handed to the watch page by view(); every other view here is nested inside it.
     */
    private final ScrollView scroll;

    private final TextView titleView;
    private final LinearLayout chips;
    private final LinearLayout moreList;

    /**
     * Handles for the three async requests; each is replaced when a new request of its kind
     * starts, and release() cancels all three.
     */
    private MovieBox.Handle channelsCall;
    private MovieBox.Handle eventsCall;
    private MovieBox.Handle pickCall;

    /**
     * Never null: a null event is replaced by an empty Event so its methods and fields can be used
     * without checks.
     */
    private SportStreamApi.Event currentEvent;
    /**
     * Link of the channel being played; chips whose link equals it are drawn as selected. Empty
     * when none is known.
     */
    private String currentLink;
    /**
     * Last successful channel list for currentEvent; renderChips() draws from it.
     */
    private List<SportStreamApi.Channel> channels = new ArrayList<>();
    /**
     * Every event from the last successful load, unfiltered; renderMore() derives the visible list
     * from it each time.
     */
    private List<SportStreamApi.Event> allEvents = new ArrayList<>();
    /**
     * Set by release() and never cleared; callbacks that arrive afterwards return without touching
     * views or the host.
     */
    private boolean released;

    public SportPlayerPanel(Context ctx, Host h, SportStreamApi.Event ev, String startLink) {
        context = ctx;
        host = h;
        // Null inputs are normalised here and again in setEvent, so later code can assume a
        // non-null event and link.
        currentEvent = ev != null ? ev : new SportStreamApi.Event();
        currentLink = startLink == null ? "" : startLink;

        scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(Ui.BG);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, Ui.dp(ctx, 24));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Server switcher — chips for the current event's channels.
        TextView serversLabel = Ui.label(ctx, "Servers");
        serversLabel.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        root.addView(serversLabel);
        HorizontalScrollView chipScroll = new HorizontalScrollView(ctx);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(ctx);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 8), 0);
        // Chips sit in a horizontal scroller at wrap-content width, so any number of servers fits
        // on one swipeable line.
        chipScroll.addView(chips, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(chipScroll);

        // Currently playing — name + status note.
        LinearLayout nowCard = new LinearLayout(ctx);
        nowCard.setOrientation(LinearLayout.VERTICAL);
        nowCard.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14));
        nowCard.setBackground(Ui.rounded(Ui.CARD, Ui.dp(ctx, 14)));
        LinearLayout.LayoutParams nowP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nowP.setMargins(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), 0);
        titleView = Ui.text(ctx, currentEvent.displayName(), 17, Color.WHITE, true);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        nowCard.addView(titleView);
        TextView status = Ui.text(ctx,
                currentEvent.live() ? "\u25CF  LIVE" : "\u25CF  STREAM", 11, Ui.HIGHLIGHT, true);
        status.setPadding(0, Ui.dp(ctx, 6), 0, 0);
        nowCard.addView(status);
        TextView hint = Ui.text(ctx, "Stream stuck or blank? Try another server above.",
                12, Ui.MUTED, false);
        hint.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        nowCard.addView(hint);
        root.addView(nowCard, nowP);

        // Other events.
        TextView moreLabel = Ui.label(ctx, "More live & upcoming");
        moreLabel.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 22), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        root.addView(moreLabel);
        moreList = new LinearLayout(ctx);
        moreList.setOrientation(LinearLayout.VERTICAL);
        moreList.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0);
        root.addView(moreList);
        // Placeholder until loadEvents() answers; renderMore() or the error path clears it with
        // removeAllViews().
        moreList.addView(Ui.loadingRow(ctx, "Loading events…", 34));

        // Both loads start together; they are independent and may finish in either order.
        loadChannels();
        loadEvents();
    }

    /**
     * The panel never attaches itself; the caller places this view.
     */
    public View view() { return scroll; }

    /**
     * Call when the watch page is torn down. The flag is set before the cancels so any callback
     * that still fires sees it, and the panel cannot be reused afterwards.
     */
    public void release() {
        released = true;
        if (channelsCall != null) channelsCall.cancel();
        if (eventsCall != null) eventsCall.cancel();
        if (pickCall != null) pickCall.cancel();
    }

    /** The screen switched to another event — refresh the servers and the more-events exclusion. */
    public void setEvent(SportStreamApi.Event ev, String startLink) {
        currentEvent = ev != null ? ev : new SportStreamApi.Event();
        currentLink = startLink == null ? "" : startLink;
        // The title updates at once; the chips show a loading row until the new channel list
        // arrives.
        titleView.setText(currentEvent.displayName());
        loadChannels();
        // Re-filtering the already-loaded events drops the new event from the list and lets the
        // previous one appear there again.
        renderMore();
    }

    // ── Server chips ─────────────────────────────────────────────────────────

    private void loadChannels() {
        // Only the newest channel request is kept; the links check in the callbacks covers one
        // that still completes.
        if (channelsCall != null) channelsCall.cancel();
        chips.removeAllViews();
        // An event without links gets a note and no request, and the host is not told;
        // onChannelsLoaded is called only after a request answers.
        if (currentEvent.links == null || currentEvent.links.trim().isEmpty()) {
            chips.addView(note("No servers available."));
            return;
        }
        // Captured so the callbacks can tell whether the event they loaded for is still the
        // current one.
        final SportStreamApi.Event requested = currentEvent;
        chips.addView(Ui.loadingRow(context, "Loading servers…", 30));
        channelsCall = SportStreamApi.loadChannels(context, requested, new MovieBox.Callback<List<SportStreamApi.Channel>>() {
            @Override public void onSuccess(List<SportStreamApi.Channel> result) {
                // The comparison is by links, not identity, so a response for an event with the
                // same links still counts as current.
                if (released || !TextUtils.equals(requested.links, currentEvent.links)) return;
                // A null result becomes an empty list so renderChips() can call isEmpty() on it.
                channels = result == null ? new ArrayList<SportStreamApi.Channel>() : result;
                renderChips();
                host.onChannelsLoaded(requested, channels);
            }
            @Override public void onError(String message) {
                if (released || !TextUtils.equals(requested.links, currentEvent.links)) return;
                chips.removeAllViews();
                chips.addView(note("Servers unavailable"));
                // The host still hears back, with an empty list, as Host.onChannelsLoaded
                // documents for failures.
                host.onChannelsLoaded(requested, Collections.emptyList());
            }
        });
    }

    private void renderChips() {
        chips.removeAllViews();
        // Reached for an empty successful result; the no-links case shows its own note in
        // loadChannels.
        if (channels.isEmpty()) {
            chips.addView(note("No servers listed"));
            return;
        }
        for (SportStreamApi.Channel channel : channels) {
            chips.addView(serverChip(channel));
        }
    }

    private View serverChip(final SportStreamApi.Channel channel) {
        // Selection is by link equality with currentLink, so two channels sharing a link would
        // both show as selected.
        final boolean selected = channel.link.equals(currentLink);
        LinearLayout chip = new LinearLayout(context);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(Ui.dp(context, 13), Ui.dp(context, 9), Ui.dp(context, 13), Ui.dp(context, 9));
        GradientDrawable bg = Ui.rounded(selected ? 0x338B5CF6 : Color.rgb(35, 35, 44), Ui.dp(context, 14));
        bg.setStroke(Ui.dp(context, selected ? 2 : 1), selected ? Ui.HIGHLIGHT : Color.rgb(65, 65, 75));
        chip.setBackground(bg);
        if (selected) {
            ImageView glyph = new ImageView(context);
            glyph.setImageResource(R.drawable.ic_play);
            glyph.setColorFilter(Ui.HIGHLIGHT, PorterDuff.Mode.SRC_IN);
            LinearLayout.LayoutParams glyphP = new LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16));
            glyphP.rightMargin = Ui.dp(context, 6);
            chip.addView(glyph, glyphP);
        }
        TextView name = Ui.text(context, channel.name == null || channel.name.isEmpty() ? "Live stream" : channel.name, 12, Color.WHITE, true);
        name.setSingleLine(true);
        chip.addView(name);
        LinearLayout.LayoutParams chipP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipP.rightMargin = Ui.dp(context, 8);
        chip.setLayoutParams(chipP);
        // Tapping the current server does nothing. Otherwise currentLink moves, all chips are
        // rebuilt so the highlight follows, and only then is the host told.
        chip.setOnClickListener(v -> {
            if (channel.link.equals(currentLink)) return;
            currentLink = channel.link;
            renderChips();
            host.onChannel(currentEvent, channel);
        });
        return chip;
    }

    // ── More events ──────────────────────────────────────────────────────────

    private void loadEvents() {
        // Runs once, from the constructor; the stored list is reused by every later renderMore().
        eventsCall = SportStreamApi.load(context, new MovieBox.Callback<List<SportStreamApi.Event>>() {
            @Override public void onSuccess(List<SportStreamApi.Event> result) {
                if (released) return;
                // A null result is stored as an empty list, which renderMore() shows as no other
                // events.
                allEvents = result == null ? new ArrayList<SportStreamApi.Event>() : result;
                renderMore();
            }
            @Override public void onError(String message) {
                if (released) return;
                moreList.removeAllViews();
                moreList.addView(note("Couldn't load other events."));
            }
        });
    }

    private void renderMore() {
        moreList.removeAllViews();
        List<SportStreamApi.Event> others = new ArrayList<>();
        for (SportStreamApi.Event e : allEvents) {
            // Keeps events that have not ended, have non-blank links and are not the event now
            // playing, matched by links.
            if (!e.ended() && e.links != null && !e.links.trim().isEmpty()
                    && !e.links.equals(currentEvent.links)) others.add(e);
        }
        Collections.sort(others, new Comparator<SportStreamApi.Event>() {
            @Override public int compare(SportStreamApi.Event a, SportStreamApi.Event b) {
                // Live events come first, then ascending startMs. Example: A live at 500, B
                // upcoming at 100 and C live at 200 sort as C, A, B.
                if (a.live() != b.live()) return a.live() ? -1 : 1;
                return Long.compare(a.startMs, b.startMs);
            }
        });
        if (others.isEmpty()) {
            moreList.addView(note("No other events right now."));
            return;
        }
        // limit-- tests before decrementing: starting from 25, the first 25 events pass and the
        // 26th sees 0 and stops the loop.
        int limit = 25;
        for (SportStreamApi.Event event : others) {
            if (limit-- <= 0) break;
            View row = eventRow(event);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = Ui.dp(context, 10);
            moreList.addView(row, p);
        }
    }

    /** Compact event card — flags, category, teams, time; tap to pick a server for it. */
    private View eventRow(final SportStreamApi.Event event) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(context, 12), Ui.dp(context, 11), Ui.dp(context, 12), Ui.dp(context, 11));
        row.setBackground(Ui.rounded(Ui.CARD, Ui.dp(context, 14)));
        // The whole card is the tap target; the arrow at the end is only a label.
        row.setOnClickListener(v -> pickEvent(event));

        LinearLayout flags = new LinearLayout(context);
        flags.setGravity(Gravity.CENTER);
        flags.addView(flag(event.teamAFlag));
        flags.addView(flag(event.teamBFlag));
        row.addView(flags, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(context, 10), 0, Ui.dp(context, 8), 0);
        // Category and event name are joined with a bar, trimmed and upper-cased with Locale.ROOT
        // for the small muted line.
        TextView league = Ui.text(context, (event.category + "  |  " + event.name).trim().toUpperCase(Locale.ROOT), 10, Ui.MUTED, true);
        league.setSingleLine(true);
        league.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(league);
        TextView teams = Ui.text(context, event.displayName(), 13, Color.WHITE, true);
        teams.setSingleLine(true);
        teams.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(teams);
        // Live events say LIVE NOW in HIGHLIGHT; the others show formatWhen() in the muted colour.
        String when = event.live() ? "LIVE NOW" : formatWhen(event);
        info.addView(Ui.text(context, when, 11, event.live() ? Ui.HIGHLIGHT : Ui.MUTED, true));
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row.addView(Ui.text(context, "\u25B6", 12, Ui.HIGHLIGHT, true));
        return row;
    }

    private View flag(String url) {
        ImageView img = new ImageView(context);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With no URL the image stays empty but keeps its 28 by 23 slot, so rows line up either
        // way.
        if (url != null && !url.isEmpty()) Img.load(img, url);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(context, 28), Ui.dp(context, 23));
        p.rightMargin = Ui.dp(context, 3);
        img.setLayoutParams(p);
        return img;
    }

    private String formatWhen(SportStreamApi.Event event) {
        // A non-positive startMs means there is no timestamp, so the raw date and time strings are
        // joined with two spaces instead; a null date and an empty time give an empty string.
        if (event.startMs <= 0) return ((event.date == null ? "" : event.date)
                + (event.time == null || event.time.isEmpty() ? "" : "  " + event.time)).trim();
        // A new formatter on each call, using the device locale and default time zone.
        return new SimpleDateFormat("dd MMM  ·  HH:mm", Locale.getDefault()).format(new Date(event.startMs));
    }

    // ── Other-event picking ──────────────────────────────────────────────────

    private void pickEvent(final SportStreamApi.Event event) {
        // A tap on another event drops any earlier lookup, so only one picker can come from these
        // taps at a time.
        if (pickCall != null) pickCall.cancel();
        final Dialog loading = SportChannelPicker.loading(context);
        // Backing out of the spinner cancels the pending lookup.
        loading.setOnCancelListener(d -> { if (pickCall != null) pickCall.cancel(); });
        pickCall = SportStreamApi.loadChannels(context, event, new MovieBox.Callback<List<SportStreamApi.Channel>>() {
            @Override public void onSuccess(List<SportStreamApi.Channel> result) {
                // The spinner is dismissed before the released check, so it never outlives the
                // request.
                loading.dismiss();
                if (released) return;
                if (result == null || result.isEmpty()) {
                    Toast.makeText(context, "No playable streams for this event yet.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // -1 marks no row, since none of this event's channels is playing yet; the chosen
                // pair goes to host.onEvent, and the watch page handles the switch.
                SportChannelPicker.show(context, event.displayName(), result, -1, channel ->
                        host.onEvent(event, channel));
            }
            @Override public void onError(String message) {
                loading.dismiss();
                // The request's own error text is shown as a long toast.
                if (!released) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Muted text with vertical padding, used for every empty or failure message in the chips and
     * the events list.
     */
    private TextView note(String text) {
        TextView note = Ui.text(context, text, 13, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(context, 5), 0, Ui.dp(context, 5));
        return note;
    }
}
