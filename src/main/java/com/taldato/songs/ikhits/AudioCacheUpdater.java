/*
 * Records a finished download as a foreground IntentService. For SET_DOWNLOADED it takes the cache
 * registered under AUDIO_CACHE_FILENAME, or reads the saved file when none is registered. It then
 * sets KEY's path, flag and DOWNLOADED status and writes the whole cache back. The result
 * broadcast copies every extra of the request, and intents with any other action are dropped
 * without a broadcast.
 */
package com.taldato.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, registered
 * or read from disk, saves that file and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.taldato.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.taldato.songs.ikhits.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				// A cache read here is not registered, so the change lives only in the file; a
				// missing file raises FileNotFoundException and gives ERROR.
				cache = AudioCacheMap.read(this, fileName);
			}
			// Setting the path first creates the item when it is absent, which can evict the
			// eldest entry; the status is set last, so a status listener is told only once path
			// and flag are in place.
			cache.setPath(key, intent.getStringExtra("com.taldato.songs.ikhits.extra.PATH"));
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			cache.write(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.taldato.songs.ikhits.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
