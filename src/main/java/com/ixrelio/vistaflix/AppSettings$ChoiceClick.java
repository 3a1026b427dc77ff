package com.ixrelio.vistaflix;

import android.app.Activity;
import android.content.DialogInterface;

public final class AppSettings$ChoiceClick implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final int mode;

    public AppSettings$ChoiceClick(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity a = activity;
        // Mode 0 saves a theme and any other mode saves orientation. The list position is stored
        // directly.
        if (mode == 0) {
            Prefs.setThemeIndex(a, which);
            AppSettings.applyTheme(a);
        } else {
            Prefs.setPlayerOrientation(a, which);
        }
        // Recreating rebuilds the views, which applies the new colors or orientation.
        a.recreate();
        dialog.dismiss();
    }
}
