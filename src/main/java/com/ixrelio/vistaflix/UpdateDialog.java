/*
 * Drives one hand-built dialog through the offer, connecting, downloading, ready and error screens
 * of an app update. show() builds a fresh view tree and enters OFFER. The two buttons route
 * through onPrimary and onSecondary according to the current state field: they start a download
 * through AppUpdater.download or hand the finished file to installNow. Download callbacks move the
 * state forward and fill the progress views, and they are ignored once the host activity is
 * finishing or destroyed. When install permission is missing, a flag is set so that the host's
 * onResume can retry the install after the user returns from settings.
 */
package com.ixrelio.vistaflix;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

/**
 * An update screen. One dialog walks the whole flow:
 *
 *   OFFER  →  CONNECTING  →  DOWNLOADING  →  READY  →  install prompt
 *
 *  - A non-mandatory update is dismissible; a mandatory one removes "Later".
 *  - The permission step explains *why* once, then sends the user to the system
 *    screen, and re-attempts the install when they come back.
 */
public final class UpdateDialog {

    /**
     * setState switches on these values, and onPrimary and onSecondary read the current one. A new
     * value needs handling in all three places, or setState sends it to the ERROR branch through
     * its default.
     */
    private static final int OFFER = 0, CONNECTING = 1, DOWNLOADING = 2, READY = 3, ERROR = 4;

    private final Activity act;
    /**
     * Set by show() and read by every setState call for the version line and the mandatory checks,
     * so setState must not run before show().
     */
    private AppUpdater.Info info;

    private Dialog dialog;
    private int state = OFFER;
    /**
     * Used only to cancel the transfer. onSecondary nulls it after cancelling, but a finished or
     * failed download leaves the handle in place.
     */
    private MovieBox.Handle download;
    /**
     * Filled by onDone. show() clears it so a new showing cannot install a file from an earlier
     * one.
     */
    private File readyApk;
    /**
     * Set only when installNow finds install permission missing. onResume clears it before
     * retrying, so each granted return triggers one install.
     */
    private boolean waitingForPermission;
    /**
     * Each path into ERROR writes this first, because setState copies it into the message view.
     */
    private String errorText = "";

    // Views mutated to reflect state.
    private TextView title, sub, message, percent, detail, status;
    private ImageView logo;
    private ProgressBar bar, spinner;
    private LinearLayout progressBlock, statusRow;
    private Button primary;
    private TextView secondary;
    private ObjectAnimator pulse;

    public UpdateDialog(Activity act) {
        this.act = act;
    }

