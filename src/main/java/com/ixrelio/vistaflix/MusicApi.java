/*
 * Runs music catalog searches on a three-thread pool and delivers each result or error on the main
 * thread. search hands work to fetch, which gets a bearer token through ensureToken, sends the
 * query through executeWithRetries, and walks the JSON reply with collect into Track cards with no
 * repeated ids. The token and its expiry are static and shared by all pool threads under the class
 * lock. A Handle passed down every layer lets the caller cancel the live OkHttp call and stops
 * callbacks once cancelled.
 */
package com.ixrelio.vistaflix;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Music discovery via the Moviebox H5 catalog (subjectType=6). /subject/search is
 *  gated behind an anonymous token minted by /subject/search-suggest; the token is
 *  cached until shortly before its expiry and re-minted when a search is rejected.
 *  Only catalog cards are returned (with detailPath); nothing is played here. */
public final class MusicApi {
    private MusicApi() {}

    public interface Callback<T> {
        void ok(T value);
        void error(String message);
    }

    /**
     * executeWithRetries publishes each live call here; cancel sets the flag before cancelling the
     * call it reads, and the request loop checks the flag again after publishing, so neither order
     * of events leaves a call running.
     */
    public static final class Handle {
        volatile Call call;
        volatile boolean cancelled;
        public void cancel() {
            cancelled = true;
            Call current = call;
            if (current != null) current.cancel();
        }
    }

    /**
     * Fields start as empty strings and collect fills them only with trimmed non-null strings, so
     * readers never see null.
     */
    public static final class Track {
        public String id = "", title = "", cover = "", detailPath = "",
                artist = "", genre = "", country = "", rating = "",
                releaseDate = "", corner = "";
    }

    private static final String BFF = Prefs.server("https://h5-api.aoneroom.com/wefeed-h5api-bff");
    /**
     * A cached token is reused only while more than five minutes remain before its expiry.
     */
    private static final long TOKEN_MARGIN_MS = 5 * 60 * 1000L;
    /**
     * Caps both the transport retries in executeWithRetries and the outer loop in fetch.
     */
    private static final int MAX_ATTEMPTS = 4;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .build();
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile for visibility across pool threads. Minting happens under ensureToken's lock; fetch
     * only resets the value, under the same lock, so a reset never lands in the middle of a mint.
     */
    private static volatile String token = "";
    private static volatile long tokenExpiry = 0L;

    /**
     * The callback runs on the main thread at most once; any failure is reported with one fixed
     * friendly message instead of the underlying error.
     */
    public static Handle search(final String keyword, final int page, final Callback<List<Track>> callback) {
        final Handle handle = new Handle();
        EXEC.execute(() -> {
            try {
                final List<Track> tracks = fetch(keyword, page, handle);
                if (!handle.cancelled) MAIN.post(() -> callback.ok(tracks));
            } catch (Exception e) {
                if (!handle.cancelled) {
                    final String message = "We couldn't load music right now. Check your connection and try again.";
                    MAIN.post(() -> callback.error(message));
                }
            }
        });
        return handle;
    }

