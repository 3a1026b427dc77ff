/*
 * Fetches pictures over HTTP, or decodes local files, on a three-thread pool and sets them on
 * image views, caching decoded bitmaps by URL or file path in a 16 MiB memory cache. Both load and
 * loadFile go through start, which clears the view, tags it with the key, serves a cache hit at
 * once, and otherwise decodes in the background, posting the result to the main thread only if the
 * view's tag still matches. A failed or undecodable load leaves the view empty.
 */
package com.ixrelio.vistaflix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Loads pictures off the main thread into image views, with a small memory cache. */
public final class Img {
    private Img() {}

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build();
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        // Entries are weighed by their byte count, so the 16 MiB limit is a budget in bytes, not
        // in pictures.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    public static void load(ImageView view, String url) {
        start(view, url, () -> {
            Request req = new Request.Builder().url(url).header("User-Agent", MovieBox.UA)
                    .header("Referer", "https://moviebox.ph/").build();
            try (Response r = HTTP.newCall(req).execute()) {
                // A failed response or a missing body yields null, which start treats as nothing
                // to show.
                if (!r.isSuccessful() || r.body() == null) return null;
                try (InputStream in = r.body().byteStream()) { return BitmapFactory.decodeStream(in); }
            }
        });
    }

    public static void loadFile(ImageView view, File file) {
        // A null file gives a null key, so start returns before the decoder would read the file.
        start(view, file == null ? null : file.getAbsolutePath(),
                () -> BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    private interface Source { Bitmap get() throws Exception; }

    private static void start(ImageView view, String key, Source source) {
        // The view is cleared first so a reused view does not keep its previous picture while the
        // new one loads.
        view.setImageDrawable(null);
        view.setTag(key);
        if (key == null || key.isEmpty()) return;
        Bitmap cached = CACHE.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        EXEC.execute(() -> {
            Bitmap bitmap;
            // Any exception is handled like a null result: nothing is cached or shown.
            try { bitmap = source.get(); } catch (Exception e) { bitmap = null; }
            if (bitmap == null) return;
            CACHE.put(key, bitmap);
            final Bitmap done = bitmap;
            // A recycled row may have asked for another picture meanwhile.
            MAIN.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(done); });
        });
    }
}
