package com.ixrelio.vistaflix;

import android.app.Activity;
import android.view.View;

public final class AppSettings$OpenClick implements View.OnClickListener {
    private final Activity activity;
    private final int mode;

    public AppSettings$OpenClick(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 opens the theme dialog and any other value opens orientation, the same codes
        // ChoiceClick uses.
        if (mode == 0) AppSettings.openThemeDialog(activity);
        else AppSettings.openOrientationDialog(activity);
    }
}
