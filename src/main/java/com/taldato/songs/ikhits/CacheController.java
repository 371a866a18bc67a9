/*
 * The contract between the audio cache and its bound clients. It covers starting downloads,
 * deleting a cached file, and reading or setting an item's status, progress, flag and path, all
 * keyed by the remote file name. ItemStatusListener is the hook through which
 * AudioCacheMap.setStatus reports every status change.
 */
package com.taldato.songs.ikhits;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheController {
	/**
	 * Told of every status change of a cache item.
	 */
	interface ItemStatusListener {
		void setItemStatus(String fileName, CacheItem.ItemStatus status);
	}

	boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent);

	boolean download(String fileName);

	boolean deleteCachedFile(String fileName);

	CacheItem getCacheItem(String fileName);

	boolean hasItem(String fileName);

	boolean isCached(String fileName);

	String getItemPath(String fileName);

	String getItemFileName(String fileName);

	String getCacheDirectory();

	void setItemStatusProgress(String fileName, int progress, CacheItem.ItemStatus status);

	void setItemStatus(String fileName, CacheItem.ItemStatus status);

	void setItemProgress(String fileName, int progress);

	void setItemFlag(String fileName, boolean flag);
}
