/*
 * Robolectric tests of AudioCacheService, driven as a client would drive it: through the bound
 * CacheController interface and through start intents built from the shared ACTION, BROADCAST and
 * EXTRA prefixes. Work the service hands to IntentServices, such as the saver and the loader, runs
 * synchronously through runStarted. Outcomes are checked through local broadcasts recorded by
 * Broadcasts and by reading cache files back with AudioCacheMap. Each test binds a fresh service
 * and receiver after resetting the shared broadcast manager.
 */
package com.taldato.songs.ikhits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * DownloadsTest imports these prefixes statically, so they must match the strings the service
	 * builds its intents from.
	 */
	static final String ACTION = "com.taldato.songs.ikhits.AudioCache.action.";
	static final String BROADCAST = "com.taldato.songs.ikhits.AudioCache.broadcast.";
	static final String EXTRA = "com.taldato.songs.ikhits.extra.";
	private static final String SONG = "https://example.com/song.mp3";

	private Application app;
	private AudioCacheService service;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// Must come before bind and listen, so that the service and the receiver share one fresh
		// manager instead of one left by an earlier test.
		Broadcasts.reset();
		app = RuntimeEnvironment.getApplication();
		service = bind();
		broadcasts = Broadcasts.listen(app, BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
				BROADCAST + "DELETED");
	}

	/** Creates the service and gets it as a bound client does */
	@SuppressWarnings("unchecked")
	static AudioCacheService bind() {
		AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
		// onBind is called directly with an empty intent, and the cast relies on the service
		// returning a LocalServiceBinder.
		return ((LocalServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
	}

	/** Runs the next started service of that class with its intent, as the host would */
	static void runStarted(Class<? extends IntentService> type) throws Exception {
		Intent intent;
		// Started intents for other classes are consumed and dropped until one for the wanted
		// class appears.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		IntentService started = Robolectric.buildIntentService(type, intent).create().get();
		// The method is found and invoked reflectively, so the intent is handled on the test
		// thread and finishes before runStarted returns.
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
	}

	@Test
	public void boundControllerReadsAndChangesTheCurrentCache() {
		Broadcasts statusChanges = Broadcasts.listen(app, BROADCAST + "STATUS_CHANGE");
		CacheController controller = service;
		// Only the two status setters broadcast STATUS_CHANGE; the progress and flag calls add
		// nothing to statusChanges.
		controller.setItemStatusProgress(SONG, 40, CacheItem.ItemStatus.DOWNLOADING);
		controller.setItemProgress(SONG, 50);
		controller.setItemFlag(SONG, true);
		controller.setItemStatus(SONG, CacheItem.ItemStatus.DOWNLOADED);
		assertTrue(controller.hasItem(SONG));
		assertTrue(controller.isCached(SONG));
		// The later setItemProgress replaced the 40 given with the DOWNLOADING status.
		assertEquals(50, controller.getCacheItem(SONG).progress);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, controller.getCacheItem(SONG).status);
		assertEquals(asList("DOWNLOADING", "DOWNLOADED"), statusChanges.extras(EXTRA + "STATUS"));
		assertEquals(asList(SONG, SONG), statusChanges.extras(EXTRA + "FILE"));

		assertFalse(controller.hasItem("https://example.com/other.mp3"));
		assertFalse(controller.isCached("https://example.com/other.mp3"));
		assertTrue(controller.download("https://example.com/other.mp3"));
		String path = controller.getItemPath("https://example.com/other.mp3");
		// The item path is expected to be the cache directory joined with the item's file name,
		// and it keeps the URL's .mp3 extension.
		assertEquals(new File(controller.getCacheDirectory(), controller.getItemFileName("https://example.com/other.mp3")).getPath(), path);
		assertTrue(path.endsWith(".mp3"));
	}

	@Test
	public void saveCacheWritesTheCacheAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		service.setItemFlag(SONG, true);
		service.setItemStatus(SONG, CacheItem.ItemStatus.DOWNLOADED);
		Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache");
		// The start command only starts AudioCacheSaver; the write and the SAVED broadcast happen
		// inside runStarted.
		service.onStartCommand(save, 0, 1);
		runStarted(AudioCacheSaver.class);
		assertEquals(asList("SAVED"), broadcasts.actions());
		assertEquals("saved.cache", broadcasts.last().getStringExtra(EXTRA + "FILENAME"));
		AudioCacheMap saved = AudioCacheMap.read(app, "saved.cache");
		assertTrue(saved.hasFile(SONG));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getItem(SONG).status);

		Intent saveIfChanged = new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(saveIfChanged, 0, 2);
		// Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver at all.
		assertNull(shadowOf(app).getNextStartedService());
		// The 2 ms pause puts the status change below at a later clock time than the save just
		// made.
		Thread.sleep(2);
		service.setItemStatus(SONG, CacheItem.ItemStatus.READY);
		service.onStartCommand(saveIfChanged, 0, 3);
		runStarted(AudioCacheSaver.class);
		// The file read back must show READY, which proves the second save really wrote the
		// changed status.
		assertEquals(CacheItem.ItemStatus.READY, AudioCacheMap.read(app, "saved.cache").getItem(SONG).status);
	}

	@Test
	public void openingACacheFileLoadsItKeepingItemsAddedMeanwhile() throws Exception {
		AudioCacheMap onDisk = new AudioCacheMap(10, null);
		onDisk.setPath(SONG, "/music/song.mp3");
		onDisk.setFlag(SONG, true);
		onDisk.write(app, "open.cache");

		// openCacheFile only starts a loader. The item added before runStarted checks that loading
		// merges the file into the in-memory cache instead of replacing it.
		service.openCacheFile("open.cache", false);
		service.setItemStatus("https://example.com/new.mp3", CacheItem.ItemStatus.QUEUED);
		runStarted(AudioCacheLoader.class);
		assertEquals(asList("LOADED"), broadcasts.actions());
		assertTrue(service.isCached(SONG));
		assertEquals("/music/song.mp3", service.getItemPath(SONG));
		assertTrue(service.hasItem("https://example.com/new.mp3"));

		// LOAD_CACHE without a file name reloads the current file.
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
		runStarted(AudioCacheLoader.class);
		assertEquals(asList("LOADED", "LOADED"), broadcasts.actions());

		// A file that does not exist is reported with the ERROR broadcast, not LOADED.
		service.openCacheFile("missing.cache", true);
		runStarted(AudioCacheLoader.class);
		assertEquals(asList("LOADED", "LOADED", "ERROR"), broadcasts.actions());
	}

	@Test
	public void evictionDeletesTheLeastRecentlyUsedItemsFile() throws Exception {
		String deletable = "https://example.com/first.mp3";
		String undeletable = "https://example.com/second.mp3";
		service.download(deletable);
		service.download(undeletable);
		File file = new File(service.getItemPath(deletable));
		assertTrue(file.createNewFile());
		File directory = new File(service.getItemPath(undeletable));
		assertTrue(new File(directory, "inside").mkdirs());
		// Adding getCacheSize() fresh items forces the two earlier downloads out, because they are
		// the least recently used.
		for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
			service.setItemStatus("https://example.com/" + i + ".mp3", CacheItem.ItemStatus.READY);
		}
		// The plain file is deleted and its item dropped. The second path is a non-empty directory
		// that File.delete cannot remove, so it yields an ERROR broadcast carrying
		// unable_to_delete_file.
		assertFalse(file.exists());
		assertFalse(service.hasItem(deletable));
		assertEquals(asList("DELETED", "ERROR"), broadcasts.actions());
		assertEquals(deletable, broadcasts.extras(EXTRA + "FROM_URI").get(0));
		assertEquals(undeletable, broadcasts.extras(EXTRA + "FILE").get(1));
		assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()),
				broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// Cleanup removes the inner entry first, because File.delete needs the directory to be
		// empty.
		new File(directory, "inside").delete();
		directory.delete();
	}
}
