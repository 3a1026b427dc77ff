/*
 * Keeps a saved list of titles in app-private SharedPreferences, with each title stored as one
 * JSON object in a single array string. all() parses the whole array on every call, and has()
 * scans that parse. toggle() reads the list, changes it in memory, and writes the whole array
 * back, so the prefs string is the only state the methods share.
 */
package com.ixrelio.vistaflix;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The movies and series in My List, kept as one JSON array string under "items" in private
 * preferences, newest first, like MusicLibrary.
 */
public final class Library {
    /**
     * The prefs file name; changing it makes all() read a different file, so titles saved under
     * the old name would no longer be found.
     */
    private static final String PREFS = "movieflix_library";

    private Library() {}

    public static List<Title> all(Context context) {
        List<Title> result = new ArrayList<>();
        try {
            // A missing "items" key parses as "[]", giving an empty list; text that fails to parse
            // is caught below, and an empty list is returned.
            JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Array entries that are not objects are skipped; missing fields come back as ""
                // from optString and false from optBoolean.
                if (o == null) continue;
                Title t = new Title();
                t.id = o.optString("id"); t.title = o.optString("title"); t.cover = o.optString("cover");
                t.year = o.optString("year"); t.genre = o.optString("genre"); t.description = o.optString("description");
                t.detailPath = o.optString("detailPath"); t.isSeries = o.optBoolean("isSeries");
                result.add(t);
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static boolean has(Context context, String id) {
        // Reparses the stored array on each call and compares ids one by one, so the cost grows
        // with the list length.
        for (Title t : all(context)) if (t.id.equals(id)) return true;
        return false;
    }

    /** Adds the title at the front, or removes it when saved; true when it was added. */
    public static boolean toggle(Context context, Title title) {
        List<Title> titles = all(context);
        // Removes every entry with this id, so duplicate ids collapse in one call; found tells
        // whether the title was saved.
        boolean found = titles.removeIf(t -> t.id.equals(title.id));
        // Index 0 keeps the newest addition first.
        if (!found) titles.add(0, title);
        JSONArray array = new JSONArray();
        try {
            for (Title t : titles) array.put(new JSONObject().put("id", t.id).put("title", t.title)
                    .put("cover", t.cover).put("year", t.year).put("genre", t.genre)
                    .put("description", t.description).put("detailPath", t.detailPath).put("isSeries", t.isSeries));
        } catch (Exception ignored) {}
        // apply() updates the in-memory prefs at once and writes to disk later, so an all() call
        // right after sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("items", array.toString()).apply();
        return !found;
    }
}
