/*
 * Declares the single method through which tag lookups report their outcome.
 */
package com.taldato.songs.ikhits;

/**
 * Receives a track's metadata, or null, on the main thread.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackMetadata metadata);
}
