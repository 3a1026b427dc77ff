/*
 * Stores two things in private preferences: a list of saved novels as a JSON array under "saved",
 * and one last-read position under "history". Both are rebuilt from JSON on every read and written
 * whole on every change. Only a novel's id, title, cover, author and description survive the round
 * trip through toJson and fromJson.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NovelLibrary {
    private static final String PREFS = "movieflix_novel_library";
    private static final String SAVED = "saved";
    private static final String HISTORY = "history";

    public static final class Entry {
        public NovelApi.Novel novel;
        public int chapter;
        public String chapterTitle = "";
    }

    private NovelLibrary() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An element that isn't an object still adds a Novel built by fromJson(null), with its fields
     * left at the Novel defaults. An unparsable value gives an empty list.
     */
    public static List<NovelApi.Novel> saved(Context c) {
        List<NovelApi.Novel> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString(SAVED, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.optJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean isSaved(Context c, String id) {
        for (NovelApi.Novel n : saved(c)) if (n.id.equals(id)) return true;
        return false;
    }

    /**
     * Removes the first novel with the same id if there is one; otherwise adds this novel at the
     * front of the list.
     */
    public static void toggle(Context c, NovelApi.Novel novel) {
        List<NovelApi.Novel> list = saved(c);
        boolean removed = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(novel.id)) {
                list.remove(i);
                removed = true;
                break;
            }
        }
        if (!removed) list.add(0, novel);
        saveList(c, SAVED, list);
    }

    /**
     * Returns null when nothing is stored, when the stored novel has no id, or when the JSON can't
     * be read. A stored position with no chapter key reads as 0.
     */
    public static Entry history(Context c) {
        try {
            JSONObject o = new JSONObject(prefs(c).getString(HISTORY, "{}"));
            Entry e = new Entry();
            e.novel = fromJson(o.optJSONObject("novel"));
            e.chapter = o.optInt("chapter", 0);
            e.chapterTitle = o.optString("chapterTitle", "");
            return e.novel.id.isEmpty() ? null : e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only the latest position, replacing whatever was stored before, even for a different
     * novel.
     */
    public static void saveProgress(Context c, NovelApi.Novel novel, int chapter, String title) {
        try {
            JSONObject o = new JSONObject();
            o.put("novel", toJson(novel));
            o.put("chapter", chapter);
            o.put("chapterTitle", title);
            prefs(c).edit().putString(HISTORY, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static void saveList(Context c, String key, List<NovelApi.Novel> list) {
        JSONArray a = new JSONArray();
        for (NovelApi.Novel n : list) a.put(toJson(n));
        prefs(c).edit().putString(key, a.toString()).apply();
    }

    private static JSONObject toJson(NovelApi.Novel n) {
        try {
            return new JSONObject()
                    .put("id", n.id)
                    .put("title", n.title)
                    .put("cover", n.cover)
                    .put("author", n.author)
                    .put("description", n.description);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Reads "id", falling back to "novelId" and then "", so entries written under either key load
     * the same way. A null object gives a new Novel with no fields set.
     */
    private static NovelApi.Novel fromJson(JSONObject o) {
        NovelApi.Novel n = new NovelApi.Novel();
        if (o == null) return n;
        n.id = o.optString("id", o.optString("novelId", ""));
        n.title = o.optString("title", "");
        n.cover = o.optString("cover", "");
        n.author = o.optString("author", "");
        n.description = o.optString("description", "");
        return n;
    }
}
