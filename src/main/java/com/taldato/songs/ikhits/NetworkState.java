/*
 * Answers connectivity checks from a stored context; until init runs, isAvailable reports false.
 */
package com.taldato.songs.ikhits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkState {
	private static Context context;

	static void init(Context c) {
		// The application context is kept, so an activity passed in is not held.
		context = c.getApplicationContext();
	}

	static boolean isAvailable() {
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