    /**
     * False before the first show(), because dialog is still null.
     */
    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    public void show(AppUpdater.Info info) {
        // A second show() while the dialog is visible is ignored, so a newer Info passed then is
        // dropped and the running flow keeps its state.
        if (isShowing()) return;
        this.info = info;
        this.readyApk = null;
        // Every show() builds a new Dialog, so the view fields always point at the current
        // dialog's views.
        build();
        setState(OFFER);
        // A mandatory update disables back-button cancel. Outside touches are already blocked in
        // build().
        dialog.setCancelable(!info.mustUpdate);
        dialog.show();
        // Sizing happens after show(), once the window exists. On a screen 1080 px wide, 90% gives
        // 972 px, and the smaller of that and Ui.dp(act, 420) is used.
        Window w = dialog.getWindow();
        if (w != null) {
            int width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.9f);
            w.setLayout(Math.min(width, Ui.dp(act, 420)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Call from the host activity's onResume so a returning permission grant
     *  finishes the job without the user having to tap anything twice. */
    public void onResume() {
        // All three conditions must hold. If the user returns without granting permission, the
        // flag stays set and the next resume checks again.
        if (waitingForPermission && readyApk != null && AppUpdater.canInstall(act)) {
            waitingForPermission = false;
            installNow();
        }
    }

    /** Cancels any running download and closes the dialog. */
    public void release() {
        if (download != null) download.cancel();
        stopPulse();
        // Dismissing also runs the listener set in build(), which stops the pulse and cancels the
        // handle again.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    // ── Construction ──────────────────────────────────────────────────────────

    private void build() {
        dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside never closes the dialog, even for an optional update. Only back (when
        // cancelable) or the buttons close it.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(act, 24), Ui.dp(act, 26), Ui.dp(act, 24), Ui.dp(act, 18));
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(Ui.CARD);
        bgd.setCornerRadius(Ui.dp(act, 24));
        bgd.setStroke(Ui.dp(act, 1), 0x33FFFFFF);
        root.setBackground(bgd);

        // Logo — pulses while a task is running.
        logo = new ImageView(act);
        logo.setImageResource(R.drawable.ic_logo);
        root.addView(logo, new LinearLayout.LayoutParams(Ui.dp(act, 64), Ui.dp(act, 64)));

        title = Ui.text(act, "", 21, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dp(act, 16), 0, 0);
        root.addView(title);

        sub = Ui.text(act, "", 13.5f, Ui.MUTED, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(act, 6), 0, 0);
        root.addView(sub);

        message = Ui.text(act, "", 14f, Ui.MUTED, false);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(0, 1.2f);
        message.setPadding(0, Ui.dp(act, 14), 0, 0);
        root.addView(message);

        // Progress block — big percentage, a bar, and a bytes/size line.
        progressBlock = new LinearLayout(act);
        progressBlock.setOrientation(LinearLayout.VERTICAL);
        progressBlock.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBlock.setPadding(0, Ui.dp(act, 18), 0, 0);
        percent = Ui.text(act, "0%", 46, 0xFFFFFFFF, true);
        percent.setGravity(Gravity.CENTER);
        progressBlock.addView(percent);
        // The horizontal style makes this a determinate bar. setMax(1000) gives tenth-of-a-percent
        // steps, which matches the done*1000/total math in onProgress.
        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        bar.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 6));
        barLp.topMargin = Ui.dp(act, 10);
        progressBlock.addView(bar, barLp);
        detail = Ui.text(act, "", 12.5f, Ui.MUTED, false);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, Ui.dp(act, 10), 0, 0);
        progressBlock.addView(detail);
        root.addView(progressBlock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Status row — spinner + a word describing the current step.
        statusRow = new LinearLayout(act);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER);
        statusRow.setPadding(0, Ui.dp(act, 16), 0, 0);
        spinner = new ProgressBar(act);
        // The spinner is coloured through a filter on its indeterminate drawable, while the bar
        // above uses tint lists.
        spinner.getIndeterminateDrawable().setColorFilter(Ui.ACCENT, PorterDuff.Mode.SRC_IN);
        statusRow.addView(spinner, new LinearLayout.LayoutParams(Ui.dp(act, 22), Ui.dp(act, 22)));
        status = Ui.text(act, "", 13.5f, 0xFFFFFFFF, true);
        status.setPadding(Ui.dp(act, 10), 0, 0, 0);
        statusRow.addView(status);
        root.addView(statusRow);

        // Buttons.
        primary = Ui.button(act, "", true);
        primary.setOnClickListener(v -> onPrimary());
        LinearLayout.LayoutParams primaryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        primaryLp.topMargin = Ui.dp(act, 22);
        root.addView(primary, primaryLp);

        secondary = Ui.text(act, "", 14f, Ui.MUTED, true);
        secondary.setGravity(Gravity.CENTER);
        secondary.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 6));
        secondary.setOnClickListener(v -> onSecondary());
        root.addView(secondary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Keeps the display awake for as long as the dialog window is up, including during a
            // long download.
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Every way of closing the dialog stops the pulse, resets the logo and cancels a running
        // download, so its callbacks no longer reach the closed dialog.
        dialog.setOnDismissListener(d -> { stopPulse(); if (download != null) download.cancel(); });
    }

    private void startPulse() {
        // This guard stops repeated setState calls across CONNECTING, DOWNLOADING and READY from
        // stacking animators, so the one running pulse just continues.
        if (pulse != null) return;
        pulse = ObjectAnimator.ofPropertyValuesHolder(logo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.16f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.16f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.75f));
        // Each leg lasts 750 ms and the animation repeats in REVERSE mode. The logo grows to 116%
        // and fades to 75% alpha, then returns, so one full cycle takes 1.5 s.
        pulse.setDuration(750);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.start();
    }

