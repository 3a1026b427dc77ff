/*
 * Handles two user settings, video orientation and color theme, which are stored as small integer
 * indices through Prefs. Each index is turned into an Activity orientation constant, a set of six
 * static Ui palette colors, or a display label. The dialogs list their choices in index order.
 * ChoiceClick saves the picked index, applies a theme change at once and recreates the activity.
 * Every mapping treats an index it does not know as the first entry: Landscape or Light · Blue.
 */
package com.ixrelio.vistaflix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;

public final class AppSettings {
    private AppSettings() {}

    /**
     * Index 1 gives portrait and 2 gives full sensor rotation; 0 and any other value keep sensor
     * landscape.
     */
    public static void applyPlayerOrientation(Activity activity) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        int pref = Prefs.playerOrientation(activity);
        if (pref == 1) orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (pref == 2) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Overwrites the static Ui colors with one palette per theme index. Index 0 and any unknown
     * index get the white background palette. For example, index 3 sets Ui.BG to 0xFF050B1F's
     * green counterpart 0xFF020A05 and Ui.ACCENT to 0xFF19FF7A.
     */
    public static void applyTheme(Context context) {
        int i = Prefs.themeIndex(context);
        int bg, card, text, accent, highlight, mutedColor;
        if (i == 1) {
            bg = 0xFF050B1F; card = 0xFF0B1736; text = 0xFFEAF2FF; accent = 0xFF3D8BFF; highlight = 0xFF00E5FF; mutedColor = 0xFFA4B8D7;
        } else if (i == 2) {
            bg = 0xFF0D0618; card = 0xFF1A0D2E; text = 0xFFF7ECFF; accent = 0xFFB266FF; highlight = 0xFFFF4FD8; mutedColor = 0xFFBBA8CC;
        } else if (i == 3) {
            bg = 0xFF020A05; card = 0xFF07180D; text = 0xFFE6FFEE; accent = 0xFF19FF7A; highlight = 0xFF00FFD5; mutedColor = 0xFF9AC9A9;
        } else if (i == 4) {
            bg = 0xFF14070A; card = 0xFF241014; text = 0xFFFFF1E6; accent = 0xFFFF8A2B; highlight = 0xFFFFD23F; mutedColor = 0xFFD4B2A1;
        } else {
            bg = 0xFFFFFFFF; card = 0xFFFFFFFF; text = 0xFF07122E; accent = 0xFF0057FF; highlight = 0xFF00D9FF; mutedColor = 0xFF53627A;
        }
        Ui.BG = bg;
        Ui.CARD = card;
        Ui.TEXT = text;
        Ui.ACCENT = accent;
        Ui.HIGHLIGHT = highlight;
        Ui.MUTED = mutedColor;
    }

    public static void openOrientationDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Video orientation");
        // The item position is the stored index (Landscape 0, Portrait 1, Follow device 2), and
        // the current value is preselected. Mode 1 makes ChoiceClick save an orientation.
        builder.setSingleChoiceItems(new CharSequence[]{"Landscape", "Portrait", "Follow device"}, Prefs.playerOrientation(activity), new ChoiceClick(activity, 1));
        builder.setNegativeButton("Close", null).show();
    }

    public static void openThemeDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose color theme");
        // Labels run in index order 0 to 4 to match applyTheme and themeName. Mode 0 sends the
        // pick to the theme branch of ChoiceClick.
        builder.setSingleChoiceItems(new CharSequence[]{"Light · Blue", "Midnight · Cyan", "Aurora · Magenta", "Matrix · Green", "Sunset · Amber"}, Prefs.themeIndex(activity), new ChoiceClick(activity, 0));
        builder.setNegativeButton("Close", null).show();
    }

    /**
     * Uses the same mapping as applyPlayerOrientation, so an unknown value reads as "Landscape".
     */
    public static String orientationName(Context context) {
        int pref = Prefs.playerOrientation(context);
        if (pref == 1) return "Portrait";
        if (pref == 2) return "Follow device";
        return "Landscape";
    }

    public static String themeName(Context context) {
        int i = Prefs.themeIndex(context);
        if (i == 1) return "Midnight · Cyan";
        if (i == 2) return "Aurora · Magenta";
        if (i == 3) return "Matrix · Green";
        if (i == 4) return "Sunset · Amber";
        return "Light · Blue";
    }

    /**
     * Click listener for the settings rows: mode 0 opens the theme dialog, and any other mode
     * opens the orientation dialog.
     */
    public static final class OpenClick implements View.OnClickListener {
        private final Activity activity;
        private final int mode;

        public OpenClick(Activity activity, int mode) {
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            if (mode == 0) AppSettings.openThemeDialog(activity);
            else AppSettings.openOrientationDialog(activity);
        }
    }

    /**
     * Mode 0 treats `which` as a theme index; any other mode treats it as an orientation index.
     */
    public static final class ChoiceClick implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final int mode;

        public ChoiceClick(Activity activity, int mode) {
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity a = activity;
            if (mode == 0) {
                Prefs.setThemeIndex(a, which);
                // The palette is updated before the activity is recreated, so the static Ui colors
                // already hold the new theme when it rebuilds.
                AppSettings.applyTheme(a);
            } else {
                Prefs.setPlayerOrientation(a, which);
            }
            // Recreates the activity so it comes back with the new setting; after that, the dialog
            // is dismissed.
            a.recreate();
            dialog.dismiss();
        }
    }
}
