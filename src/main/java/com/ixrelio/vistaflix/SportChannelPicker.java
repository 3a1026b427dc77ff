/*
 * Builds two dialogs entirely in code: a small spinner panel shown while streams are looked up,
 * and a scrollable list of channels with a Cancel button. Both go through base() for an untitled,
 * dimmed window with a transparent background. Each is shown first and then width-limited by
 * size(), so size() must come after show(). In the list dialog a row tap dismisses the dialog and
 * then passes the tapped channel to the caller's OnPick, while Cancel only dismisses. The class
 * keeps no state, and every call creates and returns a new Dialog that the caller owns.
 */
package com.ixrelio.vistaflix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Branded channel / server picker for a sport event, on the app look (HIGHLIGHT accent, rounded cards)
 * instead of the framework list-alert-dialog. This class only renders the list and reports the pick.
 */
public final class SportChannelPicker {

    /** Receives the channel the user tapped. */
    public interface OnPick { void onPick(SportStreamApi.Channel channel); }

    /**
     * Fill for the dialog body; ROW_BG fills the channel rows and the Cancel button.
     */
    private static final int DIALOG_BG = Color.rgb(24, 24, 31);
    private static final int ROW_BG = Color.rgb(34, 34, 43);

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private SportChannelPicker() {}

    /** Small cancelable "finding streams" panel; the caller dismisses it. */
    public static Dialog loading(Context context) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(Ui.dp(context, 22), Ui.dp(context, 20),
                Ui.dp(context, 22), Ui.dp(context, 20));
        // A stroke width of 0 makes box() skip the border, so this panel is a plain rounded block.
        body.setBackground(box(DIALOG_BG, Ui.dp(context, 20), 0, 0));
        body.addView(Ui.appIconLoader(context, 48),
                new LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));
        TextView label = Ui.text(context, "Finding live streams…", 15, Color.WHITE, true);
        label.setPadding(Ui.dp(context, 14), 0, 0, 0);
        body.addView(label);
        // Capped at 360 units wide, narrower than the 420 used by the channel list.
        Dialog dialog = base(context, body, 360);
        // Cancelable, so back or an outside tap closes it; callers can attach an OnCancelListener
        // to stop their own work, as SportPlayerPanel.pickEvent does.
        dialog.setCancelable(true);
        dialog.show();
        // Width is applied after show(), on the window that is now attached; size() returns early
        // if the dialog has no window.
        size(dialog, context, 360);
        return dialog;
    }

    /** Branded channel picker; {@code selectedIndex} is marked with the highlight play accent. */
    public static Dialog show(final Context context, String title,
                              List<SportStreamApi.Channel> channels, int selectedIndex, final OnPick pick) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(context, 16), Ui.dp(context, 18),
                Ui.dp(context, 16), Ui.dp(context, 14));
        // The list dialog's body carries a 1-unit grey outline, unlike the unbordered loading
        // panel.
        body.setBackground(box(DIALOG_BG, Ui.dp(context, 22),
                Ui.dp(context, 1), Color.rgb(60, 60, 70)));

        // Header — sport icon in a highlight tile, heading, then the event title.
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout iconTile = new FrameLayout(context);
        iconTile.setBackground(Ui.rounded(Color.rgb(28, 62, 48), Ui.dp(context, 14)));
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_sport_stream);
        icon.setColorFilter(Ui.HIGHLIGHT, PorterDuff.Mode.SRC_IN);
        iconTile.addView(icon, new FrameLayout.LayoutParams(Ui.dp(context, 28),
                Ui.dp(context, 28), Gravity.CENTER));
        header.addView(iconTile, new LinearLayout.LayoutParams(
                Ui.dp(context, 48), Ui.dp(context, 48)));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(Ui.dp(context, 12), 0, 0, 0);
        titles.addView(Ui.text(context, "Choose a stream", 18, Color.WHITE, true));
        // A null title falls back to a generic label, and long titles are cut to one line with an
        // ellipsis.
        TextView subtitle = Ui.text(context, title == null ? "Live event" : title, 12, Ui.MUTED, false);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(subtitle);
        // Zero width with weight 1 lets the titles column take all the space to the right of the
        // 48-unit icon tile.
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(header);

        // The dialog is built before the rows because each row's callback closes over it to
        // dismiss on tap.
        final Dialog dialog = base(context, body, 420);

        // Scrollable channel list, capped at half the screen so the dialog stays tight.
        ScrollView scrollView = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The cap is half the display height in pixels, e.g. 2400 gives 1200; with AT_MOST
                // a short list measures to its own height and only a longer one scrolls.
                int maxHeight = Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.5f);
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A null list produces no rows, leaving only the header and Cancel; a selectedIndex of -1
        // or past the end marks no row.
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                final SportStreamApi.Channel channel = channels.get(i);
                // The picker is dismissed before the channel is handed on, so the callback can
                // open other UI without this dialog on top; with a null pick a tap just closes it.
                list.addView(channelRow(context, channel, i == selectedIndex, chosen -> {
                    dialog.dismiss();
                    if (pick != null) pick.onPick(chosen);
                }));
            }
        }
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = Ui.dp(context, 12);
        body.addView(scrollView, scrollParams);

        // Cancel footer.
        TextView cancel = Ui.text(context, "Cancel", 14, Ui.MUTED, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(box(ROW_BG, Ui.dp(context, 14),
                Ui.dp(context, 1), Color.rgb(58, 58, 68)));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 46));
        cancelParams.topMargin = Ui.dp(context, 8);
        body.addView(cancel, cancelParams);
        // Cancel only dismisses and does not call pick, so the caller gets no callback for a
        // closed picker.
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        // Sized after show() like the loading panel, with the wider 420 cap.
        size(dialog, context, 420);
        return dialog;
    }

    /** Stream row: play/more glyph, server name, optional tag; the picked row is outlined in the highlight. */
    private static View channelRow(Context context, SportStreamApi.Channel channel, boolean picked,
                                   final OnPick pick) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(context, 13), 0, Ui.dp(context, 12), 0);
        // The picked row gets the picked fill, a 2-unit HIGHLIGHT border and the play glyph; the
        // others get ROW_BG, a 1-unit grey border and the more glyph.
        row.setBackground(box(picked ? 0x338B5CF6 : ROW_BG, Ui.dp(context, 14),
                Ui.dp(context, picked ? 2 : 1), picked ? Ui.HIGHLIGHT : Color.rgb(55, 55, 65)));

        ImageView glyph = new ImageView(context);
        glyph.setImageResource(picked ? R.drawable.ic_play : R.drawable.ic_more);
        glyph.setColorFilter(Ui.HIGHLIGHT, PorterDuff.Mode.SRC_IN);
        row.addView(glyph, new LinearLayout.LayoutParams(Ui.dp(context, 20), Ui.dp(context, 20)));

        // Names that are null or only whitespace show as "Live stream".
        TextView name = Ui.text(context,
                channel.name == null || channel.name.trim().isEmpty() ? "Live stream" : channel.name,
                14, Color.WHITE, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The tag chip appears only for a non-blank tag; it is trimmed and upper-cased with
        // Locale.ROOT so the device language cannot change the letters.
        if (channel.tag != null && !channel.tag.trim().isEmpty()) {
            TextView tag = Ui.text(context, channel.tag.trim().toUpperCase(Locale.ROOT),
                    10, Ui.HIGHLIGHT, true);
            tag.setPadding(Ui.dp(context, 9), Ui.dp(context, 4),
                    Ui.dp(context, 9), Ui.dp(context, 4));
            tag.setBackground(box(Color.rgb(37, 58, 48), Ui.dp(context, 10), 0, 0));
            row.addView(tag);
        }

        // Rows are a fixed 52 units tall with 8 below; the params are set on the row itself
        // because show() adds it with addView(View) alone.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 52));
        rowParams.bottomMargin = Ui.dp(context, 8);
        row.setLayoutParams(rowParams);
        // The pick passed in here is the lambda from show(), which does the dismissing before
        // forwarding.
        row.setOnClickListener(v -> { if (pick != null) pick.onPick(channel); });
        return row;
    }

    /**
     * Shared setup for both dialogs; it neither shows nor sizes the dialog, which the callers do
     * next.
     */
    private static Dialog base(Context context, View body, int maxWidth) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(body);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners drawn by the body show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // dimAmount runs from 0 (no dimming) to 1 (fully dark); 0.65 darkens the screen behind
            // the dialog strongly.
            attrs.dimAmount = 0.65f;
            window.setAttributes(attrs);
        }
        dialog.setCancelable(true);
        return dialog;
    }

    /** Width: fill the screen up to {@code maxWidth}dp, with a little side margin on narrow handsets. */
    private static void size(Dialog dialog, Context context, int maxWidth) {
        Window window = dialog.getWindow();
        if (window == null) return;
        // Example: on a 1080-pixel-wide screen where Ui.dp gives 96 for 32 and 1260 for 420, the
        // width is min(984, 1260) = 984; on a wide tablet the maxWidth term wins instead. Height
        // stays wrap-content.
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        window.setLayout(Math.min(screen - Ui.dp(context, 32), Ui.dp(context, maxWidth)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rounded fill from Ui.rounded with an optional border; a non-positive strokeWidth leaves it
     * borderless and strokeColor unused.
     */
    private static GradientDrawable box(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = Ui.rounded(color, radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
}