    private void stopPulse() {
        if (pulse != null) { pulse.cancel(); pulse = null; }
        // Cancelling leaves the logo at whatever scale and alpha it had mid-cycle, so these values
        // are reset by hand.
        if (logo != null) { logo.setScaleX(1f); logo.setScaleY(1f); logo.setAlpha(1f); }
    }

    // ── State machine ─────────────────────────────────────────────────────────

    public void setState(int s) {
        // state is assigned before the views change, so a click handler that reads it sees the new
        // state at once.
        state = s;
        String versionLine = "Version " + info.current + "  →  " + info.latest;

        switch (s) {
            case OFFER:
                stopPulse();
                title.setText("Update available");
                sub.setText(versionLine);
                // An empty message falls back to one of two built-in texts chosen by mustUpdate,
                // and a non-empty one is shown as is. info.message must be non-null, since isEmpty
                // is called on it.
                message.setText(info.message.isEmpty() ? (info.mustUpdate
                        ? "This version of BlizzFlix is no longer supported. Please update to keep using the app."
                        : "A new version of BlizzFlix is ready. You can update now, or later from the menu.")
                        : info.message);
                message.setVisibility(View.VISIBLE);
                progressBlock.setVisibility(View.GONE);
                statusRow.setVisibility(View.GONE);
                primary.setVisibility(View.VISIBLE);
                primary.setText("Update now");
                // Only OFFER for a mandatory update hides the secondary button; every other state
                // shows it.
                secondary.setVisibility(info.mustUpdate ? View.GONE : View.VISIBLE);
                secondary.setText("Later");
                break;

            case CONNECTING:
                startPulse();
                title.setText("Updating BlizzFlix");
                sub.setText(versionLine);
                message.setVisibility(View.GONE);
                progressBlock.setVisibility(View.GONE);
                statusRow.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                status.setText("Connecting…");
                primary.setVisibility(View.GONE);
                secondary.setVisibility(View.VISIBLE);
                secondary.setText("Cancel");
                break;

            case DOWNLOADING:
                startPulse();
                title.setText("Updating BlizzFlix");
                sub.setText(versionLine);
                message.setVisibility(View.GONE);
                progressBlock.setVisibility(View.VISIBLE);
                statusRow.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                status.setText("Downloading update…");
                primary.setVisibility(View.GONE);
                secondary.setVisibility(View.VISIBLE);
                secondary.setText("Cancel");
                break;

            case READY:
                startPulse();
                title.setText("Ready to install");
                sub.setText(versionLine);
                message.setVisibility(View.GONE);
                progressBlock.setVisibility(View.VISIBLE);
                percent.setText("100%");
                // Forces a full bar even when the last progress report had no total and left the
                // bar indeterminate.
                bar.setIndeterminate(false);
                bar.setProgress(1000);
                statusRow.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                status.setText("Opening the installer…");
                primary.setVisibility(View.VISIBLE);
                primary.setText("Install now");
                secondary.setVisibility(View.VISIBLE);
                secondary.setText("Close");
                break;

            case ERROR:
            // Any unknown state value lands here too and shows errorText.
            default:
                stopPulse();
                title.setText("Update failed");
                sub.setText(versionLine);
                message.setText(errorText);
                message.setVisibility(View.VISIBLE);
                progressBlock.setVisibility(View.GONE);
                statusRow.setVisibility(View.GONE);
                primary.setVisibility(View.VISIBLE);
                primary.setText("Try again");
                secondary.setVisibility(View.VISIBLE);
                secondary.setText("Close");
                break;
        }
    }

    // ── Behaviour ─────────────────────────────────────────────────────────────

    private void onPrimary() {
        // The primary button is hidden in CONNECTING and DOWNLOADING, so nothing happens there.
        // ERROR runs the whole download again.
        if (state == OFFER || state == ERROR) startDownload();
        else if (state == READY) installNow();
    }

