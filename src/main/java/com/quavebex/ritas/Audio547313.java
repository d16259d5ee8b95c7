/*
 * Shows a playlist of audio tracks and drives their playback, caching, sharing and ringtone
 * setting from one list screen. onCreate either builds the playlist straight from four
 * string-array resources or asks Audio547313_PlaylistManager to load it from PLAYLIST_FILENAME.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop may save the list, then cancels the cache task, unbinds and unregisters, so each start is
 * paired with one stop. The playlist field is shared with the bound AudioService: when the service
 * holds a list that isSame as this one, the activity adopts or syncs it, and AudioServiceReceiver
 * ignores every broadcast unless isPlayingCurrent holds. Manager results arrive as broadcasts that
 * replace the playlist, reapply the shuffle and repeat modes kept in SharedPreferences and refresh
 * the RecyclerView adapter, while track details are fetched behind a progress dialog and then
 * shown in a second dialog whose text survives recreation.
 */
package com.quavebex.ritas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio activity.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Audio547313 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants.

    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Dialog ids for showDialog and onCreateDialog. DIALOG_INFO_PROGRESS is shown first while a
     * background task reads the track's tags or stream metadata, and it is removed and replaced by
     * DIALOG_TRACK_INFO once the result is ready.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_INFO_PROGRESS = 3;

    /**
     * Context menu group ids; the menu item id carries the track index, so onContextItemSelected
     * branches on the group and looks the track up by the item id. The three sound-type ids also
     * serve as pendingPermissionType and as the request code given to requestPermissions, which is
     * why onRequestPermissionsResult switches on the same values.
     */
    private static final int ID_SET_RINGTONE = 1;
    private static final int ID_SET_NOTIFICATION = 2;
    private static final int ID_SET_ALARM = 3;
    private static final int ID_SHARE_TRACK = 4;
    private static final int ID_TRACK_INFO = 6;
    /**
     * Cache and playback group ids handled in onContextItemSelected; each one runs an
     * AudioCacheService or AudioService operation on the track whose index is the menu item id.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_START_CACHING = 12;
    private static final int ID_STOP_CACHING = 13;
    private static final int ID_PLAY_FROM_CACHE = 14;
    private static final int ID_STREAM = 15;
    private static final int ID_CACHED_PLAY = 16;
    private static final int ID_CACHED_STOP = 17;
    private static final int ID_RESET_AUDIO_POSITION = 18;
    private static final int ID_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value 50
     * stays apart from the ids 1 to 3 used as runtime permission request codes, so the two kinds
     * of result never collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * This activity's own cache file. When the cache service connects it is merged into the shared
     * audio_cache.dat by AudioCacheLoader with MERGE_AND_DELETE set.
     */
    private static final String CACHE_FILENAME = "Audio547313_cache.dat";
    /**
     * File that the playlist manager loads from, saves to and saves into after expanding;
     * download-and-play also builds its playlist reload intent from it.
     */
    private static final String PLAYLIST_FILENAME = "Audio547313_playlist.json";

    // One day in milliseconds.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;


    // Overrides.

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate scans to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // Activity lifecycle methods.

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547313_activity_title);
    }

    /**
     * Lowercases the type and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String buildEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before onStart runs, because onStart registers every receiver through this manager
        // and onStop unregisters them through it.
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547313_activity_title);

        // With NO_ID as the inflated id, the inflated controls keep the id from their own layout
        // instead of taking the stub's; if inflation yields nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; updatePlayPauseButtons looks them up
        // again if they are still null, so a layout without them is tolerated.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is not null-checked here; refreshAdapter, the receivers and playTrack
        // later read its adapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the list of activity classes.
        if (activityIndex == -1) {
            // Entries in activity_000_classes are class names without the package, so the package
            // name and a dot are put in front before comparing. For example, package
            // com.quavebex.ritas with entry Audio547313 matches com.quavebex.ritas.Audio547313. With no
            // match activityIndex stays -1, and that value is what the share fallback passes to
            // ActivityTitles.getTitle.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // True when the track info dialog was showing or a fetch was still running when state was
        // saved. In that case loadPlaylist is passed 0 instead of PLAYLIST_MAX_AGE_MILLIS.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a tag fetch was interrupted by recreation; onPrepareDialog for
            // DIALOG_INFO_PROGRESS starts it again from this field.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title label; setTrackTitle also writes statusText back, so the two stay
            // equal.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A track index here is played once by whichever of
            // refreshAdapter or onServiceConnected first has both a playlist and a bound service,
            // and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle the activity decides the source itself: an expandable playlist
        // is loaded from file and arrives later through PLAYLIST_LOADED, otherwise the list is
        // built at once from resources. When the manager is busy, as after a rotation, no second
        // request is sent and only the flags and the spinner are restored.
        if (!Audio547313_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same name string is given to the builder in expandPlaylist, so both ways of
                // building produce lists with one name.
                builder.name = "Audio547313/playlist_989615_805983_547313";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                // Files, titles, descriptions and types are passed in the same order in which
                // expandPlaylist passes their resource ids to the manager.
                builder.setTracks(resources.getStringArray(R.array.Audio547313_track_files),
                        resources.getStringArray(R.array.Audio547313_track_titles),
                        resources.getStringArray(R.array.Audio547313_track_descriptions),
                        resources.getStringArray(R.array.Audio547313_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                // Both modes come from SharedPreferences through getShuffleMode and getRepeatMode,
                // so a user's last choice applies to the new list.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // On a new instance audioService is still null here because binding starts in
                // onStart, so refreshAdapter only sets the adapter and restores the scroll
                // position.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; on recreation the values read from the saved state above
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio547313_PlaylistManager.isExpanding(this)) {
                // The spinner may not exist yet; startRefreshAnimation then sets
                // startProgressWhenReady and onCreateOptionsMenu starts it.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 tells applyColorTheme to take its primary color from the theme's toolbar swatch.
        applyColorTheme(-1);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first is pending. Both flags are
        // cleared in onStop, which unbinds whether or not the connection has come.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quavebex.ritas.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavebex.ritas.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next onStart; cacheConnection also sets it to true on connect.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so every onStart registers a fresh receiver
        // and no receiver is registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.ritas.broadcast.STATE_CHANGED");
            filter.addAction("com.quavebex.ritas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavebex.ritas.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavebex.ritas.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavebex.ritas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.ritas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavebex.ritas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service has connected on a first start, so it shows the no-track state;
        // playerConnection calls it again once audioService is set.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Coming back from the stopped state, an expandable list is refreshed from the manager's
        // stored status: EXPANDED triggers a new expansion and SAVED a reload with the one-day
        // limit; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio547313_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list's scroll position, player state and current index in the activity's own
        // preferences; refreshAdapter reads the scroll position back.
        savePlaylistState();
        retainedConfig = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding, so no second save overlaps; an
        // expansion started by expandPlaylist is asked to save when it finishes.
        if (playlistExpandable && !Audio547313_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, so the task stops looping over the cache
        // service it was started with.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding is valid even while the bind is still pending, which is why serviceBinding
            // alone is enough to call it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next setTrackTitle and updatePlayerUi look the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // Cancelling the tag task keeps its listener from removing or showing dialogs after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        // audioService is only cleared here, not on unbind, so code between onStop and onDestroy
        // can still see the last service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Every key written here is read back under the same name in onCreate; a rename must
        // change both places.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is saved only while it is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }


    // Broadcast receivers and service connections.

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast from the audio service is dropped unless the service holds a list
            // the same as this activity's list. Playback started from another screen therefore
            // never changes this one.
            String action = intent.getAction();

            // Every broadcast from the audio service is dropped unless the service holds a list
            // the same as this activity's list. Playback started from another screen therefore never
            // changes this one.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.quavebex.ritas.broadcast.STATE_CHANGED".equals(action)) {

                // The playback is loading, started, paused, or stopped.

                String state = intent.getStringExtra("com.quavebex.ritas.extra.STATE");
                intent.getIntExtra("com.quavebex.ritas.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact State name; a null or unknown string throws, so the
                // service must always send this extra.
                AudioService.State audioServiceState = AudioService.State.valueOf(state);

                switch (audioServiceState) {

                    case Stopped:

                        // Before making changes to the UI, try to get a reference to it.
                        if (seekBar == null) {
                            // seekBar is nulled in onStop and only found again by updatePlayerUi,
                            // so the Stopped case looks it up itself before resetting it.
                            seekBar = findViewById(R.id.seekbar);
                        }

                        // Update the UI.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // Removes the blinking of the current-time label started for the Paused
                        // state and makes the label visible again.
                        stopProgressTicker();

                        // The title is cleared only when it shows something other than the
                        // no-track text, so the no-track label set by updatePlayerUi stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:

                        if (audioService != null) {
                            // The service's now-playing text becomes the title as soon as a track
                            // starts preparing.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTicker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:

                        // updatePlayerUi sets the seek bar range and position and, while playing,
                        // starts the one-second position updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressTicker();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        // The current-time label then alternates between visible and invisible
                        // each time the blinker task runs.
                        startBlinker();

                        break;

                    default:
                        break;
                }

                // Refresh the track list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quavebex.ritas.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are applied only when the seek bar has been looked up; the same
                // value sets the bar and the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quavebex.ritas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.quavebex.ritas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.quavebex.ritas.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    // An empty text shows the no-track label. Otherwise, when the service is
                    // stopped and the title already shows something else, the text is replaced
                    // with an empty string, matching the Stopped case.
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.quavebex.ritas.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to update.

            } else if ("com.quavebex.ritas.broadcast.ERROR".equals(action)) {

                // An error occurred while playing an audio track.

                String errorMessage = intent.getStringExtra("com.quavebex.ritas.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService results registered in onStart; neither action changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.quavebex.ritas.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to update.

            } else if ("com.quavebex.ritas.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to update.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Starts true and is set false by the checks below when the bound service should keep
            // its own list.
            boolean updateService = true;

            if ("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is decided against the list shown before the replacement below. The service
                // receives the loaded list only when it is bound and either has no list or holds
                // one the same as the current one. updateService stays true only when audioService is
                // non-null, so the calls guarded by it never see a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                // Read before the list is replaced and written onto the loaded list, so the modes
                // in SharedPreferences win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the result in a static slot; a null result leaves the current
                // list unchanged.
                Playlist loadedPlaylist = Audio547313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state onto the new list and may hand
                    // the list to the service.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, with the current shuffle
                    // and repeat modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistCounter = 0;
                    }
                    updatePlayerUi();
                    // The loaded list may be the one the service is paused on, so the time label
                    // resumes blinking.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }

            } else if ("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list: rebuild it from the resource arrays through the manager.
                expandPlaylist();

            } else if ("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for PLAYLIST_LOADED: the service gets the expanded list only when
                // bound and holding no list or one the same as the current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                // As for a loaded list, the stored modes are applied to the expanded list before
                // it is shown.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio547313_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistCounter = 0;
                    }
                }

                // The spinner stops even when the manager has no expanded list to return.
                stopRefreshAnimation();

            } else if ("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to update.

            } else if ("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra key has no Audio547313 part, unlike the action names.
                String status = intent.getStringExtra("com.quavebex.ritas.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a name that is not a PlaylistStatus. Only ERROR_EXPANDING
                    // changes the UI: it stops the refresh spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder hands out the service object directly; the cast only holds for a binder
            // of type LocalBinder.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // Point the cache service at the shared cache file.
            String sharedCacheFilename = "audio_cache.dat";
            if (sharedCacheFilename.length() > 0) {
                // Three cases: no cache map loaded yet, a map loaded from no named file, or a map
                // loaded from another file, which is saved and unloaded before switching to the
                // shared file. Nothing happens when the shared file is already current.
                if (cacheService.cacheMap != null) {
                    if (!sharedCacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(sharedCacheFilename, true);
                        } else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.unloadCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(sharedCacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(sharedCacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // This activity's own cache file is merged into the shared one through
            // AudioCacheLoader with MERGE_AND_DELETE set. The merge is skipped when it has already
            // happened or when that file is the one currently loaded.
            if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, CACHE_FILENAME)
                    && !CACHE_FILENAME.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.quavebex.ritas.extra.FILENAME", CACHE_FILENAME);
                intent.putExtra("com.quavebex.ritas.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new task on each connection; onStop cancels it. The task reads the activity's
            // fields from a background thread through this reference.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio547313.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService is left as it was; only the flag is cleared, so the next onStart binds
            // again.
            cacheBound = false;
            activeLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // Task classes.

    final class CacheRefreshTask extends AsyncTask {

        // Member variables.

        Audio547313 activity;


        // Overrides.

        @Override
        protected Object doInBackground(Object params[]) {

            // Runs off the main thread. It checks every track in the playlist against the cache
            // service, fixes entries whose downloaded flag or status disagrees with the files on
            // storage or with what the audio service is playing, and returns whether anything
            // changed so onPostExecute can redraw the list.
            boolean changed = false;

            // Has the playlist been initialized?
            if (activity.playlist != null && activity.cacheService != null) {

                // A read-only mount still counts as available, because only the presence of files
                // is checked.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean cachingEnabled = CacheSettings.isEnabled();

                boolean isCurrentTrack, isCurrentFile;
                AudioItem playingItem;

                if (activity.audioService != null) {
                    // Compares whole playlists, not tracks: true when the service plays this
                    // activity's list. For any other list the service's item is replaced by
                    // AudioItem.empty().
                    isCurrentTrack = activity.playlist.isSame(activity.audioService.getPlaylist());
                    if (isCurrentTrack) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    // Loop through all the tracks in the playlist.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount; i++) {

                        // Bail if this thread has been cancelled.
                        if (isCancelled()) {
                            break;
                        }

                        // Null entries are skipped rather than stopping the loop.
                        AudioItem checkItem = activity.playlist.getItem(i);
                        if (checkItem == null) {
                            continue;
                        }

                        String url = checkItem.uri;
                        isCurrentFile = false;
                        if (playingItem != null
                                && checkItem.uri != null && playingItem.uri != null) {

                            // Both uris are normalized and compared ignoring case, so small
                            // spelling differences in the address still match the playing track.
                            isCurrentFile = AudioItem.normalizeUri(checkItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                        }

                        // Update any items in the cache collection so we can reflect their current status.

                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            CacheItem.CacheStatus status;

                            // Just because the cache shows the file has been downloaded doesn't
                            // mean it's there, so we have to verify its presence.

                            if (cacheItem.downloaded) {

                                // A file counts as present only when storage is mounted, the entry
                                // has a non-empty local file name and the file at getCachePath
                                // exists; otherwise the downloaded flag is cleared.
                                boolean fileFound = externalStorageAvailable
                                        && activity.cacheService != null
                                        && cacheItem.localFilename != null
                                        && cacheItem.localFilename.length() > 0
                                        && new File(activity.cacheService.getCachePath(url)).exists();

                                if (!fileFound) {
                                    activity.cacheService.setCacheFlag(url, false);
                                    changed = true;
                                }

                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                boolean fileFound = externalStorageAvailable
                                    && activity.cacheService != null
                                    && cacheItem.localFilename != null
                                    && cacheItem.localFilename.length() > 0
                                    && new File(activity.cacheService.getCachePath(url)).exists();

                                if (fileFound) {
                                    activity.cacheService.setCacheFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }

                            status = cacheItem.status;

                            // A queued entry is handed to the downloader only when caching is
                            // enabled and the track is downloadable and not a live stream.
                            if (cachingEnabled && status == CacheItem.CacheStatus.QUEUED) {

                                // Look for streams that aren't already cached or caching.

                                if (checkItem.isDownloadable() && !checkItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(checkItem.uri);
                                }

                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentTrack || !isCurrentFile)) {

                                activity.cacheService.setItemStatus(
                                    url, CacheItem.CacheStatus.STOPPED);

                                changed = true;
                            }
                        }


                        // The service's current file gets STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service leaves its status untouched.
                        if (isCurrentTrack && isCurrentFile) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheStatus.PLAYING);
                                }

                                changed = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(
                                        url, CacheItem.CacheStatus.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Loop through all the tracks in the playlist.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount; i++) {

                        // Bail if this thread has been cancelled.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem checkItem = activity.playlist.getItem(i);
                        if (checkItem == null) {
                            continue;
                        }

                        String url = checkItem.uri;

                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Just because the cache shows the file has been downloaded doesn't
                            // mean it's there, so we have to verify its presence.

                            if (cacheItem.downloaded) {

                                boolean fileFound = externalStorageAvailable
                                        && activity.cacheService != null
                                        && cacheItem.localFilename != null
                                        && cacheItem.localFilename.length() > 0
                                        && new File(activity.cacheService.getCachePath(url)).exists();

                                if (!fileFound) {
                                    activity.cacheService.setCacheFlag(url, false);
                                    changed = true;
                                }

                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                boolean fileFound = externalStorageAvailable
                                        && activity.cacheService != null
                                        && cacheItem.localFilename != null
                                        && cacheItem.localFilename.length() > 0
                                        && new File(activity.cacheService.getCachePath(url)).exists();

                                if (fileFound) {
                                    activity.cacheService.setCacheFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so it fits the raw AsyncTask result type; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object o) {

            Boolean changed = (Boolean) o;

            // A cancelled task never redraws, and nothing is redrawn when no entry changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    // Overridden activity methods.

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {

        // -1 means no toolbar color was found; the accent color is passed on even then, and
        // applyColorTheme treats -1 as a request to use the theme swatch.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {

        // Clicks are dispatched by view id to the service actions, playlist stepping and mode
        // toggles below.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // The service always gets this activity's list before playing, so pressing play
                // moves playback to this screen's playlist. The track index is the list's current
                // index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playlistCounter = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quavebex.ritas.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavebex.ritas.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // When the service plays this list the step is sent to the service; otherwise only the
            // local list's current index moves and the rows are redrawn, so the next play starts
            // from there.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button works as a
            // two-way toggle.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
            // mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch from pendingTrackItem.
        if (groupId == ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {

            case ID_SET_RINGTONE:
                // Setting a sound needs two grants in turn: system write-settings first, then
                // storage. Without the first, the settings screen is opened and onActivityResult
                // continues the chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ID_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(ID_SET_RINGTONE, itemId);
                    }
                }
                return true;

            case ID_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ID_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(ID_SET_NOTIFICATION, itemId);
                    }
                }
                return true;

            case ID_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ID_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(ID_SET_ALARM, itemId);
                    }
                }
                return true;

            case ID_SHARE_TRACK: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // The activity title, looked up by activityIndex, is used only when
                            // the item's text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes are taken so the play PendingIntent and the
                        // nested playlist-load PendingIntent stay distinct objects instead of one
                        // replacing the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.quavebex.ritas.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.quavebex.ritas.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quavebex.ritas.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.quavebex.ritas.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.quavebex.ritas.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547313_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavebex.ritas.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file through the manager.
                        Intent loadIntent = Audio547313_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.quavebex.ritas.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // A bound cache service is called directly with the play PendingIntent;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                        // PendingIntent is sent to start it.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.quavebex.ritas.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavebex.ritas.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quavebex.ritas.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case ID_START_CACHING: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same as download-and-play but without an autoplay intent; the direct
                        // call returns at once.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.quavebex.ritas.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.quavebex.ritas.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.quavebex.ritas.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            case ID_STOP_CACHING: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                            // Cancelling is only sent for entries still queued or downloading; it
                            // names the uri, the current time and the current cache file.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.quavebex.ritas.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.quavebex.ritas.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.quavebex.ritas.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            }

            case ID_PLAY_FROM_CACHE:
            case ID_STREAM:
                // Both play the chosen track through playTrack, which first gives the service this
                // list.
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            case ID_CACHED_PLAY:
                // Acts only when the service plays this list and the chosen row is its current
                // track; it turns off auto-start and sends the service's pause action.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistCounter = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case ID_CACHED_STOP:
                // Same conditions as the case above, but sends the stop action.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistCounter = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case ID_RESET_AUDIO_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the track now loaded in the service the player seeks to 0 and the cached
                    // progress is cleared; for any other track only the cached progress is reset,
                    // which needs the cache service.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playlistCounter = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case ID_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes directly and the method returns; otherwise
                        // a DELETE intent is sent to start the service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.quavebex.ritas.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.quavebex.ritas.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // item, which keeps its listener from opening the info dialog later.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // The dialog is filled only while showingTrackInfo is set; the five sections below
            // share one pattern, showing heading, line and text only when the value is non-empty.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the last scroll position once the dialog has been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_INFO_PROGRESS) {

            // Preparing the progress dialog is where the fetch for pendingTrackItem starts,
            // including after recreation.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem == null) {
                // With no item to fetch the dialog removes itself; the removal is posted so it
                // runs after this preparation has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    });
                }
                return;
            }

            if (audioItem.type.isLiveStream()) {
                // A live stream is queried only when its uri differs from lastHtml; showTrackInfo
                // sets lastHtml for a stream that returned empty metadata, so such a stream is
                // shown at once with no metadata the next time.
                if (isDifferentHtml(audioItem.uri)) {
                    pendingTrackItem = audioItem;
                    ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                        @Override
                        public void onMetadataReady(ShoutcastMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                    infoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{audioItem.uri});
                    return;
                }
                showTrackInfo(audioItem, ShoutcastMetadata.empty());
                return;
            }

            pendingTrackItem = audioItem;
            // Shared by the asset and URL tasks. It clears the pending state, takes the read tags
            // and falls back to the item's own title when the tag title is empty.
            TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                @Override
                public void onTagsRead(String title, String artist, String album, String year) {
                    infoTask = null;
                    pendingTrackItem = null;
                    removeDialog(DIALOG_INFO_PROGRESS);
                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };

            if (audioItem.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsListener);
                infoTask = assetTask;
                try {
                    String uri = audioItem.uri;
                    String folder = playlist.folder;
                    // The playlist folder is prefixed when non-empty: folder "music" with uri
                    // "a.mp3" opens "music/a.mp3", an empty folder opens "a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_INFO_PROGRESS);
                                setTrackInfo(audioItem, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                return;
            }

            // Any other track is read from its uri by a URL tag task.
            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(tagsListener);
            infoTask = urlTask;
            urlTask.execute(new String[]{audioItem.uri});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A spinner requested before the menu
        // existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the entry that matches the stored shuffle mode every time the menu opens.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off entry, which also covers OFF itself.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first, then the list is rebuilt by the manager.
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, then appends the current item's uri when
                // it may be shared. Example: text "Song" and a sharable uri give the listening_to
                // text for "Song", a space and the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the activity title when nothing else produced text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The mode is changed here, but handled stays false, so the superclass also receives
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the pendingPermissionType that requestStoragePermission passed in,
        // and pendingTrackIndex still holds the chosen track.
        switch (requestCode) {
            case ID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ID_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ID_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later request starts clean.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    // UI methods

    private void loadPlaylist(long maxAge) {

        // The manager loads the file only if it is younger than maxAge and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.quavebex.ritas.Audio547313.PlaylistManager.action.LOAD", null,
                this, Audio547313_PlaylistManager.class);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    @Override
    public void onItemClick(int index) {

        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {

        AudioItem audioItem;

        // Each entry uses the action as its group and the row's index as its item id, which is how
        // onContextItemSelected finds both.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with a phone radio.
                if (ringtoneEnabled && isPhoneCapable()) {
                    contextMenu.add(ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(ID_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(ID_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(ID_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private String getSoundTypeName(int soundType) {

        int resourceId;
        switch (soundType) {

            case RingtoneManager.TYPE_RINGTONE:

                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                resourceId = R.string.alarm_sound;
                break;

            default:

                // Callers pass only the three RingtoneManager types, so any other value is a
                // programming error.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The result code of the settings screen isn't meaningful, so check the permission status.
        // If it has been granted, continue with the storage permission request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // The result code of the settings screen isn't meaningful, so
            // check the permission status. If it has been granted, continue
            // with the storage permission request.

            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                // The chain continues only when a sound request is still pending; a denied write
                // permission drops it.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    private boolean canWriteSettings() {

        boolean canWriteSettings = true;

        // Before Android M apps hold this permission without asking, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener);
        // Both buttons share one listener, which switches on the button: OK continues, cancel
        // clears the pending request.
        builder.setNegativeButton(android.R.string.cancel, positiveButtonListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {

        // Saved before the dialog so onActivityResult can continue with the same type and track
        // after the settings screen closes.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {

                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // A package URI opens the write-settings page of this app directly.
                        writeSettingsIntent.setData(Uri.parse("package:com.quavebex.ritas"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, positiveButtonListener, cancelListener);
    }

    private void requestStoragePermission(int type, int trackIndex) {

        // Stored so the grant callback and the deferred work below know which sound to set and for
        // which track.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the request is asked only after
            // the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {

                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio547313.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);

                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, positiveButtonListener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(Audio547313.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }

            // The work continues in onRequestPermissionsResult once the user answers.
            return; // requestStoragePermission
        }

        // We already have permission to write to external storage.
        // Perform a deferred ringtone operation.

        switch (pendingPermissionType) {
            case ID_SET_RINGTONE:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case ID_SET_NOTIFICATION:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ID_SET_ALARM:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void setCurrentTime(String timeText) {

        // The view is looked up lazily and cached; a layout without it makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void applyColorTheme(int accentColor) {

        // -1 means no accent was supplied, so the primary color comes from the toolbar theme's
        // swatch; without a swatch it keeps its previous value.
        if (accentColor == -1) {
            int swatchId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (swatchId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getSwatch(this, swatchId));
            }
        } else {
            primaryColor = accentColor;
        }

        // The secondary color equals the primary one unless the theme has a swatch to derive it
        // from. The shuffle and repeat indicators use it; the other controls use the primary
        // color.
        secondaryColor = primaryColor;
        int swatchId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getSwatch(this, swatchId), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void setTrackTitle(String text) {

        // statusText is set even when the view is missing, since receivers and onSaveInstanceState
        // read the text from it.
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {

        // Only a read-write mount passes, because the sound file is written to external storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Checked in order: live streams are refused, then a ringtone on a device
                    // without a phone radio; all other items are handed to SetRingtoneService with
                    // the playlist folder and the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio547313.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(Audio547313.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else { /// Kick off the ringtone set service.

                        Intent intent = new Intent(Audio547313.this, SetRingtoneService.class);
                        intent.putExtra("com.quavebex.ritas.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.quavebex.ritas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quavebex.ritas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio547313.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio547313.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio547313.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneCapable() {

        // A device with no TelephonyManager is treated as phone-capable.
        boolean phoneCapable = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            phoneCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneCapable;
    }

    private boolean isPlayingCurrent() {

        // The service's list must be the same as this activity's list. Most playback UI updates are
        // gated on this.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.quavebex.ritas.Audio547313.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio547313_PlaylistManager.class);

        // An empty list with the shared name and the stored modes is put in the manager's current
        // slot before the EXPAND intent is sent; the manager receives the four resource array ids
        // to fill it.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio547313/playlist_989615_805983_547313";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio547313_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547313_track_files);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547313_track_titles);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547313_track_descriptions);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547313_track_types);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The manager saves the expanded list to PLAYLIST_FILENAME, which is also why onStop skips
        // its own save while expanding.
        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Stopped again by PLAYLIST_EXPANDED or by an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {

        Intent intent = new Intent(
                "com.quavebex.ritas.Audio547313.PlaylistManager.action.SAVE", null,
                this, Audio547313_PlaylistManager.class);

        intent.putExtra(
                "com.quavebex.ritas.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The list is placed in the manager's current slot before the SAVE intent is sent, since
        // the intent names only the file.
        Audio547313_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private String buildNowPlayingText(AudioItem audioItem) {

        // Builds "title (artist, album, year)" from the parts that are present, then a space and
        // the uri when it may be shared. Example: title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)". With no title the uri alone is used.
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.hasSharableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                nowPlayingText = title;

            } else {

                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to text, even when it is empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {

        boolean recreateTrackList;
        Playlist servicePlaylist;

        // The activity's list is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only changes
        // the mode.
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                recreateTrackList = true;
                // The service's list copies the activity's shuffle order when it is empty or has
                // as many items as that order, so both play in the same order; otherwise it
                // shuffles on its own. Example: an order of 5 with 5 service items is copied, with
                // 7 items the service list is reshuffled.
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || this.playlist.shuffleOrder.size() == servicePlaylist.items.size()) {

                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        recreateTrackList = false;
                    }
                }

                if (recreateTrackList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by name with a synchronous commit; getShuffleMode reads it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", playlistMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            // The service, the activity's list, the indicator and the stored preference are all
            // updated together, so they agree on the next read.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void startBlinker() {

        if (blinker != null) {
            // The running flag prevents posting the blink task a second time while one is pending.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    private void stopProgressTicker() {

        // Does nothing when the time view has not been looked up yet, in which case the blinker
        // keeps its state.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // With preferences present the default name makes mode non-null, so the list and
            // service fallbacks below only apply when there are no preferences. A stored name that
            // is not a ShuffleMode makes valueOf throw.
            String strMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same pattern as getShuffleMode, with OFF as the default.
            String strMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void startRefreshAnimation() {

        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private boolean isDifferentHtml(final String html) {

        // Compares a stream uri with lastHtml; a null uri counts as not different, so no metadata
        // fetch starts.
        boolean different = false;

        if (html != null && !html.equals(lastHtml)) {
            different = true;
        }

        return different;
    }

    private SharedPreferences getPrefs() {

        // A named preferences file that holds the shuffle and repeat modes. refreshAdapter and
        // savePlaylistState use getPreferences instead, a separate file kept per activity.
        return getSharedPreferences("com.quavebex.ritas.AudioActivity", MODE_PRIVATE);
    }

    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // Create the adapter for the tracks list.

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        // Restore the last scroll position.

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first fully visible row saved by savePlaylistState, or row 0.
            int lastPosition = preferences.getInt(playlistListIndex, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }

        // Auto-play below needs both a list and a bound service.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean isPlayingThisPlaylist;

        if (autoPlayTrack >= 0) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist.isSame(audioServicePlaylist);
            // An explicit track is played only when the service is stopped, or paused on some
            // other list. Example: autoPlayTrack 2 with the service paused on this same list does
            // nothing, and autoPlayTrack is still reset.
            if (audioService.isStopped()
                    || audioService.isPaused() && !isPlayingThisPlaylist) {

                playTrack(autoPlayTrack);
            }

            // Cleared so the request is used once.
            autoPlayTrack = -1;

        } else if (autoPlayPending) {

            Playlist audioServicePlaylist = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist.isSame(audioServicePlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {

                playTrack(0);
            }

        } else {

            // Nothing requested, so the flags are left as they are.
            return;
        }

        autoPlayPending = false;
    }

    private void savePlaylistState() {

        int firstVisiblePosition = 0;

        if (layoutManager != null) {

            firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible; 0 is stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(playlistListIndex, firstVisiblePosition);
                    if (playlist != null) {
                        // The player state is stored by name together with the current index,
                        // under the keys declared with the fields.
                        editor.putString(
                                playlistPlayerState,
                                playlist.playerState.name());
                        editor.putInt(
                                playlistCurrentTrack,
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updatePlayerUi() {

        // Update the playback position and other UI components.

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrent()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The bar's range is the track duration, so positions from the service can be
                    // applied to it directly.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title is shown yet or it
                    // shows the no-track label, so an error message set earlier stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position; the bar and the label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {

                        setTotalTime(TimeFormatter.format(duration));

                    } else {
                        setTotalTime("0:00");
                    }

                    // If a track is currently playing, continue the position ticker.

                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again every second for as long as the
                        // service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call, so only one listener is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // If the user initiated the change, our service needs to be notified.

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        // Only user drags seek the service, and only while it plays this list; the
                        // time label follows the drag in any case.
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No service or another list playing: the controls are disabled and reset to the
                // no-track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopProgressTicker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            // SHUFFLE keeps the current drawable and only switches to the primary color;
            // SEQUENTIAL and any other mode set the plain icon in the secondary color.
            switch (mode) {

                case SEQUENTIAL:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        int outlineColor = secondaryColor;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            // ONE_TRACK uses its own icon. ONE_TRACK and ALL_TRACKS end in the primary color, OFF
            // and any other mode in the secondary one, applied by the final setColorFilter.
            switch (mode) {

                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    outlineColor = secondaryColor;

                    break;

                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    outlineColor = primaryColor;
                    break;

                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    outlineColor = primaryColor;
                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    outlineColor = secondaryColor;
                    break;
            }

            imageView.setColorFilter(outlineColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button is shown only when playing and the service holds this list; exactly one
        // of the two buttons is visible.
        final boolean isPlaying = (playing && isPlayingCurrent());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastMetadata shoutcastMetadata) {

        // Uses the platform line separator between the parts of the metadata text.
        String line = System.getProperty("line.separator");

        // Only metadata other than the empty value fills the Shoutcast section; otherwise the
        // section is blank and the title is the item's own.
        if (shoutcastMetadata != null
                && shoutcastMetadata != ShoutcastMetadata.empty()) {

            if (shoutcastMetadata.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "Tune" give "Radio", two line breaks, then
                // "Tune".
                trackInfoTitle =
                        audioItem.title + line + line
                                + shoutcastMetadata.getSongTitle();

            } else {
                trackInfoTitle = audioItem.title;
            }

            // A streamStatus of 0 shows offline, any other value online, followed by listener
            // counts, peak, maximum and bitrate, one per line.
            trackInfoShoutcast =
                    getString(shoutcastMetadata.streamStatus == 0
                                    ? R.string.metadata_status_offline
                                    : R.string.metadata_status_online)
                            + line + getString(
                            R.string.metadata_current_listeners,
                            shoutcastMetadata.currentListeners,
                            shoutcastMetadata.uniqueListeners) + line
                            + getString(
                            R.string.metadata_peak_listeners,
                            shoutcastMetadata.peakListeners) + line
                            + getString(
                            R.string.metadata_max_listeners,
                            shoutcastMetadata.maxListeners) + line
                            + getString(
                            R.string.metadata_bitrate,
                            shoutcastMetadata.bitrate);

        } else {

            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Stream info has no tags, so these sections are cleared and hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem,
                       final ShoutcastMetadata shoutcastMetadata) {

        // Cleared at once so a cancel of the progress dialog no longer finds a running task.
        infoTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }

        // The dialog work is posted to the handler made with the activity, so it runs on the
        // activity's thread whichever thread delivered the metadata.
        handler.post(new Runnable() {
            @Override
            public void run() {

                removeDialog(DIALOG_INFO_PROGRESS);

                setTrackInfo(audioItem, shoutcastMetadata);

                // Start the new dialog at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // A stream whose status page gave nothing is not asked again.
                if (shoutcastMetadata == ShoutcastMetadata.empty()) {
                    lastHtml = audioItem.uri;
                }
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {

            // Compares this activity's playlist field, which both callers have already set to
            // newPlaylist, with the service's list field by field; the same object counts as
            // matching.
            Playlist.verify();

            Playlist currentPlaylist = playlist;
            boolean samePlaylist = true;
            if (currentPlaylist != servicePlaylist) {
                if (currentPlaylist != null) {
                    if (!EqualityUtils.equal(servicePlaylist.name, currentPlaylist.name)
                            || !EqualityUtils.equal(servicePlaylist.id, currentPlaylist.id)
                            || !EqualityUtils.equal(servicePlaylist.className, currentPlaylist.className)
                            || !EqualityUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                            || !EqualityUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                            || !EqualityUtils.equal(servicePlaylist.type, currentPlaylist.type)
                            || !EqualityUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            || !EqualityUtils.equal(servicePlaylist.source, currentPlaylist.source)
                            || !EqualityUtils.equal(servicePlaylist.items, currentPlaylist.items)
                            || !EqualityUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
            }

            // When the lists differ and the service's list is not the same as the new one, this
            // returns without touching the service. A service playing some other playlist keeps
            // that list, its index and its counter.
            if (!samePlaylist) {
                // When the lists differ and the service's list is not the same as the new one, this
                // returns without touching the service. A service playing some other playlist
                // keeps that list, its index and its counter.
                if (!servicePlaylist.isSame(newPlaylist)) {
                    return;
                }

                // The service's own index is kept while it points at the item being played in the
                // new list. Otherwise the index is searched for in the new list: first an equal item, then
                // an item whose uri matches ignoring case. If neither matches, trackIndex stays
                // -1.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // Example: service index 3, but item 3 of the new list is another track; the
                // playing item is found at 5, so the new list's index becomes 5.
                if (trackIndex == -1
                        || !AudioItem.isSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                    AudioItem currentItem = audioService.getCurrentItem();
                    trackIndex = -1;
                    if (currentItem != null) {

                        // Look for the same item first, then for the same address.
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int index = 0; index < size; index++) {
                                if (currentItem.equals(newPlaylist.items.get(index))) {
                                    trackIndex = index;
                                    break;
                                }
                            }
                        }

                        if (trackIndex == -1) {
                            String uri = currentItem.uri;
                            if (newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index that is still -1 or out of range leaves the new list's index unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            } else {
                // Matching lists hold the same tracks in the same places: the service's index is kept.
                newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
            }

            // The service's current state is copied so the list's saved player state matches what
            // is playing.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no list, when the lists matched, or when the service's list
        // is the same as the new one. As at every setPlaylist call here, playlistCounter is reset to 0
        // whenever the service gets a list.
        audioService.setPlaylist(newPlaylist);
        audioService.playlistCounter = 0;
    }

    private void playTrack(int index) {

        if (playlist != null) {
            // The local index moves even when no service is bound, so the row is marked for a
            // later play.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter's list, which refreshAdapter and onServiceConnected
        // keep set to the playlist field.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(index);
        }
        // Before we start playing this track, let's set up our audio player.
        if (audioItem != null && audioService != null) {
            // Before we start playing this track, let's set up our audio player.
            audioService.setPlaylist(playlist);
            audioService.playlistCounter = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.quavebex.ritas.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropped so the next title update looks the view up again.
            titleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // then refreshes the UI; when bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }


    // Member variables.

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

    /**
     * Index of this class in activity_000_classes; stays -1 when no entry matches.
     */
    int activityIndex = -1;

    /**
     * After onServiceConnected adopts the service's list this is the same object the service
     * plays, so index changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Set by playerConnection and cleared only in onDestroy; it is not cleared on unbind or
     * disconnect.
     */
    private AudioService audioService;

    private boolean retainedConfig;
    private boolean showShareAction = true;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    private boolean autoPlayPending;

    private MenuItem refreshMenuItem;

    private int rotation = -1;

    private View trackInfoView;
    /**
     * Text shown by the track info dialog; saved in onSaveInstanceState so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched; non-null means a fetch should run or is running.
     */
    AudioItem pendingTrackItem;

    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Track to play once a service and list are ready, or -1.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirror of the title label, kept by setTrackTitle and compared with the no-track text by
     * receivers.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The sound request waiting for a permission; both fields are -1 when nothing waits.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheRefreshTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * serviceBound is set on connect; serviceBinding is set when bindService is called. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private LocalBroadcastManager localBroadcasts;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean blinkState = false;

    /**
     * Created with the activity, on its thread; used to post dialog work from task callbacks.
     */
    private final Handler handler = new Handler();

    private AudioCacheListener activeLoader;

    /**
     * Uri of the last stream whose metadata came back empty; isDifferentHtml compares against it.
     */
    volatile String lastHtml;
    /**
     * The running tag or metadata task, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink
     * while paused.
     */
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the bar and time label from the service, then posts itself again in one second while
     * the service is playing; it stops when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null || seekBar == null) {
                return; // progressUpdater
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // Here the position is -1, while the label shows zero.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Keys in the activity's own preferences, written by savePlaylistState and read by
     * refreshAdapter.
     */
    private static final String playlistListIndex = "listIndex";
    private static final String playlistCurrentTrack = "currentTrack";
    private static final String playlistPlayerState = "playerState";


    // Service connections.

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Like the cache connection, the binder hands over the service object through
            // LocalBinder.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service is known the player UI can show its real state.
            updatePlayerUi();

            // A list paused in the service resumes blinking on this screen.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinker();
            }

            // Decide whether to adopt the audio service's playlist or hand it ours.

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A missing or empty service list is replaced with this one. A non-empty list
                // the same as this one is adopted, so the activity and the service share one instance
                // with the service's index and state. A different list is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSame(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playlistCounter = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistCounter = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track wins over a pending start at track 0; both flags are cleared
                // once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the modes stored in preferences, whichever list is in use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag changes; audioService keeps the last service until onDestroy.
            serviceBound = false;
        }
    };
}
