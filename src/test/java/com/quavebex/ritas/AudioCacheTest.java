/*
 * Drives the audio cache end to end through the intents its service takes. A local HTTP server on
 * a free port answers with one of four things: a fixed 150000-byte body, a 404, an HTML page, or a
 * body that stalls after its first 1000 bytes. setUp registers listeners on a fresh local
 * broadcast bus that record cache broadcasts, status names and the download notification's
 * progress. send and runStarted stand in for the host: they create each cache or downloader
 * service once and reuse it, and only keep intents for other services. waitFor pumps the main
 * looper and started intents until a condition holds, so each test sends an intent and then waits
 * on a recorded broadcast.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The audio cache through AudioCacheService's intents; HTTP from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix for the cache's actions and broadcasts; listen and broadcast add "broadcast." and the
     * short name to it.
     */
    private static final String A = "com.quavebex.ritas.AudioCache.";
    /**
     * Prefix for every extra key the cache and downloader services read or write in these tests.
     */
    private static final String X = "com.quavebex.ritas.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Body served for audio paths; it is filled with a pattern in setUp, so a byte-for-byte
     * compare catches truncated or shifted downloads.
     */
    private final byte[] audio = new byte[150000];
    /**
     * Holds the /slow handler after its first 1000 bytes until a test or tearDown counts it down,
     * or 10 seconds pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * One controller per service class, so a second intent for the same class reaches the instance
     * already running instead of a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents for services outside the cache, such as the player's PLAY sent on autoplay,
     * kept for assertions.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Each entry is {progress, max}, read from the download notification each time a downloader
     * progress broadcast arrives.
     */
    private final List<int[]> notifiedProgress = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Counts requests of any path, so 0 proves no download was attempted and 1 that a cached track
     * was not fetched again.
     */
    private int hits;
    /**
     * Grows across all services and intents, so every startCommand gets a start id not used
     * before.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Casting i * 31 to a byte gives a pattern that repeats every 256 bytes; for example index
        // 1 holds 31 and index 9 holds 279 wrapped to 23.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; base reads the chosen port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits++;
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body, so the client gets only the 404 status.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of 0 selects chunked encoding, so the HTML answer carries no declared
                // length.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<html>Not audio</html>".getBytes("UTF-8"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared full length lets the downloader know the total, which the first
                // test expects as the final progress maximum.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream body = exchange.getResponseBody();
                // The first 1000 bytes are flushed before any stall, so the client already sees
                // the download under way while /slow waits.
                body.write(audio, 0, 1000);
                body.flush();
                if (path.startsWith("/slow")) {
                    try {
                        // An interrupt while waiting ends the handler without writing the rest or
                        // closing the exchange.
                        slowRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                body.write(audio, 1000, audio.length - 1000);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // A new bus, so that no service left by another test class hears this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Bare names get the cache's broadcast prefix in listen.
        listen(broadcasts::add, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED");
        listen(intent -> statuses.add(intent.getStringExtra(X + "STATUS")), "STATUS_CHANGE");
        // Registered after the cache service's own receiver, so it sees the notification that
        // the service has just updated.
        send(new Intent(A + "action.START", null, app, AudioCacheService.class));
        listen(intent -> {
            Notification notification = shadowOf((NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            notifiedProgress.add(new int[] {notification.extras.getInt(Notification.EXTRA_PROGRESS),
                    notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
        }, "com.quavebex.ritas.FileDownloader.broadcast.PROGRESS");
    }

    private void listen(Consumer<Intent> consumer, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // A name containing a dot is taken as a full action, so another component's broadcast
            // can be heard; a bare name such as DOWNLOADED becomes
            // com.quavebex.ritas.AudioCache.broadcast.DOWNLOADED.
            filter.addAction(action.contains(".") ? action : A + "broadcast." + action);
        }
        // Intents carrying CATEGORY_DEFAULT still match, since every category an intent carries
        // must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Any /slow handler still waiting is released first, before the services are destroyed and
        // the server stops.
        slowRelease.countDown();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop(0);
        // The setting is changed through a static call, so turning it back on keeps later tests
        // from starting with caching disabled.
        CacheSettings.setEnabled(true);
    }

    private AudioCacheService cache() {
        // Valid only after setUp's START has created the cache service, and only while no test has
        // removed it from running.
        return (AudioCacheService) running.get(AudioCacheService.class).get();
    }

    /** Starts the intent as a caller does and lets the host run what was started. */
    private void send(Intent intent) {
        app.startService(intent);
        runStarted();
    }

    /** The host's part: a started intent goes to its running service, or a new one; the player's are kept. */
    private void runStarted() {
        Intent intent;
        // Intents that a service starts while handling one are picked up too, since the queue is
        // read again until it is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component, such as one addressed only by action, is kept as
            // another service's start.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            // The prefix match takes in AudioCacheService and AudioCacheUpdater; FileDownloader is
            // matched by its simple name.
            if (!name.startsWith("com.quavebex.ritas.AudioCache") && !name.endsWith(".FileDownloader")) {
                otherStarts.add(intent);
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    // The service is built and created once per class; later intents for that
                    // class go only to startCommand.
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                // Every intent, the first included, is delivered through startCommand with a fresh
                // start id.
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main thread and the hosted services go on until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time bound the wait, since downloads run on other threads and the
        // HTTP server's thread.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling delivers posted broadcasts and callbacks; runStarted then runs any intents
            // the services started meanwhile, such as a downloader.
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            // The short sleep gives worker and server threads time between passes.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    private Intent broadcast(String action) {
        // Only the first match is returned, so tests that expect a second broadcast of an action
        // clear the list first.
        return broadcasts.stream().filter(i -> (A + "broadcast." + action).equals(i.getAction())).findFirst()
                .orElse(null);
    }

    private Intent download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(A + "action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", url);
        // AUTOPLAY is true exactly when a pending intent is given.
        intent.putExtra(X + "AUTOPLAY", autoplay != null);
        intent.putExtra(X + "AUTOPLAY_INTENT", autoplay);
        return intent;
    }

    private PendingIntent playIntent() {
        Intent play = new Intent("com.quavebex.ritas.audio.action.PLAY");
        play.setClassName(app, "com.quavebex.ritas.AudioService");
        play.putExtra(X + "TRACK_INDEX", 2);
        // Request code 1 with FLAG_IMMUTABLE; when the cache sends it, the PLAY intent ends up in
        // otherStarts, since AudioService is not hosted here.
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    private String downloadTrack(String url) throws InterruptedException {
        send(download(url, null));
        waitFor("download", () -> broadcast("DOWNLOADED") != null);
        // The path is read back from the service's map rather than from the broadcast.
        return cache().getCachePath(url);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolderAndPlaysIt() throws Exception {
        String url = base + "/episodes/track.mp3?session=1";
        send(download(url, playIntent()));
        waitFor("DOWNLOADED", () -> broadcast("DOWNLOADED") != null);

        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
        // The file lies directly in the cache map's directory, and its name ends with the URL's
        // file name even though the URL carries a query.
        assertEquals(new File(cache().cacheMap.getDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith("track.mp3"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isDownloaded(url));
        assertEquals(file.getPath(), cache().getCachePath(url));
        // Exactly these three statuses in this order, with nothing before QUEUED or after
        // DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        // The last progress recorded is 150000 of 150000, so the notification reached the full
        // length.
        int[] last = notifiedProgress.get(notifiedProgress.size() - 1);
        assertArrayEquals(new int[] {audio.length, audio.length}, last);

        // The autoplay intent was sent exactly once, with the track index it was built with.
        assertEquals(1, otherStarts.size());
        assertEquals("com.quavebex.ritas.audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(2, otherStarts.get(0).getIntExtra(X + "TRACK_INDEX", -1));
    }

    @Test
    public void aSecondDownloadIsAlreadyInCacheAndDeleteRemovesTheFile() throws Exception {
        String url = base + "/track.mp3";
        File file = new File(downloadTrack(url));
        assertTrue(file.exists());

        send(download(url, null));
        // Only the looper is idled: a track already in the cache needs no download, and hits
        // staying at 1 shows the server was not asked again.
        shadowOf(Looper.getMainLooper()).idle();
        Intent already = broadcast("ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(file.getPath(), already.getStringExtra(X + "TO_PATH"));
        assertEquals(1, hits);
        // A cache hit puts no notification in the foreground.
        assertNull(shadowOf(cache()).getLastForegroundNotification());

        Intent delete = new Intent(A + "action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(X + "FROM_URI", url);
        send(delete);
        waitFor("DELETED", () -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(cache().isDownloaded(url));
        // After a delete the item stays known to the service, with status READY.
        assertEquals(CacheItem.CacheStatus.READY, cache().getCacheItem(url).status);

        // A delete that reports back once the service is gone is still recorded in its map.
        broadcasts.clear();
        downloadTrack(url);
        // The service is taken out of running so tearDown does not destroy it again; it is then
        // destroyed before its DELETED broadcast is delivered, and the map it held must still lose
        // the entry.
        AudioCacheService gone = cache();
        AudioCacheMap map = gone.cacheMap;
        running.remove(AudioCacheService.class);
        gone.deleteCachedFile(url);
        gone.onDestroy();
        waitFor("DELETED", () -> broadcast("DELETED") != null);
        assertFalse(map.isDownloaded(url));
    }

    @Test
    public void anHtmlAnswerOrA404EndsInError() throws Exception {
        // Both the HTML body and the 404 must end with an ERROR broadcast naming a file, an ERROR
        // status and no leftover .part file.
        for (String url : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            // Cleared on each pass because broadcast returns the first match, which would
            // otherwise be the previous URL's.
            broadcasts.clear();
            send(download(url, null));
            waitFor("ERROR", () -> broadcast("ERROR") != null);
            assertTrue(broadcast("ERROR").getStringExtra(X + "FILE").length() > 0);
            assertNull(broadcast("DOWNLOADED"));
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(url).status);
            assertFalse(new File(cache().getCachePath(url) + ".part").exists());
        }
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        send(download(url, null));
        // Waiting for DOWNLOADING makes the cancel arrive while the /slow handler is stalled.
        waitFor("DOWNLOADING", () -> statuses.contains("DOWNLOADING"));
        AudioCacheService cache = cache();

        // As the screen's Stop caching sends it.
        Intent cancel = new Intent("com.quavebex.ritas.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(X + "FROM_URI", url);
        cancel.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
        // The cancel names the cache's current file, read from the service, as the screen's cancel
        // does.
        cancel.putExtra(X + "AUDIO_CACHE_FILENAME", cache.currentFilename);
        send(cancel);
        // The stall is released only after the cancel has been handled, so the download is still
        // running when the cancel arrives.
        slowRelease.countDown();
        waitFor("CANCELLED", () -> statuses.contains("CANCELLED"));

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachePath(url) + ".part").exists());
    }

    @Test
    public void cachingTurnedOffStartsNoDownload() throws Exception {
        CacheSettings.setEnabled(false);
        String url = base + "/track.mp3";
        send(download(url, null));
        // A condition true at once still runs one pass of looper and started intents, letting any
        // downloader start if one was asked for.
        waitFor("idle", () -> true);
        // No downloader was created and no request reached the server.
        assertFalse(running.containsKey(FileDownloader.class));
        assertEquals(0, hits);
        assertFalse(cache().isInCache(url));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void aSavedMapIsLoadedBackInANewService() throws Exception {
        String url = base + "/track.mp3";
        String path = downloadTrack(url);

        Intent save = new Intent(A + "action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(X + "FILENAME", "h3_saved.dat");
        send(save);
        waitFor("SAVED", () -> broadcast("SAVED") != null);
        assertEquals("h3_saved.dat", broadcast("SAVED").getStringExtra(X + "FILENAME"));
        // The saved map lands in the app's private files directory under the given name.
        assertTrue(app.getFileStreamPath("h3_saved.dat").exists());

        // A new process: the service and the registry of maps start empty.
        running.remove(AudioCacheService.class).destroy();
        // Putting null clears the static registry entry, as a new process would have it.
        AudioCacheService.putCacheMap("h3_saved.dat", null);
        Intent load = new Intent(A + "action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(X + "FILENAME", "h3_saved.dat");
        send(load);
        waitFor("map loaded", () -> AudioCacheService.getCacheMap("h3_saved.dat") != null);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("h3_saved.dat");
        assertTrue(loaded.isDownloaded(url));
        assertEquals(path, loaded.getFilePath(url));

        AudioCacheService cache = cache();
        // The new service's current map is not the loaded one, so the URL is unknown until
        // setCurrentFile switches to it.
        assertFalse(cache.isInCache(url));
        cache.setCurrentFile("h3_saved.dat", false);
        assertTrue(cache.isDownloaded(url));
        assertEquals(path, cache.getCachePath(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService cache = cache();
        cache.setCurrentFile("h3_first.dat", false);
        String url = base + "/track.mp3";
        // The download starts while h3_first.dat is the current file.
        app.startService(download(url, playIntent()));
        // The same step as the screen's switch to another file: save, unload, load.
        runStarted();
        // The switch happens while the download is under way, so its result must go to the saved
        // first file and not to the now current second one.
        cache.saveFile("h3_first.dat");
        cache.unloadCache("h3_first.dat");
        cache.setCurrentFile("h3_second.dat", false);

        waitFor("DOWNLOADED", () -> broadcast("DOWNLOADED") != null);
        // The updater service was started to record the result in the file that is no longer
        // current.
        assertTrue(running.containsKey(AudioCacheUpdater.class));
        String path = broadcast("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals("com.quavebex.ritas.audio.action.PLAY", otherStarts.get(0).getAction());

        assertFalse(cache.isInCache(url));
        // The first file holds the finished download both on disk and in the static registry.
        AudioCacheMap first = AudioCacheMap.read(app, "h3_first.dat");
        assertTrue(first.isDownloaded(url));
        assertEquals(path, first.getFilePath(url));
        assertTrue(AudioCacheService.getCacheMap("h3_first.dat").isDownloaded(url));
    }

    @Test
    public void theScreenMergesItsOldCacheFileOnceAndItsRefreshClearsAMissingFile() throws Exception {
        // setUp's cache service is removed; Host builds the instances that the screen binds to.
        running.remove(AudioCacheService.class).destroy();
        // External storage is marked mounted before the map's directory is read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap old = new AudioCacheMap(null);
        String dir = old.getDirectory();
        File kept = new File(dir, "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), audio);
        // Two downloaded entries: track1 points at a file that was never written, track2 at one
        // written just above.
        for (String[] entry : new String[][] {{"track1.wav", dir + "/gone.wav"}, {"track2.wav", kept.getPath()}}) {
            old.setPath(entry[0], entry[1]);
            old.setCached(entry[0], true);
            old.setStatus(entry[0], CacheItem.CacheStatus.DOWNLOADED);
        }
        old.write(app, "Audio547313_cache.dat");

        Host host = new Host();
        // The screen is set up only after the old file has been written under the name it merges
        // from.
        ActivityController<Audio547313> screen = Robolectric.buildActivity(Audio547313.class).setup();
        host.runServices();
        AudioCacheService cache = host.cache;
        // After the merge the service's current file is audio_cache.dat, not the old name.
        assertEquals("audio_cache.dat", cache.currentFilename);
        // The old file is marked as not found at once, while its deletion is awaited.
        assertTrue(AudioCacheService.isNotFound(app, "Audio547313_cache.dat"));
        waitFor("old file deleted", () -> !app.getFileStreamPath("Audio547313_cache.dat").exists());
        // Right after the merge the entry for the missing file still counts as downloaded; only
        // the refresh checks the files.
        assertTrue(cache.isDownloaded("track1.wav"));

        // The next start refreshes the merged entries against the files and redraws the list.
        boolean[] redrawn = new boolean[1];
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0] = true;
                    }
                });
        // A full stop and restart of the screen stands for its next start.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent started by the restart is checked before it is run, and none asks to merge
        // and delete again.
        for (Intent started; (started = shadowOf(app).peekNextStartedService()) != null; host.runServices()) {
            assertFalse(started.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        }
        // onChanged on the list's adapter marks the redraw that follows the refresh.
        waitFor("refresh", () -> redrawn[0]);
        // The refresh clears the entry whose file is missing and keeps the one whose file exists.
        assertFalse(cache.isDownloaded("track1.wav"));
        assertTrue(cache.isDownloaded("track2.wav"));
    }
}
