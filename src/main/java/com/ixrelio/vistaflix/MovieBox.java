/*
 * A client for one streaming service's web APIs: it fetches home, trending, search, title detail,
 * cast and actor pages, playback streams and subtitles, and hands results back as JSON or as the
 * small value classes declared here. There are two request paths. The cookie path warms a shared
 * cookie jar with a throwaway request and retries once on 401/403 after a forced re-warm. The
 * bearer-token path fetches a token from a search-suggest response and caches it until five
 * minutes before its JWT expiry. Public entry points wrap blocking work in async, which runs it on
 * a four-thread pool and posts the callback to the main looper unless the returned Handle was
 * cancelled. Every request goes through send, which retries 408, 429, 5xx and network errors with
 * a capped backoff.
 */
package com.ixrelio.vistaflix;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * MovieBox client.
 *
 * Search, per-title BFF detail and streams come from the search BFF
 * (h5-api.aoneroom.com/wefeed-h5api-bff/*), authorized with the bearer token
 * MovieBox hands out on a search-suggest request. Title discovery (home,
 * trending, per-title detail) comes from the legacy cookie web BFF: cookies
 * are warmed via a throwaway GET whose result is ignored, and every call
 * retries 401/403 once after re-warming. Play falls back to the legacy
 * endpoints only if the new pipeline yields nothing.
 *
 * All network work runs on a small thread pool and delivers results on the
 * main thread.
 */
public final class MovieBox {

    /**
     * Base URLs are resolved through Prefs.server once, when the class loads, so a change of
     * server setting takes effect only in a new process.
     */
    public static final String SITE = Prefs.server("https://moviebox.ph");
    public static final String API_BASE = Prefs.server("https://h5.aoneroom.com");
    public static final String BFF_BASE = Prefs.server("https://h5-api.aoneroom.com");
    public static final String PLAY_BASE = Prefs.server("https://123movienow.cc");
    public static final String PLAY_HOST = "123movienow.cc";
    public static final String UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/139.0.0.0 Safari/537.36";
    /**
     * Hosts are tried in this order by bffPlayStreams, each with both PLAYBACK_PATHS, so one
     * failing title can cost up to ten requests, each with its own retries in send.
     */
    private static final String[] PLAYBACK_HOSTS = {
            Prefs.server("https://123movienow.cc"), Prefs.server("https://moviebox.ph"),
            Prefs.server("https://movie-box.co"), Prefs.server("https://moviebox.net"),
            Prefs.server("https://filmboom.top")
    };
    /**
     * The play path is tried before the download path on each host; the first response with a
     * non-empty stream list wins.
     */
    private static final String[] PLAYBACK_PATHS = {
            "/wefeed-h5api-bff/subject/play",
            "/wefeed-h5api-bff/subject/download"
    };

    /**
     * One shared client for every call; a Handle cancels the Call made from it, not the client.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * At most four jobs run at once; further async jobs queue until a thread is free.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(4);
    /**
     * Callbacks are posted here, so onSuccess and onError always run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Cookie jar for the cookie path, written from pool threads by mergeCookies and cleared by
     * ensureSession; a later Set-Cookie with the same name replaces the earlier value.
     */
    private static final ConcurrentHashMap<String, String> COOKIES =
            new ConcurrentHashMap<>();
    /**
     * Only read and written inside the synchronized ensureToken, which guards it and
     * bffTokenExpiry; the empty string means no token yet.
     */
    private static String bffToken = "";
    private static long bffTokenExpiry;
    /**
     * Random id made once per class load and sent as the x-u-aid header by bffAuthedGet, so it
     * stays the same for the whole process.
     */
    private static final String AID = UUID.randomUUID().toString();

    private MovieBox() {
    }

    /** Cancellation handle; passed to async jobs so network work can be aborted. */
    public static final class Handle {
        /**
         * Written by send on a pool thread and read by cancel on whichever thread calls it, hence
         * volatile; null between requests.
         */
        volatile Call call;
        volatile boolean cancelled;

        /**
         * Setting the flag first makes send refuse new calls and makes async drop results;
         * cancelling the current Call aborts a request already in flight.
         */
        public void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }
    }

    /**
     * async delivers exactly one of these methods on the main thread, and neither if the Handle
     * was cancelled before delivery.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        /**
         * Receives a short user-facing text built by friendly, not the exception itself.
         */
        void onError(String friendlyMessage);
    }

    /**
     * IOException subtype so the catch blocks that retry or fall back also catch it.
     */
    public static final class ApiException extends IOException {
        /**
         * Holds an HTTP status, a response-envelope code of 400 or more, or a code picked by this
         * class, such as 404 for no title or stream and 502 for an unusable response.
         */
        public final int status;

        ApiException(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Blocking unit of work run on a pool thread; it should pass the Handle to send so
     * cancellation can abort it.
     */
    interface Job<T> {
        T run(Handle handle) throws Exception;
    }

    /**
     * Returns the Handle at once; the job runs later on EXEC and the outcome is posted to MAIN.
     * Cancellation is checked again on the main thread, since cancel may be called after the post
     * but before the Runnable runs.
     */
    static <T> Handle async(final Job<T> job, final Callback<T> cb) {
        final Handle h = new Handle();
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = job.run(h);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread because the job may finish just before
                            // cancel is called.
                            if (!h.cancelled) {
                                cb.onSuccess(result);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // A cancelled job fails with the IOException raised by send or Call.cancel; it
                    // is dropped here so callers never see an error for work they cancelled.
                    if (h.cancelled) {
                        return;
                    }
                    final String msg = friendly(e);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!h.cancelled) {
                                cb.onError(msg);
                            }
                        }
                    });
                }
            }
        });
        return h;
    }

    /**
     * Maps the exception class to one of three fixed messages; the ApiException text, including
     * the region message from fail, is not shown to the callback.
     */
    private static String friendly(Exception e) {
        if (e instanceof UnknownHostException) {
            return "No internet connection. Check your connection and try again.";
        }
        if (e instanceof SocketTimeoutException) {
            return "The request timed out. Please try again.";
        }
        return "We couldn't load that right now. Please try again.";
    }

    // -- HTTP core ---------------------------------------------------------

    static final class Resp {
        /**
         * HTTP status as received; send returns it even for 4xx or 5xx after retries run out.
         */
        int code;
        /**
         * Empty when the response has no body, so parsing code never sees null.
         */
        String body = "";
        Headers headers;
    }

    /**
     * 408 and 429 plus the whole 5xx range are retried; other 4xx codes, such as 401 and 403, come
     * back at once so callers can refresh auth.
     */
    private static boolean retryableStatus(int code) {
        return code == 408 || code == 429 || (code >= 500 && code <= 599);
    }

    /**
     * Throws instead of sleeping when cancelled, both before and after the wait, so a cancel
     * during backoff ends the loop without another request.
     */
    private static void pauseBeforeRetry(Handle h, int attempt) throws IOException {
        if (h != null && h.cancelled) {
            throw new IOException("cancelled");
        }
        try {
            // Backoff doubles from 300 ms and is capped: attempt 0 waits 300, 1 waits 600, 2 waits
            // 1200, and 3 or more would be 2400 but is capped at 2000 ms.
            Thread.sleep(Math.min(2000, 300L << Math.min(attempt, 3)));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted.");
        }
        if (h != null && h.cancelled) {
            throw new IOException("cancelled");
        }
    }

    /**
     * Uses header, not addHeader, so each name appears once with the map's value.
     */
    static Request.Builder rb(String url, Map<String, String> headers) {
        Request.Builder b = new Request.Builder().url(url);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            b.header(e.getKey(), e.getValue());
        }
        return b;
    }

    /** Sends with bounded retry on transient failures. Returns the response
     *  regardless of HTTP status; throws only on network failure/cancellation. */
    static Resp send(Handle h, Request req, int maxAttempts) throws IOException {
        // maxAttempts is raised to at least 3, and the loop runs from 0 to attempts inclusive, so
        // a value of 3 allows up to four calls with three pauses between them.
        int attempts = Math.max(3, maxAttempts);
        IOException last = null;
        for (int i = 0; i <= attempts; i++) {
            // Checked before each attempt so a cancel during the previous request or pause stops
            // the loop.
            if (h != null && h.cancelled) {
                throw new IOException("cancelled");
            }
            Call c = CLIENT.newCall(req);
            if (h != null) {
                // The Call is published before the flag is read again, so a cancel running at the
                // same time either sees this Call and cancels it or has already set the flag and
                // is caught on the next line.
                h.call = c;
                if (h.cancelled) {
                    c.cancel();
                    h.call = null;
                    throw new IOException("cancelled");
                }
            }
            try (Response r = c.execute()) {
                // A retryable status on the last attempt is not retried; it falls through and is
                // returned like any other response.
                if (retryableStatus(r.code()) && i < attempts) {
                    r.close();
                    pauseBeforeRetry(h, i);
                    continue;
                }
                Resp out = new Resp();
                out.code = r.code();
                out.headers = r.headers();
                ResponseBody body = r.body();
                // The body is read fully here while the Response is still open; it is closed when
                // the try block exits.
                out.body = body != null ? body.string() : "";
                return out;
            } catch (IOException e) {
                last = e;
                // Stops without pausing when the Call or Handle was cancelled, or when this was
                // the last attempt; the last IOException is then thrown below.
                if (c.isCanceled() || (h != null && h.cancelled) || i >= attempts) {
                    break;
                }
                pauseBeforeRetry(h, i);
            } finally {
                // Clears the Handle's Call only if it still points at this one, so a newer Call
                // stored by another send is not lost.
                if (h != null && h.call == c) {
                    h.call = null;
                }
            }
        }
        throw last != null ? last : new IOException("Request failed");
    }

    /**
     * Sends the object's JSON text with an application/json media type.
     */
    private static RequestBody jsonBody(JSONObject body) {
        return RequestBody.create(body.toString(),
                MediaType.parse("application/json"));
    }

    /**
     * Query values that are null or empty are left out, so callers can pass optional parameters
     * as-is; the builder percent-encodes keys and values.
     */
    static String url(String base, String path, Map<String, String> query) {
        HttpUrl parsed = HttpUrl.parse(base + path);
        // IllegalArgumentException is not an IOException, so the retry and fallback catch blocks
        // do not catch it; inside a job it reaches async and becomes the generic error message.
        if (parsed == null) {
            throw new IllegalArgumentException("Bad URL: " + base + path);
        }
        HttpUrl.Builder b = parsed.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    b.addQueryParameter(e.getKey(), e.getValue());
                }
            }
        }
        return b.build().toString();
    }

    /**
     * Reads arguments as key, value pairs in order; an odd trailing key is ignored, and a repeated
     * key keeps its last value. For example params("a","1","b") gives {a=1}.
     */
    static Map<String, String> params(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * A 403 whose message contains "region", in any case, gets its own user text; anything else
     * reads like "Search failed (HTTP 500): message".
     */
    private static ApiException fail(String prefix, int status, String message) {
        if (message == null) {
            message = "";
        }
        if (status == 403 && message.toLowerCase(Locale.ROOT).contains("region")) {
            return new ApiException(
                    "MovieBox says this isn't available in your region. Try a VPN.", 403);
        }
        return new ApiException(prefix + " failed (HTTP " + status + ")"
                + (message.isEmpty() ? "" : ": " + message), status);
    }

    /**
     * Parsing is tried before the status check so a non-2xx error can still carry the server's
     * "message" field.
     */
    static JSONObject parseJson(Resp r, String operation) throws ApiException {
        JSONObject body = null;
        try {
            body = new JSONObject(r.body);
        } catch (JSONException ignored) {
        }
        // Any non-2xx status throws, whether or not the body was JSON.
        if (r.code < 200 || r.code >= 300) {
            throw fail(operation, r.code, body != null ? Title.str(body, "message") : "");
        }
        // A 2xx response whose body is not a JSON object is reported with status 502.
        if (body == null) {
            throw new ApiException(operation + " returned an invalid response (HTTP "
                    + r.code + ").", 502);
        }
        return body;
    }

    /** Applies the BFF { code, data, message } envelope. */
    static JSONObject unwrap(JSONObject parsed, String operation) throws ApiException {
        // A missing "code" reads as -1 and is treated as an error, not as success.
        int code = parsed.optInt("code", -1);
        if (code == 0) {
            JSONObject data = parsed.optJSONObject("data");
            // A success envelope with no "data" object gives an empty object, so callers never
            // receive null.
            return data != null ? data : new JSONObject();
        }
        String message = Title.str(parsed, "message");
        // Envelope codes of 400 or more go through fail with the code used as the status, so a
        // code of 403 with a region message gets the region text.
        if (code >= 400) {
            throw fail(operation, code, message);
        }
        // Any other non-zero code, such as -1 or 1, becomes a 502 carrying the server's message,
        // or a generic "returned code N" text if the message is empty.
        throw new ApiException(message.isEmpty()
                ? operation + " returned code " + code + "." : message, 502);
    }

    // -- Legacy (cookie) pipeline ------------------------------------------

    private static Map<String, String> legacyHeaders(String referer) {
        // Headers imitate a desktop browser's same-origin fetch; a null referer falls back to the
        // API site root.
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "application/json, text/plain, */*");
        h.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        h.put("Cache-Control", "no-cache");
        h.put("Pragma", "no-cache");
        h.put("User-Agent", UA);
        h.put("Referer", referer != null ? referer : "https://h5.aoneroom.com/");
        h.put("Origin", "https://h5.aoneroom.com");
        h.put("Sec-Fetch-Dest", "empty");
        h.put("Sec-Fetch-Mode", "cors");
        h.put("Sec-Fetch-Site", "same-origin");
        h.put("Sec-CH-UA", "\"Chromium\";v=\"139\", \"Not;A=Brand\";v=\"99\"");
        h.put("Sec-CH-UA-Mobile", "?0");
        h.put("Sec-CH-UA-Platform", "\"Linux\"");
        h.put("X-Client-Info", "{\"timezone\":\"Africa/Nairobi\"}");
        h.put("DNT", "1");
        // The Cookie header is left out entirely while the jar is empty, for example right after
        // ensureSession clears it.
        String cookie = cookieString();
        if (!cookie.isEmpty()) {
            h.put("Cookie", cookie);
        }
        return h;
    }

    /**
     * Joins the jar as "name=value; name=value" in the map's iteration order.
     */
    private static String cookieString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : COOKIES.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Only the name=value part before the first ';' is kept; attributes such as Path or Expires
     * are dropped, and entries with no '=' or an empty name are skipped.
     */
    private static void mergeCookies(Headers headers) {
        for (String sc : headers.values("set-cookie")) {
            String pair = sc.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                COOKIES.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Read, reset and counted under ensureSession's lock.
     */
    private static long sessionStartedAt;
    private static int sessionCount;
    /**
     * Starts false, so the first cookie-path call always warms the session.
     */
    private static boolean sessionReady;

    /**
     * Synchronized on the class, the same lock ensureToken and the sessionCount increment in
     * legacyGet use, so a warm-up blocks token fetches and other cookie-path calls until it
     * finishes.
     */
    private static synchronized void ensureSession(Handle h, boolean force) {
        long now = System.currentTimeMillis();
        // The session is rebuilt when forced, never warmed, 25 minutes old, or after 200 counted
        // requests; e.g. the 201st legacyGet in one session triggers a new warm-up.
        boolean expired = force || !sessionReady
                || now - sessionStartedAt >= 25L * 60 * 1000
                || sessionCount >= 200;
        if (!expired) {
            return;
        }
        // Cookies are cleared before the warm-up so the warm-up request itself goes out with no
        // Cookie header.
        COOKIES.clear();
        try {
            Request warm = rb(
                    url(API_BASE, "/wefeed-h5-bff/app/get-latest-app-pkgs",
                            params("app_name", "moviebox")),
                    legacyHeaders(null)).get().build();
            // Only the Set-Cookie headers of the warm-up are used; its status and body are
            // ignored, and a network failure is swallowed.
            Resp r = send(h, warm, 3);
            mergeCookies(r.headers);
        } catch (IOException ignored) {
        }
        // Set even when the warm-up failed, so the next warm-up waits for the age or count limit
        // or a forced call.
        sessionReady = true;
        sessionStartedAt = System.currentTimeMillis();
        sessionCount = 0;
    }

    /** Legacy GET with cookie session, unwrap, and one forced re-warm retry
     *  on 401/403. */
    public static JSONObject legacyGet(Handle h, String path, Map<String, String> query,
                                       String referer, boolean retryOnAuth) throws IOException {
        // The session is checked before each request so a stale jar is rebuilt first.
        ensureSession(h, false);
        // Incremented under the same class lock ensureSession reads it with, so the count stays
        // consistent across pool threads.
        synchronized (MovieBox.class) { sessionCount++; }
        Request req = rb(url(API_BASE, path, query),
                legacyHeaders(referer)).get().build();
        Resp r = send(h, req, 3);
        // Cookies are merged before the status check so those set by a 401/403 response are kept
        // through the forced re-warm.
        mergeCookies(r.headers);
        // The recursive call passes retryOnAuth false, so a second 401/403 is not retried and
        // instead fails in parseJson.
        if ((r.code == 401 || r.code == 403) && retryOnAuth) {
            ensureSession(h, true);
            return legacyGet(h, path, query, referer, false);
        }
        JSONObject parsed = parseJson(r, "MovieBox");
        return unwrap(parsed, "MovieBox");
    }

    // -- BFF (JWT) pipeline ------------------------------------------------

    private static Map<String, String> bffHeaders() {
        // Basic headers for the token pipeline; callers add the Authorization header themselves.
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "application/json");
        h.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        h.put("X-Client-Info", "{\"timezone\":\"Africa/Nairobi\"}");
        h.put("X-Request-Lang", "en");
        h.put("Referer", SITE + "/");
        h.put("Origin", SITE);
        h.put("User-Agent", UA);
        return h;
    }

    /**
     * The origin flag only switches Sec-Fetch-Site between same-origin and cross-site; the referer
     * is whatever the caller passes.
     */
    private static Map<String, String> bffPlayHeaders(String referer, boolean origin) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "application/json");
        h.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        h.put("Cache-Control", "no-cache");
        h.put("Pragma", "no-cache");
        h.put("Sec-CH-UA", "\"Chromium\";v=\"139\", \"Not;A=Brand\";v=\"99\"");
        h.put("Sec-CH-UA-Mobile", "?0");
        h.put("Sec-CH-UA-Platform", "\"Linux\"");
        h.put("Sec-Fetch-Dest", "empty");
        h.put("Sec-Fetch-Mode", "cors");
        h.put("Sec-Fetch-Site", origin ? "same-origin" : "cross-site");
        h.put("X-Client-Info", "{\"timezone\":\"Africa/Nairobi\"}");
        h.put("User-Agent", UA);
        h.put("Referer", referer);
        return h;
    }

    /** Expiry from the JWT "exp" claim in ms; falls back to one hour. */
    static long jwtExpiry(String jwt) {
        try {
            // A token without a second dot-separated part, bad base64 or a non-JSON payload
            // throws, and the catch below falls back to one hour.
            String[] parts = jwt.split("\\.");
            byte[] payload = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            long exp = new JSONObject(new String(payload, "UTF-8")).optLong("exp", 0);
            if (exp > 0) {
                // The exp claim is in seconds; multiplying by 1000 matches
                // System.currentTimeMillis.
                return exp * 1000L;
            }
        } catch (Exception ignored) {
        }
        // Also used when exp is missing or zero.
        return System.currentTimeMillis() + 60L * 60 * 1000;
    }

    /** Bearer token for the search BFF, taken from the "x-user" header or the
     *  "token" cookie of a search-suggest response and cached until shortly
     *  before it expires. */
    static synchronized String ensureToken(Handle h, boolean force) throws IOException {
        // The cached token is reused only while more than five minutes remain; a token expiring in
        // four minutes is fetched again.
        if (!force && !bffToken.isEmpty()
                && System.currentTimeMillis() < bffTokenExpiry - 5L * 60 * 1000) {
            return bffToken;
        }
        // A fixed keyword with perPage 0 is sent only to obtain the token from the response
        // headers; the body is never read.
        JSONObject payload = new JSONObject();
        try {
            payload.put("keyword", "avatar");
            payload.put("perPage", 0);
        } catch (JSONException ignored) {
        }
        Request req = rb(url(BFF_BASE, "/wefeed-h5api-bff/subject/search-suggest",
                null), bffHeaders()).post(jsonBody(payload)).build();
        Resp r = send(h, req, 3);
        String token = "";
        // The x-user header, a JSON object with a "token" field, is checked first; if it is absent
        // or unparsable the Set-Cookie headers are searched.
        String userHeader = r.headers.get("x-user");
        if (userHeader != null) {
            try {
                token = Title.str(new JSONObject(userHeader), "token");
            } catch (JSONException ignored) {
            }
        }
        // If several "token" cookies are set, the last one wins.
        if (token.isEmpty()) {
            for (String sc : r.headers.values("set-cookie")) {
                String pair = sc.split(";", 2)[0];
                int eq = pair.indexOf('=');
                if (eq > 0 && "token".equals(pair.substring(0, eq).trim())) {
                    token = pair.substring(eq + 1).trim();
                }
            }
        }
        if (token.isEmpty()) {
            throw new ApiException("Couldn't get a search token from MovieBox (HTTP "
                    + r.code + ").", 502);
        }
        // The token and its expiry are only stored after a non-empty token was found, so a failed
        // fetch leaves the old values in place.
        bffToken = token;
        bffTokenExpiry = jwtExpiry(token);
        return bffToken;
    }

    // -- Dashboard ---------------------------------------------------------

    public static Handle home(Callback<JSONObject> cb) {
        // Uses only the cookie path; homeFeed tries the token path first.
        return async(new Job<JSONObject>() {
            @Override
            public JSONObject run(Handle h) throws Exception {
                return legacyGet(h, "/wefeed-h5-bff/web/home", null, null, true);
            }
        }, cb);
    }

    /** Home feed from the BFF, falling back to the legacy home on failure. */
    public static Handle homeFeed(Callback<JSONObject> cb) {
        return async(new Job<JSONObject>() {
            @Override
            public JSONObject run(Handle h) throws Exception {
                IOException last = null;
                // Two attempts: the second forces a new token, and runs only after a 401/403 or an
                // IOException from the first.
                for (int attempt = 0; attempt < 2; attempt++) {
                    boolean force = attempt > 0;
                    try {
                        String token = ensureToken(h, force);
                        Map<String, String> headers = bffHeaders();
                        headers.put("Authorization", "Bearer " + token);
                        Request req = rb(url(BFF_BASE,
                                "/wefeed-h5api-bff/home",
                                params("host", "moviebox.ph")), headers).get().build();
                        Resp r = send(h, req, 3);
                        // A 401/403 on the second attempt is not skipped; parseJson then throws,
                        // and the catch records it as the error.
                        if ((r.code == 401 || r.code == 403) && attempt == 0) {
                            continue;
                        }
                        JSONObject parsed = parseJson(r, "Home");
                        return unwrap(parsed, "Home");
                    } catch (IOException e) {
                        last = e;
                        // the new BFF home is best-effort; fall back to legacy
                        if (h.cancelled) {
                            throw e;
                        }
                    }
                }
                // Reached after both token attempts failed; the cookie-path home is tried as a
                // last resort.
                try {
                    return legacyGet(h, "/wefeed-h5-bff/web/home", null, null, true);
                } catch (IOException e) {
                    if (h.cancelled) {
                        throw e;
                    }
                    // When both paths fail, the token-path error is reported instead of the
                    // cookie-path one.
                    throw last != null ? last : e;
                }
            }
        }, cb);
    }

    /** Grid-first feed: legacy trending, home fallback. */
    public static Handle trending(final int page, final int perPage,
                                  Callback<JSONObject> cb) {
        return async(new Job<JSONObject>() {
            @Override
            public JSONObject run(Handle h) throws Exception {
                // A failed trending call, unless cancelled, falls through to the home feed instead
                // of failing the job.
                JSONObject trending = null;
                try {
                    trending = legacyGet(h, "/wefeed-h5-bff/web/subject/trending",
                            params("page", String.valueOf(page),
                                    "perPage", String.valueOf(perPage)),
                            null, true);
                } catch (IOException e) {
                    if (h.cancelled) {
                        throw e;
                    }
                }
                // Title.collect is used only to test whether the response holds any titles; an
                // empty or title-less page falls back to home as well.
                if (trending != null) {
                    List<Title> titles = new ArrayList<>();
                    Title.collect(trending, titles, new HashSet<String>());
                    if (!titles.isEmpty()) {
                        return trending;
                    }
                }
                // Errors from the home fallback reach the callback unchanged.
                return legacyGet(h, "/wefeed-h5-bff/web/home", null, null, true);
            }
        }, cb);
    }

    /**
     * Unlike homeFeed, failures from ensureToken or send are not retried here; they reach the
     * callback directly.
     */
    public static Handle search(final String keyword, final int page, final int perPage,
                                Callback<JSONObject> cb) {
        return async(new Job<JSONObject>() {
            @Override
            public JSONObject run(Handle h) throws Exception {
                JSONObject body = new JSONObject();
                body.put("keyword", keyword.trim());
                // Pages start at 1; 0 or a negative page is sent as 1.
                body.put("page", Math.max(1, page));
                // perPage is kept in the range 20 to 50: 10 becomes 20, 35 stays 35, 100 becomes
                // 50.
                body.put("perPage", Math.min(50, Math.max(perPage, 20)));
                body.put("subjectType", 0);
                for (int attempt = 0; attempt < 2; attempt++) {
                    String token = ensureToken(h, attempt > 0);
                    Map<String, String> headers = bffHeaders();
                    headers.put("Authorization", "Bearer " + token);
                    Request req = rb(url(BFF_BASE,
                            "/wefeed-h5api-bff/subject/search", null), headers)
                            .post(jsonBody(body)).build();
                    Resp r = send(h, req, 3);
                    // On the first attempt 400, 401 and 403 all trigger a retry with a forced new
                    // token.
                    if ((r.code == 400 || r.code == 401 || r.code == 403) && attempt == 0) {
                        continue;
                    }
                    JSONObject parsed = parseJson(r, "Search");
                    // The envelope is handled here rather than by unwrap so a message mentioning
                    // "token" can trigger the retry below.
                    if (parsed.optInt("code", -1) == 0) {
                        JSONObject data = parsed.optJSONObject("data");
                        return data != null ? data : new JSONObject();
                    }
                    String message = Title.str(parsed, "message");
                    // A non-zero code whose message contains "token" also counts as an expired
                    // token, but only once.
                    if (attempt == 0 && message.toLowerCase(Locale.ROOT).contains("token")) {
                        continue;
                    }
                    // The status is at least 400 so fail is used; a missing code gives 502, and a
                    // code such as 5 gives 400.
                    throw fail("Search", Math.max(400, parsed.optInt("code", 502)), message);
                }
                throw new ApiException("Search failed. Please try again.", 502);
            }
        }, cb);
    }

    // -- Details -----------------------------------------------------------

    /** Per-title info: legacy detail, merged with the BFF detail when a
     *  detail path is known. */
    public static Handle detail(final String subjectId, Callback<Detail> cb) {
        return async(new Job<Detail>() {
            @Override
            public Detail run(Handle h) throws Exception {
                // The cookie-path detail comes first because its subject carries the detailPath
                // that the token-path detail request needs.
                JSONObject legacy = null;
                IOException legacyErr = null;
                try {
                    legacy = legacyGet(h, "/wefeed-h5-bff/web/subject/detail",
                            params("subjectId", subjectId), null, true);
                } catch (IOException e) {
                    if (h.cancelled) {
                        throw e;
                    }
                    legacyErr = e;
                }
                JSONObject legacySubject = legacy != null ? legacy.optJSONObject("subject") : null;
                // With no detailPath, the BFF request is skipped and the result comes from the
                // legacy record alone.
                String detailPath = legacySubject != null
                        ? Title.str(legacySubject, "detailPath") : "";
                JSONObject bff = null;
                // A failing BFF detail only loses the extra fields; the legacy subject is still
                // used.
                if (!detailPath.isEmpty()) {
                    try {
                        bff = bffDetail(h, detailPath);
                    } catch (IOException e) {
                        if (h.cancelled) {
                            throw e;
                        }
                    }
                }
                JSONObject bffSubject = bff != null ? bff.optJSONObject("subject") : null;
                // The job fails only when neither source produced a subject; a legacy error takes
                // priority over the generic 404.
                if (legacySubject == null && bffSubject == null) {
                    if (legacyErr != null) {
                        throw legacyErr;
                    }
                    throw new ApiException("Title not found.", 404);
                }
                return buildDetail(subjectId, legacySubject, bffSubject, legacy, bff);
            }
        }, cb);
    }

    /**
     * Sent without a bearer token and with play-site cross-site headers.
     */
    private static JSONObject bffDetail(Handle h, String detailPath) throws IOException {
        Request req = rb(url(BFF_BASE, "/wefeed-h5api-bff/detail",
                params("detailPath", detailPath)),
                bffPlayHeaders(PLAY_BASE + "/", false)).get().build();
        return unwrap(parseJson(send(h, req, 3), "Details"), "Details");
    }

    /**
     * An array such as ["Director","Writer"] becomes "Director · Writer" with blank entries
     * skipped; anything else is read as a single string.
     */
    private static String staffRoleText(JSONObject m) {
        JSONArray arr = m.optJSONArray("staffType");
        if (arr != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                String value = arr.optString(i, "").trim();
                if (!value.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(" \u00b7 ");
                    }
                    sb.append(value);
                }
            }
            return sb.toString();
        }
        return Title.str(m, "staffType");
    }

    /**
     * Returns null for entries without a name so parseStaffList can drop them; the character and
     * avatar come from the first non-empty of several keys.
     */
    public static Cast parseStaffObject(JSONObject m) {
        String name = Title.str(m, "name");
        if (name.isEmpty()) {
            return null;
        }
        Cast c = new Cast();
        c.name = name;
        c.staffId = Title.str(m, "staffId");
        c.detailPath = Title.str(m, "detailPath");
        c.description = Title.str(m, "description");
        c.born = Title.str(m, "born");
        c.subjectNum = m.optInt("subjectNum", 0);
        c.character = firstString(m, "character", "characterName", "roleName");
        c.avatar = Title.imageUrl(m, "avatarUrl", "avatar", "image", "cover",
                "profile", "photo");
        c.role = staffRoleText(m);
        return c;
    }

    /**
     * A null list gives an empty list, so callers can pass optJSONArray results without checking
     * them.
     */
    public static List<Cast> parseStaffList(JSONArray list) {
        List<Cast> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            if (m == null) {
                continue;
            }
            Cast c = parseStaffObject(m);
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Without a detailPath the referer falls back to the site root; otherwise it mirrors the actor
     * page URL that actorProfile requests.
     */
    private static String actorReferer(String staffId, String detailPath) {
        if (detailPath == null || detailPath.isEmpty()) {
            return SITE + "/";
        }
        return SITE + "/actor/" + detailPath + "?id=" + staffId
                + "&page_from=starring_detail&type=/actor/detail";
    }

    /** Authed BFF GET; retries once with a fresh token on 401/403. */
    private static JSONObject bffAuthedGet(Handle h, String path,
                                           Map<String, String> query) throws IOException {
        return bffAuthedGet(h, path, query, null);
    }

    /**
     * Two attempts with a forced token refresh on the second, the same pattern as homeFeed; an
     * IOException on the first attempt also triggers the refresh.
     */
    public static JSONObject bffAuthedGet(Handle h, String path,
                                           Map<String, String> query,
                                           String referer) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                String token = ensureToken(h, attempt > 0);
                Map<String, String> headers = bffHeaders();
                headers.put("Authorization", "Bearer " + token);
                // These extra headers and the fixed AID are sent only on this authenticated path.
                headers.put("x-no-high-risk-restrict", "0");
                headers.put("x-vip-restrict", "1");
                headers.put("x-u-aid", AID);
                headers.put("Content-Type", "application/json");
                // A caller's referer replaces the site-root referer set by bffHeaders.
                if (referer != null) {
                    headers.put("Referer", referer);
                }
                Request req = rb(url(BFF_BASE, path, query), headers)
                        .get().build();
                Resp r = send(h, req, 3);
                // A 401/403 on the second attempt goes through parseJson and fails there.
                if ((r.code == 401 || r.code == 403) && attempt == 0) {
                    continue;
                }
                return unwrap(parseJson(r, "MovieBox"), "MovieBox");
            } catch (IOException e) {
                last = e;
                if (h.cancelled) {
                    throw e;
                }
            }
        }
        throw last != null ? last : new IOException("Request failed");
    }

    /**
     * Lists titles for one staff id, paged, with an actor-page referer built from the same staffId
     * and detailPath.
     */
    public static Handle staffSubjects(final String staffId, final String detailPath,
                                       final int page, final int perPage,
                                       Callback<JSONObject> cb) {
        return async(new Job<JSONObject>() {
            @Override
            public JSONObject run(Handle h) throws Exception {
                return bffAuthedGet(h, "/wefeed-h5api-bff/staff/subject-list",
                        params("perPage", String.valueOf(perPage),
                                "page", String.valueOf(page),
                                "staffId", staffId),
                        actorReferer(staffId, detailPath));
            }
        }, cb);
    }

    /**
     * Same request shape as staffSubjects, without paging.
     */
    public static Handle staffRelated(final String staffId, final String detailPath,
                                      Callback<JSONObject> cb) {
        return async(new Job<JSONObject>() {
            @Override
            public JSONObject run(Handle h) throws Exception {
                return bffAuthedGet(h, "/wefeed-h5api-bff/staff/staff-related",
                        params("staffId", staffId),
                        actorReferer(staffId, detailPath));
            }
        }, cb);
    }

    private static JSONObject findPerson(Object node) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject found = findPerson(arr.opt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            // An object that is not a Person and has no "@graph" is not searched further, even if
            // a Person sits in another nested field.
            if ("Person".equalsIgnoreCase(Title.str(obj, "@type"))) {
                return obj;
            }
            JSONArray graph = obj.optJSONArray("@graph");
            if (graph != null) {
                return findPerson(graph);
            }
        }
        return null;
    }

    /**
     * Reads the public actor HTML page rather than an API, and fills the Actor from the first
     * JSON-LD block holding a Person.
     */
    public static Handle actorProfile(final String staffId, final String detailPath,
                                      Callback<Actor> cb) {
        return async(new Job<Actor>() {
            @Override
            public Actor run(Handle h) throws Exception {
                Actor a = new Actor();
                // Without a detailPath there is no page to fetch, so an empty Actor is returned,
                // not an error.
                if (detailPath == null || detailPath.isEmpty()) {
                    return a;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                headers.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
                headers.put("User-Agent", UA);
                headers.put("Referer", SITE + "/");
                Request req = rb(url(SITE, "/actor/" + detailPath,
                        params("id", staffId, "page_from", "starring_detail",
                                "type", "/actor/detail")), headers).get().build();
                Resp r = send(h, req, 3);
                // A non-2xx page also gives an empty Actor instead of an error.
                if (r.code < 200 || r.code >= 300) {
                    return a;
                }
                // Each ld+json script block is tried in page order; a block that fails to parse is
                // skipped, not fatal.
                Matcher m = LD_JSON.matcher(r.body);
                while (m.find()) {
                    try {
                        JSONObject person = findPerson(
                                new JSONTokener(m.group(1).trim()).nextValue());
                        if (person != null) {
                            a.name = Title.str(person, "name");
                            a.bio = Title.str(person, "description");
                            a.born = Title.str(person, "birthDate");
                            // The JSON-LD image may be a plain URL, an object with a "url" field,
                            // or an array whose first item is used.
                            Object image = person.opt("image");
                            if (image instanceof String) {
                                a.avatar = (String) image;
                            } else if (image instanceof JSONObject) {
                                a.avatar = Title.str((JSONObject) image, "url");
                            } else if (image instanceof JSONArray
                                    && ((JSONArray) image).length() > 0) {
                                a.avatar = ((JSONArray) image).optString(0, "");
                            }
                            return a;
                        }
                    } catch (JSONException ignored) {
                    }
                }
                return a;
            }
        }, cb);
    }

    /**
     * The lazy group with DOTALL matches each script block on its own, even across line breaks,
     * instead of running to the last closing tag.
     */
    private static final Pattern LD_JSON = Pattern.compile(
            "<script[^>]*application/ld\\+json[^>]*>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * One episode as shown in a season list; minutes is 0 when the duration is missing or not
     * numeric.
     */
    public static final class Episode {
        public int minutes;
        public int number;
        public String title = "";
        public String image = "";
        public String rating = "";
        public String overview = "";
    }

    /**
     * Another language version of a title, with its own subjectId and detailPath.
     */
    public static final class Dub {
        public String name = "";
        public String code = "";
        public String subjectId = "";
        public String detailPath = "";
        public boolean original;
    }

    /**
     * One staff entry; the role text comes from staffRoleText, and buildDetail sorts entries into
     * cast, directors and writers from it.
     */
    public static final class Cast {
        public String name = "";
        public String character = "";
        public String avatar = "";
        public String staffId = "";
        public String detailPath = "";
        public String role = "";
        public String description = "";
        public String born = "";
        public int subjectNum;
    }

    /**
     * Profile read from an actor page's JSON-LD; fields stay empty when nothing was found.
     */
    public static final class Actor {
        public String name = "";
        public String bio = "";
        public String avatar = "";
        public String born = "";
    }

    /**
     * Merged title detail built by buildDetail; every string field starts empty and every list
     * starts empty, never null.
     */
    public static final class Detail {
        public String id = "";
        public String detailPath = "";
        public String title = "";
        public String description = "";
        public String cover = "";
        public String backdrop = "";
        public String year = "";
        public String duration = "";
        public String rating = "";
        public String contentRating = "";
        public String country = "";
        public String trailerUrl = "";
        public boolean series;
        /** Whether MovieBox reports a resource for this title. */
        public boolean hasResource = true;
        public List<String> genres = new ArrayList<>();
        public List<Cast> cast = new ArrayList<>();
        public List<String> directors = new ArrayList<>();
        public List<String> writers = new ArrayList<>();
        /** Related titles across all recommendation rails, deduped by id. */
        public List<Title> related = new ArrayList<>();
        /** [season, maxEpisode] pairs. */
        public List<int[]> seasons = new ArrayList<>();
        /** season -> episodes. */
        public Map<Integer, List<Episode>> episodes = new HashMap<>();
        public List<Dub> dubs = new ArrayList<>();
    }

    /**
     * Episodes are read from the first non-empty array among several keys, so differently shaped
     * season records work the same way.
     */
    private static List<Episode> parseEpisodes(JSONObject season) {
        List<Episode> out = new ArrayList<>();
        JSONArray list = null;
        for (String key : new String[]{"episodes", "epList", "episodeList", "list"}) {
            JSONArray v = season.optJSONArray(key);
            if (v != null && v.length() > 0) {
                list = v;
                break;
            }
        }
        if (list == null) {
            return out;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e == null) {
                continue;
            }
            Episode ep = new Episode();
            // The number comes from "ep", then "episode", then "episodeNumber", then the 1-based
            // position; the third item with none of them becomes episode 3.
            ep.number = e.optInt("ep", e.optInt("episode",
                    e.optInt("episodeNumber", i + 1)));
            ep.title = firstString(e, "title", "name", "epName");
            ep.image = Title.imageUrl(e, "still", "stills", "cover", "image", "thumbnail");
            ep.rating = firstString(e, "imdbRatingValue", "rating", "voteAverage");
            ep.overview = firstString(e, "description", "overview");
            String duration = firstString(e, "duration", "runtime");
            try {
                // Values over 600 are taken as seconds: "2700" becomes 45 minutes, while "42"
                // stays 42; an empty or non-numeric value throws and gives 0.
                long d = (long) Double.parseDouble(duration);
                if (d > 600) {
                    d = d / 60;
                }
                ep.minutes = (int) d;
            } catch (NumberFormatException ignored) {
                ep.minutes = 0;
            }
            // Entries whose number is zero or negative are dropped.
            if (ep.number > 0) {
                out.add(ep);
            }
        }
        return out;
    }

    /**
     * Returns the value of the first key whose Title.str result is non-empty, or "" if none.
     */
    static String firstString(JSONObject m, String... keys) {
        for (String key : keys) {
            String value = Title.str(m, key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Fills each field from the BFF subject first and the legacy subject only where it is still
     * empty, then builds cast, seasons, dubs and related titles from both responses.
     */
    private static Detail buildDetail(String id, JSONObject legacySubject, JSONObject bffSubject,
                                      JSONObject legacy, JSONObject bff) {
        Detail d = new Detail();
        d.id = id;
        // BFF comes first, so its non-empty values win; any null subject is skipped.
        for (JSONObject s : new JSONObject[]{bffSubject, legacySubject}) {
            if (s == null) {
                continue;
            }
            if (d.detailPath.isEmpty()) {
                d.detailPath = Title.str(s, "detailPath");
            }
            if (d.title.isEmpty()) {
                d.title = Title.str(s, "title");
            }
            if (d.description.isEmpty()) {
                d.description = Title.str(s, "description");
            }
            if (d.cover.isEmpty()) {
                d.cover = Title.imageUrl(s, "cover");
            }
            if (d.backdrop.isEmpty()) {
                d.backdrop = Title.imageUrl(s, "stills", "backdrop");
            }
            if (d.year.isEmpty()) {
                String rd = Title.str(s, "releaseDate");
                // The year is the first four characters of releaseDate; shorter values leave the
                // year empty.
                if (rd.length() >= 4) {
                    d.year = rd.substring(0, 4);
                }
            }
            if (d.duration.isEmpty()) {
                d.duration = Title.str(s, "duration");
            }
            if (d.rating.isEmpty()) {
                d.rating = Title.str(s, "imdbRatingValue");
            }
            if (d.contentRating.isEmpty()) {
                d.contentRating = Title.str(s, "contentRating");
            }
            if (d.country.isEmpty()) {
                d.country = Title.str(s, "countryName");
            }
            String type = Title.str(s, "subjectType");
            // Either record can mark the title as a series; a later record never clears it.
            if ("2".equals(type) || "7".equals(type)) {
                d.series = true;
            }
            // A later record's explicit value overrides an earlier one.
            if (s.has("hasResource") && !s.isNull("hasResource")) {
                d.hasResource = s.optBoolean("hasResource", true);
            }
            JSONObject trailer = s.optJSONObject("trailer");
            if (trailer != null && d.trailerUrl.isEmpty()) {
                JSONObject addr = trailer.optJSONObject("videoAddress");
                if (addr != null) {
                    d.trailerUrl = Title.str(addr, "url");
                }
            }
            // Genres come only from the first record that yields any, split on '|' or ','.
            if (d.genres.isEmpty()) {
                for (String genre : Title.genreText(s).split("[|,]")) {
                    if (!genre.trim().isEmpty()) {
                        d.genres.add(genre.trim());
                    }
                }
            }
        }
        // Cast: BFF "stars" first, then the staff lists.
        List<JSONArray> lists = new ArrayList<>();
        if (bff != null) {
            lists.add(bff.optJSONArray("stars"));
            lists.add(bff.optJSONArray("staffList"));
        }
        if (bffSubject != null) {
            lists.add(bffSubject.optJSONArray("staffList"));
        }
        if (legacySubject != null) {
            lists.add(legacySubject.optJSONArray("staffList"));
        }
        // Entries are deduplicated by lowercase name across all lists, so the first list that
        // names a person decides their role and character.
        Set<String> seen = new HashSet<>();
        for (JSONArray list : lists) {
            for (Cast cast : parseStaffList(list)) {
                if (!seen.add(cast.name.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                String role = cast.role.toLowerCase(Locale.ROOT);
                // A character name, or "actor" or "actress" in the role, marks an acting credit,
                // and that person is never put under directors or writers.
                boolean acting = !cast.character.isEmpty()
                        || role.contains("actor") || role.contains("actress");
                // A director who is not acting is also added to cast below, since the writer test
                // fails and the else branch runs.
                if (!acting && role.contains("director")) {
                    d.directors.add(cast.name);
                }
                // Writers go only to writers; everyone else fills cast up to 30 entries, and later
                // entries are dropped.
                if (!acting && (role.contains("writer") || role.contains("screenplay"))) {
                    d.writers.add(cast.name);
                } else if (d.cast.size() < 30) {
                    d.cast.add(cast);
                }
            }
        }
        // Seasons: BFF resource first, legacy resource fallback.
        JSONArray seasons = null;
        if (bff != null && bff.optJSONObject("resource") != null) {
            seasons = bff.optJSONObject("resource").optJSONArray("seasons");
        }
        if ((seasons == null || seasons.length() == 0) && legacy != null
                && legacy.optJSONObject("resource") != null) {
            seasons = legacy.optJSONObject("resource").optJSONArray("seasons");
        }
        if (seasons != null) {
            for (int i = 0; i < seasons.length(); i++) {
                JSONObject s = seasons.optJSONObject(i);
                if (s == null) {
                    continue;
                }
                // The season number is "se" or the 1-based position.
                int number = s.optInt("se", i + 1);
                List<Episode> episodes = parseEpisodes(s);
                // The episode count is the largest of 1, maxEp and the highest parsed episode
                // number: a maxEp of 8 with episodes up to 10 gives 10.
                int max = Math.max(1, s.optInt("maxEp", 1));
                for (Episode e : episodes) {
                    max = Math.max(max, e.number);
                }
                d.seasons.add(new int[]{number, max});
                // Seasons without parsed episodes still get a [season, max] pair but no entry in
                // the episodes map.
                if (!episodes.isEmpty()) {
                    d.episodes.put(number, episodes);
                }
            }
        }
        // A series with no season data still gets one season with one episode, so there is always
        // something to select.
        if (d.series && d.seasons.isEmpty()) {
            d.seasons.add(new int[]{1, 1});
        }
        // Dubs: prefer the BFF subject record, fall back to legacy.
        JSONArray dubs = null;
        if (bffSubject != null) {
            dubs = bffSubject.optJSONArray("dubs");
        }
        if ((dubs == null || dubs.length() == 0) && legacySubject != null) {
            dubs = legacySubject.optJSONArray("dubs");
        }
        // Starting with the title's own id keeps it, and each dub added below, out of the related
        // list.
        Set<String> seenIds = new HashSet<>();
        seenIds.add(id);
        if (dubs != null) {
            for (int i = 0; i < dubs.length(); i++) {
                JSONObject dm = dubs.optJSONObject(i);
                if (dm == null) {
                    continue;
                }
                Dub dub = new Dub();
                dub.name = Title.str(dm, "lanName");
                dub.code = Title.str(dm, "lanCode");
                dub.subjectId = Title.str(dm, "subjectId");
                dub.detailPath = Title.str(dm, "detailPath");
                dub.original = dm.optBoolean("original", false);
                // Dubs without a subjectId are skipped.
                if (!dub.subjectId.isEmpty()) {
                    d.dubs.add(dub);
                    seenIds.add(dub.subjectId);
                }
            }
        }
        // All remaining top-level keys, BFF first, are treated as possible recommendation rails;
        // Title.collect shares seenIds so titles are not repeated across rails.
        for (JSONObject root : new JSONObject[]{bff, legacy}) {
            if (root == null) {
                continue;
            }
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("subject") || key.equals("stars")
                        || key.equals("resource") || key.equals("staffList")) {
                    continue;
                }
                Title.collect(root.opt(key), d.related, seenIds);
            }
        }
        return d;
    }

    // -- Player ------------------------------------------------------------

    public static final class PlayResult {
        /**
         * Starts empty, so a result with no subtitles still has a list.
         */
        public List<Stream> streams = new ArrayList<>();
        public List<Stream.Sub> subs = new ArrayList<>();
    }

    /**
     * Async wrapper around playBlocking; the Handle it returns cancels the whole stream and
     * subtitle lookup.
     */
    public static Handle play(final String subjectId, final String detailPathIn,
                              final int se, final int ep, Callback<PlayResult> cb) {
        return async(new Job<PlayResult>() {
            @Override
            public PlayResult run(Handle h) throws Exception {
                return playBlocking(h, subjectId, detailPathIn, se, ep);
            }
        }, cb);
    }

    /** Synchronous variant of play. */
    public static PlayResult playSync(String subjectId, String detailPath,
                                      int se, int ep) throws Exception {
        // Uses a fresh Handle no one else holds, so this call cannot be cancelled and blocks the
        // calling thread.
        return playBlocking(new Handle(), subjectId, detailPath, se, ep);
    }

    public static PlayResult playBlocking(Handle h, String subjectId, String detailPathIn,
                                          int se, int ep) throws Exception {
        // A null or empty detailPath is resolved through the legacy detail request, which throws a
        // 404 ApiException if the title has none.
        String detailPath = detailPathIn != null ? detailPathIn : "";
        if (detailPath.isEmpty()) {
            detailPath = resolveDetailPath(h, subjectId);
        }
        List<Stream> streams = null;
        IOException playError = null;
        // Errors from the host ladder are kept but not thrown yet, so the legacy endpoints can
        // still be tried.
        try {
            streams = bffPlayStreams(h, subjectId, detailPath, se, ep);
        } catch (IOException e) {
            if (h.cancelled) {
                throw e;
            }
            playError = e;
        }
        if (streams == null || streams.isEmpty()) {
            // Legacy fallback only if the new pipeline produced nothing;
            // play then download.
            String[] endpoints = {"play", "download"};
            for (String endpoint : endpoints) {
                try {
                    JSONObject legacy = legacyGet(h, "/wefeed-h5-bff/web/subject/" + endpoint,
                            params("subjectId", subjectId, "se", String.valueOf(se),
                                    "ep", String.valueOf(ep)),
                            API_BASE + "/movies/" + detailPath, true);
                    List<Stream> candidate = Stream.fromData(legacy);
                    if (!candidate.isEmpty()) {
                        streams = candidate;
                        break;
                    }
                } catch (IOException e) {
                    if (h.cancelled) {
                        throw e;
                    }
                    // The first error seen, whether from the ladder or a legacy endpoint, is the
                    // one reported if nothing works.
                    if (playError == null) {
                        playError = e;
                    }
                }
            }
        }
        // An empty result with no recorded error becomes a 404.
        if (streams == null || streams.isEmpty()) {
            if (playError != null) {
                throw playError;
            }
            throw new ApiException("No video is available for this title.", 404);
        }
        PlayResult result = new PlayResult();
        result.streams = streams;
        String idForSubs = "";
        // Subtitles are asked for with the id of the first stream that has a non-empty id; with
        // none, the result has no subtitles.
        for (Stream s : streams) {
            if (!s.id.isEmpty()) {
                idForSubs = s.id;
                break;
            }
        }
        if (!idForSubs.isEmpty()) {
            try {
                Request req = rb(url(BFF_BASE, "/wefeed-h5api-bff/subject/caption",
                        params("format", "MP4", "id", idForSubs,
                                "subjectId", subjectId, "detailPath", detailPath)),
                        bffPlayHeaders(PLAY_BASE + "/", false)).get().build();
                JSONObject data = unwrap(parseJson(send(h, req, 3), "Subtitles"), "Subtitles");
                // A failed subtitle request, unless cancelled, leaves subs empty and still returns
                // the streams.
                result.subs = Stream.subsFromData(data);
            } catch (IOException e) {
                if (h.cancelled) {
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Reads detailPath from the legacy detail's subject record; a missing subject or empty path
     * gives a 404.
     */
    private static String resolveDetailPath(Handle h, String subjectId) throws IOException {
        JSONObject legacy = legacyGet(h, "/wefeed-h5-bff/web/subject/detail",
                params("subjectId", subjectId), null, true);
        JSONObject subject = legacy.optJSONObject("subject");
        String path = subject != null ? Title.str(subject, "detailPath") : "";
        if (path.isEmpty()) {
            throw new ApiException("Couldn't find this title on MovieBox.", 404);
        }
        return path;
    }

    /** Playback discovery across the host ladder with uuid cookies. */
    private static List<Stream> bffPlayStreams(Handle h, String subjectId, String detailPath,
                                               int se, int ep) throws IOException {
        // Each host and path pair is tried in order, and the first non-empty stream list is
        // returned at once.
        IOException lastError = null;
        for (String host : PLAYBACK_HOSTS) {
            // subjectId is encoded for the referer query, detailPath is inserted as-is, and se or
            // ep of 0 or less are left blank: se 0, ep 3 gives "detailSe=&detailEp=3".
            String referer = host + "/spa/videoPlayPage/movies/" + detailPath + "?id="
                    + Uri.encode(subjectId) + "&detailSe=" + (se > 0 ? se : "")
                    + "&detailEp=" + (ep > 0 ? ep : "") + "&lang=en";
            for (String path : PLAYBACK_PATHS) {
                if (h != null && h.cancelled) {
                    throw new IOException("cancelled");
                }
                String requestUrl = url(host, path, params("subjectId", subjectId,
                        "se", String.valueOf(se), "ep", String.valueOf(ep),
                        "detailPath", detailPath));
                Map<String, String> headers = bffPlayHeaders(referer, true);
                // Each request carries a new random uuid cookie instead of the shared jar.
                headers.put("Cookie", "uuid=" + UUID.randomUUID());
                try {
                    Request req = rb(requestUrl, headers).get().build();
                    JSONObject data = unwrap(parseJson(send(h, req, 3), "Playback"), "Playback");
                    // An explicit hasResource:false is recorded as this
                    // attempt's error; the remaining hosts are still tried.
                    if (data.has("hasResource") && !data.optBoolean("hasResource", true)) {
                        throw new ApiException(
                                "No video resource is available for this title.", 404);
                    }
                    List<Stream> streams = Stream.fromData(data);
                    if (!streams.isEmpty()) {
                        // An empty list with no error still records a 404 naming the host, so the
                        // last failure can be reported.
                        return streams;
                    }
                    lastError = new ApiException("No streams in playback response from "
                            + host + ".", 404);
                } catch (IOException e) {
                    lastError = e;
                    if (h != null && h.cancelled) {
                        throw e;
                    }
                }
            }
        }
        // After every pair fails, only the last error is thrown; earlier host errors are lost.
        if (lastError != null) {
            throw lastError;
        }
        return new ArrayList<>();
    }
}
