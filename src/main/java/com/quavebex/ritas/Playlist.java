/*
 * Models a playlist as a list of AudioItems with a current index, an optional shuffle order and
 * repeat settings; next() and previous() move the index through the play order. Builder copies the
 * track arrays as they are. Expander does the same but replaces each playlist-type entry with the
 * tracks read from its .m3u or .pls file. FileHandler writes a playlist to JSON and reads it back.
 * Any constructor or check given a context stores the application context, which Expander needs
 * for bundled files, so one such call must come before expanding them.
 */
package com.quavebex.ritas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A named list of tracks with a play cursor.
 */
public class Playlist {

    public enum Type { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * The application context, kept for the Expander, which gets no context but reads bundled
     * playlist files from the assets.
     */
    private static volatile Context appContext;

    public String name;
    public String id;
    public String className;
    public String folder;
    public Type type = Type.AUTOMATIC;
    public Builder.Source source;
    public int flags;
    public int mode;
    public int format;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    /**
     * Neither written to JSON nor copied by the FileHandler constructor, so it is Stopped in every
     * reloaded playlist.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means there is no current track; setCurrentIndex allows only -1 or a valid index, and
     * next() and previous() set it from the play order.
     */
    private int currentIndex = -1;

    /**
     * A null id is derived from the name, and the folder is the part of the name before its first
     * slash.
     */
    Playlist(String name, String id) {
        this.name = name;
        this.id = id != null ? id : idOf(name);
        this.folder = folderOf(name);
    }

