package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {
    @Test
    public void eachPageOpensWithItsTitleAndSections() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] pages = {{"Terms of Service", "Using BlizzFlix"},
                {"Privacy Policy", "Data kept on your device"}};
        for (int which = 0; which < 2; which++) {
            LegalActivity.open(host, which);
            Intent sent = shadowOf(host).getNextStartedActivity();
            assertEquals(LegalActivity.class.getName(), sent.getComponent().getClassName());
            LegalActivity a = Robolectric.buildActivity(LegalActivity.class, sent).setup().get();
            List<View> views = new ArrayList<>();
            collect(a.getWindow().getDecorView(), views);
            List<String> texts = new ArrayList<>();
            for (View v : views) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
            assertTrue(texts.contains(pages[which][0]));
            assertTrue(texts.contains(pages[which][1]));
            assertTrue(texts.contains("Last updated: 15 November 2026"));
            assertFalse(texts.contains(pages[1 - which][0]));
            for (View v : views) if (v instanceof ImageButton) v.performClick();
            assertTrue(a.isFinishing());
        }
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
