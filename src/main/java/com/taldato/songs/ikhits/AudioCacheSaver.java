/*
 * Saves a registered audio cache as a foreground IntentService. It looks up the map that
 * AudioCacheService holds under FILENAME, writes it with AudioCacheMap.write to the private file
 * of the same name, and broadcasts SAVED. It broadcasts ERROR when nothing is registered or the
 * write fails. The broadcast carries the file name, and the static notification is reused by
 * AudioCacheUpdater.
 */
package com.taldato.songs.ikhits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Kept apart from AudioCacheUpdater's id 3.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService
		startForeground(NOTIFICATION_ID, notification(this));
	}

	/**
	 * The foreground notification of a cache file service, on the cache service's channel.
	 */
	static Notification notification(Context context) {
		// No channel is created here; the notification names the channel id "audio_cache".
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		// A name with no registered cache is reported as ERROR without touching the file.
		if (cache != null) {
			try {
				cache.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.taldato.songs.ikhits.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName));
	}
}
