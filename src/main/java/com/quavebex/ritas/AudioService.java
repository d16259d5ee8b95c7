/*
 * Service, both started and bound, that owns one MediaPlayer at a time. Start intents carry PLAY,
 * PAUSE, STOP, PREVIOUS or NEXT. A play request resumes, picks a track, or asks the playlist
 * manager to load another list, which comes back on the main thread through the static
 * playlistLoaded hook. Each track change releases the old player, broadcasts TRACK_CHANGED and the
 * now-playing text, and prepares the new one asynchronously; the prepared, completion and error
 * callbacks move the state, and every state change is mirrored into the playlist and broadcast
 * locally.
 */
package com.quavebex.ritas;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with the platform MediaPlayer, one track at a time, and reports
 * its state to the screen with local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * The tracks started from the current list since it was handed over; callers reset it to 0.
     */
    int playlistCounter;

    /**
     * The running service, for the playlist manager's static hooks. Only the main thread uses it.
     */
    private static AudioService runningService;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;

    /**
     * While true, a play request waits for the playlist with pendingPlaylistId, which the
     * playlist manager has been asked to load. The screen clears it when it takes over.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /** Set by a pause that comes while the track prepares: once prepared, the track stays paused. */
    private boolean pauseWhenPrepared;

    private LocalBroadcastManager localBroadcasts;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        // The most recently created instance becomes the static target; onDestroy clears it only
        // while it is still this one.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an unknown action matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // A pause while Stopped or Paused is ignored; during Preparing it is deferred to
            // onPrepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A new track starts only when previous() reports that the list moved; otherwise
            // playback is left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrentItem();
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL marks a user skip, as opposed to AUTOMATIC, which onCompletion uses.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrentItem();
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.quavebex.ritas.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.quavebex.ritas.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.quavebex.ritas.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.quavebex.ritas.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.quavebex.ritas.audio.action.NEXT";
    }

    private void play(Intent intent) {

        // -1 when absent, meaning no particular track.
        int index = intent.getIntExtra("com.quavebex.ritas.extra.TRACK_INDEX", -1);

        // A request for a list this service does not hold (download and play) has the playlist
        // manager load that list; playlistLoaded then plays the track.
        String playlistId = intent.getStringExtra("com.quavebex.ritas.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra("com.quavebex.ritas.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped. With one, the wanted id and index are
            // kept for playPending, and a cancelled PendingIntent undoes the wait.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            }
            return;
        }

        if (playlist == null) {
            return;
        }

        // The paused track resumes when it is the one asked for, or when no index is given.
        if (state == State.Paused && (index < 0 || playlist.isCurrentIndex(index))
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(State.Playing);
            return;
        }

        // A valid requested index wins; else a valid current index is kept; else playback starts
        // at 0. Example: in a 3-track list with current index 1, a request for 5 plays track 1
        // from its start.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        playCurrentItem();
    }

    private void playCurrentItem() {

        // The old player is released first; its late callbacks no longer match player and are
        // ignored.
        releasePlayer();
        // A pause requested for the previous track must not carry over to this one.
        pauseWhenPrepared = false;
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }

        // Counted before opening, so a track that then fails to open still counts.
        playlistCounter++;
        broadcast(new Intent("com.quavebex.ritas.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.quavebex.ritas.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.quavebex.ritas.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        // Listeners are attached before prepareAsync, so no callback is missed.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // A bundled track is a file under the playlist's folder in the assets.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state becomes Preparing before prepareAsync, which onPrepared checks before
            // starting.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail() {
        // Stopped goes out first: the screen blanks the title on it, and then shows the message.
        stop();
        Intent intent = new Intent("com.quavebex.ritas.broadcast.ERROR");
        intent.putExtra("com.quavebex.ritas.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist gets the same state so its holders can read it; PLAYER_TYPE is always 0 from
     * this service.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.quavebex.ritas.broadcast.STATE_CHANGED");
        intent.putExtra("com.quavebex.ritas.extra.STATE", newState.name());
        intent.putExtra("com.quavebex.ritas.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcasts.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a replaced player, or one that arrives after a stop or a failure,
        // changes nothing.
        if (mediaPlayer == player && state == State.Preparing) {
            if (pauseWhenPrepared) {
                setState(State.Paused);
            } else {
                player.start();
                setState(State.Playing);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A completion from a replaced player is ignored.
        if (mediaPlayer != player) {
            return;
        }
        // The list's cursor applies the repeat and shuffle modes.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    // Queries and direct calls from the screen.

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Duration, position and seeking need a prepared player; Preparing and Stopped do not count.
     */
    public boolean isPrepared() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isStreaming() {
        // URL and LIVE_STREAM tracks count; ASSET and PLAYLIST tracks do not.
        return currentItem != null
                && (currentItem.type == AudioItem.Type.LIVE_STREAM || currentItem.type == AudioItem.Type.URL);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public int getDuration() {
        // -1 signals that no track is prepared; getCurrentPosition does the same.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player lands on.
            Intent intent = new Intent("com.quavebex.ritas.broadcast.POSITION_CHANGED");
            intent.putExtra("com.quavebex.ritas.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The modes live on the playlist, so without one setRepeatMode does nothing and the getters
     * report SEQUENTIAL and OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    // Hooks for the playlist manager, called on its worker thread.

    static void playlistLoaded(final Playlist loaded) {
        // Posting moves the call from the manager's worker thread to the main thread, where
        // runningService and the service's fields are used; if no service is running by then, the
        // load is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.playPending(loaded);
                }
            }
        });
    }

    /**
     * The manager passes the list it expanded from; it has the id of the expanded list but may
     * hold no tracks yet, and then the waiting play is left to a later load.
     */
    static void playlistExpanded(final Playlist expanded) {
        playlistLoaded(expanded);
    }

    private void playPending(Playlist loaded) {
        // Plays only the load the service is waiting for: autoStart still set, the same id and at
        // least one track. An empty list keeps the wait open for a later load.
        if (!autoStart || loaded == null || loaded.size() == 0
                || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // The wait is cleared before playing, so a second load of the same list does not restart
        // playback.
        autoStart = false;
        pendingPlaylistId = null;
        playlist = loaded;
        // The counter restarts for the new list; the playCurrentItem call below then makes it 1.
        playlistCounter = 0;
        // An out-of-range index keeps the list's own current index.
        if (loaded.isValidIndex(pendingIndex)) {
            loaded.setCurrentIndex(pendingIndex);
        }
        playCurrentItem();
    }
}
