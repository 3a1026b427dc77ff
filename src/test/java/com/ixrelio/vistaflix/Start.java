package com.ixrelio.vistaflix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README), not part of the test run: the stand-in server up, MainActivity under
 * Robolectric on the tab given by -Dtab, a screenshot in target/ and the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    static { StandIn.start(); }

    @Test
    public void start() throws Exception {
        Prefs.setSportStreamHost(RuntimeEnvironment.getApplication(), StandIn.start() + "/sportstream.example/");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) intent.putExtra(MainActivity.EX_TAB, Integer.parseInt(tab));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets the screen load: background requests finish and their results post to the main thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen" + (tab.isEmpty() ? "" : "-" + tab) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        List<String> texts = StandIn.texts(root);
        texts.removeIf(String::isEmpty);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("On screen: " + String.join(" | ", texts));
        controller.pause().stop().destroy();
    }
}
