/*
 * Holds one playlist in memory and the two ways it is produced. PlaylistFile reads and writes a
 * JSON object with the playlist fields, an items array and a save timestamp. Playlist's file
 * constructor copies that object in with optString defaults, and PlaylistFile(Playlist) goes the
 * other way. PlaylistExpander fills a bare playlist from four parallel arrays, and build copies
 * the description fields in.
 */
package com.taldato.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. It is loaded from and saved to a JSON file in the
 * app's private files by {@link PlaylistFile}, or built from resource arrays by
 * {@link PlaylistExpander}.
 */
final class Playlist {
	final String id;
	final String name;
	String title;
	String category;
	String description;
	String notes;
	/**
	 * This list is mutable and shared: the player screen lists this very list.
	 */
	final List<AudioItem> items = new ArrayList<>();

	/**
	 * A bare playlist, without items, for the manager to expand.
	 */
	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Builds the playlist from a loaded file.
	 */
	Playlist(PlaylistFile file, Context context) {
		// optString yields "" for a missing key, so a file without id or name still builds, and a
		// missing items array gives an empty playlist.
		this(file.data.optString("id"), file.data.optString("name"));
		title = file.data.optString("title");
		category = file.data.optString("category");
		description = file.data.optString("description");
		notes = file.data.optString("notes");
		JSONArray a = file.data.optJSONArray("items");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			items.add(new AudioItem(o.optString("file"), o.optString("title"), o.optString("description"),
					o.optString("trackType")));
		}
	}

	/**
	 * A playlist file in the app's private files, in JSON.
	 */
	static final class PlaylistFile {
		enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a state written on one thread, such as CANCELLED, is seen by the thread
		 * running load or save.
		 */
		volatile FileState state = FileState.PENDING;
		/** When the file was saved, in milliseconds since the epoch */
		long timestamp;
		private JSONObject data = new JSONObject();

		PlaylistFile() {
		}

		PlaylistFile(Playlist p) {
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					items.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				// JSONObject.put with a null value removes the key, so null fields are absent from
				// the file and read back as "".
				data.put("id", p.id).put("name", p.name).put("title", p.title).put("category", p.category)
						.put("description", p.description).put("notes", p.notes).put("items", items);
			} catch (JSONException e) {
				// The constructor declares no checked exception, so the JSON error is wrapped in
				// an unchecked one.
				throw new IllegalArgumentException(e);
			}
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			boolean done = false;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				data = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws when the file has no timestamp, which fails the load after data
				// has already been replaced.
				timestamp = data.getLong("timestamp");
				done = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				// done stays false on any exception, so finish marks the file FAILED unless it was
				// cancelled meanwhile.
				finish(done);
			}
		}

		void save(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			boolean done = false;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The timestamp is put into data before writing, so this object's timestamp
				// matches the one in the file.
				timestamp = System.currentTimeMillis();
				data.put("timestamp", timestamp);
				out.write(data.toString().getBytes(StandardCharsets.UTF_8));
				done = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish(done);
			}
		}

		/** A cancelled file stays cancelled. */
		private void finish(boolean done) {
			if (!isCancelled()) {
				state = done ? FileState.DONE : FileState.FAILED;
			}
		}
	}

	/**
	 * Makes a playlist of the given id and name with one item per entry of the expanded arrays.
	 */
	static final class PlaylistExpander {
		enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpandState state = ExpandState.PENDING;
		String title;
		String category;
		String description;
		String notes;
		private final Playlist playlist;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Adds one item per index of the arrays, which have the same length.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpandState.RUNNING;
			// Cancellation is checked before each item, so a cancelled run keeps the items added
			// so far. titles, descriptions and trackTypes must be at least as long as files, and
			// any extra entries are ignored.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpandState.DONE;
			}
			return this;
		}

		/**
		 * Returns the same playlist on every call, not a copy, with whatever items expand added,
		 * even when it was cancelled.
		 */
		Playlist build() {
			playlist.title = title;
			playlist.category = category;
			playlist.description = description;
			playlist.notes = notes;
			return playlist;
		}
	}
}
