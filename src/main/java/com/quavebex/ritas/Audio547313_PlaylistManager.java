/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Progress goes into a status field that is
 * mirrored to shared preferences, so static helpers such as readStatus can query it from other
 * components. The working playlist lives in a static field shared by the actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. EXPAND and SAVE therefore depend on an
 * earlier LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread,
 * setting flags that the worker checks after loading or expanding.
 */
package com.quavebex.ritas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class to load/save/expand playlists in the background.
 */
public class Audio547313_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance within the process and is what
	 * getCurrentPlaylist hands to other components.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Handlers for the job in progress are kept in fields so that onStartCommand and onDestroy, on
	 * the main thread, can cancel them.
	 */
	private volatile Playlist.FileHandler playlistFile;
	private volatile Playlist.Expander playlistExpander;
	
	/**
	 * Nothing here resets it, so after a CANCEL every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio547313_PlaylistManager() {
		super(Audio547313_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return "com.quavebex.ritas.Audio547313.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio547313_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio547313_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String url) {
		// A max age of 0 makes loadPlaylist accept the file however old its last update is.
		Intent intent = new Intent("com.quavebex.ritas.Audio547313.PlaylistManager.action.LOAD", null, context, Audio547313_PlaylistManager.class);
		intent.putExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME", url);
		intent.putExtra("com.quavebex.ritas.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name matching no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quavebex.ritas.Audio547313.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusStr = sharedPreferences.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.quavebex.ritas.Audio547313.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.quavebex.ritas.Audio547313.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is missing; intents from createLoadIntent
				// always carry 0.
				long maxAgeMS = intent.getLongExtra("com.quavebex.ritas.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					final Playlist playlist = loadPlaylist(filePath, maxAgeMS);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and not published.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist == null) {
						// The not-loaded broadcast carries the status loadPlaylist left behind,
						// such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
						// handler ended in FAILED without throwing.
						Intent loadEvent = new Intent();
						loadEvent.setAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadEvent.addCategory(Intent.CATEGORY_DEFAULT);
						loadEvent.putExtra("com.quavebex.ritas.PlaylistManager.extra.STATUS", this.status.name());
						loadEvent.putExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME", filePath);
						this.broadcastManager.sendBroadcast(loadEvent);
					} else if (playlist != null) {
						Intent loadEvent = new Intent();
						loadEvent.setAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers can fetch it with
						// getCurrentPlaylist.
						Audio547313_PlaylistManager.currentPlaylist = playlist;
						loadEvent.putExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME", filePath);
						loadEvent.putExtra("com.quavebex.ritas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(loadEvent);
					}
				}
				
			} else if ("com.quavebex.ritas.Audio547313.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = Audio547313_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist != null) {
					final String savePlaylistId = unexpandedPlaylist.id;
					final int filesResId = intent.getIntExtra("com.quavebex.ritas.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.quavebex.ritas.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.quavebex.ritas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.quavebex.ritas.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAs = intent.getStringExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME");
					// A missing FILENAME gives null, which is not "", so only the flag decides;
					// savePlaylist then rejects the null path and reports ERROR_SAVING.
					final boolean shouldSave = (!"".equals(saveAs) && intent.getBooleanExtra("com.quavebex.ritas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (this.playlistExpander != null) {
								final String[] fileStrings = resources.getStringArray(filesResId);
								final String[] titleStrings = resources.getStringArray(titlesResId);
								final String[] descStrings = resources.getStringArray(descResId);
								final String[] typesStrings = resources.getStringArray(typesResId);
								
								// The expanded playlist inherits the metadata of the unexpanded
								// one.
								this.playlistExpander.flags = unexpandedPlaylist.flags;
								this.playlistExpander.mode = unexpandedPlaylist.mode;
								this.playlistExpander.format = unexpandedPlaylist.format;
								this.playlistExpander.source = unexpandedPlaylist.source;
								expandedPlaylist = this.playlistExpander.expand(fileStrings, titleStrings, descStrings, typesStrings).toPlaylist();
							}
						}
					}
					// Cancellation is reported in preference to a plain expansion error.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savePlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the unexpanded playlist before the static
							// field is replaced with the expanded one.
							AudioService.playlistExpanded(unexpandedPlaylist);
							Intent expandEvent = new Intent();
							expandEvent.setAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandEvent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio547313_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandEvent.putExtra("com.quavebex.ritas.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandEvent);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, saveAs);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.quavebex.ritas.Audio547313.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio547313_PlaylistManager.currentPlaylist, filePath);
				
			} else if ("com.quavebex.ritas.Audio547313.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
			
		}

	}
	
	@Override
	public void onDestroy() {
		// While saving, the file handler is left alone so that destroying the service does not
		// mark a write in progress as cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.FileHandler.State.PENDING || this.playlistFile.state == Playlist.FileHandler.State.RUNNING)) {
			this.playlistFile.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio547313_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Audio547313_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.quavebex.ritas.Audio547313.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor e = sharedPreferences.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	private void broadcastError(String filePath, String playlistId) {
		Intent event = new Intent();
		event.setAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.ERROR");
		event.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, letting receivers tell a cancel
		// from a failure.
		event.putExtra("com.quavebex.ritas.PlaylistManager.extra.STATUS", this.status.name());
		if (filePath != null) {
			event.putExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			event.putExtra("com.quavebex.ritas.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(event);
	}
	
	private Playlist loadPlaylist(String filePath, long maxAgeMS) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.FileHandler();
		if (this.playlistFile != null) {
			try {
				// Captured before reading so that the time spent reading is not counted in the
				// file's age.
				final long now = System.currentTimeMillis();
				this.playlistFile.read(this, filePath);
				if (!this.playlistFile.isCancelled() && !(this.playlistFile.state == Playlist.FileHandler.State.FAILED)) {
					// Example: maxAgeMS of one day (86400000) and a last update two hours ago give
					// an age of 7200000, so the playlist is FRESH; a last update in the future
					// gives a negative age and STALE.
					long lastUpdateAgeMS = now - this.playlistFile.lastUpdated;
					if (maxAgeMS <= 0 || (lastUpdateAgeMS >= 0 && lastUpdateAgeMS <= maxAgeMS)) {
						playlist = new Playlist(this.playlistFile, this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filePath) {
		DataOutputStream dataOutputStream = null;
		boolean ok = false;
		// A null playlist or an empty path skips straight to ERROR_SAVING without ever setting
		// SAVING.
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.FileHandler(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.state = Playlist.FileHandler.State.RUNNING;
					try {
						// openFileOutput with MODE_PRIVATE replaces any existing file of that name
						// in app-private storage.
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filePath, Context.MODE_PRIVATE)));
						this.playlistFile.write(dataOutputStream);
						this.playlistFile.state = Playlist.FileHandler.State.FINISHED;
					} catch (IOException e) {
						// The state is marked FAILED before rethrowing, so the outer catch leaves
						// ok false.
						this.playlistFile.state = Playlist.FileHandler.State.FAILED;
						throw e;
					} finally {
						// A failure on flush or close is rethrown, so ok stays false even though
						// write finished. The stream is closed even when the flush fails.
						if (dataOutputStream != null) {
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}
					// only saved once the stream has also been flushed and closed
					ok = true;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (ok) {
			this.setStatus(PlaylistStatus.SAVED);
			Intent saveEvent = new Intent();
			saveEvent.setAction("com.quavebex.ritas.Audio547313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveEvent.addCategory(Intent.CATEGORY_DEFAULT);
			saveEvent.putExtra("com.quavebex.ritas.PlaylistManager.extra.FILENAME", filePath);
			this.broadcastManager.sendBroadcast(saveEvent);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
}
