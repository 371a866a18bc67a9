/*
 * Drives the player screen, which shows a ListView of track titles from the playlist manager's
 * current playlist. A tap resolves the track through a TrackRequest and AudioService plays it. A
 * long press reads the track's metadata on a worker thread and shows it in an alert. On create it
 * registers a local receiver for the manager's LOADED, EXPANDED and NOT_LOADED broadcasts, then
 * either shows a playlist already in memory or starts a LOAD of playlist.json. NOT_LOADED leads to
 * an EXPAND from resource arrays, and the EXPANDED broadcast then fills the list. The info fields,
 * infoText and showingTrackInfo are shared state: the nested callbacks fill them on the UI thread
 * before showDialog(2) reads them.
 */
package com.taldato.songs.ikhits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, plays a tapped one through
 * AudioService and shows a long-pressed one's info.
 */
public class Audio505412 extends Activity {
	/**
	 * Both the LOAD request and the EXPAND's save name this file.
	 */
	static final String PLAYLIST_FILE = "playlist.json";
	private static final String PLAYLIST_ID = "ikhits";
	/**
	 * Prefixed to every extra name of the EXPAND intent built in expandPlaylist.
	 */
	private static final String EXTRA_PREFIX = "com.taldato.songs.ikhits.PlaylistManager.extra.";

