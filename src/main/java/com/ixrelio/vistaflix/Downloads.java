/*
 * Manages downloaded media files from creation to export. create builds a DownloadItem with a
 * unique id and a free file name, start hands its id to DownloadService, and pause and delete
 * cancel the item's live call found in DownloadService.ACTIVE. Files live in an app-specific
 * folder from dir; exportToPhone copies a finished file into the public Movies or Music folder and
 * can also copy its subtitle files. The copy goes through MediaStore on Android 10 and up, or
 * direct file writes before that.
 */
package com.ixrelio.vistaflix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import org.json.JSONArray;
import org.json.JSONObject;

/** Download helpers: storage locations, formatting, pause/delete, and export of
 *  finished files to the phone's public folders. */
public final class Downloads {
    private Downloads() {}

    /** Public phone folder name used for exports. */
    public static final String PHONE_FOLDER = "VistaFlix Downloads";
    /**
     * Called with the bytes written so far and the source file's length in bytes.
     */
    public interface ExportProgress { void onProgress(long copied, long total); }

    /**
     * Prefers the app's external Movies folder and falls back to internal storage when that is
     * unavailable. Every call re-runs mkdirs and ignores its result, so the folder is recreated if
     * it was removed.
     */
    public static File dir(Context c) {
        File f = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (f == null) f = c.getFilesDir();
        File d = new File(f, "VistaFlix");
        d.mkdirs();
        return d;
    }
    /**
     * Holds bytes while a download is in progress; it is named by item id, so two items can never
     * share one, and delete finds it by that id prefix.
     */
    public static File partFile(Context c, DownloadItem it) { return new File(dir(c), it.id + ".part"); }
    public static File finalFile(Context c, DownloadItem it) { return new File(dir(c), it.fileName); }

    /**
     * Uses binary units: 5242880 gives "5.0MB" and 1610612736 (1536 MB) gives "1.5GB". Zero or
     * negative sizes print as "0MB".
     */
    public static String fmtBytes(long b) {
        if (b <= 0) return "0MB";
        double mb = b / (1024.0 * 1024.0);
        if (mb >= 1024) return String.format(Locale.US, "%.1fGB", mb / 1024);
        return String.format(Locale.US, "%.1fMB", mb);
    }
    /**
     * Under 1 MB/s it switches to whole KB: 524288 gives "512 KB/s", while 2097152 gives "2.0
     * MB/s". A non-positive rate gives an empty string.
     */
    public static String fmtSpeed(double bps) {
        if (bps <= 0) return "";
        double mb = bps / (1024.0 * 1024.0);
        return mb >= 1 ? String.format(Locale.US, "%.1f MB/s", mb) : String.format(Locale.US, "%.0f KB/s", bps / 1024.0);
    }

    /** find an existing item for this exact episode + quality */
    public static DownloadItem find(Context c, String subjectId, int se, int ep, String quality) {
        // Returns the first match in DownloadStore.all order, or null when none matches; the
        // quality has to match as well, so one episode can have one item per quality.
        for (DownloadItem d : DownloadStore.all(c))
            if (d.subjectId.equals(subjectId) && d.se == se && d.ep == ep && d.quality.equals(quality)) return d;
        return null;
    }

    public static DownloadItem create(Context c, String subjectId, String detailPath, String title,
                                      String cover, Stream s, int se, int ep, List<Stream.Sub> subs) {
        return create(c, subjectId, detailPath, title, cover, s, se, ep, subs, "movie");
    }

    public static DownloadItem create(Context c, String subjectId, String detailPath, String title,
                                      String cover, Stream s, int se, int ep,
                                      List<Stream.Sub> subs, String kind) {
        return create(c, subjectId, detailPath, title, cover, s, se, ep, subs, kind, false);
    }

