package com.ixrelio.vistaflix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live download items, one list for the whole process, loaded once from private preferences
 * ("items", a JSON array, newest first). Callers change the items in place and call touch.
 */
public final class DownloadStore {
    public interface Listener { void onDownloadsChanged(); }

    private static final String PREFS = "movieflix_downloads";
    private static List<DownloadItem> items;
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private DownloadStore() {}

    private static synchronized List<DownloadItem> items(Context c) {
        if (items != null) return items;
        items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                DownloadItem d = DownloadItem.fromJson(o);
                // No transfer survives the process: queued and running items come back paused.
                if (d.status == DownloadItem.QUEUED || d.status == DownloadItem.DOWNLOADING) d.status = DownloadItem.PAUSED;
                if (d.status != DownloadItem.COMPLETED) d.conversionPercent = -1;
                items.add(d);
            }
        } catch (Exception ignored) {}
        return items;
    }

    public static synchronized List<DownloadItem> all(Context c) { return new ArrayList<>(items(c)); }

    public static synchronized DownloadItem get(Context c, String id) {
        for (DownloadItem d : items(c)) if (d.id.equals(id)) return d;
        return null;
    }

    /** Whether this very object is still stored. */
    public static synchronized boolean contains(DownloadItem item) {
        if (items != null) for (DownloadItem d : items) if (d == item) return true;
        return false;
    }

    public static void add(Context c, DownloadItem item) {
        synchronized (DownloadStore.class) { items(c).add(0, item); }
        touch(c, true);
    }

    public static void remove(Context c, DownloadItem item) {
        synchronized (DownloadStore.class) { items(c).remove(item); }
        touch(c, true);
    }

    /** persist writes the list now; false is a progress tick. Listeners hear of both on the main thread. */
    public static void touch(Context c, boolean persist) {
        if (persist) {
            JSONArray array = new JSONArray();
            for (DownloadItem d : all(c)) array.put(d.toJson());
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("items", array.toString()).apply();
        }
        main.post(() -> { for (Listener l : listeners) l.onDownloadsChanged(); });
    }

    public static void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }

    public static void removeListener(Listener l) { listeners.remove(l); }
}