	/**
	 * Holds the text of the last refused or unreachable track; a later successful result does not
	 * clear it.
	 */
	String trackErrorMessage;
	/**
	 * The info fields are filled on the UI thread by the info runnables, then joined by
	 * buildInfoText into infoText; infoTitle becomes the title of dialog 2.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * True from just before dialog 2 is shown until that dialog is dismissed.
	 */
	boolean showingTrackInfo;
	private String infoText;
	/** The running track info fetch */
	Thread infoThread;
	/**
	 * Only the latest request is kept, so play and onDestroy can cancel it.
	 */
	private TrackRequest trackRequest;
	private ListView list;
	/**
	 * Starts empty and is replaced by the playlist's own list in showPlaylist; clicks index into
	 * it by list position, so it must stay in step with the adapter's titles.
	 */
	private List<AudioItem> items = new ArrayList<>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action, LOADED or EXPANDED, refreshes the list from the current playlist.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(items.get(position));
			return true;
		});
		setContentView(list);
		// An IntentFilter matches a broadcast only if it lists every category the broadcast
		// carries, hence CATEGORY_DEFAULT next to the three actions.
		String prefix = Audio505412_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the load's result broadcast
		// cannot arrive unheard; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// A playlist already held by the manager is shown at once without reading the file again.
		if (Audio505412_PlaylistManager.getCurrentPlaylist() != null) {
			showPlaylist();
		} else {
			startService(Audio505412_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (trackRequest != null) {
			trackRequest.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * Sets the bare playlist and has the playlist manager expand it from the app's arrays and save
	 * it.
	 */
	private void expandPlaylist() {
		// A bare playlist named after the app is set as current before the expansion service runs.
		Audio505412_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		// The four arrays go by resource id; FILENAME together with SAVE_AFTER_EXPANDING asks for
		// the expanded playlist to be written to playlist.json.
		startService(new Intent(Audio505412_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				Audio505412_PlaylistManager.class)
				.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.files)
				.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.titles)
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist() {
		// items becomes the playlist's own list, not a copy, and the adapter gets one title per
		// item in the same order, so list position n always maps to items.get(n).
		items = Audio505412_PlaylistManager.getCurrentPlaylist().items;
		List<String> titles = new ArrayList<>();
		for (AudioItem item : items) {
			titles.add(item.title);
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	private void play(AudioItem item) {
		// Only one resolve is pending at a time: the earlier request is cancelled before the new
		// one replaces it.
		if (trackRequest != null) {
			trackRequest.cancel(false);
		}
		trackRequest = new TrackRequest(new PlayTrackListener(this, item));
		trackRequest.execute(item.file);
	}

	/**
	 * Shows dialog 3 while the item's metadata is read off the main thread, then the info.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 is the indeterminate progress dialog; each of the three result runnables
		// removes it.
		showDialog(3);
		final TrackInfoCallback callback = new ShowTrackInfo(this, item);
		infoThread = new Thread() {
			@Override
			public void run() {
				try {
					final TrackMetadata metadata = TrackMetadata.read(item.file);
					// There are three outcomes, each posted to the UI thread: metadata that was
					// read, null metadata, or a RuntimeException, which becomes a toast.
					runOnUiThread(metadata == null ? new ShowTrackInfoWithoutMetadata(Audio505412.this, item)
							: () -> callback.onTrackInfo(metadata));
				} catch (RuntimeException e) {
					runOnUiThread(new ShowTrackInfoError(Audio505412.this));
				}
			}
		};
		infoThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 takes infoTitle and infoText only when it is created, which is why the info
		// runnables remove it before every showDialog(2).
		if (id == 2) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
			// Dismissal clears the flag that the info runnables set before showing.
			dialog.setOnDismissListener(d -> showingTrackInfo = false);
			return dialog;
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Plays the resolved track.
	 */
	static void playTrack(Audio505412 owner, AudioItem item, TrackResult trackResult) {
		// AudioService gets the resolved URL, not item.file; the activity title then shows the
		// item's title.
		owner.startService(AudioService.createPlayIntent(owner, trackResult.url));
		owner.setTitle(item.title);
	}

	/**
	 * Makes the info dialog's text of the info fields.
	 */
	static void buildInfoText(Audio505412 owner) {
		// Joins the non-empty fields, artist, album, year, comment and description, with newlines
		// between them and none at the end; null fields count as empty. For example, artist "A",
		// an empty album and year "1999" give "A\n1999".
		StringBuilder text = new StringBuilder();
		for (String field : new String[] { owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment,
				owner.infoDescription }) {
			if (!TextUtils.isEmpty(field)) {
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		owner.infoText = text.toString();
	}

	/**
	 * The info fetch has delivered: forget it.
	 */
	static void clearInfoThread(Audio505412 owner) {
		owner.infoThread = null;
	}

	/**
	 * Drops the last info dialog, so that showDialog(2) makes it anew with the new info.
	 */
	static void removeInfoDialog(Audio505412 owner) {
		owner.removeDialog(2);
	}

	/**
	 * Plays the resolved track, or keeps the error text of a track that cannot be played.
	 */
	private static final class PlayTrackListener implements TrackRequest.TrackListener {
		final Audio505412 owner;

		final AudioItem item;

		PlayTrackListener(Audio505412 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackResult(TrackResult trackResult) {
			playTrack(owner, item, trackResult);
		}

		@Override
		public final void onError(final String errorText, final int errorCode) {
			// Only a refused or unreachable track stores its text in trackErrorMessage; a
			// cancelled request is ignored.
			if ((errorCode == TrackRequest.ERROR_REFUSED) || (errorCode == TrackRequest.ERROR_UNREACHABLE)) {
				// The text is only stored here; nothing in this listener shows it.
				owner.trackErrorMessage = errorText;
			}
		}
	}

	/**
	 * Shows the info of an item with the metadata that was read.
	 */
	private static final class ShowTrackInfo implements TrackInfoCallback {
		final Audio505412 owner;

		final AudioItem item;

		ShowTrackInfo(Audio505412 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackMetadata metadata) {
			// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
			owner.removeDialog(3);
			clearInfoThread(owner);
			owner.infoTitle = item.title;
			// Null metadata resets artist, album and year to empty strings, so values from a
			// previously shown track do not remain.
			if (metadata != null) {
				owner.infoArtist = metadata.artist;
				owner.infoAlbum = metadata.album;
				owner.infoYear = metadata.year;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			// The comment field is always cleared, whatever the metadata holds.
			owner.infoComment = "";
			owner.infoDescription = item.description;

			buildInfoText(owner);
			// The flag is set before showDialog(2).
			owner.showingTrackInfo = true;
			removeInfoDialog(owner);
			owner.showDialog(2);
		}
	}

	/**
	 * Shows the info of an item whose track has no tags.
	 */
	private static final class ShowTrackInfoWithoutMetadata implements Runnable {
		final Audio505412 owner;

		final AudioItem item;

		ShowTrackInfoWithoutMetadata(Audio505412 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same result as the info callback with null metadata. Here removeInfoDialog runs
			// before the fields are filled, not after buildInfoText.
			owner.removeDialog(3);
			clearInfoThread(owner);
			removeInfoDialog(owner);
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoComment = "";
			owner.infoDescription = item.description;

			buildInfoText(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Tells the user that the track info could not be read.
	 */
	private static final class ShowTrackInfoError implements Runnable {
		final Audio505412 owner;

		ShowTrackInfoError(Audio505412 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Dismisses dialog 3, then tells the user the track info could not be fetched.
			owner.removeDialog(3);
			// The info fields and any earlier info dialog are left untouched.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
