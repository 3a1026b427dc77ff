/*
 * Holds the app-wide colour palette as mutable static ints and builds styled views from it. Every
 * builder reads the palette when it is called, so views built before the palette is replaced keep
 * the old colours until they are rebuilt. All sizes are given in dp and converted through dp().
 * The four public button variants share one private styler and differ only in colours, text size
 * and padding.
 */
package com.ixrelio.vistaflix;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared palette and the small view builders every screen uses. */
public final class Ui {
    private Ui() {}

    // The "Midnight" palette, theme index 1 (the default); AppSettings.applyTheme replaces them.
    public static int BG = 0xFF050B1F, CARD = 0xFF0B1736, TEXT = 0xFFEAF2FF, ACCENT = 0xFF3D8BFF,
            HIGHLIGHT = 0xFF00E5FF, MUTED = 0xFFA4B8D7;

    public static int dp(Context c, int v) {
        // Scales by screen density and rounds. For example, 22 dp at density 2.625 is 57.75, which
        // rounds to 58 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    /** A small bold kicker above a heading. */
    public static TextView label(Context c, String s) {
        TextView t = text(c, s, 11, MUTED, true);
        t.setLetterSpacing(0.08f);
        return t;
    }

    public static GradientDrawable rounded(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    private static Button styled(Context c, String s, int bg, int fg, int sp, int padH, int padV) {
        Button b = new Button(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(sp);
        b.setTextColor(fg);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        // The TextView minimums and the View minimums are separate, and either one would keep the
        // theme's default button size. Clearing all four lets padding alone set the size.
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        // Removes the theme's pressed-state elevation animation, so the flat rounded background is
        // drawn without a shadow lift.
        b.setStateListAnimator(null);
        b.setPadding(dp(c, padH), dp(c, padV), dp(c, padH), dp(c, padV));
        b.setBackground(rounded(bg, dp(c, 22)));
        return b;
    }

    public static Button button(Context c, String s, boolean primary) {
        // A primary button is accent-coloured with white text, and a secondary one uses the card
        // colour with the theme text colour.
        return styled(c, s, primary ? ACCENT : CARD, primary ? 0xFFFFFFFF : TEXT, 14, 18, 10);
    }

    public static Button compactButton(Context c, String s, boolean primary) {
        return styled(c, s, primary ? ACCENT : CARD, primary ? 0xFFFFFFFF : TEXT, 12, 12, 6);
    }

    public static Button whiteButton(Context c, String s) {
        return styled(c, s, 0xFFFFFFFF, 0xFF000000, 14, 18, 10);
    }

    public static Button glassButton(Context c, String s) {
        // An alpha of 0x55 is about one third opacity, so the content behind shows through the
        // white.
        return styled(c, s, 0x55FFFFFF, 0xFFFFFFFF, 14, 18, 10);
    }

    /** A round translucent bubble around the child, which keeps its own layout params. */
    public static FrameLayout circle(Context c, View child) {
        FrameLayout f = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x44FFFFFF);
        f.setBackground(bg);
        f.addView(child);
        return f;
    }

    public static Drawable fade() {
        // Runs from fully transparent at the top to 0xE6 (about 90%) black at the bottom, which
        // darkens the lower part of whatever it overlays.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xE6000000});
    }

    /** The logo pulsing like AppLoader's. */
    public static View appIconLoader(Context c, int sizeDp) {
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.ic_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // These params are for a LinearLayout parent, as in loadingRow.
        logo.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // Alpha goes from 1 to 0.25 in 500 ms and reverses forever, so one full pulse lasts a
        // second.
        ObjectAnimator pulse = ObjectAnimator.ofFloat(logo, "alpha", 1f, 0.25f);
        pulse.setDuration(500);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        // The infinite animator runs only while the view is attached to a window. Detaching
        // cancels it, and reattaching starts it again from full opacity.
        logo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { pulse.start(); }
            @Override public void onViewDetachedFromWindow(View v) { pulse.cancel(); }
        });
        return logo;
    }

    public static View loadingRow(Context c, String s, int iconDp) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(appIconLoader(c, iconDp));
        TextView t = text(c, s, 13, MUTED, false);
        // The left padding leaves a 10 dp gap between the pulsing logo and the message.
        t.setPadding(dp(c, 10), 0, 0, 0);
        row.addView(t);
        return row;
    }
}
