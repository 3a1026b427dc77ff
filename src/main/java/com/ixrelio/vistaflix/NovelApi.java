/*
 * Fetches novel search results, chapter lists and chapter text over HTTP on a small background
 * pool, then delivers each result on the main thread. Every public call goes through run, which
 * returns a Handle at once and later calls either ok or error unless the Handle was cancelled.
 * Requests share one client and one retry loop. Retries use short growing pauses and stop early on
 * cancellation or on a final HTTP failure. JSON replies are read leniently with fallback keys and
 * defaults.
 */
package com.ixrelio.vistaflix;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NovelApi {
    private static final String UA = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 Chrome/140.0.0.0 Mobile Safari/537.36";
    private static final String BASE = Prefs.server("https://novelhubapp.com");
    /**
     * Up to four attempts in total: the first one plus three retries.
     */
    private static final int MAX_RETRIES = 3;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).build();
    /**
     * Three worker threads run the blocking calls; MAIN posts callbacks onto the UI thread.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static final class Novel { public String id = "", title = "", cover = "", author = "", description = ""; }
    public static final class Chapter { public String id = "", title = "", fileUrl = ""; public int number; }
    public interface Callback<T> { void ok(T value); void error(String message); }
    /**
     * cancelled is set before the live call is aborted, so a worker that has not yet stored its
     * call still sees the flag. Both fields are volatile because the worker and UI threads read
     * and write them.
     */
    public static final class Handle { volatile Call call; volatile boolean cancelled; public void cancel(){ cancelled=true; Call c=call; if(c!=null) c.cancel(); } }
    private interface Work<T>{ T get(Handle h) throws Exception; }

    private NovelApi() {}
    /**
     * Only the first 40 matches are requested. Novels are found anywhere under "data" by collect,
     * not only in one fixed array.
     */
    public static Handle search(String query, Callback<List<Novel>> cb) { return run(h -> { String path="/wefeed-h5novel-bff/web/novel/search?page=1&perPage=40&keyword="+Uri.encode(query)+"&lang=en"; JSONObject root=new JSONObject(get(path,h)); ArrayList<Novel> out=new ArrayList<>(); collect(root.opt("data"),out,new HashSet<>()); return out; },cb); }
    /**
     * number is the 1-based list position. The id falls back from chapterId to id, and a missing
     * title becomes "Chapter N". An empty list throws, which ends in the error callback.
     */
    public static Handle chapters(String novelId, Callback<List<Chapter>> cb) { return run(h -> { String path="/wefeed-h5novel-bff/web/novel/chapter-list?novelId="+Uri.encode(novelId)+"&order=ASC&lang=en"; JSONObject root=new JSONObject(get(path,h)); JSONObject data=root.optJSONObject("data"); JSONArray arr=data==null?null:data.optJSONArray("chapterList"); ArrayList<Chapter> out=new ArrayList<>(); if(arr!=null) for(int i=0;i<arr.length();i++){ JSONObject n=arr.optJSONObject(i); if(n==null)continue; Chapter c=new Chapter(); c.id=n.optString("chapterId",n.optString("id","")); c.title=n.optString("title","Chapter "+(i+1)); c.fileUrl=n.optString("fileUrl",""); c.number=i+1; out.add(c);} if(out.isEmpty()) throw new IOException("No chapters found."); return out; },cb); }
    /**
     * Downloads the chapter file directly from its fileUrl. Carriage returns are removed and the
     * text is trimmed.
     */
    public static Handle chapter(Chapter chapter, Callback<String> cb){ return run(h -> { Request req=new Request.Builder().url(chapter.fileUrl).header("User-Agent",UA).header("Referer","https://novelhubapp.com/").build(); return requestWithRetries(req,h).replace("\r","").trim(); },cb); }

    /**
     * Every exception ends in the same generic message, so callers never see the specific cause.
     * Once cancelled, neither callback fires.
     */
    private static <T> Handle run(Work<T> work, Callback<T> cb){ Handle h=new Handle(); EXEC.execute(() -> { try{ T value=work.get(h); if(!h.cancelled) MAIN.post(() -> { if(!h.cancelled) cb.ok(value); }); }catch(Exception e){ if(!h.cancelled) MAIN.post(() -> { if(!h.cancelled) cb.error("We couldn't load this right now. Check your connection and try again."); }); } }); return h; }
    private static String get(String path, Handle h) throws IOException{ Request req=new Request.Builder().url(BASE+path).header("Accept","application/json").header("X-Client-Info","{\"timezone\":\"Africa/Nairobi\"}").header("Referer","https://novelhubapp.com/").header("User-Agent",UA).build(); return requestWithRetries(req,h); }

    private static String requestWithRetries(Request req, Handle h) throws IOException{
        IOException last=null;
        for(int attempt=0; attempt<=MAX_RETRIES; attempt++){
            if(h.cancelled) throw new IOException("Request cancelled.");
            Call call=HTTP.newCall(req); h.call=call;
            // Checking again after storing the call covers a cancel that ran between the first
            // check and the assignment.
            if(h.cancelled){ call.cancel(); h.call=null; throw new IOException("Request cancelled."); }
            try(Response r=call.execute()){
                // 408, 429 and 5xx replies are retried while attempts remain. On the last attempt
                // they fall through and fail as non-retryable.
                if(retryableStatus(r.code()) && attempt<MAX_RETRIES){ r.close(); pauseBeforeRetry(h,attempt); continue; }
                if(!r.isSuccessful()) throw new NonRetryableResponseException();
                if(r.body()==null) throw new IOException("Content is temporarily unavailable.");
                return r.body().string();
            }
            catch(NonRetryableResponseException e){ throw e; }
            catch(IOException e){ last=e; if(h.cancelled || call.isCanceled() || attempt>=MAX_RETRIES) throw last; pauseBeforeRetry(h,attempt); }
            finally { if(h.call==call) h.call=null; }
        }
        if(last!=null) throw last;
        throw new IOException("Content is temporarily unavailable.");
    }
    /**
     * The pause doubles from 300 ms: 300, 600 and 1200 ms for attempts 0 to 2, capped at 2000. It
     * rechecks cancellation on both sides of the sleep.
     */
    private static void pauseBeforeRetry(Handle h, int attempt) throws IOException{ if(h.cancelled) throw new IOException("Request cancelled."); try{ Thread.sleep(Math.min(2000L, 300L << Math.min(attempt,3))); }catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new IOException("Request interrupted."); } if(h.cancelled) throw new IOException("Request cancelled."); }
    private static boolean retryableStatus(int code){ return code==408 || code==429 || (code>=500&&code<=599); }
    private static final class NonRetryableResponseException extends IOException{ private static final long serialVersionUID = 1L; NonRetryableResponseException(){ super("Content is temporarily unavailable."); } }

    /**
     * Walks the JSON tree depth-first. Any object with a non-empty novelId and title becomes a
     * Novel, and that object's children are not searched further. The seen set drops repeated ids,
     * keeping the first one in traversal order.
     */
    private static void collect(Object value, List<Novel> out, Set<String> seen){ if(value instanceof JSONArray){ JSONArray a=(JSONArray)value; for(int i=0;i<a.length();i++) collect(a.opt(i),out,seen); } else if(value instanceof JSONObject){ JSONObject o=(JSONObject)value; String id=o.optString("novelId",""); String title=o.optString("title",""); if(!id.isEmpty()&&!title.isEmpty()&&seen.add(id)){ Novel n=new Novel(); n.id=id; n.title=title; n.author=o.optString("author",o.optString("authorName","")); n.description=o.optString("description",o.optString("intro","")); n.cover=image(o,"cover","image","thumbnail"); out.add(n); return; } Iterator<String> keys=o.keys(); while(keys.hasNext()) collect(o.opt(keys.next()),out,seen); } }
    /**
     * Tries each key in order. The value may be a plain string or an object with "url". Links
     * starting with "//" get "https:" added, and only values starting with "http" are accepted;
     * otherwise the result is "".
     */
    private static String image(JSONObject o, String... keys){ for(String key:keys){ Object v=o.opt(key); String url=v instanceof JSONObject?((JSONObject)v).optString("url",""):o.optString(key,""); if(url.startsWith("//")) url="https:"+url; if(url.startsWith("http")) return url; } return ""; }
}