    private static List<Track> fetch(String keyword, int page, Handle handle) throws Exception {
        // A null keyword becomes "" and the page is clamped, so page 0 or -3 requests page 1; each
        // page asks for 24 items of subjectType 6.
        JSONObject payload = new JSONObject()
                .put("keyword", keyword == null ? "" : keyword.trim())
                .put("page", Math.max(1, page))
                .put("perPage", 24)
                .put("subjectType", 6);
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            // Any pass after the first forces a fresh token even if the cached one looks valid.
            ensureToken(keyword, attempt > 0, handle);
            HttpResult result = executeWithRetries(new Request.Builder()
                    .url(BFF + "/subject/search")
                    .headers(headers(true))
                    .post(RequestBody.create(payload.toString(), MediaType.parse("application/json")))
                    .build(), handle);
            // A rejected token gets one transparent re-mint + replay per search.
            if ((result.status == 401 || result.status == 403 || result.status == 400) && attempt == 0) {
                synchronized (MusicApi.class) { token = ""; }
                continue;
            }
            if (result.status < 200 || result.status >= 300) {
                throw new IOException("Music search failed (HTTP " + result.status + ")");
            }
            JSONObject json = new JSONObject(result.body);
            // A missing code field counts as 0, which is treated as success.
            if (json.optInt("code", 0) == 0) {
                ArrayList<Track> out = new ArrayList<>();
                collect(json.opt("data"), out, new HashSet<>());
                return out;
            }
            String message = json.optString("message", "Music search failed");
            // Error messages mentioning "token" also trigger a single re-mint on the first pass.
            if (attempt == 0 && message.toLowerCase(Locale.ROOT).contains("token")) {
                synchronized (MusicApi.class) { token = ""; }
                continue;
            }
            throw new IOException(message);
        }
        throw new IOException("Music search failed. Please try again.");
    }

    private static Headers headers(boolean withToken) {
        Headers.Builder builder = new Headers.Builder()
                .add("Accept", "application/json")
                .add("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8")
                .add("X-Client-Info", "{\"timezone\":\"Africa/Nairobi\"}")
                .add("X-Request-Lang", "en")
                .add("Referer", "https://moviebox.ph/")
                .add("Origin", "https://moviebox.ph")
                .add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");
        // The suggest request that mints the token is built with withToken false, so it never
        // sends a stale token.
        if (withToken && !token.isEmpty()) builder.add("Authorization", "Bearer " + token);
        return builder.build();
    }

    /**
     * Being static synchronized, this shares the class lock with the token resets in fetch; it
     * returns early while now is before the expiry minus five minutes.
     */
    private static synchronized void ensureToken(String keyword, boolean refresh, Handle handle) throws Exception {
        if (!refresh && !token.isEmpty() && System.currentTimeMillis() < tokenExpiry - TOKEN_MARGIN_MS) return;
        JSONObject payload = new JSONObject()
                .put("keyword", keyword == null || keyword.trim().isEmpty() ? "Afrobeats" : keyword.trim())
                .put("perPage", 0);
        HttpResult result = executeWithRetries(new Request.Builder()
                .url(BFF + "/subject/search-suggest")
                .headers(headers(false))
                .post(RequestBody.create(payload.toString(), MediaType.parse("application/json")))
                .build(), handle);
        // Token sources in order: the x-user header (its JSON token field, or the raw header if it
        // isn't JSON), then a token cookie, then a token field in the body.
        String xUser = result.headers.get("x-user");
        if (xUser != null && !xUser.isEmpty()) {
            try {
                token = new JSONObject(xUser).optString("token", "");
            } catch (Exception ignored) {
                token = xUser;
            }
        }
        if (token.isEmpty()) {
            for (String cookie : result.headers.values("set-cookie")) {
                String first = cookie.split(";", 2)[0];
                if (first.startsWith("token=")) {
                    // substring(6) drops the "token=" prefix of the first cookie attribute.
                    token = first.substring(6).trim();
                    break;
                }
            }
        }
        if (token.isEmpty() && !result.body.isEmpty()) {
            // A body that isn't JSON throws here, which fetch turns into an error for the search.
            token = new JSONObject(result.body).optString("token", "");
        }
        if (token.isEmpty()) throw new IOException("Music is temporarily unavailable.");
        tokenExpiry = jwtExpiry(token);
    }

    private static final class HttpResult {
        final int status;
        final Headers headers;
        final String body;
        HttpResult(int status, Headers headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    private static HttpResult executeWithRetries(Request request, Handle handle) throws IOException {
        IOException last = null;
        // Up to four tries; only status 408, 429, 5xx and I/O failures retry, and any other
        // status, including 4xx, is returned to the caller.
        for (int attempt = 0; attempt <= MAX_ATTEMPTS - 1; attempt++) {
            if (handle.cancelled) throw new IOException("Request cancelled.");
            Call call = HTTP.newCall(request);
            handle.call = call;
            // Checked again after publishing the call, because a cancel between the first check
            // and the store would have found no call to cancel.
            if (handle.cancelled) {
                call.cancel();
                handle.call = null;
                throw new IOException("Request cancelled.");
            }
            try (Response response = call.execute()) {
                int code = response.code();
                boolean retryableStatus = code == 408 || code == 429 || (code >= 500 && code <= 599);
                if (retryableStatus && attempt < MAX_ATTEMPTS - 1) {
                    // The response is closed before sleeping so its connection is released during
                    // the backoff.
                    response.close();
                    pauseBeforeRetry(handle, attempt);
                    continue;
                }
                String body = response.body() == null ? "" : response.body().string();
                return new HttpResult(code, response.headers(), body);
            } catch (IOException e) {
                last = e;
                // A cancelled call or the last try rethrows instead of sleeping.
                if (handle.cancelled || call.isCanceled() || attempt >= MAX_ATTEMPTS - 1) throw last;
                pauseBeforeRetry(handle, attempt);
            } finally {
                // Clears the handle only if it still points to this call, so a newer call
                // published later is not hidden from cancel.
                if (handle.call == call) handle.call = null;
            }
        }
        if (last != null) throw last;
        throw new IOException("Music is temporarily unavailable.");
    }

    private static void pauseBeforeRetry(Handle handle, int attempt) throws IOException {
        if (handle.cancelled) throw new IOException("Request cancelled.");
        try {
            // Backoff doubles from 300 ms and is capped at 2000: tries 0, 1 and 2 wait 300, 600
            // and 1200 ms, and a shift of 3 would give 2400, which the cap makes 2000.
            Thread.sleep(Math.min(2000, 300L << Math.min(attempt, 3)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted.");
        }
        if (handle.cancelled) throw new IOException("Request cancelled.");
    }

    /** JWT exp in ms; falls back to a conservative 1-hour horizon. */
    private static long jwtExpiry(String jwt) {
        // The JWT exp claim is in seconds and becomes milliseconds; a value that isn't a JWT, such
        // as a raw cookie token, or one with no exp gets now plus one hour.
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length > 1) {
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP),
                        StandardCharsets.UTF_8);
                long exp = new JSONObject(payload).optLong("exp", 0L);
                if (exp > 0) return exp * 1000L;
            }
        } catch (Exception ignored) {
        }
        return System.currentTimeMillis() + 60 * 60 * 1000L;
    }

    /** Schema-tolerant track walk. */
    private static void collect(Object value, List<Track> out, Set<String> seen) {
        // Arrays are walked element by element; an object becomes a Track when it or its nested
        // subject has both subjectId and title, and otherwise, or when its id was already seen,
        // every value inside it is searched.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collect(array.opt(i), out, seen);
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject object = (JSONObject) value;
        JSONObject subject = object.optJSONObject("subject");
        String id = str(object, "subjectId");
        if (id.isEmpty() && subject != null) id = str(subject, "subjectId");
        String title = str(object, "title");
        if (title.isEmpty() && subject != null) title = str(subject, "title");
        if (!id.isEmpty() && !title.isEmpty() && seen.add(id)) {
            Track track = new Track();
            track.id = id;
            track.title = title;
            track.detailPath = first(object, subject, "detailPath");
            track.artist = first(object, subject, "artist", "author", "subtitle");
            track.genre = first(object, subject, "genre");
            track.country = first(object, subject, "countryName", "country");
            track.rating = first(object, subject, "imdbRatingValue", "rating");
            track.releaseDate = first(object, subject, "releaseDate");
            track.corner = first(object, subject, "corner");
            track.cover = image(object, subject, "cover", "poster", "thumbnail", "image");
            out.add(track);
            return;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            collect(object.opt(keys.next()), out, seen);
        }
    }

    /**
     * For each key in turn, the top-level object wins over subject; for example, if no artist is
     * found, an author on the subject is used.
     */
    private static String first(JSONObject object, JSONObject subject, String... keys) {
        for (String key : keys) {
            String value = str(object, key);
            if (value.isEmpty()) value = str(subject, key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private static String str(JSONObject object, String key) {
        // A missing object, a missing key or a JSON null all give "", and values are trimmed.
        if (object == null || object.isNull(key)) return "";
        return object.optString(key, "").trim();
    }

    private static String image(JSONObject object, JSONObject subject, String... keys) {
        for (String key : keys) {
            String value = str(object, key);
            if (value.isEmpty()) value = str(subject, key);
            // A nested object's url field replaces a string value under the same key.
            if (object != null && object.opt(key) instanceof JSONObject) value = str(object.optJSONObject(key), "url");
            if (value.isEmpty() && subject != null && subject.opt(key) instanceof JSONObject) value = str(subject.optJSONObject(key), "url");
            // Protocol-relative links such as "//img.example/a.jpg" become https; values that
            // don't then start with http are skipped and the next key is tried.
            if (value.startsWith("//")) value = "https:" + value;
            if (value.startsWith("http")) return value;
        }
        return "";
    }
}
