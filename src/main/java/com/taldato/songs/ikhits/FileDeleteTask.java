/*
 * Deletes one path on an AsyncTask worker and hands File.delete's result to the callback on the
 * main thread.
 */
package com.taldato.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false means nothing was deleted, including when the file
		// did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