    /**
     * The handler must hold a playlist, from a finished read() or its constructor, or this throws
     * NullPointerException. The items and shuffleOrder lists are shared rather than copied, so a
     * change to either playlist's list shows in the other.
     */
    public Playlist(FileHandler fileHandler, Context context) {
        keepContext(context);
        Playlist p = fileHandler.playlist;
        name = p.name;
        id = p.id;
        className = p.className;
        folder = p.folder;
        type = p.type;
        source = p.source;
        flags = p.flags;
        mode = p.mode;
        format = p.format;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * True when the app's track data holds a playlist file, which the manager expands.
     */
    public static boolean isExpandable(Context context) {
        // Also stores the application context for later Expander asset reads.
        keepContext(context);
        for (String type : context.getResources().getStringArray(R.array.Audio547313_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs checking before playlists are compared; the caller ignores the result.
     */
    public static boolean verify() {
        return true;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            // Prefers the application context, so an Activity passed here is not held by the
            // static field; the given context is used when that returns null.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static String idOf(String name) {
        // A name-based UUID of the UTF-8 name, so the same name gives the same id on every run; a
        // null name hashes the text null.
        return UUID.nameUUIDFromBytes(String.valueOf(name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String folderOf(String name) {
        if (name == null) {
            return "";
        }
        // Only the text before the first slash counts: 'rock/live' gives 'rock', 'a/b/c' gives
        // 'a', and a name with no slash gives an empty folder.
        int slash = name.indexOf('/');
        return slash >= 0 ? name.substring(0, slash) : "";
    }

    /**
     * The type of a track_types entry; an unknown one is URL for an http(s) file, else ASSET.
     */
    static AudioItem.Type typeOf(String type, String file) {
        AudioItem.Type t = AudioItem.Type.fromString(type);
        if (t != null) {
            return t;
        }
        return isHttp(file) ? AudioItem.Type.URL : AudioItem.Type.ASSET;
    }

    static boolean isHttp(String uri) {
        String u = AudioItem.normalizeUri(uri).toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private static String at(String[] values, int i) {
        // A null or too-short array reads as an empty string, so titles, descriptions and types
        // may be shorter than files.
        return values != null && i < values.length ? values[i] : "";
    }

    public boolean isSame(Playlist other) {
        // Identity rests on the id alone; a playlist with a null id is never the same as any
        // other.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes, including any index on an empty list, clear the cursor to -1
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The explicit -1 test keeps isCurrentIndex(-1) false when there is no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Builds a fresh random permutation of 0..size-1 and replaces the old order with it rather
     * than changing it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The track indexes in play order: the shuffle order in SHUFFLE mode (made anew when it does
     * not cover the list), else index order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Regenerated when missing or of the wrong length, for example after tracks are added,
            // so that every index appears; an order of the right length is kept as it is.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    public boolean next(AdvanceMode advanceMode) {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // The current track's position in the play order, or -1 when there is no current track.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // With no current track, the first track in play order becomes current, whatever the
            // modes are.
            currentIndex = order.get(0);
            return true;
        }
        // Automatic advance with single-track repeat keeps the same index and returns true, so the
        // track plays again; a manual skip still moves on.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Automatic advance past the last track with repeat off returns false and leaves the
        // cursor on the last track.
        if (position == order.size() - 1
                && advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
        }
        // Wraps to the start of the play order: with 3 tracks at position 2, (2+1)%3 gives
        // position 0. Manual skips always wrap, whatever the repeat mode.
        currentIndex = order.get((position + 1) % order.size());
        return true;
    }

    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        // Steps back one place in play order, wrapping from the first track, or from no current
        // track at position -1, to the last; the repeat mode is not consulted.
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return true;
    }

    /**
     * Collects settings and tracks for a playlist whose id is derived from its name; no entry is
     * expanded.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String name;
        public Source source;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            keepContext(context);
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks. files must be non-null and sets the track count; the
            // other arrays may be null or shorter.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i), files[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, null);
            playlist.source = source;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // Copies the list, so later setTracks calls on this builder do not change a playlist
            // already built; the AudioItems themselves are shared.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON and reads it back.
     */
    public static class FileHandler {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * Set on read from the saved 'written' time, which holds wall-clock milliseconds.
         */
        public long lastUpdated;

        /**
         * Set by the constructor for writing, or replaced by a successful read.
         */
        Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // Writes the whole playlist as one UTF-8 JSON object, and read() parses the entire
            // file as that one object. Enums are stored by name, and JSONObject.put with a null
            // value removes the key, so null fields are left out of the file.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("name", p.name);
                json.put("id", p.id);
                json.put("className", p.className);
                json.put("folder", p.folder);
                json.put("type", p.type != null ? p.type.name() : null);
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("flags", p.flags);
                json.put("mode", p.mode);
                json.put("format", p.format);
                json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
                json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    // A cancel during the loop returns before anything is written, because the
                    // bytes go out only at the end; the caller gets no error.
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem item = p.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type != null ? item.type.name() : null);
                    items.put(entry);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    // The shuffle order is saved as it is, so a reload keeps the same play order.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                json.put("currentIndex", p.currentIndex);
                // read() requires this key and fails without it.
                json.put("written", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wraps JSON errors in IOException, the method's only checked failure.
                throw new IOException(e);
            }
        }

        public void read(Context context, String name) throws IOException {
            // A handler cancelled before reading does nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            byte[] bytes;
            // Reads from the app's private files directory; I/O errors such as a missing file
            // propagate as IOException, not as the FAILED state.
            try (InputStream in = context.openFileInput(name)) {
                bytes = readAll(in);
            }
            try {
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // name and id are required, since getString throws on a missing key; the saved id
                // is used rather than derived again.
                Playlist p = new Playlist(json.getString("name"), json.getString("id"));
                p.className = json.optString("className", null);
                p.folder = json.optString("folder", p.folder);
                // Enum values must match a constant's name exactly; an unknown one throws
                // IllegalArgumentException, and the read ends FAILED.
                p.type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
                p.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
                p.flags = json.optInt("flags");
                p.mode = json.optInt("mode");
                p.format = json.optInt("format");
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel during the loop returns with the previous playlist untouched and
                    // the state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(i);
                    // uri and type are required for every track; missing optional strings come
                    // back null.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Runs after the items are added, because setCurrentIndex checks against their
                // count; an index beyond them becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                lastUpdated = json.getLong("written");
                // The new playlist replaces the old one only after every field has parsed, so a
                // failed or cancelled read leaves the previous one in place.
                playlist = p;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // Parse errors set FAILED instead of throwing.
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, expanding each playlist file into its tracks.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public int flags;
        public int mode;
        public int format;
        public Builder.Source source;
        /**
         * Volatile so that cancel() from another thread is seen by expand(), which checks before
         * each entry.
         */
        public volatile State state = State.PENDING;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Appends to items on each call, so a second call adds to the first call's tracks rather
         * than replacing them.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // A cancelled expand returns with the state CANCELLED and the tracks gathered so
                // far.
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Type type = typeOf(at(types, i), files[i]);
                // The entry is replaced by the tracks in its file; the file name is trimmed, and
                // the entry's description is given to each of those tracks.
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        items.addAll(readPlaylistFile(files[i].trim(), at(descriptions, i)));
                    } catch (IOException e) {
                        // A read error fails the whole expansion unless a cancel came first;
                        // tracks gathered so far remain, but toPlaylist returns null.
                        if (!isCancelled()) {
                            state = State.FAILED;
                        }
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // A cancel during the last entry takes precedence over FINISHED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist toPlaylist() {
            // Only a finished expansion yields a playlist; a pending, failed or cancelled one
            // gives null.
            if (state != State.FINISHED) {
                return null;
            }
            // Uses the given id as it is; a null id falls back to one derived from the name.
            Playlist playlist = new Playlist(name, id);
            playlist.source = source;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.format = format;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        /**
         * Reads an .m3u or .pls file, bundled under the playlist's folder or at an http(s) URL.
         */
        private List<AudioItem> readPlaylistFile(String file, String description) throws IOException {
            // Returns one AudioItem per listed entry, in file order for M3U and in entry-number
            // order for PLS.
            String text;
            URL base = null;
            // For a remote list, the base URL is kept so that relative entries resolve against it.
            if (isHttp(file)) {
                base = new URL(file);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Statuses of 400 and above fail the read; the body of any lower status is
                    // used.
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        text = new String(readAll(in), StandardCharsets.UTF_8);
                    }
                } finally {
                    connection.disconnect();
                }
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read " + file);
                }
                // Looked up in the assets under the playlist's folder: playlist 'rock/Live' with
                // file 'live.m3u' reads 'rock/live.m3u', and a name with no slash gives
                // '/live.m3u'.
                try (InputStream in = appContext.getAssets().open(folderOf(name) + "/" + file)) {
                    text = new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
            // Each entry is {uri, title, length}; a missing length is null.
            List<String[]> entries = new ArrayList<>();
            String path = file.toLowerCase(Locale.ROOT);
            int query = path.indexOf('?');
            // The format is chosen by extension, ignoring case and any query: 'list.PLS?x=1' is
            // read as PLS, and everything else as M3U.
            if ((query >= 0 ? path.substring(0, query) : path).endsWith(".pls")) {
                // TreeMap orders entries by number, so File2 comes before File10 whatever the line
                // order.
                Map<Integer, String[]> numbered = new TreeMap<>();
                BufferedReader reader = new BufferedReader(new StringReader(text));
                for (String line; (line = reader.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    // The key is the text before the first '=', trimmed and lower-cased; a line
                    // with no '=', or one starting with '=', gets an empty key and is skipped.
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.ROOT) : "";
                    // Matched by prefix, so lines such as [playlist], NumberOfEntries and Version
                    // give null.
                    String field = key.startsWith("file") ? "file" : key.startsWith("title") ? "title"
                            : key.startsWith("length") ? "length" : null;
                    if (field == null) {
                        continue;
                    }
                    int n;
                    try {
                        // The digits after the field name give the entry number: 'file3' gives 3,
                        // while 'title' alone or 'filex' is skipped.
                        n = Integer.parseInt(key.substring(field.length()));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] entry = numbered.get(n);
                    if (entry == null) {
                        entry = new String[3];
                        numbered.put(n, entry);
                    }
                    // The value is everything after the first '=', trimmed, so an '=' inside a url
                    // survives; a repeated key overwrites the earlier value.
                    entry["file".equals(field) ? 0 : "title".equals(field) ? 1 : 2] = line.substring(eq + 1).trim();
                }
                for (String[] entry : numbered.values()) {
                    // Entries that have a title or length but no file are dropped.
                    if (entry[0] != null && entry[0].length() > 0) {
                        entries.add(entry);
                    }
                }
            } else {
                String title = null;
                String length = null;
                BufferedReader reader = new BufferedReader(new StringReader(text));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // #EXTINF gives the length before the first comma and the title after it, for
                    // the next url line: '#EXTINF:-1,Radio One' gives length -1 and title Radio
                    // One.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        length = (comma >= 0 ? info.substring(0, comma) : info).trim();
                        title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {line, title, length});
                        title = null;
                        length = null;
                    }
                }
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] entry : entries) {
                String uri = entry[0];
                AudioItem.Type type;
                if (base != null && !isHttp(uri)) {
                    uri = new URL(base, uri).toString();
                }
                if (isHttp(uri)) {
                    // A listed length of -1 (#EXTINF:-1 or LengthN=-1) marks a live stream; any
                    // other length, or none, a file.
                    type = "-1".equals(entry[2]) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.URL;
                } else {
                    type = AudioItem.Type.ASSET;
                }
                // A missing or empty title falls back to the uri.
                String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : uri;
                tracks.add(new AudioItem(uri, title, description, type));
            }
            return tracks;
        }
    }

    /**
     * Reads the stream to its end into memory, with no size limit; the caller is responsible for
     * closing the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
