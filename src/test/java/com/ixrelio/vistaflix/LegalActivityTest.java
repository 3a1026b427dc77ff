/*
 * Opens the Terms and Privacy pages from MainActivity's drawer and builds each page from the
 * intent its row fires. For each page it checks the title, a body line, that the other page's
 * title is absent, and that its close button finishes it.
 */
package com.ixrelio.vistaflix;

import static com.ixrelio.vistaflix.StandIn.root;
import static com.ixrelio.vistaflix.StandIn.tap;
import static com.ixrelio.vistaflix.StandIn.texts;
import static com.ixrelio.vistaflix.StandIn.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {
    static { StandIn.start(); }

    @Test
    public void theDrawersTermsAndPrivacyRowsOpenTheirPages() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EX_TAB, MainActivity.TAB_HOME)).setup().get();
        // Each pair is a drawer row's text and a line that only that page shows.
        String[][] pages = {{"Terms of Service", "Using BlizzFlix"},
                {"Privacy Policy", "Data kept on your device"}};
        for (int which = 0; which < 2; which++) {
            tap(MainActivityTest.sidebar(host), pages[which][0]);
            Intent sent = shadowOf(host).getNextStartedActivity();
            assertEquals(LegalActivity.class.getName(), sent.getComponent().getClassName());
            LegalActivity a = Robolectric.buildActivity(LegalActivity.class, sent).setup().get();
            List<String> texts = texts(root(a));
            assertTrue(texts.contains(pages[which][0]));
            assertTrue(texts.contains(pages[which][1]));
            // Both pages carry the same last-updated line.
            assertTrue(texts.contains("Last updated: 15 November 2026"));
            // 1 - which picks the other page: 0 gives 1, and 1 gives 0.
            assertFalse(texts.contains(pages[1 - which][0]));
            // Every ImageButton on the page is clicked, and the page must be finishing afterwards.
            for (View v : views(root(a))) if (v instanceof ImageButton) v.performClick();
            assertTrue(a.isFinishing());
        }
    }
}
