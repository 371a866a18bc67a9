/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap guarded by the map's own lock,
 * so every get or put counts as a use. Setters create a missing item through item(), which can
 * push the size over capacity and evict the eldest entry, deleting its file and telling
 * evictionListener. write and read turn the whole map into and out of a JSON array in iteration
 * order. read replays that order through item(), so the rebuilt map keeps the same eldest-first
 * order.
 */
package com.taldato.songs.ikhits;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key (the remote URI), least recently used first out once the capacity is
 * passed; an evicted item's file is deleted. It is also the one place that writes and reads the
 * cache file, a JSON array of the items in use order in the app's private files.
 */
public class AudioCacheMap {
	public interface EvictionListener {
		void onEvicted(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0, any added item is evicted at once: size 1 exceeds 0, and its empty path
	 * means no file is touched and no listener is called.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public EvictionListener evictionListener;
	/** Told of every status change */
	public CacheController.ItemStatusListener itemStatusListener;
	/**
	 * Guarded by this; mergeFrom and write take the lock around their own use of it.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
		this.evictionListener = evictionListener;
		// The true argument selects access order, so get as well as put moves an entry to the end
		// and the first entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after every put. For example, with capacity 2, putting a third key makes
				// size 3, so the least recently used entry is dropped.
				if (size() <= capacity) {
					return false;
				}
				String path = eldest.getValue().path;
				if (path.length() > 0) {
					File file = new File(path);
					// A file that is already gone counts as deleted, so the listener hears false
					// only when an existing file could not be removed; entries with an empty path
					// are dropped without a listener call.
					boolean deleted = !file.exists() || file.delete();
					if (AudioCacheMap.this.evictionListener != null) {
						AudioCacheMap.this.evictionListener.onEvicted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		// Only the flag counts, not the status or whether the file is still on disk.
		return item != null && item.flag;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gets a fresh empty item that is not stored, so reads never add entries,
		// while a hit still counts as a use.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	/**
	 * @return the name of the item's file without its directory, or ""
	 */
	public String getFileName(String key) {
		// For an unknown key the path is "" and the name is "" as well.
		return new File(getFilePath(key)).getName();
	}

	/**
	 * Downloads go to the temporary directory, which Android sets to the app's cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * @return a path in the directory whose name is unique to the key and keeps its extension
	 */
	public String createPath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// nameUUIDFromBytes is name-based, so the same key always gives the same file name. For
		// example, a key ending in .mp3 gives the UUID plus ".mp3", and a key with no extension
		// MimeTypeMap can find gives the bare UUID.
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
		// The listener is called while this map's lock is held.
		item(key).status = status;
		if (itemStatusListener != null) {
			itemStatusListener.setItemStatus(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		// The value is stored as given; no range is enforced.
		item(key).progress = progress;
	}

	public synchronized void setStatusProgress(String key, int progress, CacheItem.ItemStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	/**
	 * Takes over the other map's items, which replace those of the same key here.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// other's entries are copied under other's lock and then put under this lock, so the two
		// locks are never held together. putAll goes through put, so a merge past capacity evicts
		// this map's eldest entries. The CacheItem objects themselves are shared, not copied.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * Callers hold the lock; a hit counts as a use, and adding a new key can evict the eldest
	 * entry.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	void write(Context context, String fileName) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Only building the JSON runs under the lock; the file is written after the lock is
			// released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					array.put(new JSONObject().put("key", e.getKey()).put("status", item.status.name())
							.put("progress", item.progress).put("flag", item.flag).put("path", item.path));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces whatever the file held before.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		// Capacity comes from AudioCacheService.getCacheSize, so a file saved with more entries
		// than the current size loses its oldest entries while it is being read.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = cache.item(o.getString("key"));
				// valueOf throws IllegalArgumentException for an unknown status name, and that is
				// rethrown as IOException just like malformed JSON.
				item.status = CacheItem.ItemStatus.valueOf(o.getString("status"));
				item.progress = o.getInt("progress");
				item.flag = o.getBoolean("flag");
				item.path = o.getString("path");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return cache;
	}
}
