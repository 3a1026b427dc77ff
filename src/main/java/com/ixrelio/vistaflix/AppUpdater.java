/*
 * Checks a JSON version manifest, downloads a newer APK, verifies it and hands it to the system
 * installer. `check` runs on `MovieBox.async` and builds an `Info` that says whether an update
 * exists and whether it is mandatory. `download` takes that `Info`, streams the file on its own
 * thread with retries and posts progress, completion or error to the main thread through `MAIN`.
 * Before `onDone`, the file must pass `verify`. Cancelling the returned handle stops both the
 * retry loop and the read loop. `canInstall`, `permissionIntent` and `install` are then called
 * with the verified file.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-update engine. Fetches the version manifest, downloads the APK with
 * byte-level progress + speed, and hands it to the system installer.
 */
public final class AppUpdater {

    /** Version manifest URL. */
    public static final String VERSION_URL =
            Prefs.server("https://updates.example/app/distribution/latest.json");

    /**
     * Result of `check`; `download` reads only `downloadUrl` from it.
     */
    public static final class Info {
        public String current = "", latest = "", minimum = "";
        public String downloadUrl = "", message = "";
        /**
         * `hasUpdate` means the manifest offers something newer, or the installed version is below
         * the minimum. `mustUpdate` means the minimum is not met, or the update is forced and
         * actually newer.
         */
        public boolean force, hasUpdate, mustUpdate;
    }

