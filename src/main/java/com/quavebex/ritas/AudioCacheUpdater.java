/*
 * IntentService that records one finished download in a given cache file. It finds the map (the
 * registered one, else the file's, else a new one), marks KEY downloaded at PATH, writes the whole
 * map back, and broadcasts SAVED, CANCELLED or ERROR. The reply echoes KEY, PATH, the AUTOPLAY
 * flag and any AUTOPLAY_INTENT for the receiver.
 */
package com.quavebex.ritas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) gets KEY
 * downloaded at PATH and is written back. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"com.quavebex.ritas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavebex.ritas.extra.KEY");
        String path = intent.getStringExtra("com.quavebex.ritas.extra.PATH");
        String action = "com.quavebex.ritas.AudioCacheUpdater.broadcast.SAVED";
        // PATH may be missing; setPath stores a null path as "".
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            action = "com.quavebex.ritas.AudioCacheUpdater.broadcast.ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A registered map is updated in place, so every holder of it sees the change;
                // otherwise the file is read, and a missing file starts an empty map.
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // Any other read failure, such as an unparsable file, reaches the outer
                        // catch as ERROR and leaves the file untouched.
                        map = new AudioCacheMap(null);
                    }
                }
                if (cancelled) {
                    action = "com.quavebex.ritas.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    // setPath comes first and creates the entry; setStatus then calls the map's
                    // status listener, if one is set, before the map is written.
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    map.write(this, filename);
                }
            } catch (IOException e) {
                action = "com.quavebex.ritas.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.quavebex.ritas.extra.KEY", key);
        result.putExtra("com.quavebex.ritas.extra.PATH", path);
        result.putExtra("com.quavebex.ritas.extra.AUTOPLAY", intent.getBooleanExtra("com.quavebex.ritas.extra.AUTOPLAY", false));
        // The pending intent is copied into the reply only when the request carried one.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
