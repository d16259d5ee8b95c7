/*
 * Plays the screen's bundled list through AudioService under Robolectric, with Host connecting the
 * bound service and running started intents after each user action. setUp tells the MediaPlayer
 * shadow each asset's length, 60000 plus 1000 ms times its number. Each length is keyed by the
 * same data source the player builds from the asset's descriptor, so the shadow's clock drives
 * completion, progress and errors. Helpers click, tap rows, pick menu items or advance time and
 * then run services. Assertions check both the service's state and what the screen shows.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The screen plays its list through AudioService. As the host, the test connects the bound
 * service, runs the intents the screen starts, and tells the MediaPlayer shadow what each bundled
 * track holds (61, 62 and 63 seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private Host host;
    private AudioService service;
    private Audio547313 activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A bundled track reaches the player as the APK's descriptor at the file's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++) {
            // Track 1 lasts 61000 ms, track 2 62000 and track 3 63000, each with no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(track(i), new ShadowMediaPlayer.MediaInfo(60000 + i * 1000, 0));
        }
    }

    private DataSource track(int number) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio547313/track" + number + ".wav")) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private void start(Intent intent) {
        // A new Host for each start, created before the activity so the screen's binds reach its
        // AudioService.
        host = new Host();
        service = host.audio;
        activity = Robolectric.buildActivity(Audio547313.class, intent).setup().get();
        host.runServices();
    }

    private void elapse(long millis) {
        // idleFor moves the looper's clock forward, so scheduled progress updates and the shadow's
        // completion or error events run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.runServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.runServices();
    }

    private void tapRow(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows already bound have a view holder, so the index must be on screen.
        recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Playlist screenList() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String prefs(String key) {
        // The screen keeps its modes in this preferences file, as strings such as SHUFFLE or
        // ONE_TRACK.
        return app.getSharedPreferences("com.quavebex.ritas.AudioActivity", 0).getString(key, null);
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void tapPlaysAndControlsActOnService() throws IOException {
        start(new Intent());
        assertEquals("No track", text(R.id.track_title));

        tapRow(1);
        assertPlaying(1, "Noon Tone");
        assertTrue(screenList().isSame(service.getPlaylist()));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Track 2 lasts 62000 ms, which gives the bar a maximum of 62000 and a total shown as
        // 1:02.
        assertEquals(62000, seekBar.getMax());
        assertEquals("1:02", text(R.id.time_total));
        elapse(2500);
        // After 2500 ms the time shows 0:02, whole seconds only.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);

        // A drag on the seek bar to its middle seeks the track there.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x / 2, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.runServices();
        int middle = service.getCurrentPosition();
        // The middle of 62000 ms is 31000, with 3000 ms of tolerance around it.
        assertTrue("seeked to " + middle, Math.abs(middle - 31000) < 3000);
        assertEquals(TimeFormatter.format(middle), text(R.id.time_current));

        // Paused, play shows again and the current time blinks.
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // The blink is checked over four 500 ms steps, and one hidden frame is enough.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            elapse(500);
            hidden |= activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);

        // Play resumes where the track was paused.
        click(R.id.play);
        assertPlaying(1, "Noon Tone");
        // The position is at least where the drag left it, so play resumed rather than restarting
        // the track.
        assertTrue(service.getCurrentPosition() >= middle);
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertPlaying(2, "Evening Tone");
        // From index 2, two prevs go to 1 and then 0.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0, "Morning Tone");

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));

        // A pause tapped while the track prepares leaves it paused once prepared; play starts it.
        ShadowMediaPlayer.addMediaInfo(track(3), new ShadowMediaPlayer.MediaInfo(63000, 3000));
        tapRow(2);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        // 3500 ms is past the 3000 ms preparation, so the track is prepared by now.
        elapse(3500);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertPlaying(2, "Evening Tone");
    }

    @Test
    public void withoutServicePrevAndNextMoveTheCursor() {
        // Binding the player fails, so the screen has to act on its own playlist.
        shadowOf(app).declareActionUnbindable("com.quavebex.ritas.audio.action.START");
        host = new Host();
        activity = Robolectric.buildActivity(Audio547313.class).setup().get();
        // Until the playlist manager has built the list there is none to move in.
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        host.runServices();
        // The list exists only after runServices let the playlist manager build it.
        Playlist list = screenList();
        assertEquals(-1, list.getCurrentIndex());
        // From -1, two nexts reach 1; two prevs from 1 reach 2, so prev wraps past 0 to the last
        // of three tracks.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, list.getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(2, list.getCurrentIndex());
        // No next or previous intent was ever started for the service.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(host.audio.getNextAction(), started.getAction());
            assertNotEquals(host.audio.getPreviousAction(), started.getAction());
        }
    }

    @Test
    public void modeButtonsAndMenusChangeTheServiceList() {
        start(new Intent());
        tapRow(0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The colour filter in the off state is kept to show that turning shuffle on changes it.
        Object offColour = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Screen and service share the same shuffle order after the change.
        assertEquals(screenList().shuffleOrder, service.getPlaylist().shuffleOrder);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertNotEquals(offColour, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // From OFF, each tap on repeat moves to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs("REPEAT_MODE"));
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
    }

    @Test
    public void finishedTrackIsFollowedPerModes() {
        start(new Intent());
        menu(R.id.repeat_mode_single);
        tapRow(0);
        // 61100 ms passes the end of the 61000 ms track, so repeat-one has started track 0 again.
        elapse(61100);
        assertPlaying(0, "Morning Tone");

        menu(R.id.repeat_mode_all);
        tapRow(2);
        // With repeat all, the end of the last track leads to the first.
        elapse(63100);
        assertPlaying(0, "Morning Tone");

        // In shuffle order the last track is followed by the first.
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // The third shuffled track is tapped, and time passes its length of 61000 + 1000 × index
        // plus 100 ms; index 2, for example, gives 63100.
        tapRow(order.get(2));
        elapse(61100 + 1000 * order.get(2));
        assertEquals(order.get(0).intValue(), service.getPlaylist().getCurrentIndex());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        tapRow(2);
        // With both modes off, the end of the last track stops playback.
        elapse(63100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void autoPlayTrackPlaysOnceServiceConnects() {
        // The AutoPlayTrack extra makes the screen play track 2 once the service is connected.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2, "Evening Tone");
    }

    @Test
    public void downloadAndPlayHasTheManagerLoadTheList() {
        start(new Intent());
        Playlist list = screenList();
        // The list is set in the manager's static slot before a separate manager instance saves it
        // to the named file.
        Audio547313_PlaylistManager.setCurrentPlaylist(list);
        host.run(new Intent("com.quavebex.ritas.Audio547313.PlaylistManager.action.SAVE", null, app,
                Audio547313_PlaylistManager.class)
                .putExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME", "Audio547313_playlist.json"));

        // The download ends after the screen has gone: a new service, holding no list, gets PLAY.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // The load intent is wrapped as a pending intent in PLAY, so the service can fetch the
        // list it lacks.
        Intent load = Audio547313_PlaylistManager.createLoadIntent(app, "Audio547313_playlist.json");
        fresh.onStartCommand(new Intent("com.quavebex.ritas.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.quavebex.ritas.extra.TRACK_INDEX", 1)
                .putExtra("com.quavebex.ritas.extra.PLAYLIST_ID", list.id)
                .putExtra("com.quavebex.ritas.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The fresh service holds no list and stays Stopped until host.runServices runs the
        // started intents.
        assertEquals(AudioService.State.Stopped, fresh.getState());
        host.runServices();
        assertEquals(AudioService.State.Playing, fresh.getState());
        assertTrue(list.isSame(fresh.getPlaylist()));
        assertEquals("Noon Tone", fresh.getNowPlayingText());
    }

    @Test
    public void failingTrackShowsErrorAsTitle() throws IOException {
        // Track 2 fails as soon as the player sets its source.
        ShadowMediaPlayer.addException(track(2), new IOException("unreadable"));
        ShadowMediaPlayer.MediaInfo breaksAtOneSecond = new ShadowMediaPlayer.MediaInfo(63000, 0);
        // Track 3 plays normally until an error is raised 1000 ms in.
        breaksAtOneSecond.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(track(3), breaksAtOneSecond);
        start(new Intent());

        tapRow(1);
        // A source that fails leaves the service Stopped and shows the failure as the title.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Noon Tone", text(R.id.track_title));

        tapRow(2);
        assertPlaying(2, "Evening Tone");
        // 1500 ms is past the error scheduled at 1000 ms.
        elapse(1500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
