/*
 * Drives the playlist manager service and the Audio547313 screen under Robolectric, checking the
 * LOAD, EXPAND, SAVE and CANCEL actions, the status the manager stores and the broadcasts it
 * sends. setUp starts a local HTTP server that serves m3u and pls playlists, points the shared
 * trackData at one of them, and records every manager broadcast in events. The screen tests take
 * the intents the screen started with nextManagerIntent and hand them to run. run works through
 * the service's worker looper and then the main looper. The tests then inspect status, events and
 * the list the screen's RecyclerView shows. The last tests call Playlist's Expander, cursor
 * methods and FileHandler directly.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the file, under the app's files directory, that SAVE writes and LOAD reads; the
     * tests check that it exists and edit its JSON.
     */
    private static final String FILE = "Audio547313_playlist.json";
    /**
     * Prefix of the manager's names: an action is PM + "action." + name and a broadcast is PM +
     * "broadcast." + name.
     */
    private static final String PM = "com.quavebex.ritas.Audio547313.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends, such as PX + "STATUS" or PX +
     * "FILENAME".
     */
    private static final String PX = "com.quavebex.ritas.PlaylistManager.extra.";

    /** The four track arrays the screen and the manager read, in place of the shipped ones. */
    static String[][] trackData;

    /** The shipped tracks are all bundled files; these two read tracks with a playlist entry. */
    public static class ExpandableScreen extends Audio547313 {
        /**
         * Wrapped once on the first getResources call and then reused for the screen's lifetime,
         * whereas Manager wraps afresh on each call.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            return resources != null ? resources : (resources = withTrackData(super.getResources()));
        }
    }

    /**
     * Lets the service resolve the track array ids from its EXPAND extras against trackData, just
     * as the screen does.
     */
    public static class Manager extends Audio547313_PlaylistManager {
        @Override
        public Resources getResources() {
            return withTrackData(super.getResources());
        }
    }

    /**
     * The returned Resources answers getStringArray for the four track arrays from trackData and
     * passes every other lookup to the base. trackData is read at call time, so a useTracks call
     * made after wrapping still affects later lookups.
     */
    static Resources withTrackData(Resources base) {
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // The position of each id picks the trackData row: files are row 0, titles row 1,
                // descriptions row 2 and types row 3. For example, track_types returns {"asset",
                // "playlist"}.
                int[] ids = {R.array.Audio547313_track_files, R.array.Audio547313_track_titles,
                        R.array.Audio547313_track_descriptions, R.array.Audio547313_track_types};
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        return trackData[i];
                    }
                }
                // Any array other than the four track arrays comes from the real resources.
                return super.getStringArray(id);
            }
        };
        // Drawables are inflated from the sandbox's classes, as with the app's own Resources.
        ReflectionHelpers.setField(resources, "mClassLoader", PlaylistManagerTest.class.getClassLoader());
        return resources;
    }

    private Application app;
    private Host host;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it. Setting
     * it adds a Near Song entry to /changing.m3u.
     */
    private volatile boolean changed;
    private HttpServer server;
    private String base;
    /**
     * One entry per manager broadcast: the action's suffix, then a space and the STATUS extra when
     * one is present, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Counted down when a /slow.m3u request arrives. The handler then waits on slowRelease, so a
     * test can send CANCEL while an EXPAND is mid-download.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the manager's static current playlist so that one set by an earlier test does not
        // carry over.
        Audio547313_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = null;
            // far.mp3 is relative, and the first test expects it to become base + "/far.mp3".
            // Radio's EXTINF length of -1 goes with the LIVE_STREAM type the tests expect.
            if (path.equals("/more.m3u")) {
                body = "#EXTM3U\n#EXTINF:120,Far Song\nfar.mp3\n#EXTINF:-1,Radio\n" + base + "/live\n";
            } else if (path.equals("/more.pls")) {
                // Entries appear as File2 before File1. The expander test expects Far Song first,
                // so the order comes from the entry numbers and not from the line order.
                body = "[playlist]\nFile2=" + base + "/live\nTitle2=Radio\nLength2=-1\n"
                        + "File1=" + base + "/far.mp3\nTitle1=Far Song\nLength1=120\nNumberOfEntries=2\n";
            } else if (path.equals("/changing.m3u")) {
                // With changed set, Near Song comes first, which moves Far Song from expanded
                // index 1 to index 2.
                body = (changed ? "#EXTINF:60,Near Song\nnear.mp3\n" : "") + "#EXTINF:120,Far Song\nfar.mp3\n";
            } else if (path.equals("/slow.m3u")) {
                // Blocks for up to ten seconds, until the test counts slowRelease down.
                slowAsked.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body = "far.mp3\n";
            }
            // An unknown path gets a 404 with no body: -1 as the length tells the server no body
            // follows. A known path gets its byte count.
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Default tracks: one bundled asset, plus a "playlist" entry pointing at more.m3u. base
        // must be set before this call, since the URL is built from it.
        useTracks("more.m3u");

        // The host's part: the screen's binds are answered with the running services.
        host = new Host();

        IntentFilter filter = new IntentFilter();
        // Listens for all five manager broadcasts. CATEGORY_DEFAULT is added because an intent
        // matches only if every category it carries is in the filter.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PX + "STATUS");
                // Strips the broadcast prefix, so an ERROR broadcast with status ERROR_EXPANDING
                // is recorded as "ERROR ERROR_EXPANDING".
                events.add(intent.getAction().substring((PM + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting on /slow.m3u, so its thread does not stay blocked for up
        // to ten seconds after the test.
        slowRelease.countDown();
        server.stop(0);
    }

    private void useTracks(String playlistFile) {
        // Rows are files, titles, descriptions and types. Track two is the server playlist with
        // type "playlist", the entry the manager expands.
        trackData = new String[][] {{"track1.wav", base + "/" + playlistFile}, {"Morning Tone", "More"},
                {"A low tone.", "From the net."}, {"asset", "playlist"}};
    }

    /** Takes the next intent the app started for the manager; it must be the given action. */
    private Intent nextManagerIntent(String action) {
        // Each call to getNextStartedService removes the intent it returns, so intents for other
        // services are discarded here. The test fails if the queue runs dry before any manager
        // intent appears.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (Audio547313_PlaylistManager.class.getName().equals(i.getComponent().getClassName())) {
                // The first manager intent found must be the expected action; a different one
                // fails the test rather than being skipped.
                assertEquals(PM + "action." + action, i.getAction());
                return i;
            }
        }
        fail("no " + action + " sent to the manager");
        return null;
    }

    /** Runs the manager as the host would and waits for its worker and the broadcasts. */
    private void run(Intent intent) {
        // Starts the service with flags 0 and start id 1, then lets its queued work and the
        // resulting broadcasts run.
        idle(Robolectric.buildService(Manager.class, intent).create().startCommand(0, 1));
    }

    private static void idle(ServiceController<Manager> manager) {
        // The manager's work runs on the looper held in its mServiceLooper field, which is read by
        // reflection. That looper is idled first, so its broadcasts are queued before the main
        // looper delivers them to events and to the screen.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        // The status the manager last stored, read back through its static readStatus.
        return Audio547313_PlaylistManager.readStatus(app);
    }

    private static Playlist shown(Audio547313 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Checks that the adapter shows exactly the items of the playlist it holds, before that
        // playlist is returned.
        assertEquals(adapter.playlist.size(), adapter.getItemCount());
        return adapter.playlist;
    }

    private static boolean refreshing(Audio547313 screen) {
        // An expanded action view on the Refresh item means a refresh is in progress.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void missingListIsExpandedSavedOnStopAndLoadedFresh() {
        // setup() takes the screen through create, start and resume, and by then the screen has
        // already started a LOAD.
        ActivityController<ExpandableScreen> screen = Robolectric.buildActivity(ExpandableScreen.class).setup();
        run(nextManagerIntent("LOAD"));
        // No file has been saved yet, so LOAD ends with NOT_FOUND and a single NOT_LOADED
        // broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), events);

        // The screen answers with EXPAND; the .m3u entry comes from the test's server.
        assertTrue(refreshing(screen.get()));
        // EXPAND broadcasts EXPANDED and then SAVED, and the refresh indicator turns off once the
        // list arrives.
        run(nextManagerIntent("EXPAND"));
        assertFalse(refreshing(screen.get()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist expanded = shown(screen.get());
        assertEquals(Arrays.asList("Morning Tone", "Far Song", "Radio"), titles(expanded));
        // The bundled row keeps its ASSET type. The m3u entries become a URL row and a LIVE_STREAM
        // row.
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        assertEquals(base + "/far.mp3", expanded.getItem(1).uri);
        assertEquals(AudioItem.Type.URL, expanded.getItem(1).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(2).type);
        assertEquals("Audio547313", expanded.folder);
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Stopping the screen makes it send SAVE.
        screen.pause().stop();
        run(nextManagerIntent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());

        // With the server gone, the next screen can only get the list from the saved file.
        server.stop(0);
        events.clear();
        ActivityController<ExpandableScreen> again = Robolectric.buildActivity(ExpandableScreen.class).setup();
        run(nextManagerIntent("LOAD"));
        // The file was just written, well within the age limit the screen passes, so LOAD reports
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", events.get(0));
        Playlist loaded = shown(again.get());
        assertTrue(loaded.isSame(expanded));
        assertEquals(expanded.items, loaded.items);
        // The screen writes the loaded list back once its preference modes are applied.
        nextManagerIntent("SAVE");

        // The Refresh menu item of an expandable list expands again; the server is gone now.
        assertFalse(refreshing(again.get()));
        assertTrue(shadowOf(again.get()).clickMenuItem(R.id.refresh));
        assertTrue(refreshing(again.get()));
        // EXPAND has no server to reach now, so it ends with an ERROR_EXPANDING broadcast and the
        // indicator is turned off again.
        run(nextManagerIntent("EXPAND"));
        assertEquals("ERROR ERROR_EXPANDING", events.get(events.size() - 1));
        assertFalse(refreshing(again.get()));
    }

    @Test
    public void refreshKeepsTheServicesCurrentTrack() {
        useTracks("changing.m3u");
        ActivityController<ExpandableScreen> screen = Robolectric.buildActivity(ExpandableScreen.class).setup();
        run(nextManagerIntent("LOAD"));
        run(nextManagerIntent("EXPAND"));
        // Row 1 is Far Song. runServices lets the host run the services the screen started, after
        // which host.audio is playing Far Song.
        screen.get().onItemClick(1);
        host.runServices();
        assertEquals("Far Song", host.audio.getCurrentItem().title);

        // An unchanged list keeps the playing track where it is.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        run(nextManagerIntent("EXPAND"));
        // The refreshed list is unchanged, so the current index stays at 1.
        assertEquals(1, shown(screen.get()).getCurrentIndex());

        // The list changed on the server: the playing track moved down one place.
        changed = true;
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        run(nextManagerIntent("EXPAND"));
        Playlist refreshed = shown(screen.get());
        assertEquals(Arrays.asList("Morning Tone", "Near Song", "Far Song"), titles(refreshed));
        // The current index follows Far Song from 1 to 2 rather than staying at position 1.
        assertEquals(2, refreshed.getCurrentIndex());
        // The playing service is handed the refreshed list as well.
        assertEquals(refreshed, host.audio.getPlaylist());
    }

    @Test
    public void restartReloadsOrExpandsPerTheStoredStatus() {
        // The shipped list: its bundled playlist file is expanded and saved at the first start.
        ActivityController<Audio547313> screen = Robolectric.buildActivity(Audio547313.class).setup();
        host.runServices();
        // Once the host runs its services, the shipped list has been expanded and saved, so the
        // status is SAVED.
        assertEquals(PlaylistStatus.SAVED, status());
        screen.pause().stop();
        host.runServices();
        screen.restart();
        // Restarting after a SAVED status sends LOAD with a maximum age of 86,400,000 ms, which is
        // 24 × 3600 × 1000, or one day.
        assertEquals(86400000L, nextManagerIntent("LOAD").getLongExtra(PX + "MAX_AGE_MILLISECS", 0));

        // Sends EXPAND straight to the host with the four array ids. Nothing saves afterwards, so
        // the stored status stays EXPANDED.
        host.run(new Intent(PM + "action.EXPAND", null, app, Audio547313_PlaylistManager.class)
                .putExtra(PX + "FILES_RES_ID", R.array.Audio547313_track_files)
                .putExtra(PX + "TITLES_RES_ID", R.array.Audio547313_track_titles)
                .putExtra(PX + "DESCRIPTIONS_RES_ID", R.array.Audio547313_track_descriptions)
                .putExtra(PX + "TRACK_TYPES_RES_ID", R.array.Audio547313_track_types));
        assertEquals(PlaylistStatus.EXPANDED, status());
        screen.start().resume().pause().stop();
        // Clears the intents started during this stop cycle, so the restart's intent is the first
        // one nextManagerIntent finds.
        shadowOf(app).clearStartedServices();
        screen.restart();
        // With EXPANDED stored, the restart sends EXPAND instead of LOAD.
        nextManagerIntent("EXPAND");
    }

    @Test
    public void oldFileIsStaleAndTheScreenExpands() throws Exception {
        // Makes a one-track list the manager's current playlist, so that the SAVE below writes a
        // valid file.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio547313/playlist_989615_805983_547313";
        builder.setTracks(new String[] {"track1.wav"}, new String[] {"Morning Tone"}, new String[] {""}, new String[] {"asset"});
        Audio547313_PlaylistManager.setCurrentPlaylist(builder.build());
        run(new Intent(PM + "action.SAVE").putExtra(PX + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, status());

        // Make the file 25 hours old, past the screen's one-day limit.
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 × 3600 × 1000 = 90,000,000 ms, which is beyond the 86,400,000 ms limit. Moving the
        // "written" field back is what ages the file.
        json.put("written", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        events.clear();
        Robolectric.buildActivity(ExpandableScreen.class).setup();
        run(nextManagerIntent("LOAD"));
        // LOAD reports the file as STALE in both the stored status and the broadcast. The screen
        // then answers with EXPAND.
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), events);
        nextManagerIntent("EXPAND");
    }

    @Test
    public void cancelEndsRunningExpandAndLoad() throws Exception {
        useTracks("slow.m3u");
        Audio547313_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        Intent expand = new Intent(PM + "action.EXPAND")
                .putExtra(PX + "FILES_RES_ID", R.array.Audio547313_track_files)
                .putExtra(PX + "TITLES_RES_ID", R.array.Audio547313_track_titles)
                .putExtra(PX + "DESCRIPTIONS_RES_ID", R.array.Audio547313_track_descriptions)
                .putExtra(PX + "TRACK_TYPES_RES_ID", R.array.Audio547313_track_types);
        Intent cancel = new Intent(PM + "action.CANCEL");
        // The EXPAND begins fetching slow.m3u. Waiting on slowAsked ensures the request is in
        // flight before CANCEL arrives as start id 2.
        ServiceController<Manager> manager = Robolectric.buildService(Manager.class, expand).create().startCommand(0, 1);
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        manager.withIntent(cancel).startCommand(0, 2);
        slowRelease.countDown();
        idle(manager);
        // Only the cancellation is broadcast: there is no EXPANDED or SAVED broadcast, even though
        // the download then completed.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);

        Audio547313_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        // Saves a file so that LOAD has something to read.
        run(new Intent(PM + "action.SAVE").putExtra(PX + "FILENAME", FILE));
        manager = Robolectric.buildService(Manager.class, new Intent(PM + "action.LOAD").putExtra(PX + "FILENAME", FILE)).create();
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        // With the worker looper paused, LOAD is only queued, so CANCEL is delivered before LOAD's
        // work begins. After unPause the load ends as CANCELLED_LOADING.
        shadowOf(worker).pause();
        manager.startCommand(0, 1).withIntent(cancel).startCommand(0, 2);
        shadowOf(worker).unPause();
        idle(manager);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expanderReadsPlsAndFailsOnUnreadableFile() {
        // Builds the Expander with an id and a folder, and gives expand the four parallel track
        // arrays.
        Playlist.Expander expander = new Playlist.Expander("id", "Audio547313/x");
        Playlist playlist = expander.expand(new String[] {base + "/more.pls"}, new String[] {"More"},
                new String[] {"d"}, new String[] {"playlist"}).toPlaylist();
        // The pls entries come back in their number order. The Length of -1 marks Radio as
        // LIVE_STREAM, and the id passed to the Expander becomes the playlist's id.
        assertEquals(Arrays.asList("Far Song", "Radio"), titles(playlist));
        assertEquals(AudioItem.Type.URL, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, playlist.getItem(1).type);
        assertEquals("id", playlist.id);

        // A playlist URL that answers 404 and a relative file that cannot be found both make
        // toPlaylist return null.
        assertNull(new Playlist.Expander("id", "Audio547313/x").expand(new String[] {base + "/gone.m3u"},
                new String[] {""}, new String[] {""}, new String[] {"playlist"}).toPlaylist());
        assertNull(new Playlist.Expander("id", "Audio547313/x").expand(new String[] {"absent.m3u"},
                new String[] {""}, new String[] {""}, new String[] {"playlist"}).toPlaylist());
    }

    /**
     * Builds a three-track list a, b, c with the given modes. Titles, descriptions and types are
     * passed as null.
     */
    private static Playlist three(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "Audio547313/p";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
    }

    @Test
    public void cursorFollowsRepeatAndShuffleModes() {
        Playlist p = three(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // On a new sequential list, the first MANUAL next lands on index 0, and previous from 0
        // wraps round to 2.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // With repeat OFF, AUTOMATIC at the last track returns false and stays put, while MANUAL
        // still wraps to 0.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK makes AUTOMATIC stay on 0. ALL_TRACKS makes it wrap from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        Playlist s = three(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The order [2, 0, 1] walks 2 → 0 → 1 and then stops, since repeat is OFF. previous from
        // 2, the first entry in the order, wraps to 1, the last.
        s.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        s.setCurrentIndex(2);
        assertTrue(s.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, s.getCurrentIndex());
        assertTrue(s.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, s.getCurrentIndex());
        assertFalse(s.next(Playlist.AdvanceMode.AUTOMATIC));
        s.setCurrentIndex(2);
        assertTrue(s.previous());
        assertEquals(1, s.getCurrentIndex());
        s.shuffle();
        // After shuffle, the order still holds each of the indices 0, 1 and 2.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new TreeSet<>(s.shuffleOrder)));
    }

    @Test
    public void fileHandlerRoundTripAndBadFiles() throws Exception {
        // A shuffled order, an artist and a current index of 1 are set so that the round trip
        // checks these fields as well.
        Playlist p = three(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        p.getItem(1).artist = "Someone";
        p.shuffle();
        p.setCurrentIndex(1);
        // Brackets the write, so lastUpdated must fall between this time and the time of the
        // check.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.FileHandler(p).write(out);
        }
        Playlist.FileHandler reader = new Playlist.FileHandler();
        reader.read(app, FILE);
        assertEquals(Playlist.FileHandler.State.FINISHED, reader.state);
        assertTrue(reader.lastUpdated >= before && reader.lastUpdated <= System.currentTimeMillis());
        Playlist back = new Playlist(reader, app);
        assertTrue(back.isSame(p));
        assertEquals(p.items, back.items);
        assertEquals(p.shuffleOrder, back.shuffleOrder);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(p.folder, back.folder);

        // A file that is not valid JSON leaves the reader in the FAILED state. A missing file
        // throws FileNotFoundException instead.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.FileHandler bad = new Playlist.FileHandler();
        bad.read(app, FILE);
        assertEquals(Playlist.FileHandler.State.FAILED, bad.state);

        try {
            new Playlist.FileHandler().read(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
