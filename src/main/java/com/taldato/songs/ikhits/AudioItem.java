/*
 * An immutable record of one playlist track, built from a playlist file's JSON or from the
 * expander's resource arrays and listed by title on the player screen.
 */
package com.taldato.songs.ikhits;

/**
 * One track of a playlist.
 */
final class AudioItem {
	/** URL or path of the audio file */
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
