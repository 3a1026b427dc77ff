/*
 * Runs downloads of stored DownloadItem entries inside a foreground service. onStartCommand claims
 * an item id in RUNNING and queues runDownload on a two-thread pool. runDownload streams the body
 * into a part file, resuming with Range, re-resolving the URL once and retrying dropped
 * connections; finish then renames the file or converts it to audio and sets status 3, while fail
 * sets status 4. The static ACTIVE map exposes each item's current HTTP Call, and the pending
 * counter decides when the service leaves the foreground and stops itself. Progress reaches other
 * code through DownloadStore.touch and one throttled summary notification.
 */
package com.ixrelio.vistaflix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background downloader: foreground notification, resume via HTTP Range, URL re-resolve
 * on auth/not-found errors, retries on dropped connections, and audio-only conversion
 * for items flagged audioOnly.
 */
public class DownloadService extends Service {

    /**
     * Intent extra key carrying the id that onStartCommand looks up with DownloadStore.get.
     */
    public static final String EXTRA_ID = "id";
    private static final String CHANNEL = "movieflix_downloads";
    /**
     * One id is shared by the foreground notice and updateNotification, so progress updates
     * replace the foreground notice instead of adding a second one.
     */
    private static final int NOTIF_ID = 4101;

    /**
     * Item id to the Call currently in flight for it; it is put before each request, so cancelling
     * it aborts the blocking execute or read.
     */
    static final ConcurrentHashMap<String, Call> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Ids with a worker queued or running; add returns false for an id already present, which
     * rejects a duplicate start.
     */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private OkHttpClient client;
    private ExecutorService pool;
    /**
     * Queued plus running workers; the service stops only when this drops to zero.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Time of the last progress notification, used to limit updates to one per second across both
     * workers.
     */
    private long lastNotif;
    /** The main thread, where the last worker's stop is decided and the transformer runs. */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Item whose audio this worker thread is converting, read by updateConversionProgress; empty
     * outside a conversion.
     */
    private final ThreadLocal<DownloadItem> conversionItem = new ThreadLocal<>();

