/*
 * Holds one download's identity, target file and transfer state, and converts it to and from a
 * flat JSON object for storage. percent and permille derive progress from the downloaded and total
 * byte counts. toJson writes the plain fields; the volatile saving and speed fields are never
 * written, so a record read back through fromJson starts with them at zero. fromJson puts the same
 * defaults back for any key it cannot find.
 */
package com.ixrelio.vistaflix;

import org.json.JSONException;
import org.json.JSONObject;

// One download: its source/quality identity and resolved stream url plus transfer
// state. Persisted as a JSON object per record.
public final class DownloadItem {

    /**
     * Status codes are stored as plain ints in the JSON, so these values must keep their numbers.
     */
    public static final int QUEUED = 0, DOWNLOADING = 1, PAUSED = 2, COMPLETED = 3, FAILED = 4;

    public String id = "";
    public String subjectId = "";
    public String detailPath = "";
    public String title = "";
    public String cover = "";
    public String quality = "";
    public String url = "";
    public String fileName = "";
    public String error = "";
    public String savedPath = "";
    public String coverFile = "";
    public String subsJson = "";
    public String audioGroup = "";
    public String audioLabel = "";
    /**
     * Defaults to "movie", and fromJson restores "movie" when the stored value is empty.
     */
    public String kind = "movie";
    public boolean audioOnly;
    /**
     * -1 is the default, and fromJson also uses it when the key is missing.
     */
    public int conversionPercent = -1;
    public int se, ep;
    public int status = QUEUED;
    public long createdAt;
    /**
     * A total of zero or less means the size is not known, and both progress methods then report
     * 0.
     */
    public long total, downloaded;
    /**
     * Volatile so a write on one thread is seen by reads on another without locking; these fields
     * are never persisted.
     */
    public volatile boolean saving;
    public volatile long savingTotal, savingBytes;
    public volatile double speed, savingSpeed;

    public int percent() {
        // Works in long before the cast: 250 of 1000 bytes gives 25, and downloaded beyond total
        // is capped at 100.
        return total <= 0 ? 0 : (int) Math.min(100, downloaded * 100 / total);
    }

    // Fine-grained progress (0..1000) for a smoother bar than 0..100.
    public int permille() {
        // Same rule at ten times the resolution: 250 of 1000 bytes gives 250.
        return total <= 0 ? 0 : (int) Math.min(1000, downloaded * 1000 / total);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite double, and none of these puts
        // has either, so the exception is ignored.
        try {
            o.put("id", id); o.put("subjectId", subjectId); o.put("detailPath", detailPath);
            o.put("title", title); o.put("cover", cover);
            o.put("quality", quality); o.put("url", url); o.put("fileName", fileName);
            o.put("error", error); o.put("savedPath", savedPath); o.put("coverFile", coverFile);
            o.put("subsJson", subsJson);
            o.put("audioGroup", audioGroup); o.put("audioLabel", audioLabel);
            o.put("kind", kind); o.put("audioOnly", audioOnly);
            o.put("conversionPercent", conversionPercent);
            o.put("se", se); o.put("ep", ep); o.put("status", status);
            o.put("total", total); o.put("downloaded", downloaded);
            o.put("createdAt", createdAt);
        } catch (JSONException ignored) { }
        return o;
    }

    public static DownloadItem fromJson(JSONObject o) {
        DownloadItem d = new DownloadItem();
        d.id = Title.str(o, "id"); d.subjectId = Title.str(o, "subjectId"); d.detailPath = Title.str(o, "detailPath");
        d.title = Title.str(o, "title"); d.cover = Title.str(o, "cover");
        d.quality = Title.str(o, "quality"); d.url = Title.str(o, "url");
        d.fileName = Title.str(o, "fileName"); d.error = Title.str(o, "error");
        d.savedPath = Title.str(o, "savedPath"); d.coverFile = Title.str(o, "coverFile");
        d.subsJson = Title.str(o, "subsJson");
        d.audioGroup = Title.str(o, "audioGroup"); d.audioLabel = Title.str(o, "audioLabel");
        // An empty or missing kind falls back to "movie", matching the field default.
        d.kind = Title.str(o, "kind"); if (d.kind.isEmpty()) d.kind = "movie";
        d.audioOnly = o.optBoolean("audioOnly", false);
        d.conversionPercent = o.optInt("conversionPercent", -1);
        // Missing numbers read as 0, and a missing status reads as QUEUED.
        d.se = o.optInt("se", 0); d.ep = o.optInt("ep", 0); d.status = o.optInt("status", QUEUED);
        d.total = o.optLong("total", 0); d.downloaded = o.optLong("downloaded", 0);
        d.createdAt = o.optLong("createdAt", 0);
        return d;
    }
}
