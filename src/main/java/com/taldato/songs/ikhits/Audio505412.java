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

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, plays a tapped one through
 * AudioService and shows a long-pressed one's info.
 */
public class Audio505412 extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";
	private static final String PLAYLIST_ID = "ikhits";
	private static final String EXTRA_PREFIX = "com.taldato.songs.ikhits.PlaylistManager.extra.";

	String trackErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;
	private String infoText;
	/** The running track info fetch */
	Thread infoThread;
	private TrackRequest trackRequest;
	private ListView list;
	private List<AudioItem> items = new ArrayList<>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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
		String prefix = Audio505412_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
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
		Audio505412_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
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
		items = Audio505412_PlaylistManager.getCurrentPlaylist().items;
		List<String> titles = new ArrayList<>();
		for (AudioItem item : items) {
			titles.add(item.title);
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	private void play(AudioItem item) {
		if (trackRequest != null) {
			trackRequest.cancel(false);
		}
		trackRequest = new TrackRequest(new Audio505412$16(this, item));
		trackRequest.execute(item.file);
	}

	/**
	 * Shows dialog 3 while the item's metadata is read off the main thread, then the info.
	 */
	private void showTrackInfo(final AudioItem item) {
		showDialog(3);
		final TrackInfoCallback callback = new Audio505412$17(this, item);
		infoThread = new Thread() {
			@Override
			public void run() {
				try {
					final TrackMetadata metadata = TrackMetadata.read(item.file);
					runOnUiThread(metadata == null ? new Audio505412$18(Audio505412.this, item)
							: () -> callback.onTrackInfo(metadata));
				} catch (RuntimeException e) {
					runOnUiThread(new Audio505412$19(Audio505412.this));
				}
			}
		};
		infoThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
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
	static void access$3300(Audio505412 owner, AudioItem item, TrackResult trackResult) {
		owner.startService(AudioService.createPlayIntent(owner, trackResult.url));
		owner.setTitle(item.title);
	}

	/**
	 * Makes the info dialog's text of the info fields.
	 */
	static void access$5100(Audio505412 owner) {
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
	static void access$5300(Audio505412 owner) {
		owner.infoThread = null;
	}

	/**
	 * Drops the last info dialog, so that showDialog(2) makes it anew with the new info.
	 */
	static void access$5500(Audio505412 owner) {
		owner.removeDialog(2);
	}
}
