/*
 * Immutable carrier from TrackRequest's background work to its main-thread callbacks; when
 * errorCode is non-zero, url and contentType are null and errorText describes the failure.
 */
package com.taldato.songs.ikhits;

/**
 * The outcome of a {@link TrackRequest}: what can be played, or the error.
 */
final class TrackResult {
	/** What to play: the final URL after redirects, or the file as given */
	final String url;
	/**
	 * Null when the name gives no guess or the server sent no type.
	 */
	final String contentType;
	/** 0, or one of the TrackRequest error codes */
	final int errorCode;
	final String errorText;

	TrackResult(String url, String contentType, int errorCode, String errorText) {
		this.url = url;
		this.contentType = contentType;
		this.errorCode = errorCode;
		this.errorText = errorText;
	}
}
