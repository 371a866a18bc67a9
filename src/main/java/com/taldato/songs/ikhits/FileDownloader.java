/*
 * Fetches one URI per request with HttpURLConnection and streams the body to TO_PATH. Each stage
 * is broadcast locally with the request's extras copied in. DOWNLOADING goes out before connecting
 * and PROGRESS after every buffer written. Then comes DOWNLOADED, or ERROR with the exception's
 * message.
 */
package com.taldato.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR
 * by local broadcast. Each report carries the extras of the request.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.taldato.songs.ikhits.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.taldato.songs.ikhits.extra.TO_PATH");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.taldato.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES");
		send(result(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.taldato.songs.ikhits.extra.ACCEPT_HEADER");
			// Accept is sent only when the request names one.
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code other than 200, such as 204 or 206, ends as ERROR.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			// Only the media type before any parameters is compared, so "text/html; charset=utf-8"
			// is checked as "text/html".
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type " + contentType);
			}
			// This is -1 when the server sends no length, and receivers get it as TOTAL_BYTES
			// unchanged.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// The file is opened only after the checks pass; an error during the transfer leaves
			// the bytes written so far in TO_PATH.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					// One report goes out per read of up to 64 KiB. For example, if every read
					// fills the buffer, a 204800-byte body sends four reports with PROGRESS_BYTES
					// 65536, 131072, 196608 and 204800.
					send(result(intent, "PROGRESS").putExtra("com.taldato.songs.ikhits.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.taldato.songs.ikhits.extra.TOTAL_BYTES", totalBytes));
				}
			}
			send(result(intent, "DOWNLOADED"));
		} catch (IOException e) {
			send(result(intent, "ERROR").putExtra("com.taldato.songs.ikhits.extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			// The connection is closed after success and failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void send(Intent report) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	private static Intent result(Intent request, String action) {
		// putExtras copies every request extra, so FROM_URI, TO_PATH and any caller keys come back
		// in each report.
		return new Intent("com.taldato.songs.ikhits.FileDownloader.broadcast." + action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}
}
