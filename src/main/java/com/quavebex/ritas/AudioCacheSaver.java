/*
 * Foreground IntentService that saves one registered cache map. Each start is promoted to the
 * foreground with the shared notification before the intent is queued; the worker then looks up
 * the map by file name, writes it and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
package com.quavebex.ritas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's file services show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Shared by the saver and the updater. It posts to the channel "audio_cache", which on
        // Android 8 and later has to be created beforehand for the notification to appear.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the base class queues the intent, so the service is
        // already in the foreground when the worker writes; the updater uses the same notification
        // id.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.quavebex.ritas.AudioCacheSaver.broadcast.SAVED";
        // After onDestroy the write is skipped even when a map is registered.
        if (cancelled) {
            action = "com.quavebex.ritas.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map == null) {
            action = "com.quavebex.ritas.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                map.write(this, filename);
            } catch (IOException e) {
                action = "com.quavebex.ritas.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.quavebex.ritas.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