    public static DownloadItem create(Context c, String subjectId, String detailPath, String title,
                                      String cover, Stream s, int se, int ep,
                                      List<Stream.Sub> subs, String kind, boolean audioOnly) {
        // Only builds the item. It is not added to DownloadStore here, so nameTaken cannot see it
        // until the caller stores it.
        DownloadItem it = new DownloadItem();
        it.id = UUID.randomUUID().toString();
        it.subjectId = subjectId;
        it.detailPath = detailPath == null ? "" : detailPath;
        it.title = title;
        it.cover = cover == null ? "" : cover;
        it.quality = s.label;
        it.url = s.url;
        it.total = s.size;
        it.se = se;
        it.ep = ep;
        it.createdAt = System.currentTimeMillis();
        JSONArray sa = new JSONArray();
        // At most the first eight subtitles are kept; an entry whose JSON put throws is skipped,
        // not stored half-built.
        if (subs != null) for (int i = 0; i < subs.size() && i < 8; i++) {
            try { JSONObject o = new JSONObject();
                o.put("language", subs.get(i).language);
                o.put("code", subs.get(i).code);
                o.put("url", subs.get(i).url);
                sa.put(o);
            } catch (Exception ignored) {}
        }
        // An empty string, not "[]", marks "no subtitles"; subsForPlayback tests for exactly that.
        it.subsJson = sa.length() == 0 ? "" : sa.toString();
        it.kind = kind == null || kind.isEmpty() ? "movie" : kind;
        it.audioOnly = audioOnly;
        // Example: "Movie: Part 1" becomes "Movie Part 1.mp4", then "Movie Part 1 (2).mp4", "(3)"
        // and so on while a file of that name exists or a stored item, still downloading, has it.
        String base = title.replaceAll("[^A-Za-z0-9 _-]", "").trim();
        // A title made only of stripped characters still yields a usable name through this fixed
        // fallback.
        if (base.isEmpty()) base = "BlizzFlix";
        String candidate = base + (audioOnly ? ".m4a" : ".mp4");
        // The first clash yields suffix 2, so the original name counts as copy 1.
        int n = 2;
        while (new File(dir(c), candidate).exists() || nameTaken(c, candidate)) candidate = base + " (" + (n++) + ")" + (audioOnly ? ".m4a" : ".mp4");
        it.fileName = candidate;
        return it;
    }

    /**
     * Checks every stored item whatever its status, so a name reserved by an item whose file is
     * not yet on disk is still refused.
     */
    private static boolean nameTaken(Context c, String fileName) {
        for (DownloadItem d : DownloadStore.all(c)) if (fileName.equals(d.fileName)) return true;
        return false;
    }

    /** Label: kind prefix, upper-case quality and title. */
    public static String displayTitle(DownloadItem d) {
        // Any kind other than "music" or "novel", "movie" included, gets no prefix: kind "music",
        // quality "720p" and title "Song" give "MUSIC 720P Song".
        String prefix = d.kind.equals("music") ? "MUSIC " : d.kind.equals("novel") ? "NOVEL " : "";
        return prefix + d.quality.toUpperCase(Locale.ROOT) + " " + d.title;
    }

    public static void start(Context c, String id) {
        // The service receives only the id under the extra "id"; it must look the item up itself.
        Intent i = new Intent(c, DownloadService.class).putExtra("id", id);
        ContextCompat.startForegroundService(c, i);
    }

    /** Moves an item in status 1 or 0 to status 2 and cancels its active call. */
    public static void pause(Context c, DownloadItem it) {
        if (it.status == DownloadItem.DOWNLOADING || it.status == DownloadItem.QUEUED) {
            it.status = DownloadItem.PAUSED;
            // The status change is made before the call is cancelled, so whatever handles the
            // cancelled call sees the item already paused.
            DownloadStore.touch(c, true);
            Call call = DownloadService.ACTIVE.get(it.id);
            if (call != null) call.cancel();
        }
    }

