/*
 * Robolectric tests of AudioCacheService downloads against a local AudioHost. setUp gives each
 * test a fresh broadcast manager, server, bound service and receiver, and makes AsyncTasks run
 * inline. A download starts through a DOWNLOAD intent or a direct call, and then runStarted runs
 * the FileDownloader that the service started. Assertions read the recorded broadcasts, the file
 * on disk and the item status. tearDown deletes the song's cache file and stops the server, so
 * tests do not see each other's files or ports.
 */
package com.taldato.songs.ikhits;

import static com.taldato.songs.ikhits.AudioCacheServiceTest.ACTION;
import static com.taldato.songs.ikhits.AudioCacheServiceTest.BROADCAST;
import static com.taldato.songs.ikhits.AudioCacheServiceTest.EXTRA;
import static com.taldato.songs.ikhits.AudioCacheServiceTest.runStarted;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private AudioHost host;
	private Application app;
	private AudioCacheService service;
	private Broadcasts broadcasts;
	private String song;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		host = new AudioHost();
		song = host.url("/song.mp3");
		app = RuntimeEnvironment.getApplication();
		service = AudioCacheServiceTest.bind();
		broadcasts = Broadcasts.listen(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED");
		// AsyncTasks then run on the calling thread, so their work is done when the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		new File(service.getItemPath(song)).delete();
		host.stop();
	}

	private Intent download(String uri) {
		return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void downloadLandsTheFileAndSendsTheAutoplayIntentThenFindsItCached() throws Exception {
		Broadcasts statusChanges = Broadcasts.listen(app, BROADCAST + "STATUS_CHANGE");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY with its PendingIntent asks for the test.AUTOPLAY broadcast checked once the
		// file is downloaded.
		service.onStartCommand(download(song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		runStarted(FileDownloader.class);

		assertEquals(asList("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
		String path = service.getItemPath(song);
		assertEquals(asList(path, path), broadcasts.extras(EXTRA + "TO_PATH"));
		assertEquals(asList(song, song), broadcasts.extras(EXTRA + "FROM_URI"));
		assertArrayEquals(AudioHost.SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(song));
		// STATUS_CHANGE also carries QUEUED, which never appears among the main receiver's
		// actions.
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges.extras(EXTRA + "STATUS"));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second request for a song already cached answers ALREADY_IN_CACHE, leaves the
		// foreground state and starts no downloader.
		service.onStartCommand(download(song), 0, 2);
		assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(2));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedOrUnacceptableDownloadsEndInErrorAndNoNetworkStartsNone() throws Exception {
		String missing = host.url("/missing.mp3");
		String page = host.url("/page.html");
		service.download(missing);
		runStarted(FileDownloader.class);
		// Each download runs before the next starts, so each runStarted handles the matching
		// FileDownloader.
		service.download(page);
		runStarted(FileDownloader.class);

		assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
		// Index 1 holds the 404 error; index 3 is the HTML page, which is served with 200 but
		// refused for its content type.
		assertTrue(broadcasts.extras(EXTRA + "ERROR_MESSAGE").get(1).contains("404"));
		assertTrue(broadcasts.extras(EXTRA + "ERROR_MESSAGE").get(3).contains("text/html"));
		assertEquals(asList(missing, page), asList(broadcasts.extras(EXTRA + "FILE").get(1), broadcasts.extras(EXTRA + "FILE").get(3)));
		assertEquals(CacheItem.ItemStatus.ERROR, service.getCacheItem(missing).status);
		assertEquals(CacheItem.ItemStatus.ERROR, service.getCacheItem(page).status);
		assertFalse(service.isCached(page));

		// With no active network, startDownload returns false and stops the foreground state
		// without starting a downloader.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(song, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		service.download(song);
		runStarted(FileDownloader.class);
		// Delivers the queued download broadcasts so they come before DELETED in the list below.
		broadcasts.actions();
		File file = new File(service.getItemPath(song));
		service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 1);
		assertEquals(asList("DOWNLOADING", "DOWNLOADED", "DELETED"), broadcasts.actions());
		assertFalse(file.exists());
		assertFalse(service.isCached(song));
		// Deleting resets the item to READY rather than removing it.
		assertEquals(CacheItem.ItemStatus.READY, service.getCacheItem(song).status);

		// A file that is already gone resets the item without a DELETED broadcast.
		service.download(song);
		runStarted(FileDownloader.class);
		broadcasts.actions();
		assertTrue(service.isCached(song));
		assertTrue(file.delete());
		// deleteCachedFile still returns true and clears the cached state when the file is already
		// gone.
		assertTrue(service.deleteCachedFile(song));
		assertFalse(service.isCached(song));
		assertEquals(asList("DOWNLOADING", "DOWNLOADED", "DELETED", "DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
	}

	@Test
	public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The download starts while first.cache is current; switching to second.cache before it
		// runs leaves the song untracked by the current cache.
		service.openCacheFile("first.cache", false);
		service.startDownload(song, false, true, autoplay);
		service.openCacheFile("second.cache", false);
		runStarted(FileDownloader.class);
		broadcasts.actions();
		// The downloader hands off to AudioCacheUpdater, which records the result in first.cache
		// and sends the DOWNLOADED broadcast.
		runStarted(AudioCacheUpdater.class);

		// The current cache does not track the song, so only the updater's result is broadcast.
		assertEquals(asList("DOWNLOADED"), broadcasts.actions());
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		AudioCacheMap first = AudioCacheMap.read(app, "first.cache");
		assertTrue(first.hasFile(song));
		// The path stored in first.cache must equal the TO_PATH of the DOWNLOADED broadcast.
		assertEquals(broadcasts.last().getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(song));
		// The current cache, second.cache, never gains the song.
		assertFalse(service.hasItem(song));
	}
}
