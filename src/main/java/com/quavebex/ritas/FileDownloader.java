/*
 * Runs as a started service that queues download jobs from intents onto one worker thread and
 * reports each job through local broadcasts: DOWNLOADING, periodic PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED. The pending map counts the queued jobs of each cache-file-and-url id, and
 * the cancelled map holds a per-id timestamp cutoff that the worker checks before connecting and
 * after every read. The service stops itself only once no jobs remain.
 */
package com.quavebex.ritas;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one url per start, one at a time, on a worker thread. A CANCEL is handled at once:
 * it stops the running or queued downloads of the same url and cache file that were started
 * before its TIMESTAMP. The file is written beside TO_PATH and moved there when complete, so
 * TO_PATH never holds a partial file.
 */
public class FileDownloader extends Service {

    /**
     * Minimum gap between PROGRESS broadcasts, so that a fast connection sends at most about four
     * per second instead of one per 16 KB read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private ExecutorService executor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Count of queued or running jobs per id, guarded by synchronizing on the map itself; an empty
     * map is what allows the service to stop.
     */
    private final Map<String, Integer> pending = new HashMap<>();
    /**
     * Cancel cutoff per id: any job of that id with a TIMESTAMP at or below the cutoff is dropped.
     * It is concurrent because the worker reads it outside the pending lock.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /**
     * Most recent start id, passed to stopSelf(int) so that the stop is ignored if a newer start
     * has been delivered in between; volatile because the worker thread reads it.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent carries no job, so it only gives the service a chance to stop.
        if (intent == null) {
            stopIfIdle();
        } else if ("com.quavebex.ritas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String id = idOf(intent);
            synchronized (pending) {
                // A cancel for an id with nothing pending is dropped. Without a TIMESTAMP the
                // cutoff is Long.MAX_VALUE, so every job of that id is stopped until its last job
                // ends. With cutoff 100, a job stamped 90 stops, but one stamped 120 does not.
                if (pending.containsKey(id)) {
                    cancelled.put(id, intent.getLongExtra("com.quavebex.ritas.extra.TIMESTAMP", Long.MAX_VALUE));
                }
            }
            stopIfIdle();
        } else {
            final Intent job = intent;
            final String id = idOf(job);
            // The job is counted before it is queued, so a stopIfIdle run by a finishing job never
            // sees an empty map while this job is still waiting.
            synchronized (pending) {
                Integer count = pending.get(id);
                pending.put(id, count == null ? 1 : count + 1);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(job, id);
                    } finally {
                        // Decremented after every job, whatever its outcome; when the last job of
                        // an id ends, its cutoff is removed too, so a later start of that id is
                        // not caught by a stale cancel.
                        synchronized (pending) {
                            int count = pending.get(id) - 1;
                            if (count > 0) {
                                pending.put(id, count);
                            } else {
                                pending.remove(id);
                                cancelled.remove(id);
                            }
                        }
                        stopIfIdle();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Checks for pending jobs under the lock, so the count cannot change between the check and
     * stopSelf.
     */
    private void stopIfIdle() {
        synchronized (pending) {
            if (pending.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Marks every pending id as cancelled; shutdown still runs the queued tasks, but each of
        // them stops at its next check and broadcasts CANCELLED.
        synchronized (pending) {
            for (String id : pending.keySet()) {
                cancelled.put(id, Long.MAX_VALUE);
            }
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Jobs are keyed by cache filename and url joined with a newline; a missing extra is
     * concatenated as the text null, so such jobs still share an id.
     */
    private static String idOf(Intent intent) {
        return intent.getStringExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME") + "\n"
                + intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
    }

    /**
     * The comparison is inclusive, so a job stamped exactly at the cutoff is cancelled; an id with
     * no entry is never cancelled.
     */
    private boolean isCancelled(String id, long timestamp) {
        Long cancelTime = cancelled.get(id);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent job, String id) {
        // A job without a TIMESTAMP counts as 0, so any recorded non-negative cutoff cancels it.
        long timestamp = job.getLongExtra("com.quavebex.ritas.extra.TIMESTAMP", 0);
        if (isCancelled(id, timestamp)) {
            broadcast(job, "com.quavebex.ritas.FileDownloader.broadcast.CANCELLED");
            return;
        }
        String uri = job.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
        String toPath = job.getStringExtra("com.quavebex.ritas.extra.TO_PATH");
        String accept = job.getStringExtra("com.quavebex.ritas.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = job.getStringArrayListExtra("com.quavebex.ritas.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast(job, "com.quavebex.ritas.FileDownloader.broadcast.DOWNLOADING");

        File target = new File(toPath);
        // Bytes go to a sibling .part file and are renamed into TO_PATH only after the stream
        // ends.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any status other than 200, including 206, is reported as ERROR before anything is
            // written.
            if (code != HttpURLConnection.HTTP_OK) {
                error(job, "HTTP " + code + " " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            // Keeps only the lower-cased media type, so 'Audio/MPEG; charset=x' becomes
            // 'audio/mpeg'; a missing header becomes an empty string.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        error(job, "Unacceptable content type " + mimeType + " from " + uri);
                        return;
                    }
                }
            }
            // An unknown length (-1) becomes 0, which PROGRESS broadcasts carry as an unknown
            // total.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            long lastProgress = 0;
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one buffer; the partial file is deleted and no DOWNLOADED is sent.
                    if (isCancelled(id, timestamp)) {
                        out.close();
                        part.delete();
                        broadcast(job, "com.quavebex.ritas.FileDownloader.broadcast.CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; later chunks
                    // broadcast at most once every 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        progress(job, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // When the length was unknown, the final PROGRESS uses the byte count as its total;
            // 5000 bytes with no Content-Length are reported as 5000 of 5000.
            progress(job, bytes, total > 0 ? total : bytes);
            // If the rename fails, the existing target is deleted and the rename is tried once
            // more; a second failure goes to the catch, which removes the .part file.
            if (!part.renameTo(target)) {
                target.delete();
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
            broadcast(job, "com.quavebex.ritas.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            part.delete();
            error(job, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the job's identifying extras onto every broadcast so receivers can match it to its
     * cache entry. Because CATEGORY_DEFAULT is added, a receiver's filter must list that category
     * to match.
     */
    private Intent result(Intent job, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME",
                job.getStringExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.quavebex.ritas.extra.FROM_URI", job.getStringExtra("com.quavebex.ritas.extra.FROM_URI"));
        intent.putExtra("com.quavebex.ritas.extra.TO_PATH", job.getStringExtra("com.quavebex.ritas.extra.TO_PATH"));
        intent.putExtra("com.quavebex.ritas.extra.AUTOPLAY", job.getBooleanExtra("com.quavebex.ritas.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = job.getParcelableExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void broadcast(Intent job, String action) {
        localBroadcastManager.sendBroadcast(result(job, action));
    }

    private void progress(Intent job, long bytes, long total) {
        Intent intent = result(job, "com.quavebex.ritas.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.quavebex.ritas.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.quavebex.ritas.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void error(Intent job, String message) {
        Intent intent = result(job, "com.quavebex.ritas.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.quavebex.ritas.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
