/*
 * Keeps a list of downloaded novel chapters and whole-novel PDFs as one JSON array under the
 * "items" key of a private preferences file. It also writes PDFs out to the phone's Downloads
 * folder. Every change reads the list with all, edits it in memory and writes the whole array back
 * with save, so entries are never updated in place. Chapter downloads keep their text in the entry
 * itself, while putPdf renders a PDF into app-internal storage and records only its path.
 * writePdfToStream does all PDF rendering, and exportFile copies a finished PDF into Downloads,
 * whether it was stored or freshly rendered.
 */
package com.ixrelio.vistaflix;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NovelDownloadStore {
    private static final String PREFS = "movieflix_novel_downloads";

    /**
     * One stored download: a chapter entry carries its text, a whole-novel entry carries pdfPath
     * instead. isPdf tells them apart by a non-empty path, so pdfPath must stay "" for chapter
     * entries.
     */
    public static final class Item {
        public String id = "", novelId = "", title = "", chapterTitle = "", cover = "", text = "", pdfPath = "";
        public long time;
        public boolean isPdf() { return !pdfPath.isEmpty(); }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds items in stored order, which is newest first because put and putPdf insert at index
     * 0. Non-object elements are skipped, and missing keys come back as "" (or 0 for time). If the
     * stored string doesn't parse, the result is an empty list.
     */
    public static List<Item> all(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("items", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.id = o.optString("id");
                it.novelId = o.optString("novelId");
                it.title = o.optString("title");
                it.chapterTitle = o.optString("chapterTitle");
                it.cover = o.optString("cover");
                it.text = o.optString("text");
                it.pdfPath = o.optString("pdfPath");
                it.time = o.optLong("time");
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The id is novel.id + ":" + chapter.id, so saving the same chapter again drops the old entry
     * and puts the new one at the front with a fresh time.
     */
    public static void put(Context c, NovelApi.Novel novel, NovelApi.Chapter chapter, String text) {
        List<Item> items = all(c);
        Item item = new Item();
        item.id = novel.id + ":" + chapter.id;
        item.novelId = novel.id;
        item.title = novel.title;
        item.chapterTitle = chapter.title;
        item.cover = novel.cover;
        item.text = text;
        item.time = System.currentTimeMillis();
        replace(items, item);
        save(c, items);
    }

    public static void putPdf(Context c, NovelApi.Novel novel, List<String> titles,
                       List<String> paragraphs) throws Exception {
        // The PDF is rendered before the list is touched, so a render failure throws and leaves
        // the stored entries as they were.
        String path = savePdf(c, novel.title, novel.cover, titles, paragraphs);
        List<Item> items = all(c);
        // Walks backwards so that removing an element doesn't shift the ones still to be checked.
        // Every entry of this novel loses its file, but only PDF entries leave the list; chapter
        // text entries stay.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).novelId.equals(novel.id)) {
                removeFile(items.get(i));
                // The PDF is gone, so its entry must go too.
                if (items.get(i).isPdf()) items.remove(i);
            }
        }
        Item item = new Item();
        // The ":all" suffix allows one whole-novel entry per novel, and the loop above has already
        // cleared any older one.
        item.id = novel.id + ":all";
        item.novelId = novel.id;
        item.title = novel.title;
        // For example, 12 titles give "Complete novel (12 chapters)".
        item.chapterTitle = "Complete novel (" + titles.size() + " chapters)";
        item.cover = novel.cover;
        item.pdfPath = path;
        item.time = System.currentTimeMillis();
        items.add(0, item);
        save(c, items);
    }

    /**
     * Removes every entry with the same id, walking backwards, then puts the new item first.
     */
    private static void replace(List<Item> items, Item item) {
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).id.equals(item.id)) items.remove(i);
        items.add(0, item);
    }

    /**
     * Matches stored entries by id only, but deletes the file named by the passed item, so its
     * pdfPath must match the stored one.
     */
    public static void remove(Context c, Item item) {
        List<Item> items = all(c);
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).id.equals(item.id)) items.remove(i);
        removeFile(item);
        save(c, items);
    }

    /**
     * Chapter entries have no file. For PDFs the result of delete is not checked, so a file that
     * is already gone causes no error.
     */
    private static void removeFile(Item item) {
        if (!item.isPdf()) return;
        new File(item.pdfPath).delete();
    }

    /**
     * A stored PDF is copied as it is. A chapter entry is rendered into a new one-chapter PDF with
     * its cover. Both return the path shown to the user under Downloads.
     */
    public static String exportToPhone(Context c, Item item) throws Exception {
        if (item.isPdf()) return exportFile(c, new File(item.pdfPath), safe(item.title) + ".pdf");
        List<String> titles = new ArrayList<>();
        titles.add(item.chapterTitle);
        List<String> texts = new ArrayList<>();
        texts.add(item.text);
        return exportPdf(c, item.title, item.cover, titles, texts);
    }

    /**
     * Overload with an empty cover URL, so no cover page is drawn.
     */
    public static String exportPdf(Context c, String title, List<String> titles,
                            List<String> paragraphs) throws Exception {
        return exportPdf(c, title, "", titles, paragraphs);
    }

    public static String exportPdf(Context c, String title, String cover, List<String> titles,
                            List<String> paragraphs) throws Exception {
        return writePdf(c, title, cover, titles, paragraphs);
    }

    /**
     * Writes into filesDir/novel-pdfs. The millisecond suffix keeps two saves of the same title
     * from overwriting each other.
     */
    private static String savePdf(Context c, String title, String coverUrl, List<String> titles,
                                  List<String> paragraphs) throws Exception {
        File dir = new File(c.getFilesDir(), "novel-pdfs");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't create internal PDF storage");
        File file = new File(dir, safe(title) + "-" + System.currentTimeMillis() + ".pdf");
        writePdfToStream(file, title, coverUrl, titles, paragraphs);
        return file.getAbsolutePath();
    }

    private static String writePdf(Context c, String title, String coverUrl, List<String> titles,
                                   List<String> paragraphs) throws Exception {
        File temp = File.createTempFile("movieflix-novel-", ".pdf", c.getCacheDir());
        // The temporary file goes whether the render or the copy succeeds or throws.
        try {
            writePdfToStream(temp, title, coverUrl, titles, paragraphs);
            return exportFile(c, temp, safe(title) + ".pdf");
        } finally { temp.delete(); }
    }

    /**
     * Draws an optional cover page, then one or more pages per chapter, and writes the document to
     * file. titles needs at least as many entries as paragraphs, since titles.get(i) is read for
     * each paragraph index.
     */
    private static void writePdfToStream(File file, String title, String coverUrl,
                                         List<String> titles, List<String> paragraphs)
            throws Exception {
        PdfDocument pdf = new PdfDocument();
        // Page numbers start at 1: the cover, if drawn, takes page 1 and the chapter pages follow.
        int page = 0;
        Paint h = new Paint(Paint.ANTI_ALIAS_FLAG);
        h.setColor(0xff111111);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextSize(22);
        Paint t = new Paint(h);
        t.setTextSize(18);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xff222222);
        p.setTextSize(12);

        Bitmap cover = loadCover(coverUrl);
        if (cover != null) {
            PdfDocument.Page coverPage =
                    pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
            Canvas cc = coverPage.getCanvas();
            // Fits the cover into a 535 by 650 box and keeps its shape. A 300x450 image gives
            // scale min(1.78, 1.44) = 1.44, so it is drawn at 433x650, centred with its left edge
            // at (595 - 433) / 2 ≈ 81.
            float scale = Math.min(535f / cover.getWidth(), 650f / cover.getHeight());
            float w = cover.getWidth() * scale;
            float hgt = cover.getHeight() * scale;
            RectF r = new RectF((595 - w) / 2f, 55, (595 + w) / 2f, 55 + hgt);
            cc.drawBitmap(cover, null, r, null);
            Paint big = new Paint(h);
            big.setTextSize(20);
            cc.drawText(title, 52, 770, big);
            pdf.finishPage(coverPage);
        }

        PdfDocument.Page pg = null;
        Canvas cv = null;
        float y = 0;
        // Each chapter starts a new page headed by the book title and the chapter title. Its body
        // text starts at y = 126 (58 + 34 + 34).
        for (int i = 0; i < paragraphs.size(); i++) {
            if (pg != null) pdf.finishPage(pg);
            pg = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
            cv = pg.getCanvas();
            y = 58;
            cv.drawText(title, 52, y, h);
            y += 34;
            cv.drawText(titles.get(i), 52, y, t);
            y += 34;
            // Dropping carriage returns makes "\r\n" split like "\n". The -1 limit keeps trailing
            // empty lines, so they still add spacing.
            String body = paragraphs.get(i).replace("\r", "");
            for (String raw : body.split("\n", -1)) {
                String s = raw.trim();
                // A blank line only moves y down by 18 and draws nothing, so it never starts a new
                // page by itself.
                if (s.isEmpty()) {
                    y += 18;
                    continue;
                }
                while (!s.isEmpty()) {
                    // 491 is the page width of 595 less a 52 margin on each side. breakText
                    // returns how many leading characters fit in that width.
                    int n = p.breakText(s, true, 491, null);
                    // If not even one character fits, the rest of the line is dropped rather than
                    // looping forever.
                    if (n < 1) break;
                    // The check runs before each line is drawn, so a line may start as low as y =
                    // 790. Continuation pages restart at 58 and don't repeat the headings.
                    if (y > 790) {
                        pdf.finishPage(pg);
                        pg = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
                        cv = pg.getCanvas();
                        y = 58;
                    }
                    cv.drawText(s.substring(0, n).trim(), 52, y, p);
                    y += 19;
                    s = s.substring(n).trim();
                }
                // Adds 7 after every non-blank source line to separate paragraphs, on top of the
                // 19 for each drawn line.
                y += 7;
            }
        }
        if (pg != null) pdf.finishPage(pg);
        // pdf.close runs even if opening or writing the file throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            pdf.writeTo(out);
        } finally { pdf.close(); }
    }

    /**
     * Returns a display path built from the requested name, not a path read back from storage.
     */
    private static String exportFile(Context c, File source, String name) throws Exception {
        if (!source.exists()) throw new Exception("PDF is missing");
        // From Android 10 the file goes through MediaStore into Downloads/VistaFlix Downloads.
        // IS_PENDING = 1 keeps the entry hidden until the copy finishes and the update below
        // clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VistaFlix Downloads");
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new Exception("Couldn't create the PDF");
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = c.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new Exception("Couldn't open the PDF");
                copy(in, out);
            } catch (Exception e) {
                // A failed copy removes the hidden, half-written entry before the error goes on.
                c.getContentResolver().delete(uri, null, null); throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Downloads.IS_PENDING, 0);
            c.getContentResolver().update(uri, done, null, null);
            return "Downloads/VistaFlix Downloads/" + name;
        }
        // Older versions write straight to the public Downloads folder, replacing any file with
        // the same name.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "VistaFlix Downloads");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("Couldn't create the folder");
        File target = new File(dir, name);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return "Downloads/VistaFlix Downloads/" + name;
    }

    /**
     * Copies in 64 KiB chunks until the end of the stream. It closes neither stream; the callers'
     * try-with-resources blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) != -1) out.write(b, 0, n);
    }

    /**
     * Fetches the cover with 10 s connect and 15 s read timeouts. An empty URL, any failure, or
     * data BitmapFactory can't decode gives null, which only means there is no cover page. On the
     * main thread Android rejects the network call, so the result there is also null.
     */
    private static Bitmap loadCover(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps only ASCII letters, digits, spaces, underscores and hyphens, so "Re:Zero!" becomes
     * "ReZero". A null title starts as "Novel", and a title left empty falls back to a fixed
     * default name.
     */
    private static String safe(String s) {
        s = (s == null ? "Novel" : s).replaceAll("[^A-Za-z0-9 _-]", "").trim();
        return s.isEmpty() ? "BlizzFlix Novel" : s;
    }

    /**
     * Replaces the whole "items" value. apply writes to disk in the background, but later calls to
     * all in the same process already see the new list.
     */
    private static void save(Context c, List<Item> items) {
        JSONArray a = new JSONArray();
        try {
            for (Item item : items) {
                a.put(new JSONObject()
                        .put("id", item.id)
                        .put("novelId", item.novelId)
                        .put("title", item.title)
                        .put("chapterTitle", item.chapterTitle)
                        .put("cover", item.cover)
                        .put("text", item.text)
                        .put("pdfPath", item.pdfPath)
                        .put("time", item.time));
            }
        } catch (Exception ignored) {}
        prefs(c).edit().putString("items", a.toString()).apply();
    }
}
