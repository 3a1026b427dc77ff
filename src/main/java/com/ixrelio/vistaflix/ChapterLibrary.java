/*
 * Stores favourite chapters as one string set in private shared preferences, with entries in
 * "seriesId:chapterId" form. has and toggle both read a fresh copy through all; toggle writes the
 * changed set back, so membership lasts across restarts.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

// Favourite chapters, stored as "seriesId:chapterId" entries in shared preferences.
public final class ChapterLibrary {
    private static final String PREFS = "movieflix_chapter_favorites";

    private ChapterLibrary() {}

    private static Set<String> all(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copies the stored set, because the set returned by getStringSet must not be changed in
        // place; toggle then edits the copy.
        return new HashSet<>(prefs.getStringSet("items", new HashSet<>()));
    }

    public static boolean has(Context context, String seriesId, String chapterId) {
        return all(context).contains(seriesId + ":" + chapterId);
    }

    public static boolean toggle(Context context, String seriesId, String chapterId) {
        Set<String> values = all(context);
        String value = seriesId + ":" + chapterId;
        // add returns false when the entry is already there, which selects removal instead, so
        // repeated calls flip the state.
        boolean added = values.add(value);
        if (!added) values.remove(value);
        // apply saves in the background; the change is visible to the next read in this process at
        // once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet("items", values).apply();
        // True when the chapter is now a favourite, false when it was just removed.
        return added;
    }
}
