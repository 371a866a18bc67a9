/*
 * Mutable state of one cached remote file, changed in place through AudioCacheMap's locked setters
 * and written field by field to the cache JSON.
 */
package com.taldato.songs.ikhits;

/**
 * One remote audio file in the cache.
 */
public final class CacheItem {
	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public ItemStatus status = ItemStatus.READY;
	public int progress;
	/** Whether the file has been downloaded */
	public boolean flag;
	/** Local path of the file */
	public String path = "";

	/**
	 * Returns a fresh item on each call, so changing it never touches a map.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
