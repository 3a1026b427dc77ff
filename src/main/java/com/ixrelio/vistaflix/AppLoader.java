/*
 * Shows a small non-blocking loading indicator: the app logo in an untitled, transparent, undimmed
 * dialog whose alpha pulses. The dialog and its animator live in static fields, so at most one
 * loader exists at a time. show always calls hide first and then builds a new one; hide cancels
 * the animation, dismisses the dialog and clears both fields.
 */
package com.ixrelio.vistaflix;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public final class AppLoader {
    /**
     * Shared by show and hide; both are null whenever no loader is up.
     */
    private static Dialog dialog;
    private static ObjectAnimator pulse;

    private AppLoader() {}

    public static void show(Context context, String message) {
        if (context == null) return;
        // Tearing down any earlier loader first keeps a second call from leaving an orphaned
        // dialog and a running animator behind.
        hide();
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.ic_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setPadding(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4));
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(logo);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Not focusable and not touchable, so taps and keys go to the screen underneath while
            // the loader is visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
        // Sizes the window to a 44 dp square around the logo, which has 4 dp of padding on each
        // side.
        if (window != null) window.setLayout(Ui.dp(context, 44), Ui.dp(context, 44));
        // Alpha fades from 1 to 0.25 and back, 500 ms each way, so one full pulse takes 1 s and
        // repeats until hide cancels it.
        pulse = ObjectAnimator.ofFloat(logo, "alpha", 1f, 0.25f);
        pulse.setDuration(500);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
    }

    public static void hide() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        if (dialog != null) {
            // A failing dismiss is ignored so that the field is still cleared and the next show
            // starts fresh.
            try { dialog.dismiss(); } catch (Exception ignored) {}
            dialog = null;
        }
    }
}
