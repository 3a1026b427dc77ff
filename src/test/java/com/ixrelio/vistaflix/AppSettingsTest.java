package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void themeChoiceIsSavedAndRecolorsUi() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings.openThemeDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        ShadowLooper.idleMainLooper();
        assertEquals(3, Prefs.themeIndex(activity));
        assertEquals(0xFF19FF7A, Ui.RED);
        assertEquals("Matrix · Green", AppSettings.themeName(activity));
    }
}