    private void onSecondary() {
        // Cancelling mid-transfer drops the handle. An optional update then closes, while a
        // mandatory one returns to its offer screen.
        if (state == DOWNLOADING || state == CONNECTING) {
            if (download != null) download.cancel();
            download = null;
            if (info.mustUpdate) setState(OFFER);   // there is no escape from a mandatory update
            else dialog.dismiss();
        } else {
            // OFFER, READY and ERROR all close here. For a mandatory update this is reachable from
            // READY and ERROR, where the button is shown.
            dialog.dismiss();
        }
    }

    private void startDownload() {
        // Progress views are reset before the first report arrives, so a retry after ERROR does
        // not flash the old percentage.
        bar.setIndeterminate(false);
        bar.setProgress(0);
        percent.setText("0%");
        detail.setText("");
        setState(CONNECTING);

        download = AppUpdater.download(act, info, new AppUpdater.DownloadCallback() {
            @Override public void onProgress(long done, long total, double speed) {
                if (gone()) return;
                // The first progress report moves CONNECTING to DOWNLOADING. Later reports skip
                // this because the state has already changed.
                if (state == CONNECTING) setState(DOWNLOADING);
                if (total > 0) {
                    bar.setIndeterminate(false);
                    // The value is per-mille. For example, 3,000,000 of 12,000,000 bytes gives
                    // 3,000,000*1000/12,000,000 = 250, a quarter bar. The min keeps done values
                    // above total from overfilling it.
                    bar.setProgress((int) Math.min(1000, done * 1000 / total));
                    // The integer division truncates, so 99.9% still reads 99% until done reaches
                    // total.
                    percent.setText(Math.min(100, done * 100 / total) + "%");
                    String sp = Downloads.fmtSpeed(speed);
                    detail.setText(Downloads.fmtBytes(done) + " / " + Downloads.fmtBytes(total)
                            + (sp.isEmpty() ? "" : "  ·  " + sp));
                } else {
                    // A total of zero or less means the size is unknown. The bar becomes
                    // indeterminate and only the bytes received are shown.
                    bar.setIndeterminate(true);
                    percent.setText("…");
                    detail.setText(Downloads.fmtBytes(done));
                }
            }

            @Override public void onDone(File apk) {
                if (gone()) return;
                readyApk = apk;
                setState(READY);
                // The install starts without a tap. The READY screen's Install now button repeats
                // this same call.
                installNow();
            }

            @Override public void onError(String m) {
                if (gone()) return;
                errorText = m;
                setState(ERROR);
            }
        });
    }

    public boolean gone() {
        // dialog is never set back to null here, so after show() only the two activity checks can
        // make this true.
        return act.isFinishing() || act.isDestroyed() || dialog == null;
    }

    /** Hand the downloaded APK to the system installer — or first, walk the user
     *  through the one-time permission grant. */
    public void installNow() {
        // Covers both a null file and one removed from disk since onDone delivered it, showing the
        // ERROR screen instead of attempting the install.
        if (readyApk == null || !readyApk.exists()) {
            errorText = "The downloaded file is missing. Please try again.";
            setState(ERROR);
            return;
        }
        if (!AppUpdater.canInstall(act)) {
            // The flag drives the retry, not the prompt below: onResume installs once permission
            // reads as granted, whichever button the user pressed.
            waitingForPermission = true;
            status.setText("Waiting for permission…");
            // The prompt is a separate AlertDialog over the update dialog. Not now just closes it,
            // leaving READY with Install now to try again.
            new AlertDialog.Builder(act)
                    .setTitle("Allow installing updates")
                    .setMessage("Android needs your permission before BlizzFlix can install "
                            + "its own update. Turn on \"Allow from this source\" on the next "
                            + "screen, then come back here.")
                    .setPositiveButton("Open settings", (d, w) -> act.startActivity(AppUpdater.permissionIntent(act)))
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        try {
            status.setText("Tap Install on the next screen");
            AppUpdater.install(act, readyApk);
        } catch (Exception e) {
            // Any exception from the install call becomes the ERROR screen, whose Try again
            // downloads the file again rather than reusing readyApk.
            errorText = "Couldn't open the installer: " + e.getMessage();
            setState(ERROR);
        }
    }
}
