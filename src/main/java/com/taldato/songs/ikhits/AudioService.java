/*
 * Plays one stream at a time. Each PLAY start command releases the previous MediaPlayer, creates a
 * new one for the URL extra and starts it once asynchronous preparation completes. The static
 * playlist field is set by the two playlist callbacks and kept for the life of the process.
 */
package com.taldato.songs.ikhits;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Playback service: plays the track that the player screen hands it with a MediaPlayer, and
 * records the playlist that playback belongs to.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.taldato.songs.ikhits.AudioService.action.PLAY";
	static final String EXTRA_URL = "com.taldato.songs.ikhits.extra.URL";

	private static Playlist playlist;
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}

	static Intent createPlayIntent(Context ctx, String url) {
		return new Intent(ACTION_PLAY, null, ctx, AudioService.class).putExtra(EXTRA_URL, url);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// Releasing first makes a new PLAY stop the current track instead of overlapping it.
			release();
			player = new MediaPlayer();
			// The player starts only from the prepared callback, because prepareAsync returns
			// before it can play.
			player.setOnPreparedListener(MediaPlayer::start);
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_URL));
				player.prepareAsync();
			} catch (IOException e) {
				// A data source that fails leaves no player, and the request is dropped without a
				// report.
				release();
			}
		}
		// The null check also covers any restart the system delivers without an intent.
		return START_NOT_STICKY;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
