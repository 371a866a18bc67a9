/*
 * Runs as an AsyncTask whose doInBackground takes only the first argument. A path that is not a
 * network URL is returned unchanged with a content type guessed from its name. A network URL is
 * connected to learn its status, its final URL and its content type. The outcome is packed into a
 * TrackResult, and onPostExecute routes it by errorCode to onTrackResult or onError. Cancellation
 * bypasses the result and always reports ERROR_CANCELLED.
 */
package com.taldato.songs.ikhits;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Resolves an item's file to what can be played off the main thread, and tells the listener on
 * the main thread. For HTTP that is the final URL after redirects and its content type.
 */
final class TrackRequest extends AsyncTask<String, Void, TrackResult> {
	interface TrackListener {
		void onTrackResult(TrackResult trackResult);

		void onError(String errorText, int errorCode);
	}

	/** The track cannot be reached */
	static final int ERROR_UNREACHABLE = -1;
	/**
	 * Used only by onCancelled and never stored in a TrackResult.
	 */
	static final int ERROR_CANCELLED = -2;
	/** The server refused the track */
	static final int ERROR_REFUSED = -3;

	private final TrackListener listener;

	TrackRequest(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... files) {
		String file = files[0];
		if (!URLUtil.isNetworkUrl(file)) {
			// Local paths never touch the network; errorCode 0 marks success.
			return new TrackResult(file, URLConnection.guessContentTypeFromName(file), 0, null);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(file).openConnection();
			int code = connection.getResponseCode();
			// Any status of 400 or more is refused; for example, a 404 gives errorText starting
			// "HTTP 404 " followed by the server's message.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return new TrackResult(null, null, ERROR_REFUSED, "HTTP " + code + " " + connection.getResponseMessage());
			}
			// getURL is read after getResponseCode, so it reflects any redirects the connection
			// followed.
			return new TrackResult(connection.getURL().toString(), connection.getContentType(), 0, null);
		} catch (IOException e) {
			return new TrackResult(null, null, ERROR_UNREACHABLE, e.toString());
		} finally {
			// Disconnect runs on every path, including the early refused return and the
			// IOException.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		// Success is decided by errorCode alone, because a successful local result can still have
		// a null content type.
		if (result.errorCode != 0) {
			listener.onError(result.errorText, result.errorCode);
		} else {
			listener.onTrackResult(result);
		}
	}

	@Override
	protected void onCancelled(TrackResult result) {
		listener.onError("Cancelled", ERROR_CANCELLED);
	}
}