    public static void delete(Context c, DownloadItem it) {
        // Set to paused before cancelling so the cancelled call is seen as a deliberate stop. The
        // store entry is removed before the files.
        it.status = DownloadItem.PAUSED;
        Call call = DownloadService.ACTIVE.get(it.id);
        if (call != null) call.cancel();
        DownloadStore.remove(c, it);
        finalFile(c, it).delete();
        File[] parts = dir(c).listFiles();
        // Removes every file in the folder whose name begins with the item id, which covers the
        // .part file from partFile.
        if (parts != null) for (File f : parts) if (f.getName().startsWith(it.id)) f.delete();
    }

    /** keeps only the subtitles whose local file still exists */
    public static String subsForPlayback(DownloadItem it) {
        // Entries survive only if Title.str gives them a non-empty path naming a file that exists;
        // an unparsable subsJson gives "", as does a list where none survive.
        if (it.subsJson.isEmpty()) return "";
        JSONArray out = new JSONArray();
        try {
            JSONArray arr = new JSONArray(it.subsJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s != null && !Title.str(s, "path").isEmpty() && new File(Title.str(s, "path")).exists()) out.put(s);
            }
        } catch (Exception e) { return ""; }
        return out.length() == 0 ? "" : out.toString();
    }

    // ---------- export (MediaStore on 10+, legacy pre-10) ----------

    public static String exportToPhone(Context c, DownloadItem it) throws IOException {
        return exportToPhone(c, it, null, false);
    }

    public static String exportToPhone(Context c, DownloadItem it, ExportProgress progress) throws IOException {
        return exportToPhone(c, it, progress, false);
    }

    public static boolean hasSubtitlesToExport(DownloadItem it) {
        // Audio-only downloads never export subtitles.
        return it != null && !it.audioOnly && !subsForPlayback(it).isEmpty();
    }

    /**
     * Fails first if the finished file is missing, so a paused or partial item cannot be exported.
     * The returned string is the public relative path shown to the user, not a full file path.
     */
    public static String exportToPhone(Context c, DownloadItem it, ExportProgress progress, boolean includeSubs) throws IOException {
        File src = finalFile(c, it);
        if (!src.exists()) throw new IOException("The downloaded file is missing.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, it.fileName);
            v.put(MediaStore.MediaColumns.MIME_TYPE, it.audioOnly ? "audio/mp4" : "video/mp4");
            // Audio goes to Music/, video to Movies/.
            String rel = (it.audioOnly ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES)
                    + "/" + PHONE_FOLDER;
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver cr = c.getContentResolver();
            Uri uri = cr.insert(it.audioOnly
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IOException("Couldn't create the file on your phone.");
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = cr.openOutputStream(uri)) {
                if (out == null) throw new IOException("Couldn't open the destination.");
                copyWithProgress(in, out, src.length(), progress);
            } catch (IOException e) {
                // A failed copy deletes the half-written MediaStore entry before rethrowing, so no
                // broken file remains in the public folder.
                cr.delete(uri, null, null); throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, done, null, null);
            // Subtitles are exported only after the video is published; exportSubtitles swallows
            // its own errors, so the video path is returned either way.
            if (includeSubs) exportSubtitles(c, it);
            return (it.audioOnly ? "Music" : "Movies") + "/" + PHONE_FOLDER + "/" + it.fileName;
        } else {
            File dirRoot = Environment.getExternalStoragePublicDirectory(
                    it.audioOnly ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES);
            File dir = new File(dirRoot, PHONE_FOLDER);
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Couldn't create the folder.");
            File out = new File(dir, it.fileName);
            try (InputStream in = new FileInputStream(src);
                 OutputStream os = new FileOutputStream(out)) {
                copyWithProgress(in, os, src.length(), progress);
            }
            // Before Android 10 the file is written directly, and the scan makes it visible to
            // media apps; the null callback means nothing waits for the scan to finish.
            MediaScannerConnection.scanFile(c,
                    new String[]{ out.getAbsolutePath() }, new String[]{ it.audioOnly ? "audio/mp4" : "video/mp4" }, null);
            if (includeSubs) exportSubtitles(c, it);
            return (it.audioOnly ? "Music" : "Movies") + "/" + PHONE_FOLDER + "/" + it.fileName;
        }
    }

    /** Sidecar subtitle export. For a video named {@code <base>.mp4} the
     *  subtitles become {@code <base>.<code>.<ext>}. All failures are swallowed so
     *  an export of the video that succeeded never turns into an error.
     *  Duplicate language codes get a numeric suffix. */
    private static void exportSubtitles(Context c, DownloadItem it) {
        String subs = subsForPlayback(it);
        if (subs.isEmpty()) return;
        // Only a ".mp4" suffix is stripped; any other name is used whole as the base.
        String base = it.fileName.endsWith(".mp4") ? it.fileName.substring(0, it.fileName.length() - 4) : it.fileName;
        try {
            JSONArray arr = new JSONArray(subs);
            Set<String> used = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.getJSONObject(i);
                File sf = new File(Title.str(s, "path"));
                String code = Title.str(s, "code");
                if (code.isEmpty()) code = Title.str(s, "language");
                code = code.replaceAll("[^A-Za-z0-9_-]", "");
                if (code.isEmpty()) code = "sub" + i;
                String srcName = sf.getName();
                // The extension comes from the last dot of the local subtitle file's name and is
                // ".srt" when it has none.
                String ext = srcName.contains(".") ? srcName.substring(srcName.lastIndexOf('.')) : ".srt";
                String name = base + "." + code + ext;
                int n = 2;
                while (!used.add(name)) name = base + "." + code + (n++) + ext;
                // Each subtitle is tried on its own, so one failed copy does not stop the rest.
                try { copySidecar(c, sf, name, ext); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Plain 128 KiB chunked copy with no progress reports, used for the small subtitle files.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[128 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        output.flush();
    }

    private static void copySidecar(Context c, File src, String name, String ext) throws IOException {
        // Any extension other than ".vtt", ".srt" included, is labelled SubRip.
        String mime = ext.equals(".vtt") ? "text/vtt" : "application/x-subrip";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = c.getContentResolver();
            Uri uri = null;
            // 0 = public Movies/ via the Files collection
            // 1 = public Downloads/ via the Downloads collection as fallback
            int attempt = 0;
            // At most two inserts are tried; the loop ends at the first one that returns a URI.
            while (attempt < 2 && uri == null) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (attempt == 0 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS) + "/" + PHONE_FOLDER);
                Uri coll;
                if (attempt != 0) {
                    coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                } else {
                    try {
                        coll = MediaStore.Files.getContentUri("external");
                    } catch (Exception e) { attempt++; continue; }
                }
                // A folder that refuses this type throws; the next collection is then tried.
                try { uri = cr.insert(coll, v); } catch (Exception e) { uri = null; }
                attempt++;
            }
            if (uri == null) throw new IOException("Couldn't save subtitle");
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = cr.openOutputStream(uri)) {
                if (out == null) throw new IOException("Couldn't open subtitle destination");
                copy(in, out);
            }
        } else {
            // The legacy path writes only to the Movies folder, so there is no Downloads fallback
            // before Android 10.
            File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), PHONE_FOLDER);
            if (!d.exists() && !d.mkdirs()) throw new IOException("Couldn't create the folder.");
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(new File(d, name))) { copy(in, out); }
        }
    }

    /**
     * The total is the source file's length and is passed in, not counted from the stream. A 300
     * KiB file reports 0, 128, 256 and 300 KiB, then 300 KiB again after the flush, so the caller
     * always gets at least the start report and a final one.
     */
    private static void copyWithProgress(InputStream in, OutputStream out, long total, ExportProgress progress) throws IOException {
        byte[] buf = new byte[128 * 1024];
        long copied = 0;
        if (progress != null) progress.onProgress(copied, total);
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            copied += n;
            if (progress != null) progress.onProgress(copied, total);
        }
        out.flush();
        if (progress != null) progress.onProgress(copied, total);
    }
}
