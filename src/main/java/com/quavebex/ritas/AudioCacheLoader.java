/*
 * Runs on the IntentService worker thread: reads the map file named in the intent, registers it,
 * and reports the outcome with a local broadcast whose action is LOADED, CANCELLED, FILE_NOT_FOUND
 * or ERROR, echoing the file name and the MERGE_AND_DELETE flag for the receiver.
 */
package com.quavebex.ritas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's files and registers the map under that name
 * (AudioCacheService.putCacheMap) before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String action;
        if (filename == null || filename.length() == 0) {
            action = "com.quavebex.ritas.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(this, filename);
                // A map read after the service was destroyed is not registered, and the receiver
                // hears CANCELLED instead of LOADED.
                if (cancelled) {
                    action = "com.quavebex.ritas.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    action = "com.quavebex.ritas.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its supertype IOException, so a missing
                // file gets its own action rather than ERROR.
                action = "com.quavebex.ritas.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.quavebex.ritas.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.quavebex.ritas.extra.FILENAME", filename);
        // The flag is passed through unchanged, false when absent; this service does not act on
        // it.
        result.putExtra("com.quavebex.ritas.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quavebex.ritas.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
