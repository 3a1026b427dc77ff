/*
 * Keeps a saved list of music tracks as one JSON array string under a single shared-preferences
 * key, rebuilt into Track objects on every call. Queries parse the whole stored list afresh, and
 * toggle rewrites it whole after either adding the track at the front or removing every entry with
 * its id.
 */
package com.ixrelio.vistaflix;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicLibrary {
    private static final String PREFS = "movieflix_music_library";

    private MusicLibrary() {}

    /**
     * Stored text that cannot be parsed gives an empty list instead of an exception. Entries that
     * are not objects are skipped, and absent fields come back as empty strings through optString.
     */
    public static List<MusicApi.Track> all(Context context) {
        List<MusicApi.Track> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                MusicApi.Track track = new MusicApi.Track();
                track.id = object.optString("id");
                track.title = object.optString("title");
                track.cover = object.optString("cover");
                track.detailPath = object.optString("detailPath");
                track.artist = object.optString("artist");
                result.add(track);
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static boolean has(Context context, String id) {
        // Stored ids are never null, because optString returns an empty string for a missing id.
        for (MusicApi.Track track : all(context)) if (track.id.equals(id)) return true;
        return false;
    }

    /**
     * Returns true when the track was added and false when it was removed. The backward scan
     * removes by index without skipping entries, so every duplicate of the id is dropped.
     */
    public static boolean toggle(Context context, MusicApi.Track track) {
        List<MusicApi.Track> tracks = all(context);
        boolean found = false;
        for (int i = tracks.size() - 1; i >= 0; i--) if (tracks.get(i).id.equals(track.id)) { tracks.remove(i); found = true; }
        if (!found) tracks.add(0, track);
        JSONArray array = new JSONArray();
        try {
            for (MusicApi.Track item : tracks) array.put(new JSONObject()
                    .put("id", item.id).put("title", item.title).put("cover", item.cover)
                    .put("detailPath", item.detailPath).put("artist", item.artist));
        } catch (Exception ignored) {}
        // apply writes to disk in the background, but a later all() on the same preferences
        // already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("items", array.toString()).apply();
        return !found;
    }
}
