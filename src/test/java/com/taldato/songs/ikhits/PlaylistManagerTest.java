/*
 * Robolectric tests of Audio505412_PlaylistManager that call onHandleIntent directly, so each
 * action finishes synchronously. Actions and broadcasts use the prefixes declared below. Outcomes
 * are read from the broadcasts, from the static current playlist, and from the status that the
 * service stores and that readStatus and the is... helpers read back. Because the current playlist
 * is static, setUp and savePlaylist clear it, so each test starts with no playlist.
 */
package com.taldato.songs.ikhits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String ACTION = "com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.";
	private static final String BROADCAST = "com.taldato.songs.ikhits.Audio505412.PlaylistManager.broadcast.";
	/**
	 * Extras use a shorter prefix than the actions and broadcasts, without Audio505412.
	 */
	private static final String EXTRA = "com.taldato.songs.ikhits.PlaylistManager.extra.";

	private Audio505412_PlaylistManager service;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		service = Robolectric.buildIntentService(Audio505412_PlaylistManager.class).create().get();
		broadcasts = Broadcasts.listen(service, BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
				BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "ERROR");
	}

	private static Intent expandIntent(String filename) {
		return new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void savePlaylist(String filename) {
		// SAVE writes whatever playlist is current, so one is set only for the call and cleared
		// afterwards.
		Audio505412_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Songs"));
		service.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", filename));
		Audio505412_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void expandsTheArraysSavesAndLoadsTheSameItemsBack() {
		Playlist bare = new Playlist("p1", "Songs");
		bare.title = "My songs";
		Audio505412_PlaylistManager.setCurrentPlaylist(bare);
		// EXPAND fills the current playlist from the four resource arrays while keeping its title,
		// then saves it because of SAVE_AFTER_EXPANDING.
		service.onHandleIntent(expandIntent("list.json"));
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
		// The count is expected to be 2, the length of the resource arrays.
		assertEquals(2, Audio505412_PlaylistManager.getCurrentPlaylist().items.size());

		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		service.onHandleIntent(Audio505412_PlaylistManager.createLoadIntent(service, "list.json"));
		Intent loaded = broadcasts.last();
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A file loaded within its age limit reports FRESH.
		assertEquals(LoadStatus.FRESH, Audio505412_PlaylistManager.readStatus(service));
		Playlist playlist = Audio505412_PlaylistManager.getCurrentPlaylist();
		assertEquals("My songs", playlist.title);
		Resources res = service.getResources();
		AudioItem second = playlist.items.get(1);
		// Each field of item 1 comes from index 1 of the matching array.
		assertEquals(asList(res.getStringArray(R.array.files)[1], res.getStringArray(R.array.titles)[1],
				res.getStringArray(R.array.descriptions)[1], res.getStringArray(R.array.track_types)[1]),
				asList(second.file, second.title, second.description, second.trackType));
	}

	@Test
	public void savesTheCurrentPlaylist() {
		savePlaylist("saved.json");
		assertEquals(asList("PLAYLIST_SAVED"), broadcasts.actions());
		assertEquals(LoadStatus.SAVED, Audio505412_PlaylistManager.readStatus(service));
		assertTrue(service.getFileStreamPath("saved.json").exists());
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
		service.onHandleIntent(Audio505412_PlaylistManager.createLoadIntent(service, "none.json"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", broadcasts.last().getAction());
		assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		savePlaylist("old.json");
		// The 20 ms wait exceeds the 10 ms MAX_AGE_MILLISECS, so the file counts as STALE and no
		// playlist is set.
		Thread.sleep(20);
		service.onHandleIntent(Audio505412_PlaylistManager.createLoadIntent(service, "old.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio505412_PlaylistManager.getCurrentPlaylist());

		// An empty file name is reported as ERROR_LOADING, not as NOT_FOUND.
		service.onHandleIntent(Audio505412_PlaylistManager.createLoadIntent(service, ""));
		assertEquals(BROADCAST + "ERROR", broadcasts.last().getAction());
		assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveFailWithoutAPlaylistOrAFileName() {
		// setUp left no current playlist, so expanding fails with ERROR_EXPANDING.
		service.onHandleIntent(expandIntent("list.json"));
		assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		service.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
		assertEquals("ERROR_SAVING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		Audio505412_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Songs"));
		// A playlist without a FILENAME extra still fails to save.
		service.onHandleIntent(new Intent(ACTION + "SAVE"));
		assertEquals("ERROR_SAVING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		// All three failures share the ERROR broadcast and differ only in their STATUS extra.
		assertEquals(asList("ERROR", "ERROR", "ERROR"), broadcasts.actions());
	}

	@Test
	public void cancelMarksALaterLoadCancelled() {
		savePlaylist("list.json");
		// After CANCEL arrives through onStartCommand, the next load reports CANCELLED_LOADING
		// even though the file exists.
		service.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		service.onHandleIntent(Audio505412_PlaylistManager.createLoadIntent(service, "list.json"));
		assertEquals(BROADCAST + "ERROR", broadcasts.last().getAction());
		assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void statusReadersReadWhatTheServiceStored() {
		// Nothing has run yet, so no busy status is stored.
		assertFalse(Audio505412_PlaylistManager.isLoadingOrExpanding(service));
		Audio505412_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Songs"));
		try {
			// Without the array extras the expansion stops at getStringArray(0), still EXPANDING.
			service.onHandleIntent(new Intent(ACTION + "EXPAND"));
		} catch (Resources.NotFoundException expected) {
		}
		// The interrupted expand left EXPANDING stored, which all three helpers read as busy.
		assertTrue(Audio505412_PlaylistManager.isExpanding(service));
		assertTrue(Audio505412_PlaylistManager.isLoadingOrExpanding(service));
		assertTrue(Audio505412_PlaylistManager.isSavingOrExpanding(service));

		savePlaylist("list.json");
		// A completed save replaces EXPANDING with SAVED.
		assertFalse(Audio505412_PlaylistManager.isSavingOrExpanding(service));
		assertEquals(LoadStatus.SAVED, Audio505412_PlaylistManager.readStatus(service));
	}
}
