/*
 * Opens the Track info dialog for one playlist row at a time and checks which title and sections
 * it shows for bundled assets, URLs and live streams. Tags come from Robolectric's metadata
 * retriever shadow, keyed by the asset's offset or by the URL. A local HTTP server answers /7.html
 * from statusPage and can hold each request until the release latch opens. Each test adds its item
 * to the screen's private playlist and selects it as the context menu would. It then polls and
 * idles the main looper until showingTrackInfo is true, and reads the info dialog, id 2, once the
 * progress dialog, id 3, is gone.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The context menu's Track info, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The separator the screen puts between title and song and between status lines; the
     * platform's value keeps the expected strings equal on any host.
     */
    private static final String LINE = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Body of the status page, read on server threads, hence volatile; null makes the page answer
     * 404 with no body.
     */
    private volatile String statusPage;
    /**
     * When true, each status request waits on release for up to 10 seconds before answering, so a
     * fetch can be caught while in flight.
     */
    private volatile boolean holdStatusPage;
    /**
     * Number of status page requests seen, used to wait until a fetch has reached the server and
     * to show that no retry happened.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * A single count, so once opened by a test or by tearDown it stays open and no later request
     * waits.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Kept so recreate can rebuild the same screen; activity is switched to each new instance.
     */
    private ActivityController<Audio547313> controller;
    private Audio547313 activity;

    @Before
    public void setUp() throws Exception {
        // The host's part: a bundled file's descriptor is known by its offset in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the system pick a free loopback port, which base reads back for every URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Stream items point at /stream or /live, yet their requests are counted here, so the
        // status page is fetched at /7.html on the stream's host.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                if (holdStatusPage) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            String page = statusPage;
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 makes HttpServer send no body, used both for the 404 and for an empty
            // page.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Held requests must not keep later ones waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Host host = new Host();
        controller = Robolectric.buildActivity(Audio547313.class).setup();
        host.runServices();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform so its asset@ keys do not carry into other test classes.
        DataSource.reset();
        // Frees any request still held, so its handler thread is not left blocked for up to 10
        // seconds.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // Tags must be keyed exactly as the transform in setUp names the descriptor, offset
        // included, or the retriever finds nothing.
        String key = assetKey("track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Robolectric");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        View view = openTrackInfo(0);

        assertEquals("First Light", text(view, R.id.title_text));
        assertSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, "The Testers");
        assertSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, "Robolectric");
        assertSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, "2024");
        // No description tag exists, so the section shows the playlist item's own description.
        assertSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                playlist().getItem(0).description);
        // The status section shows for live streams only.
        assertHidden(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void untaggedTrackWithoutTitleShowsNoTitleAndHidesEmptySections() throws Exception {
        // An empty title and description count as absent: the title falls back to a fixed string,
        // and the description hides like the empty tag sections.
        int index = addItem(new AudioItem("track2.wav", "", "", AudioItem.Type.ASSET));

        View view = openTrackInfo(index);

        assertEquals(activity.getString(R.string.track_has_no_title), text(view, R.id.title_text));
        assertHidden(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        assertHidden(view, R.id.album_heading, R.id.album_line, R.id.album_text);
        assertHidden(view, R.id.year_heading, R.id.year_line, R.id.year_text);
        assertHidden(view, R.id.description_heading, R.id.description_line, R.id.description_text);
    }

    @Test
    public void urlTrackShowsItsTags() throws Exception {
        String url = base() + "/song.mp3";
        // URL tracks are looked up by the URL string itself rather than by a descriptor.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        int index = addItem(new AudioItem(url, "Remote Song", "From the web", AudioItem.Type.URL));

        View view = openTrackInfo(index);

        // Without a title tag the item's title is shown.
        assertEquals("Remote Song", text(view, R.id.title_text));
        assertSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, "Remote Band");
        assertSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, "1999");
        assertHidden(view, R.id.album_heading, R.id.album_line, R.id.album_text);
        assertSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                "From the web");
    }

    @Test
    public void bundledFileThatCannotBeOpenedShowsItemsOwnInfo() throws Exception {
        // The asset cannot be opened, so no tags are read and only the item's title and
        // description appear.
        int index = addItem(new AudioItem("missing.wav", "Lost Track", "Not bundled", AudioItem.Type.ASSET));

        View view = openTrackInfo(index);

        assertEquals("Lost Track", text(view, R.id.title_text));
        assertSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                "Not bundled");
        assertHidden(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // Fields in order: 12 current listeners, 1 online, 30 peak, 100 max, 9 paired with 12 in
        // the current-listeners line, 128 bitrate; everything after the sixth comma is the song,
        // so the comma in Part 2 stays in it.
        statusPage = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
        int index = addItem(new AudioItem(base() + "/stream", "Radio Test", "A station", AudioItem.Type.LIVE_STREAM));

        View view = openTrackInfo(index);

        assertEquals(1, statusRequests.get());
        // The item's title, two separators, then the song from the page.
        assertEquals("Radio Test" + LINE + LINE + "Artist - Song, Part 2", text(view, R.id.title_text));
        String status = activity.getString(R.string.metadata_status_online) + LINE
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + LINE
                + activity.getString(R.string.metadata_peak_listeners, 30) + LINE
                + activity.getString(R.string.metadata_max_listeners, 100) + LINE
                + activity.getString(R.string.metadata_bitrate, 128);
        assertSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, status);
        assertSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, "A station");
    }

    @Test
    public void offlineStreamSaysSo() throws Exception {
        // A 0 in the second field gives offline, and the empty song leaves the title alone with no
        // separators.
        statusPage = "<html><body>0,0,4,50,0,64,</body></html>";
        int index = addItem(new AudioItem(base() + "/live", "Quiet Radio", "", AudioItem.Type.LIVE_STREAM));

        View view = openTrackInfo(index);

        assertEquals("Quiet Radio", text(view, R.id.title_text));
        assertTrue(text(view, R.id.shoutcast_text).startsWith(
                activity.getString(R.string.metadata_status_offline) + LINE));
    }

    @Test
    public void streamWhosePageFailsShowsItemsOwnInfo() throws Exception {
        statusPage = null;
        int index = addItem(new AudioItem(base() + "/stream", "Radio Test", "A station", AudioItem.Type.LIVE_STREAM));

        View view = openTrackInfo(index);

        // Exactly one request: a failed page is not fetched again, and the dialog still opens with
        // the item's info.
        assertEquals(1, statusRequests.get());
        assertEquals("Radio Test", text(view, R.id.title_text));
        assertSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, "A station");
        assertHidden(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void unreadableStatusPageShowsItemsOwnInfo() throws Exception {
        // A page without comma-separated fields cannot be read and is handled like a failed fetch.
        statusPage = "<html><body>not a status page</body></html>";
        int index = addItem(new AudioItem(base() + "/stream", "Radio Test", "", AudioItem.Type.LIVE_STREAM));

        View view = openTrackInfo(index);

        assertEquals("Radio Test", text(view, R.id.title_text));
        assertHidden(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        statusPage = "<html><body>1,1,1,1,1,1,Song</body></html>";
        // Holding the answer keeps the fetch running while the progress dialog is cancelled.
        holdStatusPage = true;
        int index = addItem(new AudioItem(base() + "/stream", "Radio Test", "", AudioItem.Type.LIVE_STREAM));
        selectTrackInfo(index);
        TrackInfoTask task = activity.infoTask;
        assertTrue(task instanceof ShoutcastInfoTask);
        // Seeing the request proves the fetch has reached the server before the cancel.
        waitFor(() -> statusRequests.get() == 1);

        // Dialog 3 is the progress dialog; cancelling it must stop the task.
        shadowOf(activity).getDialogById(3).cancel();
        idle();
        // The held answer is let go only after the cancel, the sleep gives the worker time to read
        // it, and the idle would deliver any late result, which must not open the info dialog.
        release.countDown();
        Thread.sleep(300);
        idle();

        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertFalse(activity.showingTrackInfo);
        // Dialog 2 was never created, so the late result was dropped.
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void rotationBringsTheDialogBackAtItsScrollPosition() throws Exception {
        StringBuilder notes = new StringBuilder();
        // Two hundred lines make the notes tall enough for the scroll view to reach 300 px.
        for (int i = 0; i < 200; i++) {
            notes.append("Line ").append(i).append('\n');
        }
        int index = addItem(new AudioItem("track1.wav", "Long Notes", notes.toString(), AudioItem.Type.ASSET));
        View view = openTrackInfo(index);
        view.scrollTo(0, 300);
        assertEquals(300, view.getScrollY());

        recreate();

        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        View restored = dialog.findViewById(R.id.scrollview);
        assertEquals("Long Notes", text(restored, R.id.title_text));
        assertEquals(300, restored.getScrollY());
    }

    @Test
    public void rotationDuringAFetchStartsItAgain() throws Exception {
        statusPage = "<html><body>5,1,6,7,3,96,Night Song</body></html>";
        holdStatusPage = true;
        int index = addItem(new AudioItem(base() + "/stream", "Radio Test", "", AudioItem.Type.LIVE_STREAM));
        selectTrackInfo(index);
        waitFor(() -> statusRequests.get() == 1);

        recreate();
        // The new screen starts the fetch again, shown by a second request while the first is
        // still held.
        waitFor(() -> statusRequests.get() == 2);
        // Opening the latch frees both held requests.
        release.countDown();
        waitFor(() -> activity.showingTrackInfo);

        View view = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("Radio Test" + LINE + LINE + "Night Song", text(view, R.id.title_text));
    }

    // Helpers

    private String base() {
        // Loopback address with the port the server was given.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String assetKey(String file) throws Exception {
        // Bundled tracks sit in the Audio547313 assets folder; the descriptor's start offset is
        // what the transform in setUp turns into the retriever's key.
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd("Audio547313/" + file)) {
            return "asset@" + descriptor.getStartOffset();
        }
    }

    // The shipped tracks are all bundled, so streams and URLs join the screen's list here.
    private Playlist playlist() throws Exception {
        // playlist is a private field of the screen, so it is read by reflection.
        Field field = Audio547313.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    private int addItem(AudioItem item) throws Exception {
        Playlist playlist = playlist();
        // Appends straight to the item list; the returned last index is what selectTrackInfo later
        // uses as the menu item's id.
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    /**
     * A rotation. Robolectric keeps shown dialogs apart from the activity's managed ones, so the
     * dialogs that were showing are shown again here, as Android's restoreManagedDialogs does.
     */
    private void recreate() {
        // Indexed by dialog id, so only slots 2 and 3 are used.
        boolean[] showing = new boolean[4];
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            showing[id] = dialog != null && dialog.isShowing();
        }
        // recreate gives a new activity instance, so the field is replaced before dialogs are
        // shown on it.
        activity = controller.recreate().get();
        for (int id = 2; id <= 3; id++) {
            if (showing[id]) {
                activity.showDialog(id);
            }
        }
        // Runs the re-shown dialogs' work and anything the new screen posted.
        idle();
    }

    private void selectTrackInfo(int index) {
        // The item id is the row index and group 6 selects Track info, matching the ids a row's
        // context menu gives its items.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // True means the screen handled the item.
        assertTrue(activity.onContextItemSelected(item));
        idle();
    }

    private View openTrackInfo(int index) throws Exception {
        selectTrackInfo(index);
        waitFor(() -> activity.showingTrackInfo);
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        Dialog progress = shadowOf(activity).getDialogById(3);
        // The progress dialog may be absent or hidden, but it must not still be showing.
        assertFalse(progress != null && progress.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds, the same as the server's longest hold.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives worker and server threads time, and each idle then runs what they
            // posted to the main looper, which would otherwise wait unrun.
            Thread.sleep(10);
            idle();
        }
        // One last idle runs work queued after the condition first held.
        idle();
    }

    private static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A section is a heading, a dividing line and its text, and all three must show together.
     */
    private static void assertSection(View root, int heading, int line, int textId, String expected) {
        assertEquals(View.VISIBLE, root.findViewById(heading).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(line).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(textId).getVisibility());
        assertEquals(expected, text(root, textId));
    }

    /**
     * Hidden means GONE, so an INVISIBLE section would fail here.
     */
    private static void assertHidden(View root, int heading, int line, int textId) {
        assertEquals(View.GONE, root.findViewById(heading).getVisibility());
        assertEquals(View.GONE, root.findViewById(line).getVisibility());
        assertEquals(View.GONE, root.findViewById(textId).getVisibility());
    }
}
