package com.ixdato.roqya.alatfal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of recitations, with the file it is kept in and the expander that builds it from the
 * string-array resources.
 */
public class Playlist {
	String id;
	String title;
	String description;
	String imageUrl;
	String author;
	String link;
	final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * A playlist kept as JSON in one of the app's private files. A load or save started on the
	 * worker thread stops when another thread sets its state to anything but RUNNING.
	 */
	static class PlaylistFile {
		enum FileState { PENDING, RUNNING, COMPLETE, CANCELLED, FAILED }

		volatile FileState state = FileState.PENDING;
		/** Modification time of the file last loaded, in milliseconds */
		long lastModified;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist from a private file; FileNotFoundException when there is none. A file
		 * that is not a playlist leaves the state FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					if (state != FileState.RUNNING) {
						return;
					}
					text.append(buffer, 0, count);
				}
			}
			catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist(json.getString("id"), json.optString("title"));
				loaded.description = json.optString("description");
				loaded.imageUrl = json.optString("imageUrl");
				loaded.author = json.optString("author");
				loaded.link = json.optString("link");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					loaded.items.add(new AudioItem(item.optString("title"), item.optString("description"),
							item.getString("source"), item.optString("type")));
				}
				playlist = loaded;
				lastModified = context.getFileStreamPath(filename).lastModified();
				if (state == FileState.RUNNING) {
					state = FileState.COMPLETE;
				}
			}
			catch (JSONException e) {
				state = FileState.FAILED;
			}
		}

		/**
		 * Writes the playlist to a private file, replacing what was there.
		 */
		void save(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("source", item.source).put("type", item.type));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
						.put("author", playlist.author).put("link", playlist.link).put("items", items);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = FileState.COMPLETE;
			}
			catch (IOException | JSONException e) {
				state = FileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isPending() {
			return state == FileState.PENDING;
		}

		boolean isRunning() {
			return state == FileState.RUNNING;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		boolean hasFailed() {
			return state == FileState.FAILED;
		}
	}

	/**
	 * Builds a playlist with the given id and title from parallel arrays of files, titles,
	 * descriptions and track types: one item per file, taken at the same index of each array.
	 */
	static class PlaylistExpander {
		String description;
		String imageUrl;
		String author;
		String link;
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistFile.FileState.PENDING) {
				state = PlaylistFile.FileState.RUNNING;
			}
			for (int i = 0; i < files.length && state == PlaylistFile.FileState.RUNNING; i++) {
				items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
			}
			if (state == PlaylistFile.FileState.RUNNING) {
				state = PlaylistFile.FileState.COMPLETE;
			}
			return this;
		}

		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.items.addAll(items);
			return playlist;
		}

		void cancel() {
			state = PlaylistFile.FileState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistFile.FileState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.FileState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.FileState.CANCELLED;
		}
	}
}
