/*
 * Robolectric tests of the Audio505412 activity, together with its playlist manager, AudioService
 * and track info dialog. start builds a playlist in memory, makes it current and launches the
 * activity; the first child of its content view is the ListView that the tests click. AsyncTasks
 * run inline, so TrackRequest finishes within a click, and idle delivers whatever is posted to the
 * main looper. setUp clears the static current playlist and the broadcast manager, so no state
 * leaks from earlier tests.
 */
package com.taldato.songs.ikhits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private AudioHost host;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		host = new AudioHost();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static Audio505412 start(String... files) {
		Playlist playlist = new Playlist("p1", "Songs");
		for (String file : files) {
			// Each title and description embeds its file, so assertions can predict them.
			playlist.items.add(new AudioItem(file, "Title of " + file, "About " + file, "audio/mpeg"));
		}
		Audio505412_PlaylistManager.setCurrentPlaylist(playlist);
		return Robolectric.buildActivity(Audio505412.class).setup().get();
	}

	private static ListView list(Audio505412 activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog showInfo(Audio505412 activity, int position) throws InterruptedException {
		// The long click shows dialog 3 while infoThread reads the tags. join waits for that
		// thread, and idle runs what it posted, after which dialog 3 is gone and dialog 2, if any,
		// holds the result.
		list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, position, 0);
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		activity.infoThread.join();
		idle();
		// Robolectric's removeDialog only forgets the dialog; Android dismisses it too.
		assertNull(shadowOf(activity).getDialogById(3));
		return shadowOf(activity).getDialogById(2);
	}

	@Test
	public void startExpandsThePlaylistWhenNoneLoadsAndListsIt() throws Exception {
		Audio505412 activity = Robolectric.buildActivity(Audio505412.class).setup().get();
		// The first run handles the load, which finds no saved playlist; the activity then asks
		// for EXPAND with SAVE_AFTER_EXPANDING, which the second run performs.
		AudioCacheServiceTest.runStarted(Audio505412_PlaylistManager.class);
		idle();
		// peek leaves the intent queued, so the next runStarted can still take it.
		Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertTrue(expand.getAction().endsWith("action.EXPAND"));
		assertTrue(expand.getBooleanExtra("com.taldato.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		AudioCacheServiceTest.runStarted(Audio505412_PlaylistManager.class);
		idle();
		String[] titles = activity.getResources().getStringArray(R.array.titles);
		assertEquals(titles.length, list(activity).getAdapter().getCount());
		assertEquals(titles[0], list(activity).getAdapter().getItem(0));

		// The saved playlist loads at the next start.
		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		// The expand saved the playlist, so a fresh activity loads it with a single manager run.
		Audio505412 next = Robolectric.buildActivity(Audio505412.class).setup().get();
		AudioCacheServiceTest.runStarted(Audio505412_PlaylistManager.class);
		idle();
		assertEquals(titles[1], list(next).getAdapter().getItem(1));
	}

	@Test
	public void tappingAnItemPlaysItThroughAudioService() throws Exception {
		String song = host.url("/song.mp3");
		Audio505412 activity = start(song);
		list(activity).performItemClick(null, 0, 0);
		idle();
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The click is expected to start AudioService with the track's URL and to set the activity
		// title to the item title.
		assertEquals(song, play.getStringExtra(AudioService.EXTRA_URL));
		assertEquals("Title of " + song, activity.getTitle());

		// ShadowMediaPlayer needs media info for the data source, here 1000 ms long with no
		// preparation delay, before it can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<AudioService> playback = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
		idle();
		assertTrue(playback.get().player.isPlaying());
	}

	@Test
	public void anUnreachableOrRefusedTrackLeavesItsErrorAndPlaysNothing() throws Exception {
		int closedPort;
		// Opening and closing a ServerSocket yields a port where nothing listens, so the second
		// track is unreachable.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Audio505412 activity = start(host.url("/gone.mp3"), "http://127.0.0.1:" + closedPort + "/song.mp3");
		list(activity).performItemClick(null, 0, 0);
		idle();
		// The first track gets a 404, which is refused, and its status text is kept in
		// trackErrorMessage.
		assertTrue(activity.trackErrorMessage.contains("404"));
		list(activity).performItemClick(null, 1, 1);
		idle();
		// The second track's message comes from the connection exception text.
		assertTrue(activity.trackErrorMessage.contains("Connect"));
		// Neither failure starts AudioService.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void trackInfoShowsTheTagsOrBlankTagsOrTellsItCouldNotBeFetched() throws Exception {
		// a.mp3 has an artist and a year but no album, b.mp3 has no tags, and c.mp3 throws when
		// its data source is set.
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/c.mp3"), new IllegalArgumentException());
		Audio505412 activity = start("/music/a.mp3", "/music/b.mp3", "/music/c.mp3");

		AlertDialog info = (AlertDialog) showInfo(activity, 0);
		assertTrue(info.isShowing());
		assertEquals(asList("Title of /music/a.mp3", "Artist", null, "1999", "About /music/a.mp3"),
				asList(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoDescription));
		// The message joins only the non-null fields with newlines, so the missing album leaves no
		// blank line.
		assertEquals("Artist\n1999\nAbout /music/a.mp3", shadowOf(info).getMessage().toString());
		assertTrue(activity.showingTrackInfo);

		AlertDialog blank = (AlertDialog) showInfo(activity, 1);
		assertTrue(blank.isShowing());
		// With no tags the lookup gives null, and the fields become empty strings rather than
		// null.
		assertEquals(asList("Title of /music/b.mp3", "", "", ""),
				asList(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear));
		assertEquals("About /music/b.mp3", shadowOf(blank).getMessage().toString());

		showInfo(activity, 2);
		// A retriever exception ends in a toast rather than an info dialog.
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