    @Override public void onCreate() {
        super.onCreate();
        // Two threads, so at most two transfers run at once and further starts wait in the queue.
        pool = Executors.newFixedThreadPool(2);
        // A read that stalls past the read timeout throws an IOException, which runDownload counts
        // as a stall and retries.
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * goForeground runs before any check, so every start promotes the service, including one that
     * is then rejected.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground(buildProgress("Starting download…", 0, true));
        final String id = intent == null ? null : intent.getStringExtra(EXTRA_ID);
        DownloadItem item = id == null ? null : DownloadStore.get(this, id);
        // Rejects a null intent, an unknown id, an item already at status 3, or an id already
        // running; RUNNING.add comes last so the id is claimed only when the other checks pass.
        if (item == null || item.status == DownloadItem.COMPLETED || !RUNNING.add(item.id)) {
            // Already running or nothing to do — make sure we don't linger.
            if (pending.get() <= 0) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf(); }
            return START_NOT_STICKY;
        }
        // Clears a previous failure so a retried item starts clean; runDownload sets status 1 once
        // the worker begins.
        item.status = DownloadItem.QUEUED;
        item.error = "";
        DownloadStore.touch(this, true);
        // Incremented before the task is queued, so a worker that finishes quickly can never bring
        // the count to zero while another start is still being set up.
        pending.incrementAndGet();
        pool.execute(() -> {
            try { runDownload(item); }
            finally {
                // Always runs, so a crash or early return inside runDownload still frees the id
                // for a later start and lets the last worker stop the service.
                RUNNING.remove(item.id);
                ACTIVE.remove(item.id);
                // Checked again on the main thread, where onStartCommand runs, so a start that came
                // in after this decrement keeps the service.
                if (pending.decrementAndGet() <= 0) main.post(() -> {
                    if (pending.get() > 0) return;
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
            }
        });
        // The system won't restart the service after killing it; the part file stays on disk and
        // its length is the resume point on the next start.
        return START_NOT_STICKY;
    }

    /**
     * shutdownNow interrupts the workers; the backoff sleep in runDownload returns when
     * interrupted. Queued tasks that never started run here only for their finally, which frees
     * their ids, since runDownload returns at once once the pool is shut down.
     */
    @Override public void onDestroy() { for (Runnable r : pool.shutdownNow()) r.run(); super.onDestroy(); }

    // =================== worker ===================

    private void runDownload(DownloadItem item) {
        // The part file keeps its bytes across attempts and restarts, and its length is the offset
        // every request resumes from.
        File part = Downloads.partFile(this, item);
        // A queued item paused or removed while it waited, or dropped when the service went, stays
        // as it is.
        if (item.status != DownloadItem.QUEUED || !DownloadStore.contains(item) || pool.isShutdown()) return;
        item.status = DownloadItem.DOWNLOADING;
        DownloadStore.touch(this, true);
        fetchExtras(item); // cover + subtitles (short side requests)

        // triedRefresh allows one URL re-resolve per run, triedNoRange allows one restart from
        // zero after a 416, and stall counts failed attempts until the fifth ends the run.
        boolean triedRefresh = false, triedNoRange = false;
        int stall = 0;
        // Runs only while the item is still stored and at status 1, so removing it or changing its
        // status elsewhere ends the loop at the next check.
        while (DownloadStore.contains(item) && item.status == DownloadItem.DOWNLOADING) {
            long existing = part.exists() ? part.length() : 0;
            // With a known total the network is skipped: a total of 1000 and a 1000-byte part go
            // straight to finish.
            if (item.total > 0 && existing >= item.total) { finish(item, part); return; }

            Request.Builder rb = new Request.Builder().url(item.url)
                    .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36")
                    .header("Referer", "https://123movienow.cc/")
                    .header("Origin", "https://123movienow.cc");
            // With 500000 bytes already on disk this sends "bytes=500000-", asking only for the
            // rest.
            if (existing > 0) rb.header("Range", "bytes=" + existing + "-");
            Call call = client.newCall(rb.build());
            ACTIVE.put(item.id, call);

            try (Response resp = call.execute()) {
                int code = resp.code();
                if (code == 416) {
                    // Range not satisfiable: either already complete, or the server never honors Range.
                    if (item.total > 0 && existing >= item.total) { finish(item, part); return; }
                    // One retry from scratch: the part is deleted and the counters are zeroed, so
                    // the next pass sends no Range header; continue also skips the backoff sleep.
                    if (!triedNoRange) { triedNoRange = true; part.delete(); item.downloaded = 0; item.total = 0; DownloadStore.touch(this, true); continue; }
                    fail(item, "The server rejected the resume request."); return;
                }
                // These codes are treated as an expired or revoked URL and get one re-resolve; if
                // it fails, the response is not successful and the check below fails the item.
                if ((code == 401 || code == 403 || code == 404 || code == 410) && !triedRefresh) {
                    triedRefresh = true;
                    if (refreshUrl(item)) continue; // re-resolved a fresh tokenized URL
                    triedRefresh = true;
                }
                // Any other non-2xx status fails at once, without the stall retries.
                if (!resp.isSuccessful()) { fail(item, "Server error (HTTP " + code + ")."); return; }
                ResponseBody body = resp.body();
                if (body == null) { fail(item, "Empty response from server."); return; }

                // Append only when the server actually honored the Range request.
                boolean append = existing > 0 && code == 206;
                long base = existing;
                // A 200 answer to a Range request carries the whole file, so writing restarts at
                // zero and the part is truncated rather than appended.
                if (!append) { base = 0; item.downloaded = 0; }
                long len = body.contentLength();
                // contentLength is -1 when unknown, leaving total as it was; with 400 bytes on
                // disk and a 206 of length 600, total becomes 1000.
                if (len > 0) item.total = len + base;

                byte[] buf = new byte[65536];
                long got = 0, last = base, lastT = System.currentTimeMillis();
                long lastSave = lastT;
                try (InputStream in = body.byteStream();
                     FileOutputStream out = new FileOutputStream(part, append)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Checked on every chunk so a pause or delete takes effect mid-transfer;
                        // it returns without fail, leaving the item's status and the part file as
                        // they are.
                        if (item.status != DownloadItem.DOWNLOADING || !DownloadStore.contains(item)) { call.cancel(); return; }
                        out.write(buf, 0, n);
                        got += n;
                        item.downloaded = base + got;
                        long now = System.currentTimeMillis();
                        if (now - lastT >= 500) {
                            // Bytes per second over the last window: 1,000,000 bytes in 500 ms
                            // gives 2,000,000.
                            item.speed = (item.downloaded - last) * 1000.0 / Math.max(1, now - lastT);
                            last = item.downloaded; lastT = now;
                            updateNotification();
                        }
                        // Saves progress at most every two seconds with the false flag, while
                        // state changes use touch(this, true).
                        if (now - lastSave >= 2000) { lastSave = now; DownloadStore.touch(this, false); }
                    }
                    out.flush();
                }
                if (item.status == DownloadItem.DOWNLOADING && DownloadStore.contains(item)) {
                    // Fewer bytes than the known total means the stream ended early; with an
                    // unknown total, end of stream counts as complete.
                    if (item.total > 0 && base + got < item.total) {
                        // Connection dropped mid-file — loop and resume from current size.
                        stall++;
                        // stall is never reset inside a run, so the fifth failed attempt overall
                        // gives up, even when earlier attempts made progress.
                        if (stall > 4) { fail(item, "Connection lost. Tap resume to continue."); return; }
                    } else {
                        finish(item, part);
                        return;
                    }
                } else {
                    // The item was paused or removed while reading, so its state is left as set
                    // elsewhere.
                    return;
                }
            } catch (IOException e) {
                // Cancelling the call also raises an IOException, and this check turns that into a
                // quiet exit rather than a retry.
                if (item.status != DownloadItem.DOWNLOADING || !DownloadStore.contains(item)) return;
                stall++;
                if (stall > 4) { fail(item, "Connection lost. Tap resume to continue."); return; }
            } finally {
                // The two-argument remove clears the entry only while it still maps to this call.
                ACTIVE.remove(item.id, call);
            }
            // Back off briefly before resuming.
            try { Thread.sleep(1500L * stall); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Saves the cover image and subtitle tracks next to the download. */
    private void fetchExtras(DownloadItem item) {
        try {
            File dir = Downloads.dir(this);
            // An existing non-empty cover is reused; coverFile is set only when a cover file is in
            // place.
            if (!item.cover.isEmpty()) {
                File cover = new File(dir, item.id + ".jpg");
                if (!cover.exists() || cover.length() <= 0) {
                    if (saveSmallFile(item.cover, cover)) item.coverFile = cover.getAbsolutePath();
                } else item.coverFile = cover.getAbsolutePath();
            }
            if (!item.subsJson.isEmpty()) {
                JSONArray subs = new JSONArray(item.subsJson);
                for (int i = 0; i < subs.length(); i++) {
                    JSONObject o = subs.optJSONObject(i);
                    if (o == null) continue;
                    String path = Title.str(o, "path");
                    // Entries whose saved file still exists are skipped, so the second call from
                    // finish fetches only what is missing.
                    if (!path.isEmpty() && new File(path).exists()) continue;
                    String url = Title.str(o, "url");
                    if (url.isEmpty()) continue;
                    // The query is stripped before the extension test, so "a.VTT?x=1" gives
                    // ".vtt"; anything unrecognised is saved as ".srt".
                    String lower = url.toLowerCase();
                    int q = lower.indexOf('?');
                    if (q > 0) lower = lower.substring(0, q);
                    String ext = lower.endsWith(".vtt") ? ".vtt" : lower.endsWith(".ass") ? ".ass" : ".srt";
                    // Names come from the item id and array index, so later runs overwrite the
                    // same files.
                    File f = new File(dir, item.id + "_sub" + i + ext);
                    if (saveSmallFile(url, f)) o.put("path", f.getAbsolutePath());
                }
                // The updated array, with the new paths, replaces the stored JSON.
                item.subsJson = subs.toString();
            }
            DownloadStore.touch(this, true);
        } catch (Exception ignored) { /* extras are best-effort */ }
    }

    /**
     * Fetches a small file to dest and returns true only for a successful, non-empty body of at
     * most 8 MiB.
     */
    private boolean saveSmallFile(String url, File dest) {
        Request r = new Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36")
                .header("Referer", "https://123movienow.cc/").build();
        try (Response resp = client.newCall(r).execute()) {
            ResponseBody b = resp.body();
            if (!resp.isSuccessful() || b == null) return false;
            byte[] buf = new byte[16384];
            long total = 0;
            try (InputStream in = b.byteStream(); FileOutputStream out = new FileOutputStream(dest)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // total is counted before writing, so the chunk that crosses 8 MiB is never
                    // written and the partial file is deleted.
                    if (total > 8 * 1024 * 1024) { dest.delete(); return false; }
                    out.write(buf, 0, n);
                }
                out.flush();
            }
            return total > 0;
        } catch (IOException e) { dest.delete(); return false; }
    }

    /** Re-resolves a fresh stream URL for the same quality after the old one was rejected. */
    private boolean refreshUrl(DownloadItem item) {
        try {
            Stream pick = null;
            // Skips adaptive streams; an exact quality label wins, otherwise the last non-adaptive
            // stream is taken, so a wanted "1080" with only 360 and 720 on offer picks 720.
            for (Stream s : MovieBox.playSync(item.subjectId, item.detailPath, item.se, item.ep).streams) {
                if (s.isAdaptive()) continue;
                if (s.label.equals(item.quality)) { pick = s; break; }
                pick = s;
            }
            if (pick == null) return false;
            item.url = pick.url; // keep original declared quality label
            DownloadStore.touch(this, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =================== completion ===================

    private void finish(DownloadItem item, File part) {
        File dest = Downloads.finalFile(this, item);
        // Clears an older result so renameTo or the converter never meets an existing file.
        if (dest.exists()) dest.delete();
        if (item.audioOnly) {
            goForeground(buildProgress("Converting audio…", 0, true));
            // Conversion reuses the downloaded and total fields for progress, so downloaded
            // restarts at zero and conversionItem routes updates to this item.
            conversionItem.set(item);
            item.conversionPercent = 0;
            item.downloaded = 0;
            DownloadStore.touch(this, true);
            boolean done = convertToAudio(part, dest);
            // The part file is deleted whatever the outcome, so a failed conversion needs a full
            // download again.
            part.delete();
            conversionItem.remove();
            if (!done) { fail(item, "Couldn't extract audio from this video stream."); return; }
            item.conversionPercent = 100;
        } else {
            if (!part.renameTo(dest)) { fail(item, "Couldn't save the finished file."); return; }
        }
        // Total is re-read from the final file, which after conversion is the audio size rather
        // than the video size.
        item.total = dest.length();
        item.downloaded = item.total;
        item.speed = 0;
        // A second pass picks up a cover or subtitles that failed before the transfer.
        fetchExtras(item); // cover + subtitles again
        // Status 3 is set only after everything else succeeds; onStartCommand refuses items
        // already at status 3.
        item.status = DownloadItem.COMPLETED;
        DownloadStore.touch(this, true);
        notifyDone(item);
    }

    /** Audio-only conversion: first copies the audio track as-is, then falls back to
     *  re-encoding it to AAC with the Media3 transformer. */
    private boolean convertToAudio(File video, File out) {
        if (!video.exists() || video.length() == 0) return false;
        // The stream copy is tried first; its partial output is deleted before the transformer
        // writes to the same path.
        if (extractAudioTrack(video, out)) return true;
        out.delete();
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the listener hand its result back to this thread, which waits
        // on the latch.
        final boolean[] ok = {false};
        try {
            MediaItem mi = MediaItem.fromUri(video.toURI().toString());
            EditedMediaItem edited = new EditedMediaItem.Builder(mi).setRemoveVideo(true).build();
            Transformer tr = new Transformer.Builder(this).setAudioMimeType("audio/mp4a-latm").build();
            // The transformer belongs to the main looper, so it is driven from there while this
            // worker waits on the latch.
            main.post(() -> {
                try {
                    tr.addListener(new Transformer.Listener() {
                        @Override public void onCompleted(Composition composition, ExportResult res) {
                            ok[0] = out.exists() && out.length() > 0; latch.countDown();
                        }
                        @Override public void onError(Composition composition, ExportResult res, ExportException e) {
                            latch.countDown();
                        }
                    });
                    tr.start(edited, out.getAbsolutePath());
                } catch (Exception e) { latch.countDown(); }
            });
            // Blocks this worker for up to twelve hours; on timeout ok stays false and the output
            // is deleted.
            latch.await(12, TimeUnit.HOURS);
            if (!ok[0]) out.delete();
            return ok[0];
        } catch (Exception e) {
            out.delete();
            return false;
        }
    }

    /** Copies the raw audio elementary stream into an MP4 container. */
    private boolean extractAudioTrack(File video, File out) {
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            ex.setDataSource(video.getAbsolutePath());
            int audioIndex = -1;
            long durUs = 0;
            // Takes the first audio track and its declared duration, which is used only for
            // progress.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioIndex = i;
                    if (f.containsKey(MediaFormat.KEY_DURATION)) durUs = f.getLong(MediaFormat.KEY_DURATION);
                    break;
                }
            }
            if (audioIndex < 0) { ex.release(); return false; }
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The track format is copied unchanged, so samples are written without re-encoding.
            int track = muxer.addTrack(ex.getTrackFormat(audioIndex));
            muxer.start();
            ex.selectTrack(audioIndex);
            ByteBuffer buf = ByteBuffer.allocateDirect(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long lastUi = 0;
            while (true) {
                // A negative size marks the end of the selected track.
                int size = ex.readSampleData(buf, 0);
                if (size < 0) break;
                info.offset = 0;
                info.size = size;
                info.presentationTimeUs = ex.getSampleTime();
                info.flags = ex.getSampleFlags();
                muxer.writeSampleData(track, buf, info);
                if (durUs > 0 && System.currentTimeMillis() - lastUi > 250) {
                    // Capped at 99 so 100 is only set after success; 30 s into a 120 s track
                    // reports 25, at most every 250 ms.
                    updateConversionProgress((int) Math.min(99, info.presentationTimeUs * 100 / durUs));
                    lastUi = System.currentTimeMillis();
                }
                ex.advance();
                buf.clear();
            }
            muxer.stop();
            muxer.release();
            // Nulled after release so the catch block doesn't release the muxer twice.
            muxer = null;
            ex.release();
            return out.exists() && out.length() > 0;
        } catch (Exception e) {
            if (muxer != null) { try { muxer.release(); } catch (Exception ignored) {} }
            try { ex.release(); } catch (Exception ignored) {}
            out.delete();
            return false;
        }
    }

    private void updateConversionProgress(int pct) {
        DownloadItem item = conversionItem.get();
        if (item == null) return;
        item.conversionPercent = pct;
        // Maps the percentage onto the item's byte fields: a 200 MB total at 25% shows 50 MB.
        item.downloaded = item.total > 0 ? item.total * pct / 100 : 0;
        DownloadStore.touch(this, false);
        updateNotification();
    }

    /**
     * Leaves the part file in place, so a later start resumes from its length.
     */
    private void fail(DownloadItem item, String reason) {
        item.status = DownloadItem.FAILED;
        item.error = reason;
        item.conversionPercent = -1;
        item.speed = 0;
        DownloadStore.touch(this, true);
    }

    // =================== notifications ===================

    private PendingIntent openDownloads() {
        // Opens MainActivity with tab 5; the flags reuse an existing instance, and request code 1
        // with FLAG_UPDATE_CURRENT gives all notifications one shared PendingIntent.
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("tab", 5);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 1, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildProgress(String text, int percent, boolean indeterminate) {
        // Ongoing and alert-once, so the frequent progress updates stay silent and can't be swiped
        // away.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("BlizzFlix downloads")
                .setContentText(text)
                .setProgress(100, percent, indeterminate)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openDownloads())
                .build();
    }

    private void goForeground(Notification n) {
        try {
            // Declared as data sync; a refused foreground start is swallowed and the worker keeps
            // running.
            ServiceCompat.startForeground(this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception ignored) { /* best-effort; worker still runs */ }
    }

    private void updateNotification() {
        long now = System.currentTimeMillis();
        if (now - lastNotif < 1000) return;
        lastNotif = now;
        // Sums bytes over every DOWNLOADING item, so 300 of 1000 plus 200 of 1000 shows 25%;
        // conversions still count because status stays 1 until finish completes.
        int active = 0, pct = 0;
        long done = 0, total = 0;
        for (DownloadItem it : DownloadStore.all(this)) {
            if (it.status == DownloadItem.DOWNLOADING) {
                active++;
                done += it.downloaded;
                total += it.total;
            }
        }
        if (active == 0) return;
        if (total > 0) pct = (int) Math.min(100, done * 100 / total);
        String text = active + (active == 1 ? " download" : " downloads") + " · " + pct + "%";
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The bar is indeterminate when no active item has a known size.
            if (nm != null) nm.notify(NOTIF_ID, buildProgress(text, pct, total <= 0));
        } catch (Exception ignored) { }
    }

    private void notifyDone(DownloadItem item) {
        try {
            Notification n = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Download complete")
                    .setContentText(Downloads.displayTitle(item))
                    .setAutoCancel(true)
                    .setContentIntent(openDownloads())
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Each item gets its own id from 5000 to 5999, for example a hash of -1234567 gives
            // 5567, so removing the foreground notice leaves it in place; items whose hashes
            // collide replace each other.
            if (nm != null) nm.notify(5000 + Math.abs(item.id.hashCode() % 1000), n);
        } catch (Exception ignored) { }
    }
}
