/*
 * Keeps the active audio cache map, keyed by remote URI, and drives downloads, saves and loads by
 * starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, then reacting
 * to their local broadcasts through four inner receivers registered in onCreate. Requests arrive
 * as onStartCommand actions or through the CacheController methods, and results go back out as
 * AudioCache local broadcasts plus status changes reported by the map's listener. Shared fields
 * tie these paths together: currentCache and currentFileName name the active cache, savingFileName
 * and loadingFileName drop a repeated request for an in-flight save or load, and pendingDownloads
 * with activeDownloadCount keep the service in the foreground until the last started download
 * ends, at which point it saves if anything changed. The static cachesByName registry holds maps
 * by file name, so a save and a later open of the same name share one map object.
 */
package com.taldato.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service holding the in-memory audio cache.
 * The cache is saved and loaded through the saver and loader services, files are downloaded
 * through the downloader service, and state changes are sent as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheController {
	/**
	 * Static registry of cache maps by cache file name, created lazily by registerCache as a
	 * ConcurrentHashMap; startSaver stores the map here under the same name it puts in the saver
	 * intent, and openCacheFile and the loader receiver look maps up here.
	 */
	private static Map<String, AudioCacheMap> cachesByName = null;

	/**
	 * Assigned in onCreate; every receiver registration and every broadcast of this class goes
	 * through it, so the messages stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * The four receivers stay null until onCreate registers them and become null again in
	 * onDestroy after unregistering, so the null checks keep each one from being registered twice
	 * on one instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	// Cache file name
	String currentFileName = "";
	/**
	 * Broadcasts the result of deleting the file of an item removed from the cache.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public final void onEvicted(String key, String path, boolean deleted) {
			// A successful file deletion is announced as DELETED with the key and path; a failed
			// one becomes an ERROR broadcast that carries a localized message naming the path.
			if (deleted) {
				broadcastDeleted(key, path);
				return;
			}
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Java runs field initializers in declaration order, so evictionListener above is already set
	 * here, while cacheListener, declared near the end of the class, is still null; onCreate
	 * attaches it afterwards.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), evictionListener);
	/**
	 * Obtained in onCreate and used both for the channel and for progress updates posted under the
	 * foreground notification id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so each progress update changes the text
	 * and bar of the same notification instead of creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Listener that also receives the status change events of cache items
	 */
	private ItemStatusListener externalListener;

	// Save/load request tracking
	private long lastChangeTime;
	/**
	 * Compared with lastChangeTime by hasUnsavedChanges; both start at 0, so a fresh service
	 * reports nothing unsaved until the first item status change.
	 */
	private long lastSaveTime;
	/**
	 * Name of the save currently in flight; startSaver refuses a second save with the same name,
	 * and the saver receiver clears it on SAVED, CANCELLED or ERROR for that name and ignores
	 * replies for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the load currently in flight, used the same way by loadCache and the loader
	 * receiver; empty means no load is pending.
	 */
	private String loadingFileName;
	/**
	 * A load to run once the in-flight save ends; the saver receiver starts it and clears it, and
	 * loadCache clears it when it starts a load of the same name directly.
	 */
	private String queuedLoadFileName = "";
	/**
	 * Incremented once per started download in showForegroundNotification and decremented once per
	 * matching completion, cancellation or error; it is clamped at 0, and reaching 0 triggers
	 * saveIfChanged and leaves the foreground.
	 */
	private int activeDownloadCount;
	// Keys of downloads that were started and are not finished yet
	private Set<String> pendingDownloads;

	/**
	 * Static so the field initializer of currentCache can call it; every AudioCacheMap built by
	 * this class receives this value as its first constructor argument.
	 */
	static int getCacheSize() {
		return 1024;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Initialized before any command is handled, because startDownload and deleteCachedFile
		// both ask NetworkState.isAvailable before doing any work.
		NetworkState.init(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the id "audio_cache" must match the
		// channel id used in getNotificationBuilder, and the channel is kept quiet: low
		// importance, hidden on the lock screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is compared by identity, so only that shared instance or a null reference is
		// replaced; a populated map from the field initializer is kept.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			// Replace a missing or shared empty cache with a new instance.
			currentCache = new AudioCacheMap(getCacheSize(), evictionListener);
		}
		// The map reports status changes through this listener, which was still null when the
		// field initializer built the map.
		currentCache.itemStatusListener = cacheListener;

		if (downloaderReceiver == null) {
			// Subscribes to all five FileDownloader outcomes that FileDownloaderReceiver
			// distinguishes: started, finished, progress, cancelled and failed.
			IntentFilter filter = new IntentFilter("com.taldato.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.taldato.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.taldato.songs.ikhits.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.taldato.songs.ikhits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.taldato.songs.ikhits.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.taldato.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starting with an empty in-flight name means the first save request cannot be
				// mistaken for a duplicate.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reset for loads, so the first loadCache call is not dropped by its
				// duplicate check.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			// Results of the updater started for downloads that belong to a cache file other than
			// the current one; AudioCacheUpdaterReceiver matches them by key against
			// pendingDownloads.
			IntentFilter filter = new IntentFilter("com.taldato.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.taldato.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered first, so replies from services started below never reach
		// this instance once it is being destroyed.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the in-flight save name here lets the saveIfChanged call below start a
			// final save even if an earlier save of the same file was still running.
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Uses currentFileName and does nothing when there are no changes newer than the last
		// confirmed save or when no file name is set.
		saveIfChanged();
		if (currentCache != null) {
			// The map may live on in cachesByName after the service is gone, so its listeners are
			// detached to stop it calling back into this destroyed instance.
			currentCache.itemStatusListener = null;
			currentCache.evictionListener = null;
		}
		// From here on, every CacheController accessor falls back to its empty default because
		// currentCache is null.
		currentCache = null;
		super.onDestroy();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do no work of their own; the first only brings the service up, which
		// runs onCreate and registers the receivers.
		if (action.equals("com.taldato.songs.ikhits.AudioCache.action.START")) {
		} else if (action.equals("com.taldato.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
			// A missing or empty FILENAME falls back to the active cache file; if both are empty,
			// the empty name reaches startSaver, which ignores it.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
			// the last confirmed save; without it, the save is requested unconditionally.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.taldato.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// loadCache itself drops empty names and a name whose load is already running.
			loadCache(fileName);
		} else if (action.equals("com.taldato.songs.ikhits.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.taldato.songs.ikhits.AudioCache.action.DOWNLOAD")) {
			// The remote URI doubles as the cache key for both download and delete.
			String key = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.AUTOPLAY", false);
			PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.taldato.songs.ikhits.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, pendingAutoplayIntent);
		} else if (action.equals("com.taldato.songs.ikhits.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
			deleteCachedFile(key);
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this instance, which gives bound clients the
		// CacheController methods below.
		return new LocalServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Saves the cache map to disk.
	 *
	 * @param fileName the file name to persist the cache to
	 */
	final void saveCache(String fileName) {
		// The current map is passed as is; startSaver performs all the checks, so a request with
		// an empty name or a name already being saved does nothing.
		startSaver(fileName, currentCache);
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// A save happens only when a status change is newer than the last SAVED reply, and it
			// targets the active cache file name.
			startSaver(currentFileName, currentCache);
		}
	}

	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		// Example: while "a" is being saved, another save of "a" is dropped, but a save of "b"
		// starts and replaces savingFileName, so the later SAVED reply for "a" no longer matches
		// and is ignored by the saver receiver.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
			Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The map is registered before the saver starts, under the same name the intent
			// carries, so it is in cachesByName by the time the saver runs.
			AudioCacheService.registerCache(fileName, cacheMap);
			saverIntent.putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName);
			savingFileName = fileName;
			// startForegroundService lets the saver be started while the app is in the background
			// on API 26 and later.
			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	/**
	 * Starts the downloader
	 *
	 * @param fileName              the remote URI, used as the cache key
	 * @param overwrite             whether to download again even if the file is already cached
	 * @param autoplay              set to true to indicate that the app needs to start playing the stream as soon as it is ready
	 * @param pendingAutoplayIntent if autoplay is set to true, this must be the intent to send to start autoplay
	 * @return whether the download was started, is already pending or the file is already cached.
	 */
	@Override
	public final boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent) {
		// A repeated request for a download already in flight reports success without sending a
		// second request to the downloader.
		if (isPendingDownload(fileName)) {
			return true;
		}
		if (currentCache != null && fileName != null && fileName.length() > 0) {
			// Unless overwrite is set, an item whose recorded file still exists on disk is marked
			// READY and announced as ALREADY_IN_CACHE; if the record exists but the file is gone,
			// execution falls through and downloads the file again.
			if (!overwrite && currentCache.hasFile(fileName)) {
				String path = currentCache.getFilePath(fileName);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setStatus(fileName, CacheItem.ItemStatus.READY);
					broadcastAlreadyInCache(fileName, path);
					return true;
				}
			}
			// Without network, or when no cache is loaded or the key is empty, the method returns
			// false and neither status, path nor counters change.
			if (NetworkState.isAvailable()) {
				// Only a download that is started counts as active and moves the service to the
				// foreground.
				NotificationCompat.Builder b = getNotificationBuilder().setContentText("");
				// showForegroundNotification adds one to activeDownloadCount; the matching
				// decrement comes from the receiver that handles this download's outcome.
				showForegroundNotification(b.build());
				// The item is marked QUEUED and given a destination path inside the cache
				// directory, which is created first if needed; TO_PATH then reads that stored path
				// back.
				currentCache.setStatus(fileName, CacheItem.ItemStatus.QUEUED);
				File dir = new File(currentCache.getDirectory());
				dir.mkdirs();
				String toFilePath = currentCache.createPath(fileName);
				currentCache.setPath(fileName, toFilePath);
				Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.FROM_URI", fileName);
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.TO_PATH", currentCache.getFilePath(fileName));
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.AUTOPLAY", autoplay);
				// Tags the request with the cache file active right now; FileDownloaderReceiver
				// compares this tag with currentFileName to decide whether the result belongs to
				// the current cache or must be forwarded to the updater.
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingAutoplayIntent != null) {
					downloadIntent.putExtra("com.taldato.songs.ikhits.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
				}
				// The downloader always receives false here; the overwrite parameter only decides
				// whether the existing-file check above is skipped.
				downloadIntent.putExtra("com.taldato.songs.ikhits.extra.OVERWRITE", false);
				// Together with the audio Accept header, this lists text/html as a response type
				// the downloader must not accept.
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.taldato.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(downloadIntent);
				// The key joins pendingDownloads, so repeat requests return early and the outcome
				// receivers know to decrement the active count.
				trackPendingDownload(fileName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the downloaded file of an item and resets the item.
	 *
	 * @param fileName the remote resource
	 * @return true if the item was cached and its deletion was handled.
	 */
	@Override
	public final boolean deleteCachedFile(final String fileName) {
		// Returns false unless a cache is loaded, the key is non-empty, the network is available
		// and the item has a recorded file.
		if (currentCache != null && fileName != null && fileName.length() > 0 && NetworkState.isAvailable() && currentCache.hasFile(fileName)) {
			final String filePath = currentCache.getFilePath(fileName);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				// An existing file is deleted on a background task, and the item is reset and
				// DELETED broadcast only when that task reports success; a file already missing
				// from disk just has its item reset, with no broadcast.
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								currentCache.setFlag(fileName, false);
								currentCache.setStatus(fileName, CacheItem.ItemStatus.READY);
								broadcastDeleted(fileName, filePath);
							} else {
								broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					deleteTask.execute(filePath);
				} else {
					currentCache.setFlag(fileName, false);
					currentCache.setStatus(fileName, CacheItem.ItemStatus.READY);
				}
			}
			// True means the item had a file record; the deletion itself may still be running or
			// may later fail, and an empty recorded path returns true without any change.
			return true;
		}
		return false;
	}
	/**
	 * Starts the loader
	 *
	 * @param fileName the file name to load from
	 */
	final void loadCache(String fileName) {

		// A request for the name already loading is dropped; the loader receiver clears
		// loadingFileName when the load ends, after which the same name can be loaded again.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName);
			loadingFileName = fileName;

			startService(loaderIntent);
			// Starting the queued name directly consumes the queue entry, so the saver receiver
			// will not load it a second time.
			if (fileName.equals(queuedLoadFileName)) {
				queuedLoadFileName = "";
			}
		}
	}

	final void openCacheFile(String fileName, boolean merge) {
		// With no registered map, a fresh empty map becomes current and is registered, and the
		// loader is started to fill it; with a registered map, that map becomes current, gets this
		// service's listeners and, when merge is set, first takes in the items of the previous
		// current map.
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(getCacheSize(), evictionListener);
			currentCache.itemStatusListener = cacheListener;
			AudioCacheService.registerCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			cache.evictionListener = evictionListener;
			cache.itemStatusListener = cacheListener;
			// Merging a map into itself is skipped by the identity check.
			if (merge && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// The active file name changes in both branches, which tags all later download requests
		// with it and decides which loader replies are accepted.
		currentFileName = fileName;
	}

	private void trackPendingDownload(String fileName) {
		// The set is created on first use, and the receivers set it back to null when its last key
		// is removed, so null means no pending downloads.
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fileName);
	}

	final boolean isPendingDownload(String fileName) {
		// Null-safe on both the set and the key, so a null key is never pending.
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
	}

	/**
	 * Broadcasts that a file has been downloaded
	 *
	 * @param fromUri the source URI
	 * @param path    the destination path
	 */
	final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldato.songs.ikhits.extra.FROM_URI", fromUri);
		intent.putExtra("com.taldato.songs.ikhits.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic error with an empty FILE extra, used when no message or item name is available.
		intent.putExtra("com.taldato.songs.ikhits.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldato.songs.ikhits.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.taldato.songs.ikhits.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by startDownload instead of a download when the item's file already exists, so
	 * listeners get a result without waiting for the network.
	 */
	private void broadcastAlreadyInCache(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldato.songs.ikhits.extra.FROM_URI", fromUri);
		intent.putExtra("com.taldato.songs.ikhits.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldato.songs.ikhits.extra.FROM_URI", fromUri);
		intent.putExtra("com.taldato.songs.ikhits.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a cache file operation has been cancelled
	 *
	 * @param fileName the file name
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a cache file has been loaded
	 *
	 * @param fileName the file name
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Cache based on requested file name.
	static public void registerCache(String fileName, AudioCacheMap cache) {
		// An empty or null name is ignored; a null cache removes the entry for that name instead
		// of storing null.
		if (fileName != null && fileName.length() > 0) {
			if (cachesByName == null) {
				cachesByName = new ConcurrentHashMap<>();
			}
			if (cachesByName != null) {
				if (cache != null) {
					cachesByName.put(fileName, cache);
				} else {
					cachesByName.remove(fileName);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String fileName) {
		// Returns null for an empty or null name and when nothing has been registered yet.
		return fileName != null && fileName.length() > 0 && cachesByName != null ? cachesByName.get(fileName) : null;
	}

	// Mark the cache file as not found in the preferences.
	private static void markNotFound(Context c, String fileName) {
		// Records the flag under "notfound_" plus the file name in the private preferences file
		// "AudioCacheService", mode 0; apply writes it asynchronously.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = c.getSharedPreferences("AudioCacheService", 0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns true if a cache file with the specified name is not found
	 */
	static boolean isNotFound(Context c, String fileName) {
		boolean notFound = false;
		// fileName must not be null because its length is read directly; an empty name reports
		// false without touching preferences.
		if (fileName.length() > 0) {
			SharedPreferences preferences = c.getSharedPreferences("AudioCacheService", 0);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	private boolean hasUnsavedChanges() {
		// The comparison is strict; for example a change at 1000 ms and a SAVED reply at 1000 ms
		// count as saved, while a change at 1001 ms counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}


	/**
	 * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts when a download
	 * finished for a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.taldato.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.taldato.songs.ikhits.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.taldato.songs.ikhits.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is fired before the bookkeeping; if its owner has
					// cancelled it, the CanceledException is swallowed and processing continues.
					if (autoplay) {
						PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.taldato.songs.ikhits.extra.AUTOPLAY_INTENT");
						if (pendingAutoplayIntent != null) {
							try {
								pendingAutoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// A key this instance was tracking is removed from the pending set, announced
					// as DOWNLOADED, and ends one active download; reaching zero saves if changed
					// and removes the foreground notification.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
						return;
					}
					// A key this instance was not tracking is still announced as DOWNLOADED but
					// leaves the counters untouched.
					broadcastDownloaded(key, path);
				}
				return;
			}

			if ("com.taldato.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
					|| "com.taldato.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.taldato.songs.ikhits.extra.KEY");
				// Cancellation and failure of the update only affect counters, and only for keys
				// still pending; no broadcast is sent for them.
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String origin = intent.getStringExtra("com.taldato.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
			// True when the download was requested while the same cache file as now was active;
			// results are also accepted when the current cache tracks the URI even though the tag
			// differs.
			boolean isCurrent = origin != null && origin.equals(currentFileName);

			if ("com.taldato.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// A download reported as started is marked DOWNLOADING and added to
					// pendingDownloads, which also covers downloads this instance did not start
					// itself, then rebroadcast under the AudioCache action.
					if (isCurrent || currentCache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.taldato.songs.ikhits.extra.TO_PATH");
						currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
						trackPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.taldato.songs.ikhits.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.taldato.songs.ikhits.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.taldato.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.taldato.songs.ikhits.extra.TO_PATH");
						// The flag records that the item has a file on disk, the flag hasFile
						// checks before startDownload skips a download.
						currentCache.setFlag(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.taldato.songs.ikhits.extra.AUTOPLAY_INTENT");
							if (pendingAutoplayIntent != null) {
								try {
									pendingAutoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Read before the key is removed from pendingDownloads below, since
						// isPendingDownload returns false once the key is gone.
						boolean isPendingDownloadLocal = isCurrent || isPendingDownload(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// A result tagged with the current file counts against activeDownloadCount
						// even if the key was no longer in the pending set.
						if (isPendingDownloadLocal) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				// Runs whether or not the current cache tracks the URI; a result tagged with
				// another cache file, or untagged, is handed to AudioCacheUpdater so the
				// downloaded path can be recorded in that file, but only when origin, URI and path
				// are all non-empty.
				if (!isCurrent) {
					// if this was completed for a pending request, however the active cache file has changed, merge the
					// downloaded file into the correct cache file.
					String toPath = intent.getStringExtra("com.taldato.songs.ikhits.extra.TO_PATH");

					if (origin != null && !origin.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
						Intent serviceIntent = new Intent("com.taldato.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// All downloader extras, including autoplay data, are copied first;
							// the three puts that follow then add or replace the cache file name,
							// key and path.
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.taldato.songs.ikhits.extra.AUDIO_CACHE_FILENAME", origin);
						serviceIntent.putExtra("com.taldato.songs.ikhits.extra.KEY", fromUri);
						serviceIntent.putExtra("com.taldato.songs.ikhits.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
				}
				return;
			}

			if ("com.taldato.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isTracked(fromUri))) {
					long progressBytes = intent.getLongExtra("com.taldato.songs.ikhits.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.taldato.songs.ikhits.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.taldato.songs.ikhits.extra.TO_PATH");
					String fileName = "";
					if (path != null) {
						// Takes the text after the last forward slash, or else after the last
						// backslash, else the whole path; for example "/data/cache/song.mp3" gives
						// "song.mp3".
						int startIndex = path.lastIndexOf('/');
						if (startIndex < 0) {
							startIndex = path.lastIndexOf('\\');
						}
						if (startIndex >= 0) {
							fileName = path.substring(startIndex + 1);
						} else {
							fileName = path;
						}
					}
					// The long byte counts are narrowed to int for setProgress; missing extras
					// default to 0.
					Notification n = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
					// Posting under the same id as startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
				return;
			}

			if ("com.taldato.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isTracked(fromUri))) {
					// A cancelled download gets the CANCELLED status but no broadcast of its own
					// beyond the status change sent by cacheListener.
					currentCache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
					boolean isPendingDownloadLocal = isCurrent || isPendingDownload(fromUri);
					if (isPendingDownloadLocal) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

				}
				return;
			}
			if ("com.taldato.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isTracked(fromUri))) {
					currentCache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.taldato.songs.ikhits.extra.ERROR_MESSAGE");
					// The downloader's message is passed on when present; otherwise listeners
					// receive the generic error with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}

					// Same accounting as for cancellation: a pending or current-file download ends
					// one active download, and the last one triggers a save and leaves the
					// foreground.
					boolean isPendingDownloadLocal = isCurrent || isPendingDownload(fromUri);
					if (isPendingDownloadLocal) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results; with MERGE_AND_DELETE set, a loaded file is folded into the active
	 * cache and then removed, otherwise a result is acted on only when it is for the active file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean deleted = false;
						// The merge path is taken only for a file other than the active one, and
						// only when its map is registered; otherwise nothing changes and no LOADED
						// is sent.
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap cache = AudioCacheService.getCache(fileName);
							if (cache != null) {
								cache.evictionListener = evictionListener;
								cache.itemStatusListener = cacheListener;
								// The loaded map absorbs the current map's items and becomes
								// current, then is registered under the active file name so that
								// the next save writes the merged content into the active file.
								if (cache != currentCache && currentCache != null) {
									cache.mergeFrom(currentCache);
								}
								currentCache = cache;
								AudioCacheService.registerCache(currentFileName, currentCache);
								deleted = true;

								// Remove the actual file from storage
								File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
										}
									});
									deleteTask.execute(filePath);
								}

								// Mark so that the file is not requested.
								AudioCacheService.markNotFound(AudioCacheService.this, fileName);

								if (fileName.length() > 0 && cachesByName != null) {
									// The old name is dropped from the registry, so only the
									// active name still refers to the merged map.
									cachesByName.remove(fileName);
								}
							}
						}
						if (deleted) {
							// Bumping the change time marks the merged content as unsaved, so the
							// next saveIfChanged writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}

					} else if (fileName.equals(currentFileName)) {
						// Adopts the registered map for this file and merges the previous current
						// map into it; a LOADED reply for a name that is no longer active is
						// ignored.
						openCacheFile(fileName, true);
						if (fileName.equals(queuedLoadFileName)) {
							queuedLoadFileName = "";
						}
						// Marked as changed so that items merged in from the previous map are
						// saved on the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
				// Only the load in flight is reported as cancelled; replies for other names are
				// ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
					boolean mergeAndDelete = intent.getBooleanExtra("com.taldato.songs.ikhits.extra.MERGE_AND_DELETE", false);
					// A missing file in the merge case is only recorded in preferences; no error
					// is broadcast and loadingFileName is left as is.
					if (mergeAndDelete) {
						// Mark so that the file is not requested.
						AudioCacheService.markNotFound(AudioCacheService.this, fileName);

					} else	if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
			} else if ("com.taldato.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
				// Errors of merge loads are not reported; an error for the load in flight sends
				// the generic error and frees loadingFileName.
				if (!intent.getBooleanExtra("com.taldato.songs.ikhits.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles saver results for the save in flight only; each outcome frees savingFileName and
	 * then starts a load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.taldato.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a confirmed save advances lastSaveTime; CANCELLED and ERROR leave it,
					// so the changes still count as unsaved.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					// Start a load that was queued while saving
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						// The queued load starts only after savingFileName is cleared, so the save
						// has finished before the load runs.
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			} else if ("com.taldato.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// A cancelled save is announced with its file name, and any queued load still
					// runs.
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			} else if ("com.taldato.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// A failed save sends the generic error, and any queued load still runs.
					broadcastError();
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Created once with the "audio_cache" channel created in onCreate, as an ongoing,
		// alert-once download notification; later callers only change its text and progress.
		if (notificationBuilder == null) {
			Context c = getApplicationContext();

			notificationBuilder = new NotificationCompat.Builder(c, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Counts an active download and shows the notification with the service in the foreground.
	 */
	private void showForegroundNotification(Notification notification) {
		// Each call counts one more active download and re-posts the notification under the same
		// id, so the service stays in the foreground with a single notification while any counted
		// download runs.
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Records the change time, broadcasts the status change of a cache item
	 * and passes it on to the external listener.
	 */
	private CacheController.ItemStatusListener cacheListener = new CacheController.ItemStatusListener() {
		@Override
		public void setItemStatus(String fileName, CacheItem.ItemStatus status) {
			// Every item status change updates lastChangeTime, which is what hasUnsavedChanges
			// compares against the last confirmed save.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.taldato.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name, so status must not be null.
			intent.putExtra("com.taldato.songs.ikhits.extra.STATUS", status.name());
			intent.putExtra("com.taldato.songs.ikhits.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(intent);

			// Forwarded after the broadcast, and only when an external listener has been set.
			if (externalListener != null) {
				externalListener.setItemStatus(fileName, status);
			}
		}
	};

	/**
	 * Starts or queues a download. If the item has been downloaded, notification received immediately.
	 * @param fileName the remote resource
	 * @return Returns indication of start of active, queued download.
	 */
	@Override
	public final boolean download(String fileName) {
		// Same as startDownload without overwrite or autoplay, so an existing file is reported
		// through ALREADY_IN_CACHE instead of downloaded again.
		return startDownload(fileName, false, false, null);
	}

	/**
	 * Gets an existing cache item
	 *
	 * @param fileName the item to retrieve
	 * @return the item, or an empty item if no cache is loaded
	 */
	@Override
	public final CacheItem getCacheItem(String fileName) {
		// Delegates to the current map; after onDestroy, when no map is loaded, an empty item is
		// returned instead.
		if (currentCache != null) {
			return currentCache.getItem(fileName);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns whether an item is tracked.
	 *
	 * @param fileName the remote resource
	 * @return true if existing, false otherwise
	 */
	@Override
	public final boolean hasItem(String fileName) {
		// Tracked means the current map knows the key, whether or not its file has been
		// downloaded; isCached below checks for the file.
		if (currentCache != null) {
			return currentCache.isTracked(fileName);
		}
		return false;
	}

	/**
	 * Gets whether an item has been downloaded to file.
	 *
	 * @param fileName the remote resource
	 * @return whether the item was downloaded previously
	 */
	@Override
	public final boolean isCached(String fileName) {
		// Uses the same file check that startDownload relies on, without testing that the file
		// still exists on disk.
		if (currentCache != null) {
			return currentCache.hasFile(fileName);
		}
		return false;
	}

	/**
	 * Gets the local path of an item.
	 *
	 * @param fileName the remote resource
	 * @return The local file path, or "" if no cache is loaded.
	 */
	@Override
	public final String getItemPath(String fileName) {
		// Returns the path stored for the item, the same one startDownload sends to the downloader
		// as TO_PATH; "" when no map is loaded.
		if (currentCache != null) {
			return currentCache.getFilePath(fileName);
		}
		return "";
	}

	/**
	 * Gets the local file name of an item, not including the directory path.
	 *
	 * @param fileName the remote resource
	 * @return The file name, or "" if no cache is loaded.
	 */
	@Override
	public final String getItemFileName(String fileName) {
		if (currentCache != null) {
			return currentCache.getFileName(fileName);
		}
		return "";
	}

	/**
	 * Gets the cache directory.
	 *
	 * @return The local directory path, or "" if no cache is loaded.
	 */
	@Override
	public final String getCacheDirectory() {
		if (currentCache != null) {
			// The directory that startDownload creates before each download.
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Sets the cache item progress and status.
	 *
	 * @param fileName the item to update
	 * @param progress integer representing progress
	 * @param status   the item's current state
	 */
	@Override
	public final void setItemStatusProgress(String fileName, int progress, CacheItem.ItemStatus status) {
		if (currentCache != null) {
			// The map reports the status part through cacheListener, which marks the cache as
			// changed.
			currentCache.setStatusProgress(fileName, progress, status);
		}
	}

	/**
	 * Sets the cache item's status.
	 *
	 * @param fileName the item to update
	 * @param status   the item's current state
	 */
	@Override
	public final void setItemStatus(String fileName, CacheItem.ItemStatus status) {
		if (currentCache != null) {
			// Status updates made here also reach cacheListener, so they advance lastChangeTime
			// and are broadcast as STATUS_CHANGE.
			currentCache.setStatus(fileName, status);
		}
	}

	/**
	 * Sets the cache item's progress.
	 *
	 * @param fileName the item to update
	 * @param progress integer representing progress
	 */
	@Override
	public final void setItemProgress(String fileName, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(fileName, progress);
		}
	}

	/**
	 * Sets the cache item flag.
	 *
	 * @param fileName the item to update
	 * @param flag     flag state
	 */
	@Override
	public final void setItemFlag(String fileName, boolean flag) {
		if (currentCache != null) {
			// The flag is what startDownload and isCached read as having a file; it is set by a
			// finished download and cleared by deleteCachedFile.
			currentCache.setFlag(fileName, flag);
		}
	}
}
