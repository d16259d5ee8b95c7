/*
 * Thread-safe table of cache entries keyed by track url, kept in insertion order. Every read and
 * write takes the map's lock; lookups of unknown or null keys give NONE, "" or CacheItem.empty(),
 * while setters create the entry on first use. The status and delete listeners run outside the
 * lock. write and read round-trip the table through a JSON file in the app's private files, and
 * mergeFrom combines two maps and deletes downloads the other map supersedes on a background task.
 */
package com.quavebex.ritas;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks of one cache file, by url. Safe to use from several threads; the listeners
 * are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listener fields are public and set without the lock; each callback site reads the field
     * once into a local, so a concurrent change cannot null it between the check and the call.
     */
    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Caller must hold the lock. Inserts a default entry for an unseen key, so every setter works
     * on a key the map has never held.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The change is made under the lock, but the listener is called after it is released, so
     * listener work does not hold up threads waiting on the map.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            entry(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean downloaded) {
        if (key != null) {
            entry(key).downloaded = downloaded;
        }
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            CacheItem item = entry(key);
            // A null path is stored as "", so getFilePath and mergeFrom can call length and equals
            // on it; localFilename is always derived from the stored path.
            item.path = path != null ? path : "";
            item.localFilename = AudioCacheService.fileNameOf(item.path);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    /**
     * Fixed folder under the package's data directory on external storage; getTempPath builds its
     * paths inside it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quavebex.ritas/audio_cache").getAbsolutePath();
    }

    /**
     * The file a download of key is written to: the url's file name behind its hash, so two
     * urls ending in the same name do not share a file.
     */
    public String getTempPath(String key) {
        // split keeps what precedes the first ? or #, e.g. ".../song.mp3?t=1" becomes
        // ".../song.mp3"; then every character outside letters, digits, dot, underscore and hyphen
        // becomes '_', e.g. "my song.mp3" becomes "my_song.mp3".
        String name = AudioCacheService.fileNameOf(key.split("[?#]", 2)[0]).replaceAll("[^A-Za-z0-9._-]", "_");
        // When no name survives, "audio" is used so the file keeps a readable part.
        if (name.isEmpty()) {
            name = "audio";
        }
        // The prefix is the key's String.hashCode in hex, which may be a negative number: a hash
        // of -1 gives "ffffffff".
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Takes other's entries over this map's, except that a downloaded entry here is kept over
     * one there that is not. A downloaded file here that other's entry replaces by a different
     * file is deleted, and deleteListener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // other's entries are gathered into a local map under other's lock alone, which is
        // released before this map's lock is taken, so two maps merging into each other at once do
        // not wait on each other.
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), e.getValue().copy());
            }
        }
        final List<String[]> redundant = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem item = e.getValue();
                // Our finished download beats their unfinished entry: ours is kept and nothing is
                // deleted.
                if (mine != null && mine.downloaded && !item.downloaded) {
                    continue;
                }
                // Example: ours downloaded at /a and theirs at /b, so /a is queued for deletion
                // and theirs replaces it; theirs also at /a deletes nothing. An empty path here is
                // never queued.
                if (mine != null && mine.downloaded && mine.path.length() > 0 && !mine.path.equals(item.path)) {
                    redundant.add(new String[] {e.getKey(), mine.path});
                }
                items.put(e.getKey(), item);
            }
        }
        // Deletion starts after the lock is released, one FileDeleteTask per file, and each result
        // goes to whatever deleteListener is set when that task reports.
        for (final String[] file : redundant) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(file[0], file[1], success);
                    }
                }
            }).execute(file[1]);
        }
    }

    /**
     * Writes the map as JSON to the named file in the app's files.
     */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        byte[] data;
        try {
            // Only the JSON building holds the lock; the file write runs after it is released, so
            // a slow disk does not block other threads.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded)
                            .put("progress", item.progress));
                }
            }
            data = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException, a file that
     * cannot be parsed IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        byte[] bytes;
        // try-with-resources closes the stream even when reading fails; a missing file surfaces as
        // FileNotFoundException from openFileInput.
        try (InputStream in = context.openFileInput(filename)) {
            bytes = Playlist.readAll(in);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes, StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String key = object.getString("key");
                // setPath creates the entry, so the lookup below never gives null; localFilename
                // is not stored in the file and is rebuilt here from path. A repeated key
                // overwrites the earlier entry's fields.
                map.setPath(key, object.getString("path"));
                CacheItem item = map.items.get(key);
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below and becomes an IOException like a JSON error.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
