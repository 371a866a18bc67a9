/*
 * Loads a saved audio cache on the IntentService worker. The request's FILENAME is read by
 * AudioCacheMap.read, the result is registered with AudioCacheService under that name, and a local
 * broadcast of LOADED, FILE_NOT_FOUND or ERROR follows. The broadcast carries the file name and
 * echoes MERGE_AND_DELETE, which defaults to false.
 */
package com.taldato.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new cache, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.taldato.songs.ikhits.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.taldato.songs.ikhits.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.taldato.songs.ikhits.extra.FILENAME", fileName)
				.putExtra("com.taldato.songs.ikhits.extra.MERGE_AND_DELETE",
						intent.getBooleanExtra("com.taldato.songs.ikhits.extra.MERGE_AND_DELETE", false)));
	}
}
