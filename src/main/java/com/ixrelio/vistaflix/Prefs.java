/*
 * Static getters and setters over the "movieflix_prefs" preferences file, plus a server override
 * for URLs. Each getter checks the stored value and falls back to a default when the value is
 * missing or out of range. Each setter ignores values it rejects without reporting them.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private Prefs() {}
    /** With the JVM property vistaflix.server set, https://H/rest becomes {server}/H/rest (tests and the start command). */
    public static String server(String url) {
        String server = System.getProperty("vistaflix.server", "");
        return server.isEmpty() ? url : server + "/" + url.substring(url.indexOf("://") + 3);
    }
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("movieflix_prefs", Context.MODE_PRIVATE);
    }
    public static boolean autoRotate(Context c) { return prefs(c).getBoolean("auto_rotate", false); }
    public static void setAutoRotate(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("auto_rotate", enabled).apply();
    }
    /**
     * A blank stored host falls back to the default. The result is trimmed and always ends with
     * "/".
     */
    public static String sportStreamHost(Context c) {
        String host = prefs(c).getString("sport_stream_host", "https://sportstream.example/");
        if (host == null || host.trim().isEmpty()) host = "https://sportstream.example/";
        host = host.trim();
        return host.endsWith("/") ? host : host + "/";
    }
    public static void setSportStreamHost(Context c, String host) {
        if (host == null || (!host.trim().startsWith("https://") && !host.trim().startsWith("http://"))) return;
        host = host.trim();
        if (!host.endsWith("/")) host += "/";
        prefs(c).edit().putString("sport_stream_host", host).apply();
    }
    /**
     * Valid values are 0 to 2; anything else reads as 0.
     */
    public static int playerOrientation(Context c) {
        int value = prefs(c).getInt("player_orientation", 0);
        return value >= 0 && value < 3 ? value : 0;
    }
    public static void setPlayerOrientation(Context c, int value) {
        if (value >= 0 && value < 3) prefs(c).edit().putInt("player_orientation", value).apply();
    }
    public static void setThemeIndex(Context c, int value) {
        if (value >= 0 && value < 5) prefs(c).edit().putInt("theme_index", value).apply();
    }
    /**
     * Valid values are 0 to 4 with a default of 1. The getter repeats the setter's range check, so
     * an out-of-range stored value still reads as 1.
     */
    public static int themeIndex(Context c) {
        int value = prefs(c).getInt("theme_index", 1);
        return value >= 0 && value < 5 ? value : 1;
    }
}