    /**
     * One shared client for APK downloads. The 60 s read timeout applies to each read, not to the
     * whole download.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Every callback to `DownloadCallback` goes through this handler, so it runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppUpdater() {}

    /** Installed versionName (e.g. "2.1"), or "0" if it can't be read. */
    public static String currentVersion(Context ctx) {
        // `versionName` can be null, which is mapped to "0"; any lookup failure also yields "0".
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName != null
                    ? ctx.getPackageManager()
                            .getPackageInfo(ctx.getPackageName(), 0).versionName
                    : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    private static long currentCode(Context ctx) {
        try {
            // Used by `verify` to compare build numbers; 0 on failure means any positive
            // downloaded versionCode counts as newer.
            return PackageInfoCompat.getLongVersionCode(
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Numeric version compare ("2.1" vs "2.10"). &gt;0 if a is newer. Non-numeric parts ignored. */
    public static int compare(String a, String b) {
        // Missing trailing parts count as 0, so "2.1" equals "2.1.0". "2.1" vs "2.10" compares 1
        // with 10 and returns -1.
        int[] pa = parts(a), pb = parts(b);
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = i < pa.length ? pa[i] : 0;
            int y = i < pb.length ? pb[i] : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }

    /**
     * Splits on runs of non-digits, so "v1.2-beta3" becomes [1, 2, 3] and an empty or null string
     * becomes [].
     */
    private static int[] parts(String v) {
        if (v == null) v = "";
        v = v.trim().toLowerCase();
        if (v.startsWith("v")) v = v.substring(1);
        List<Integer> out = new ArrayList<>();
        for (String p : v.split("[^0-9]+")) {
            if (p.isEmpty()) continue;
            try {
                // A digit run too long for an int becomes 0 instead of failing the whole compare.
                out.add(Integer.parseInt(p));
            } catch (NumberFormatException e) {
                out.add(0);
            }
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /** Fetches and parses the version manifest. */
    public static MovieBox.Handle check(Context context, MovieBox.Callback<Info> cb) {
        // The application context is captured so the background task does not hold an Activity.
        Context app = context.getApplicationContext();
        return MovieBox.async(h -> {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Cache-Control", "no-cache");
            headers.put("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");

            // Cache-busting query so a stale manifest isn't served.
            String url = VERSION_URL + "?t=" + System.currentTimeMillis();
            MovieBox.Resp resp = MovieBox.send(h,
                    MovieBox.rb(url, headers).get().build(), 2);

            // Any non-2xx status becomes an `ApiException` carrying that status, which `MovieBox`
            // passes to the callback.
            if (resp.code < 200 || resp.code >= 300) {
                throw new MovieBox.ApiException(
                        "Couldn't check for updates (HTTP " + resp.code + ").", resp.code);
            }

            JSONObject j;
            try {
                // Strip a UTF-8 BOM before parsing.
                j = new JSONObject(resp.body.replace("\uFEFF", "").trim());
            } catch (JSONException e) {
                // A malformed body is reported as 502 rather than as the HTTP status, which was
                // successful.
                throw new MovieBox.ApiException("The update file isn't valid JSON.", 502);
            }

            Info u = new Info();
            u.current = currentVersion(app);
            u.latest = Title.str(j, "latestVersion");
            u.minimum = Title.str(j, "minimumVersion");
            u.downloadUrl = Title.str(j, "downloadUrl");
            u.message = Title.str(j, "message");
            u.force = j.optBoolean("forceUpdate", false);
            // Anything beyond the installed version counts as an update.
            u.hasUpdate = !u.latest.isEmpty() && compare(u.latest, u.current) > 0;
            // Example: installed "2.0", minimum "2.1" gives `belowMin` true, so `mustUpdate` is
            // set even if `forceUpdate` is false.
            boolean belowMin = !u.minimum.isEmpty() && compare(u.minimum, u.current) > 0;
            u.mustUpdate = belowMin || (u.force && u.hasUpdate);
            // Applied after `mustUpdate` so a mandatory update is always also offered, even when
            // `latestVersion` is empty or not newer.
            if (belowMin) u.hasUpdate = true;
            return u;
        }, cb);
    }

    // ------------------------------------------------------------------
    //  Download
    // ------------------------------------------------------------------

    public interface DownloadCallback {
        /** Periodic progress; totalBytes may be -1 when the server sends no length. */
        void onProgress(long readBytes, long totalBytes, double bytesPerSecond);

        /**
         * Called at most once, on the main thread, only with a file that passed `verify`.
         */
        void onDone(File apk);

        /**
         * Receives a user-facing sentence, never raw exception text.
         */
        void onError(String message);
    }

    /**
     * Only an unknown host is treated as being offline; every other I/O failure gets the generic
     * message.
     */
    private static String friendly(IOException e) {
        if (e instanceof UnknownHostException) {
            return "No internet connection. Check your connection and try again.";
        }
        return "Couldn't download the update right now. Please try again later.";
    }

    /** Downloads on a worker thread; progress/done/error delivered on the main thread. */
    public static MovieBox.Handle download(Context context, Info info, DownloadCallback cb) {
        Context app = context.getApplicationContext();
        MovieBox.Handle h = new MovieBox.Handle();

        // An empty URL still answers asynchronously, so the caller always receives its handle
        // before any callback.
        if (info.downloadUrl.isEmpty()) {
            MAIN.post(() -> cb.onError("The update is temporarily unavailable. Please try again later."));
            return h;
        }

        new Thread(() -> {
            // The file lives under the cache directory, which `install` must be able to expose
            // through its FileProvider.
            File dir = new File(app.getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                MAIN.post(() -> cb.onError("Couldn't create the update cache directory."));
                return;
            }
            // A fixed name means each download overwrites the previous one.
            File apk = new File(dir, "vistaflix-update.apk");

            try {
                downloadUpdateFile(info, h, cb, apk);
                // `downloadUpdateFile` returns normally on cancel, so the partial file is removed
                // here without any callback.
                if (h.cancelled) {
                    apk.delete();
                    return;
                }
                // A wrong/foreign file must never reach the installer.
                String verifyError = verify(app, apk);
                if (verifyError != null) {
                    apk.delete();
                    // `cancelled` is read again on the main thread because a cancel can arrive
                    // between posting and running.
                    MAIN.post(() -> { if (!h.cancelled) cb.onError(verifyError); });
                    return;
                }
                MAIN.post(() -> {
                    if (!h.cancelled) cb.onDone(apk);
                });
            } catch (Exception e) {
                // No failed or partial APK is left in the cache.
                apk.delete();
                // A cancelled download ends silently, with no error callback, also when the cancel
                // lands after the post.
                if (!h.cancelled) {
                    // Non-I/O failures, such as a `SecurityException`, get the generic text.
                    String msg = e instanceof IOException
                            ? friendly((IOException) e) : "Download failed.";
                    MAIN.post(() -> { if (!h.cancelled) cb.onError(msg); });
                }
            }
        }, "update-download").start();

        return h;
    }

    private static void downloadUpdateFile(Info info, MovieBox.Handle h, DownloadCallback cb,
            File apk) throws IOException {
        // Up to four attempts (0 through 3), with pauses of 300, 600 and 1200 ms between them.
        IOException lastError = null;
        for (int attempt = 0; attempt <= 3; attempt++) {
            if (h.cancelled) return;

            Call call = CLIENT.newCall(new Request.Builder()
                    .url(info.downloadUrl)
                    .header("User-Agent",
                            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36")
                    .get()
                    .build());
            // The handle's `call` field holds the in-flight call; the check below catches a cancel
            // that happened just before this store.
            h.call = call;

            if (h.cancelled) {
                call.cancel();
                if (h.call == call) h.call = null;
                return;
            }

            int code = -1;
            try (Response res = call.execute()) {
                code = res.code();
                // 408, 429 and 5xx responses are retried without reading the body. A retryable
                // status on the last attempt falls through and fails as unsuccessful.
                if (retryableUpdateStatus(code) && attempt < 3) {
                    res.close();
                    pauseBeforeUpdateRetry(h, attempt);
                    continue;
                }
                // Other 4xx statuses throw here; the catch below sees `code` >= 400 and rethrows
                // without retrying.
                if (!res.isSuccessful() || res.body() == null) {
                    throw new IOException("Update download unavailable.");
                }

                ResponseBody body = res.body();
                // `contentLength` is -1 when the server sends no length; it is passed on unchanged
                // as `totalBytes`.
                long total = body.contentLength();
                long start = System.currentTimeMillis();
                long done = 0, lastTick = start;
                byte[] buf = new byte[65536];

                try (InputStream in = body.byteStream();
                        FileOutputStream out = new FileOutputStream(apk)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Cancellation is checked after each read, so the exit happens within one
                        // buffer or one blocking read.
                        if (h.cancelled) {
                            call.cancel();
                            apk.delete();
                            return;
                        }
                        out.write(buf, 0, n);
                        done += n;

                        long now = System.currentTimeMillis();
                        // Progress is posted at most about every 400 ms. For example, 8,000,000
                        // bytes after 4000 ms gives 2,000,000 bytes/s. `Math.max` avoids dividing
                        // by zero.
                        if (now - lastTick >= 400) {
                            // Average speed since the download started.
                            double bps = done * 1000.0 / Math.max(1, now - start);
                            // The count is copied because `done` keeps changing after the post.
                            final long readNow = done;
                            MAIN.post(() -> reportProgress(h, cb, readNow, total, bps));
                            lastTick = now;
                        }
                    }
                    out.flush();
                }
                return;
            } catch (IOException e) {
                // Also reached when `pauseBeforeUpdateRetry` throws on a cancel or an interrupt;
                // the rethrow condition then sends that out immediately.
                lastError = e;
                // A retry must start from an empty APK, not a partial one.
                apk.delete();
                if (h.cancelled || call.isCanceled() || attempt >= 3
                        || (code >= 400 && !retryableUpdateStatus(code))) {
                    throw e;
                }
            } finally {
                // Cleared only if no newer call has replaced it, so the handle never points at a
                // finished call.
                if (h.call == call) h.call = null;
            }

            pauseBeforeUpdateRetry(h, attempt);
        }
        // Fallback if the loop exits without returning or throwing.
        if (lastError != null) throw lastError;
        throw new IOException("Update download unavailable.");
    }

    /**
     * Timeout, rate-limit and server errors are worth retrying; other failures are not.
     */
    private static boolean retryableUpdateStatus(int code) {
        return code == 408 || code == 429 || (code >= 500 && code <= 599);
    }

    /**
     * Checks before and after sleeping, so a cancel during the backoff aborts the retry instead of
     * starting a new request.
     */
    private static void pauseBeforeUpdateRetry(MovieBox.Handle h, int attempt) throws IOException {
        if (h.cancelled) {
            throw new IOException("Request cancelled.");
        }
        try {
            // Doubles from 300 ms and is capped at 2000 ms.
            Thread.sleep(Math.min(2000L, 300L << attempt));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread can still see it after the
            // conversion to `IOException`.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted.");
        }
        if (h.cancelled) {
            throw new IOException("Request cancelled.");
        }
    }

    /**
     * Runs on the main thread; the cancel check drops progress that was posted before the cancel.
     */
    static void reportProgress(MovieBox.Handle h, DownloadCallback cb, long readBytes,
            long totalBytes, double bytesPerSecond) {
        if (h.cancelled) return;
        cb.onProgress(readBytes, totalBytes, bytesPerSecond);
    }

    static void notifyDone(MovieBox.Handle h, DownloadCallback cb, long readBytes,
            long totalBytes, File apk) {
        // Sends a final progress report with speed 0, then completion; skipped after a cancel.
        if (h.cancelled) return;
        cb.onProgress(readBytes, totalBytes, 0);
        cb.onDone(apk);
    }

    /**
     * Real APK checks instead of guesses: the package must be ours, its version
     * must be NEWER than the installed one, and its signer must match —
     * only then can the PackageInstaller update in place.
     */
    private static String verify(Context ctx, File apk) {
        // Returns null when the APK may be installed, otherwise a message for `onError`.
        try {
            PackageManager pm = ctx.getPackageManager();
            // Signing data is requested only on API 28+, where `sameSigner` uses it.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0;
            PackageInfo result = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            // Null means the file is not a readable package archive, for example an HTML error
            // page saved as the APK.
            if (result == null) return "The downloaded update couldn't be verified. Please try again later.";

            if (!ctx.getPackageName().equals(result.packageName)) {
                return "The downloaded APK belongs to a different app ("
                        + result.packageName + ").";
            }
            long codeNew = PackageInfoCompat.getLongVersionCode(result);
            long codeNow = currentCode(ctx);
            // The check uses versionCode, not versionName, because the installer rejects an equal
            // or lower versionCode.
            if (codeNew <= codeNow) {
                return "The APK on the server is version " + result.versionName
                        + " (build " + codeNew + "), which isn't newer than the installed "
                        + currentVersion(ctx) + " (build " + codeNow + ")."
                        + " Upload the new APK and raise versionCode in app/build.gradle.";
            }
            // Below API 28 the signer is not compared here, and a mismatch shows up only when the
            // installer refuses the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !sameSigner(ctx, result)) {
                return "This update is signed with a different key than the installed app, "
                        + "so Android would refuse to install it over BlizzFlix. "
                        + "Uninstall BlizzFlix once, then install the new APK by hand. "
                        + "Updates will work from then on.";
            }
        } catch (Exception e) {
            // An APK that can't be read can't be checked, so it isn't installed.
            return "The downloaded update couldn't be verified. Please try again later.";
        }
        return null;
    }

    /**
     * Passes if at least one installed signer equals one archive signer; any null, empty or
     * unreadable data fails.
     */
    private static boolean sameSigner(Context ctx, PackageInfo archive) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo mine = pi.signingInfo, theirs = archive.signingInfo;
            if (mine == null || theirs == null) return false; // unreadable — can't be matched
            Signature[] a = mine.getApkContentsSigners();
            Signature[] b = theirs.getApkContentsSigners();
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            for (Signature x : a) {
                for (Signature y : b) {
                    if (x.equals(y)) return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    //  Install handoff
    // ------------------------------------------------------------------

    /** True when the Package Installer can be driven programmatically. */
    public static boolean canInstall(Context ctx) {
        // Before API 26 no per-app install permission exists, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /** Settings screen where the user allows BlizzFlix to install updates (one-time). */
    public static Intent permissionIntent(Context ctx) {
        // Opens the per-app unknown-sources page; after returning, callers can check `canInstall`
        // again.
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()));
    }

    /** Hands the downloaded APK to the system Package Installer. */
    public static void install(Context ctx, File apk) {
        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // cache directory; otherwise `getUriForFile` throws.
        Uri uri = FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".fileprovider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-Activity context; the read grant lets the installer
        // open the content URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(i);
    }
}
