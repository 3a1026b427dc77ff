// Stand-in for the novel host, the sport-stream host and the app-update host.
package standin;

import static standin.Http.fail;
import static standin.Http.obj;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExtraRoutes {
    static final String NOVELS = "novelhubapp.com";
    static final String SPORT_STREAM = "sportstream.example";
    static final String UPDATES = "updates.example";

    private static final String NOVEL_API = "/wefeed-h5novel-bff/web/novel/";
    private static final String CHAPTER_FILES = "/chapter-files/";
    private static final String DISTRIBUTION = "/app/distribution/";

    private final Path media;
    private final JSONArray novels;
    private final JSONObject sport;
    private final JSONObject update;

    ExtraRoutes(Path dataDir, Path media) throws IOException {
        this.media = media;
        novels = Http.readArray(dataDir.resolve("novels.json"));
        sport = Http.readObject(dataDir.resolve("sportstream.json"));
        update = Http.readObject(dataDir.resolve("update.json"));
    }

    boolean handle(HttpExchange ex, String host, String rest) throws IOException {
        switch (host) {
            case NOVELS:
                return novels(ex, rest);
            case SPORT_STREAM:
                return sportStream(ex, rest);
            case UPDATES:
                return updates(ex, rest);
            default:
                return false;
        }
    }

    // -- novels ----------------------------------------------------------------------------------

    private boolean novels(HttpExchange ex, String rest) throws IOException {
        Map<String, String> q = Http.query(ex);
        String base = Http.base(ex) + "/" + NOVELS;
        if (rest.equals(NOVEL_API + "search")) {
            Http.requireGet(ex);
            int page = Math.max(1, Http.intParam(q, "page", 1));
            int perPage = MovieRoutes.clamp(Http.intParam(q, "perPage", 20), 1, 100);
            String keyword = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
            boolean english = q.getOrDefault("lang", "en").isEmpty() || q.getOrDefault("lang", "en").equals("en");
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; english && i < novels.length(); i++) {
                JSONObject n = novels.optJSONObject(i);
                String hay = String.join(" ", n.optString("title"), n.optString("author"),
                        n.optString("description"), n.optJSONArray("tags").toString()).toLowerCase(Locale.ROOT);
                if (keyword.isEmpty() || hay.contains(keyword)) {
                    found.add(n);
                }
            }
            JSONArray items = new JSONArray();
            for (JSONObject n : MovieRoutes.slice(found, page, perPage)) {
                items.put(obj("novelId", n.optString("novelId"), "title", n.optString("title"),
                        "author", n.optString("author"), "description", n.optString("description"),
                        "cover", Http.base(ex) + "/media/" + n.optString("cover"),
                        "tags", n.optJSONArray("tags"), "chapterCount", n.optJSONArray("chapters").length()));
            }
            Http.envelope(ex, obj("items", items, "pager", Http.pager(page, perPage, found.size())));
            return true;
        }
        if (rest.equals(NOVEL_API + "chapter-list")) {
            Http.requireGet(ex);
            JSONObject n = novel(q.get("novelId"));
            JSONArray chapters = n.optJSONArray("chapters");
            JSONArray list = new JSONArray();
            boolean desc = "DESC".equalsIgnoreCase(q.getOrDefault("order", "ASC"));
            for (int k = 0; k < chapters.length(); k++) {
                int i = desc ? chapters.length() - 1 - k : k;
                String id = n.optString("novelId") + "-" + (i + 1);
                list.put(obj("chapterId", id, "sort", i + 1, "title", chapters.optJSONObject(i).optString("title"),
                        "fileUrl", base + CHAPTER_FILES + n.optString("novelId") + "/" + (i + 1) + ".txt"));
            }
            Http.envelope(ex, obj("novelId", n.optString("novelId"), "title", n.optString("title"),
                    "chapterList", list));
            return true;
        }
        if (rest.startsWith(CHAPTER_FILES)) {
            Http.requireGet(ex);
            String[] parts = rest.substring(CHAPTER_FILES.length()).split("/");
            if (parts.length != 2 || !parts[1].endsWith(".txt")) {
                throw Http.failText(404, "no such chapter");
            }
            JSONObject n = novelOrNull(parts[0]);
            int index;
            try {
                index = Integer.parseInt(parts[1].substring(0, parts[1].length() - 4)) - 1;
            } catch (NumberFormatException e) {
                index = -1;
            }
            JSONArray chapters = n == null ? null : n.optJSONArray("chapters");
            if (chapters == null || index < 0 || index >= chapters.length()) {
                throw Http.failText(404, "no such chapter");
            }
            JSONObject c = chapters.optJSONObject(index);
            Http.send(ex, 200, "text/plain; charset=utf-8", c.optString("text") + "\n");
            return true;
        }
        return false;
    }

    private JSONObject novel(String id) {
        if (id == null || id.isEmpty()) {
            throw fail(400, "novelId is required");
        }
        JSONObject n = novelOrNull(id);
        if (n == null) {
            throw fail(404, "novel not found");
        }
        return n;
    }

    private JSONObject novelOrNull(String id) {
        for (int i = 0; i < novels.length(); i++) {
            if (novels.optJSONObject(i).optString("novelId").equals(id)) {
                return novels.optJSONObject(i);
            }
        }
        return null;
    }

    // -- sport stream ------------------------------------------------------------------------------

    private boolean sportStream(HttpExchange ex, String rest) throws IOException {
        String base = Http.base(ex);
        if (rest.equals("/events")) {
            Http.requireGet(ex);
            long now = System.currentTimeMillis();
            // Offsets count from the start of the current hour, so times stay put within the hour.
            long anchor = now - now % 3_600_000L;
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray events = new JSONArray();
            JSONArray src = sport.optJSONArray("events");
            for (int i = 0; i < src.length(); i++) {
                JSONObject e = src.optJSONObject(i);
                long start = anchor + e.optLong("startOffsetMinutes") * 60_000L;
                long end = start + e.optLong("durationMinutes", 120) * 60_000L;
                String status = now < start ? "upcoming" : now < end ? "live" : "finished";
                events.put(obj("category", e.optString("category"), "name", e.optString("name"),
                        "teamA", e.optString("teamA"), "teamAFlag", mediaUrl(base, e.optString("teamAFlag")),
                        "teamB", e.optString("teamB"), "teamBFlag", mediaUrl(base, e.optString("teamBFlag")),
                        "date", day.format(new Date(start)), "time", time.format(new Date(start)),
                        "startMs", start, "endMs", end, "status", status,
                        "links", e.optString("links"), "linkNames", e.optJSONArray("linkNames"),
                        "footballFallback", sport.optBoolean("footballFallback")));
            }
            Http.json(ex, 200, obj("events", events));
            return true;
        }
        if (rest.equals("/channels")) {
            Http.requireGet(ex);
            String links = Http.query(ex).get("links");
            if (links == null || links.isBlank()) {
                throw fail(400, "links is required");
            }
            JSONArray out = new JSONArray();
            JSONArray channels = sport.optJSONArray("channels");
            for (String id : links.split(",")) {
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.optJSONObject(i);
                    if (!c.optString("id").equals(id.trim())) {
                        continue;
                    }
                    String link = mediaUrl(base, c.optString("media"));
                    String referer = c.optString("referer");
                    String options = c.optBoolean("withOptions") && !link.isEmpty()
                            ? link + "|Referer=" + referer + "&User-Agent=VistaFlix" : "";
                    out.put(obj("id", id.trim(), "name", c.optString("name"), "tag", c.optString("tag"),
                            "link", link, "streamOptions", options, "referer", referer,
                            "api", "", "scheme", ""));
                }
            }
            Http.json(ex, 200, obj("channels", out));
            return true;
        }
        return false;
    }

    private static String mediaUrl(String base, String file) {
        return file.isEmpty() ? "" : base + "/media/" + file;
    }

    // -- app update ---------------------------------------------------------------------------------

    private boolean updates(HttpExchange ex, String rest) throws IOException {
        String fileName = update.optString("fileName");
        if (rest.equals(DISTRIBUTION + "latest.json")) {
            Http.requireGet(ex);
            Http.json(ex, 200, obj("latestVersion", update.optString("latestVersion"),
                    "minimumVersion", update.optString("minimumVersion"),
                    "downloadUrl", Http.base(ex) + "/" + UPDATES + DISTRIBUTION + fileName,
                    "message", update.optString("message"), "forceUpdate", update.optBoolean("forceUpdate")));
            return true;
        }
        if (rest.equals(DISTRIBUTION + fileName)) {
            Http.file(ex, media.resolve(update.optString("file")), Http.contentType(fileName));
            return true;
        }
        return false;
    }
}
