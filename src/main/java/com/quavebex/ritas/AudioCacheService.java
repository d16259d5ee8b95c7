/*
 * Keeps the current audio cache map and coordinates four helper services (a loader, a saver, a
 * file downloader and an updater) through local broadcasts. Requests come in through
 * onStartCommand or bound calls. The service starts a helper with an explicit intent, and one of
 * its four receivers takes that helper's result broadcast, updates the current map and
 * rebroadcasts an AudioCache-level result. Maps for named cache files live in a static registry
 * that this service and the helpers share. Each download started through startDownload raises a
 * counter and puts the service in the foreground. When a counted download finishes, is cancelled
 * or fails, the counter drops, and at zero the service saves if changed and leaves the foreground.
 */
package com.quavebex.ritas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Name of the cache file whose map is cacheMap, or "" when none is current, as after
	 * unloadCache. Loader results and downloader results are matched against it.
	 */
	String currentFilename = "";
	/**
	 * Name of the file the saver is writing. Saver results for any other name are ignored, and
	 * startSave will not start a second save of this name. It is null until onCreate sets it to
	 * "".
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight. startLoad will not restart it, and cancel, not-found and error
	 * results only count for this name.
	 */
	private String loadingFilename;
	/**
	 * A non-empty value is started once the saver reports a result. It is cleared whenever a load
	 * for it starts or its file is loaded.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Stamped on every item status change and on each LOADED broadcast. hasUnsavedChanges compares
	 * it with lastSaveTime.
	 */
	private long lastAccessTime;
	/**
	 * Stamped only when the saver reports SAVED for savingFilename.
	 */
	private long lastSaveTime;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads this service counted in startDownload that have not ended. Each end
	 * lowers it, clamped at 0, and reaching 0 triggers the save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Keys whose download is under way. An empty set is replaced by null, so every reader must
	 * check for null first.
	 */
	private Set<String> pendingDownloads;
	
	private StatusListener statusListener;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set in onCreate. Every broadcast sent or received here goes through it, so none leave the
	 * process.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set as the delete listener on every map this service makes current, turning its delete
	 * results into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The current map. onCreate replaces it only if it is null or EMPTY, and onDestroy sets it to
	 * null, so public methods check it before use.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	
	/**
	 * Set as the status listener on the current map, so every item status change is rebroadcast as
	 * STATUS_CHANGE with the status name and key.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Stamping the time here marks the map as changed, so saveCurrentIfChanged will write
			// it later.
			lastAccessTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.quavebex.ritas.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.quavebex.ritas.extra.STATUS", status.name());
			intent.putExtra("com.quavebex.ritas.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			// Forwarded only if a listener has been set.
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	
	/**
	 * Handles loader results; its LOADED handling takes one of three paths depending on the
	 * MERGE_AND_DELETE extra and the key.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavebex.ritas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean mergeAndDelete = false;
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				if (key == null || key.length() <= 0) {
					//do nothing
				} else if (intent.getBooleanExtra("com.quavebex.ritas.extra.MERGE_AND_DELETE", false)) {
					// Merge-and-delete: the loaded file's map absorbs the current map, takes its
					// place and is registered under currentFilename. The loaded file is then
					// deleted, marked not found and dropped from the registry. This is skipped
					// when key is the current file, whose own stream file would otherwise be
					// deleted.
					if (key.length() > 0 && !key.equals(currentFilename)) {
						AudioCacheMap newMap = getCacheMap(key);
						// A null map means nothing was registered under key. In that case nothing
						// changes and no LOADED broadcast is sent.
						if (newMap != null) {
							newMap.deleteListener = deleteCallback;
							newMap.statusListener = statusCallback;
							// This check keeps a map from merging into itself.
							if (newMap != cacheMap && cacheMap != null) {
								newMap.mergeFrom(cacheMap);
							}
							cacheMap = newMap;
							// Registering under currentFilename means a later save of the current
							// file writes the merged content. If currentFilename is "",
							// putCacheMap ignores the call.
							putCacheMap(currentFilename, cacheMap);
							
							// getFileStreamPath resolves key inside the app's private files
							// directory. The delete result is not used.
							File cacheFile = getFileStreamPath(key);
							String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public void onResult(boolean success) {
									}
								});
								task.execute(path);
							}
							// After this call, isNotFound(context, key) reports true.
							markNotFound(AudioCacheService.this, key);
							if (key.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(key);
							}
							mergeAndDelete = true;
						}
					}
				} else if (key.equals(currentFilename)) {
					setCurrentFile(key, true);
					if (key.equals(queuedLoadFilename)) {
						queuedLoadFilename = "";
					}
					lastAccessTime = System.currentTimeMillis();
					broadcastLoaded(key);
					loadingFilename = "";
				} else if (key.equals(loadingFilename)) {
					// Another file's map is only registered, for setCurrentFile to take up.
					loadingFilename = "";
				}
				
				// Sent after the branch, still under the loaded file's key, only when the merge
				// actually happened.
				if (mergeAndDelete) {
					lastAccessTime = System.currentTimeMillis();
					broadcastLoaded(key);
				}
			} else if ("com.quavebex.ritas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				if (key != null && key.equals(loadingFilename)) {
					broadcastCancelled(key);
					loadingFilename = "";
				}
			} else if ("com.quavebex.ritas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.ritas.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, key);
				} else if (key != null && key.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.quavebex.ritas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.ritas.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (key != null && key.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results. Each of the three results for the tracked save clears savingFilename,
	 * so that file can be saved again, and then starts any queued load.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavebex.ritas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				if (key != null && key.equals(savingFilename)) {
					// From this stamp on, hasUnsavedChanges is false until the next status change
					// or load.
					lastSaveTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.quavebex.ritas.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.quavebex.ritas.extra.FILENAME", key);
					localBroadcastManager.sendBroadcast(saved);
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.quavebex.ritas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				if (key != null && key.equals(savingFilename)) {
					broadcastCancelled(key);
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.quavebex.ritas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
				if (key != null && key.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles downloader results. A result is acted on for the current map only when it was
	 * started for the current file (AUDIO_CACHE_FILENAME equals currentFilename) or when
	 * cacheMap.isDownloaded(key) is true.
	 */
	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			String saveFile = intent.getStringExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME");
			// Worked out once per broadcast. If the service has no current file, a non-empty
			// saveFile never matches.
			boolean current = (saveFile != null && saveFile.equals(currentFilename));
			// The item becomes DOWNLOADING and is recorded as pending. activeDownloads is not
			// changed here because only startDownload raises it.
			if ("com.quavebex.ritas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || cacheMap.isDownloaded(key))) {
					String path = intent.getStringExtra("com.quavebex.ritas.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(key);
					Intent downloading = new Intent();
					downloading.setAction("com.quavebex.ritas.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.quavebex.ritas.extra.FROM_URI", key);
					downloading.putExtra("com.quavebex.ritas.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloading);
				}
			}
			if ("com.quavebex.ritas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || cacheMap.isDownloaded(key))) {
					String path = intent.getStringExtra("com.quavebex.ritas.extra.TO_PATH");
					// The item is flagged as cached before its status changes, so a status
					// listener already sees it as cached.
					cacheMap.setCached(key, true);
					cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					// A cancelled PendingIntent is silently skipped.
					if (intent.getBooleanExtra("com.quavebex.ritas.extra.AUTOPLAY", false)) {
						PendingIntent pintent = intent.getParcelableExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT");
						if (pintent != null) {
							try {
								pintent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// This has to be worked out before the key is removed from pendingDownloads,
					// because isPendingDownload(key) turns false afterwards.
					boolean fromService = current || isPendingDownload(key);
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					// Only downloads this service counted lower the counter. For example, with 2
					// active the first completion leaves 1 and the service stays in the
					// foreground. The second leaves 0, which saves if changed and removes the
					// notification.
					if (fromService) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				// This runs whether or not the block above ran, whenever the download's cache file
				// is not the current one.
				if (!current) {
					// Downloaded for another cache file: let the updater record it there
					String path = intent.getStringExtra("com.quavebex.ritas.extra.TO_PATH");
					if (saveFile != null && !saveFile.isEmpty()
							&& key != null && !key.isEmpty()
							&& path != null && !path.isEmpty()) {
						// The updater is started with all of the downloader's extras, then the
						// file, key and path extras are set explicitly. Its result comes back to
						// AudioCacheUpdaterReceiver.
						Intent downloaded = new Intent("com.quavebex.ritas.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							downloaded.putExtras(intent.getExtras());
						}
						downloaded.putExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME", saveFile);
						downloaded.putExtra("com.quavebex.ritas.extra.KEY", key);
						downloaded.putExtra("com.quavebex.ritas.extra.PATH", path);
						// ContextCompat.startForegroundService uses startForegroundService on
						// Android O and later, and startService before that.
						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, downloaded);
					}
				}
			} else if ("com.quavebex.ritas.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || cacheMap.isDownloaded(key))) {
					long bytes = intent.getLongExtra("com.quavebex.ritas.extra.PROGRESS_BYTES", 0);
					long size = intent.getLongExtra("com.quavebex.ritas.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.quavebex.ritas.extra.TO_PATH");
					// Only the last path segment is shown; for example "/x/y/song.mp3" shows as
					// "song.mp3".
					String fileName = path != null ? fileNameOf(path) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) size, (int) bytes, false)
							.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.quavebex.ritas.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || cacheMap.isDownloaded(key))) {
					// The status is set for any accepted key. The counter drops only for the
					// current file or a pending key.
					cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					if (current || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quavebex.ritas.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || cacheMap.isDownloaded(key))) {
					// The status is set before the message goes out, so listeners see ERROR first.
					cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.quavebex.ritas.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded in the FILE extra. Without a message,
					// broadcastError sends an empty FILE instead.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent msgIntent = new Intent();
						msgIntent.setAction("com.quavebex.ritas.AudioCache.broadcast.ERROR");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra("com.quavebex.ritas.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(msgIntent);
					} else {
						broadcastError();
					}
					if (current || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater, which records downloads for cache files other than the
	 * current one.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavebex.ritas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.quavebex.ritas.extra.PATH");
					// The autoplay intent arrives here because the updater was given the
					// downloader's extras.
					if (intent.getBooleanExtra("com.quavebex.ritas.extra.AUTOPLAY", false)) {
						PendingIntent pintent = intent.getParcelableExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT");
						if (pintent != null) {
							try {
								pintent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// DOWNLOADED is broadcast in both branches. Only a pending key also lowers the
					// counter and may end the foreground state.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.quavebex.ritas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.quavebex.ritas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quavebex.ritas.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Carries a readable message along with the item key.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.quavebex.ritas.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.quavebex.ritas.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.quavebex.ritas.extra.FILE", key);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * FILE is empty, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.quavebex.ritas.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.quavebex.ritas.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.ritas.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.ritas.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.ritas.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.ritas.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * source is the item's URI key and dest its local path, using the same extras as the
	 * downloader.
	 */
	final void broadcastDownloaded(String source, String dest) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.quavebex.ritas.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.quavebex.ritas.extra.FROM_URI", source);
		downloaded.putExtra("com.quavebex.ritas.extra.TO_PATH", dest);
		localBroadcastManager.sendBroadcast(downloaded);
	}
	
	@SuppressWarnings("WeakerAccess")
	final void broadcastDeleted(String source, String dest) {
		Intent deleted = new Intent();
		deleted.setAction("com.quavebex.ritas.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.quavebex.ritas.extra.FROM_URI", source);
		deleted.putExtra("com.quavebex.ritas.extra.TO_PATH", dest);
		localBroadcastManager.sendBroadcast(deleted);
	}
	
	/*package*/final void setCurrentFile(String key, boolean merge) {
		// With no registered map, a fresh empty map becomes current, is registered under key and a
		// load starts. When the loader reports LOADED for key, this method runs again with merge
		// and picks up the map then registered under key.
		AudioCacheMap newMap = getCacheMap(key);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;
			putCacheMap(key, cacheMap);
			startLoad(key);
		} else {
			newMap.deleteListener = deleteCallback;
			newMap.statusListener = statusCallback;
			// merge carries items gathered in the previous current map into the registered map
			// before it replaces that map.
			if (merge && cacheMap != null && newMap != cacheMap) {
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		// Set last. The loader receiver compares LOADED keys against this name.
		currentFilename = key;
	}

	/**
	 * Lets go of key's map as the current one: a new unnamed map takes its place. The registry
	 * keeps key's map for the save under way.
	 */
	/*package*/final void unloadCache(String key) {
		if (key != null && key.length() > 0 && key.equals(currentFilename)) {
			if (cacheMap != null) {
				// Detaching the listeners stops the old map from stamping lastAccessTime or
				// sending broadcasts while it waits in the registry.
				cacheMap.statusListener = null;
				cacheMap.deleteListener = null;
			}
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;
			currentFilename = "";
		}
	}
	
	final void startLoad(String key) {
		// A repeat request for the load in flight is dropped. A different key replaces
		// loadingFilename, so cancel and error results for the earlier load are then ignored.
		if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.quavebex.ritas.extra.FILENAME", key);
			loadingFilename = key;
			startService(intent);
			if (key.equals(queuedLoadFilename)) {
				queuedLoadFilename = "";
			}
		}
	}

	/**
	 * Writes the current map under key, whatever key is, and registers it under that name too.
	 */
	final void saveFile(String key) {
		startSave(key, cacheMap);
	}
	
	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFilename, cacheMap);
		}
	}
	
	/**
	 * The saver intent carries only the name, so the map is put in the shared registry first. A
	 * save already running for the same name makes this a no-op with no retry.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				if (!filename.equals(savingFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					putCacheMap(filename, map);
					intent.putExtra("com.quavebex.ritas.extra.FILENAME", filename);
					savingFilename = filename;
					android.support.v4.content.ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	
	/**
	 * Static, so it outlives any one service instance. It is created lazily and backed by
	 * ConcurrentHashMap, so it can be read from other threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * A null map removes the entry, and an empty or null key is ignored.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(key, cacheMap);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty key, an empty registry or an unknown key.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(key);
		}
		return null;
	}
	
	/**
	 * The flag is stored under "notfound_" plus the file name. apply writes it in the background,
	 * but reads in this process see it at once.
	 */
	private static void markNotFound(android.content.Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * filename must not be null, because length() is called on it before any check.
	 */
	static boolean isNotFound(android.content.Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * For example, a save at 900 ms followed by a status change at 1000 ms gives 1000 > 900, which
	 * is unsaved. When both are 0 after creation, the result is false.
	 */
	private boolean hasUnsavedChanges() {
		return lastAccessTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused, so each progress update only changes the text and the bar. Its
	 * "audio_cache" channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Returns true without counting again if key is already pending. The counter is raised and the
	 * service goes foreground only when a download is started, since only then does a result
	 * follow. Returns false only when key is empty, there is no map, or caching is disabled.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
		if (isPendingDownload(key)) {
			return true;
		}
		if (cacheMap != null && key != null && key.length() > 0) {
			// Without overwrite, an existing file for a known key marks the item READY and
			// broadcasts ALREADY_IN_CACHE. That returns without counting or going to the
			// foreground.
			if (!overwrite) {
				if (cacheMap.contains(key)) {
					String path = cacheMap.getFilePath(key);
					File outfile = new File(path);
					if (outfile.exists()) {
						cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						Intent alreadyInCache = new Intent();
						alreadyInCache.setAction("com.quavebex.ritas.AudioCache.broadcast.ALREADY_IN_CACHE");
						alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyInCache.putExtra("com.quavebex.ritas.extra.FROM_URI", key);
						alreadyInCache.putExtra("com.quavebex.ritas.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(alreadyInCache);
						return true;
					}
				}
			}
			// With caching disabled and no usable cached file, nothing starts and the method
			// returns false.
			if (CacheSettings.isEnabled()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter is raised before startForeground, and every download end lowers it
				// again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
				// The item's path is set to its temp path before the intent reads getFilePath, so
				// the downloader writes there.
				new File(cacheMap.getDirectory()).mkdirs();
				cacheMap.setPath(key, cacheMap.getTempPath(key));
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.quavebex.ritas.extra.FROM_URI", key);
				downloadIntent.putExtra("com.quavebex.ritas.extra.TO_PATH", cacheMap.getFilePath(key));
				downloadIntent.putExtra("com.quavebex.ritas.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.quavebex.ritas.extra.AUTOPLAY", autoplay);
				// Downloader results use this name to tell whether they belong to the current map.
				downloadIntent.putExtra("com.quavebex.ritas.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.quavebex.ritas.extra.TIMESTAMP", System.currentTimeMillis());
				if (intent != null) {
					downloadIntent.putExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT", intent);
				}
				downloadIntent.putExtra("com.quavebex.ritas.extra.OVERWRITE", false);
				// The downloader is given text/html as a type to refuse.
				ArrayList<String> illegalTypes = new ArrayList<>();
				illegalTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.quavebex.ritas.extra.UNACCEPTABLE_MIME_TYPES", illegalTypes);
				startService(downloadIntent);
				// The key is added only after the downloader has been started, so an earlier
				// repeat call would not have found it pending.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	public final boolean downloadFile(String key) {
		return startDownload(key, false, false, null);
	}
	
	public final boolean deleteCachedFile(String key) {
		// Returns false for no map, an empty key or caching disabled. It returns true whenever the
		// key is in the map, even when the path is empty and nothing is done.
		if (cacheMap == null || key == null || key.length() <= 0) {
			return false;
		}
		if (!CacheSettings.isEnabled()) {
			return false;
		}
		if (cacheMap.contains(key)) {
			String path = cacheMap.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The map is held here, since the service may be destroyed before the result.
					final AudioCacheMap map = cacheMap;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onResult(boolean success) {
							// Runs after the task ends, by which time the service may have a
							// different current map; it updates the captured one instead.
							if (success) {
								map.setCached(key, false);
								map.setStatus(key, CacheItem.CacheStatus.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
					return true;
				} else {
					// With no file on disk the item is reset at once, and no DELETED broadcast is
					// sent.
					cacheMap.setCached(key, false);
					cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	public final void setCacheFlag(String key, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setCached(key, flag);
		}
	}

	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	
	/**
	 * Returns CacheItem.empty() when there is no current map, such as after onDestroy.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}
	
	public final boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		}
		return false;
	}
	
	public final boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}
	
	public final String getCachePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}
	
	/**
	 * False whenever the set is null, which is how an empty set is stored.
	 */
	final boolean isPendingDownload(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	
	/**
	 * Adding to an ArraySet ignores duplicates, so a repeated DOWNLOADING broadcast leaves one
	 * entry.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * Cuts after the last '/'. A backslash is used only when there is no slash. For example,
	 * "a/b.mp3" gives "b.mp3", "a\b.mp3" gives "b.mp3" and "b.mp3" stays the same.
	 */
	static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		String fileName = path;
		int lpos = fileName.lastIndexOf('/');
		if (lpos < 0) {
			lpos = fileName.lastIndexOf('\\');
		}
		if (lpos >= 0) {
			++lpos;
			fileName = fileName.substring(lpos);
		}
		return fileName;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must be set before any receiver is registered or any broadcast is sent.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. A low-importance, silent channel keeps
		// the download notification quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}
		
		// Keeps a map carried over from the field initializer, swapping in a fresh one only for
		// null or EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusCallback;

		// Each receiver is registered at most once, guarded by its null field, and onDestroy
		// clears the fields again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavebex.ritas.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quavebex.ritas.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quavebex.ritas.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quavebex.ritas.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quavebex.ritas.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavebex.ritas.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quavebex.ritas.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quavebex.ritas.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Set to "" here so that comparisons with saver result names run against an empty
				// name.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavebex.ritas.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quavebex.ritas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.quavebex.ritas.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quavebex.ritas.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavebex.ritas.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.quavebex.ritas.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.quavebex.ritas.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so the saver's result for that
		// save is not handled by this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// A map left with unsaved changes is written under currentFilename before the map is
		// detached.
		saveCurrentIfChanged();
		if (cacheMap != null) {
			// The detached map may remain in the registry, so its listeners are cleared to keep it
			// from calling into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent and its action must be non-null. START_NOT_STICKY means the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		// START and SET_ITEM do nothing here beyond starting the service.
		if (action.equals("com.quavebex.ritas.AudioCache.action.START")) {
		} else if (action.equals("com.quavebex.ritas.AudioCache.action.SAVE_CACHE")) {
			String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
			// An empty or missing name falls back to the current file, if there is one.
			if (key == null || key.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					key = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true.
			if (!intent.getBooleanExtra("com.quavebex.ritas.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveFile(key);
			}
		} else if (action.equals("com.quavebex.ritas.AudioCache.action.LOAD_CACHE")) {
			String key = intent.getStringExtra("com.quavebex.ritas.extra.FILENAME");
			if (key == null || key.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					key = currentFilename;
				}
			}
			startLoad(key);
		} else if (action.equals("com.quavebex.ritas.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.quavebex.ritas.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI"),
					intent.getBooleanExtra("com.quavebex.ritas.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.quavebex.ritas.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.quavebex.ritas.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.quavebex.ritas.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.quavebex.ritas.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
}
