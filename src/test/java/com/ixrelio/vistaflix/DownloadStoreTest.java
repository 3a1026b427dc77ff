/*
 * Checks DownloadStore's persistence and its listener behaviour. reload() nulls the static "items"
 * field by reflection, so the next call reads the list again from prefs, as a new process would.
 * @Before runs it, so no test sees another test's in-memory list.
 */
package com.ixrelio.vistaflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** What a new process sees: the list is read again from prefs. */
    static void reload() throws Exception {
        java.lang.reflect.Field items = DownloadStore.class.getDeclaredField("items");
        items.setAccessible(true);
        // The field is static, so set() is given a null owner.
        items.set(null, null);
    }

    @Before
    public void fresh() throws Exception { reload(); }

    private static DownloadItem item(String id, int status) {
        DownloadItem d = new DownloadItem();
        // conversionPercent starts at 40, which shows which statuses keep it across a reload.
        d.id = id; d.title = "Title " + id; d.status = status; d.conversionPercent = 40;
        return d;
    }

    @Test
    public void theListSurvivesAReloadWithUnfinishedItemsPaused() throws Exception {
        DownloadStore.add(ctx, item("done", DownloadItem.COMPLETED));
        DownloadStore.add(ctx, item("running", DownloadItem.DOWNLOADING));
        DownloadStore.add(ctx, item("queued", DownloadItem.QUEUED));
        reload();
        List<DownloadItem> all = DownloadStore.all(ctx);
        assertEquals(3, all.size());
        // The newest item comes first. Unfinished items come back PAUSED with conversionPercent
        // set to -1, while the completed item keeps 40.
        assertEquals("queued", all.get(0).id);
        assertEquals(DownloadItem.PAUSED, all.get(0).status);
        assertEquals(-1, all.get(0).conversionPercent);
        assertEquals(DownloadItem.PAUSED, DownloadStore.get(ctx, "running").status);
        assertEquals(DownloadItem.COMPLETED, DownloadStore.get(ctx, "done").status);
        assertEquals(40, DownloadStore.get(ctx, "done").conversionPercent);
    }

    @Test
    public void containsIsAboutTheLiveObjectAndListenersHearOnTheMainThread() throws Exception {
        DownloadItem d = item("a", DownloadItem.QUEUED);
        List<Boolean> heard = new ArrayList<>();
        DownloadStore.Listener l = () -> heard.add(Looper.myLooper() == Looper.getMainLooper());
        DownloadStore.addListener(l);
        try {
            DownloadStore.add(ctx, d);
            assertTrue(DownloadStore.contains(d));
            // contains compares the object itself, so a separate item with the same id is not
            // found.
            assertFalse(DownloadStore.contains(item("a", DownloadItem.QUEUED)));
            assertSame(d, DownloadStore.get(ctx, "a"));
            DownloadStore.touch(ctx, false);
            new Thread(() -> DownloadStore.remove(ctx, d)).start();
            // Three notifications are expected: add, touch and remove. The remove runs on a
            // background thread, yet each listener call must record that it ran on the main
            // looper.
            StandIn.waitFor(() -> heard.size() == 3);
            // Runs anything still posted before the thread checks.
            ShadowLooper.idleMainLooper();
            assertFalse(heard.contains(false));
            assertFalse(DownloadStore.contains(d));
        } finally {
            DownloadStore.removeListener(l);
        }
    }
}
