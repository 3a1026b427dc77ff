/*
 * Turns the "streams" and "captions" arrays of an API data object into Stream and Sub records.
 * Both parsers skip entries that are not objects or have no url, and read every field through
 * Title.str, so absent or null keys become "" and numbers become text. fromData also derives a
 * display label and sorts the result by resolution. isAdaptive reads both format and url, so
 * fromData sets those two fields before it builds the label.
 */
package com.ixrelio.vistaflix;

import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One playable or downloadable source of a title, and its subtitles. */
public final class Stream {
    public String id = "", url = "", label = "";
    String format = "";
    public long size;
    public int resolution;

    /** HLS or DASH, which can't be saved as one file. */
    public boolean isAdaptive() {
        String f = format.toUpperCase(Locale.ROOT);
        String path = url.toLowerCase(Locale.ROOT).split("\\?")[0];
        return f.contains("HLS") || f.contains("DASH") || path.endsWith(".m3u8") || path.endsWith(".mpd");
    }

    public static final class Sub {
        public String language = "", code = "", url = "";
    }

    /** The streams in ascending resolution; never null. */
    public static List<Stream> fromData(JSONObject data) {
        List<Stream> out = new ArrayList<>();
        JSONArray list = data == null ? null : data.optJSONArray("streams");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || Title.str(o, "url").isEmpty()) continue;
            Stream s = new Stream();
            s.id = Title.str(o, "id");
            s.url = Title.str(o, "url");
            s.format = Title.str(o, "format");
            s.size = o.optLong("size", 0);
            s.resolution = o.optInt("resolution", 0);
            // A resolution of 720 gives "720p". A resolution of 0 gives "Auto" when the format or
            // url is HLS or DASH, and "Default" otherwise.
            s.label = s.resolution > 0 ? s.resolution + "p" : s.isAdaptive() ? "Auto" : "Default";
            out.add(s);
        }
        // Collections.sort is stable, so streams with equal resolutions keep their input order,
        // and streams of unknown resolution (0) come first.
        Collections.sort(out, (a, b) -> Integer.compare(a.resolution, b.resolution));
        return out;
    }

    public static List<Sub> subsFromData(JSONObject data) {
        List<Sub> out = new ArrayList<>();
        JSONArray list = data == null ? null : data.optJSONArray("captions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || Title.str(o, "url").isEmpty()) continue;
            Sub s = new Sub();
            s.code = Title.str(o, "lan");
            s.language = Title.str(o, "lanName");
            // With no readable name, the language code is shown instead, for example "en".
            if (s.language.isEmpty()) s.language = s.code;
            s.url = Title.str(o, "url");
            out.add(s);
        }
        return out;
    }
}
