/*
 * Reads the artist, album and year tags of a local path or network URL into an immutable value. It
 * returns null when all three tags are absent. Network URLs use the setDataSource overload that
 * takes request headers, and an empty map is passed. Other strings are passed as plain paths.
 */
package com.taldato.songs.ikhits;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, read with MediaMetadataRetriever.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	private TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of a file or URL; this blocks, so it runs off the main thread.
	 *
	 * @return the tags, or null when the track has none
	 * @throws RuntimeException when the track cannot be read
	 */
	static TrackMetadata read(String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (URLUtil.isNetworkUrl(file)) {
				retriever.setDataSource(file, new HashMap<String, String>());
			} else {
				retriever.setDataSource(file);
			}
			// Each tag is read on its own and may be null.
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A single present tag is enough to build an object, and the missing tags stay null;
			// for example, a track with only an artist gives album and year as null.
			return artist == null && album == null && year == null ? null : new TrackMetadata(artist, album, year);
		} finally {
			// Release runs even when setDataSource throws, so the retriever is freed before the
			// exception propagates; an IOException from release is swallowed so it cannot replace
			// the result.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}
}
