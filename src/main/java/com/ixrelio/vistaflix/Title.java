package com.ixrelio.vistaflix;

import java.util.HashSet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** A title card, and the parsers that find cards in the API's JSON. */
public final class Title {
    public String id = "", title = "", cover = "", backdrop = "", year = "", rating = "", country = "",
            genre = "", description = "", corner = "", section = "", detailPath = "";
    public boolean isSeries, hasResource = true;

    public static final class HomeData {
        public List<Title> hero = new ArrayList<>();
        public List<Section> sections = new ArrayList<>();
    }

    public static final class Section {
        public String title = "";
        public List<Title> items = new ArrayList<>();
        public boolean comingSoon;
    }

    /** "" for a null object, an absent key or JSON null; numbers come back as text. */
    public static String str(JSONObject o, String key) {
        if (o == null || key == null || !o.has(key) || o.isNull(key)) return "";
        Object v = o.opt(key);
        if (v instanceof Double && ((Double) v) == Math.floor((Double) v) && !Double.isInfinite((Double) v))
            return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    /** The first usable image among the keys: a string, an object with a url, or an array of either. */
    public static String imageUrl(JSONObject o, String... keys) {
        if (o == null) return "";
        for (String key : keys) {
            String url = image(o.opt(key));
            if (!url.isEmpty()) return url;
        }
        return "";
    }

    private static String image(Object v) {
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                String url = image(a.opt(i));
                if (!url.isEmpty()) return url;
            }
            return "";
        }
        String url = v instanceof JSONObject ? str((JSONObject) v, "url") : v instanceof String ? (String) v : "";
        url = url.trim();
        if (url.startsWith("//")) url = "https:" + url;
        return url.startsWith("http://") || url.startsWith("https://") ? url : "";
    }

    /** The genre value as comma-joined text, whether the API sends a string or a list. */
    public static String genreText(JSONObject o) {
        Object g = o == null ? null : o.opt("genre");
        if (!(g instanceof JSONArray)) return str(o, "genre");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((JSONArray) g).length(); i++) {
            String part = ((JSONArray) g).optString(i, "").trim();
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Walks objects and arrays; an object with a subjectId (its own or its "subject"'s) and a title
     * becomes a card the first time its id is seen, any other object has its values walked.
     */
    public static void collect(Object node, List<Title> out, Set<String> seen) {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) collect(a.opt(i), out, seen);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject o = (JSONObject) node;
        JSONObject card = o.optJSONObject("subject") != null && str(o, "subjectId").isEmpty() ? o.optJSONObject("subject") : o;
        if (!str(card, "subjectId").isEmpty() && !str(card, "title").isEmpty()) {
            Title t = from(card);
            if (seen.add(t.id)) out.add(t);
            return;
        }
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) collect(o.opt(keys.next()), out, seen);
    }

    private static Title from(JSONObject s) {
        Title t = new Title();
        t.id = str(s, "subjectId");
        t.title = str(s, "title");
        t.description = str(s, "description");
        t.cover = imageUrl(s, "cover");
        t.backdrop = imageUrl(s, "stills", "backdrop");
        String date = str(s, "releaseDate");
        t.year = date.length() >= 4 ? date.substring(0, 4) : "";
        t.rating = str(s, "imdbRatingValue");
        t.country = str(s, "countryName");
        t.genre = genreText(s);
        String type = str(s, "subjectType");
        t.isSeries = "2".equals(type) || "7".equals(type);
        if (s.has("hasResource") && !s.isNull("hasResource")) t.hasResource = s.optBoolean("hasResource", true);
        t.corner = str(s, "corner");
        t.detailPath = str(s, "detailPath");
        return t;
    }

    /** Never null, and neither list is. */
    public static HomeData parseHome(JSONObject data) {
        HomeData home = new HomeData();
        if (data == null) return home;
        collect(data.optJSONArray("hero"), home.hero, new HashSet<String>());
        JSONArray sections = data.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject so = sections.optJSONObject(i);
            if (so == null) continue;
            Section section = new Section();
            section.title = str(so, "title");
            section.comingSoon = so.optBoolean("comingSoon", false);
            collect(so.optJSONArray("items"), section.items, new HashSet<String>());
            home.sections.add(section);
        }
        return home;
    }
}
