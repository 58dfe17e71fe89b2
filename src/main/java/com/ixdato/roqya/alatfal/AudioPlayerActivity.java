/*
 * Shows the current playlist from PlaylistManager and plays a tapped track through ItemResolver
 * and AudioService. It binds AudioCacheService to mark offline tracks and to download or delete
 * them. Playlist and cache events come as local broadcasts, registered in onCreate and
 * unregistered in onDestroy. A PLAYLIST_NOT_LOADED event makes it build and save the sample
 * playlist from resources. Track info is read on a worker thread, with dialog 3 as progress and
 * dialog 2 as the result. Answers are posted to the main thread and run only if they belong to the
 * current infoRequest. Handler classes outside the activity use the static helpers and
 * package-private fields.
 */
package com.ixdato.roqya.alatfal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the playlist of recitations, played by tapping a track; a track's context
 * menu shows its info and keeps it downloaded for offline listening.
 */
public class AudioPlayerActivity extends Activity {

	/**
	 * Loaded when the screen is created and written after the sample playlist is expanded.
	 */
	static final String PLAYLIST_FILENAME = "playlist.json";
	/**
	 * Made the cache service's current file as soon as the binding connects.
	 */
	static final String CACHE_FILENAME = "audio_cache.json";
	private static final String PLAYLIST_ID = "roqya_alatfal";
	private static final String PLAYLIST_EXTRA = "com.ixdato.roqya.alatfal.PlaylistManager.extra.";
	/**
	 * The cache service's actions and broadcasts are these prefixes plus an event name, such as
	 * "SAVE_CACHE" or "ERROR".
	 */
	private static final String CACHE_ACTION = "com.ixdato.roqya.alatfal.AudioCache.action.";
	private static final String CACHE_BROADCAST = "com.ixdato.roqya.alatfal.AudioCache.broadcast.";
	private static final String EXTRA = "com.ixdato.roqya.alatfal.extra.";

	// What the item resolver and the track info handlers leave for the screen
	String lastErrorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackSource;
	/**
	 * Reset to false at each info request; onCreateDialog(2) builds nothing while it is false.
	 */
	boolean trackInfoReady;
	private String trackInfoText;
	/** The track info request whose answer is awaited; null when none is */
	private Object infoRequest;

	/**
	 * Main looper, so answers posted here run on the UI thread, where infoRequest is written too.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AudioItem> items = new ArrayList<>();
	private final PlaylistAdapter adapter = new PlaylistAdapter();
	private AudioItem contextItem;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until the binding connects and after it drops. Every use checks it first.
	 */
	AudioCacheManager cacheManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED fall through to showPlaylist.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandSamplePlaylist();
			}
			else {
				showPlaylist();
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction())) {
				// ERROR_MESSAGE is preferred and FILE is the fallback. A missing or empty text
				// shows no toast.
				String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				if (message == null) {
					message = intent.getStringExtra(EXTRA + "FILE");
				}
				if (message != null && !message.isEmpty()) {
					Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
			// Every cache event, error or not, rebinds the rows so their offline markers follow
			// the cache.
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder is ignored, and cacheManager stays null.
			if (binder instanceof LocalBinder) {
				cacheManager = (AudioCacheManager) ((LocalBinder<?>) binder).getService();
				// Set before the refresh, so isCached answers from this screen's cache file.
				cacheManager.setCurrentFile(CACHE_FILENAME);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheManager = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		RecyclerView list = findViewById(R.id.playlist);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter();
		// Only these three playlist events reach playlistReceiver.
		for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			playlistFilter.addAction(PlaylistManager.getPrefix() + "broadcast." + event);
		}
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter();
		// Only these six cache events reach cacheReceiver.
		for (String event : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "LOADED", "ERROR" }) {
			cacheFilter.addAction(CACHE_BROADCAST + event);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// Started as well as bound, so unbinding in onDestroy does not by itself end the service.
		startService(new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		// The receivers are already registered, so the answer to this load is not missed.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks for a save on every stop; ONLY_IF_CHANGED leaves the decision to the service.
		Intent save = new Intent(CACHE_ACTION + "SAVE_CACHE", null, this, AudioCacheService.class);
		save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		startService(save);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receivers and unbinds before the activity is torn down, so no event or
		// binder call reaches it afterwards.
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	private void showPlaylist() {
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		items.clear();
		// A null current playlist leaves the list empty.
		if (playlist != null) {
			items.addAll(playlist.items);
		}
		adapter.notifyDataSetChanged();
	}

	/** Nothing is saved yet: the sample playlist is built from the resources and saved. */
	private void expandSamplePlaylist() {
		// An empty playlist with the fixed id and the app name becomes current before the EXPAND
		// request is sent. A later PLAYLIST_EXPANDED event redraws the list through showPlaylist.
		PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
		// Sends the resource ids of four parallel arrays, not their contents.
		intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** The downloaded copy of a source when there is one, else the source itself. */
	private String playableSource(String source) {
		// Needs both a connection and the saved flag; otherwise the remote source is played.
		return (cacheManager != null && cacheManager.isCached(source)) ? cacheManager.getFilePath(source) : source;
	}

	private void play(AudioItem item) {
		// Cleared so a message from an earlier tap is not shown for this one.
		lastErrorMessage = null;
		new ItemResolver(this, item, new ItemResolveHandler(this, item)).start();
	}

	/** Plays the first item the tapped item resolved to, or tells why there is none. */
	static void playResolved(AudioPlayerActivity activity, AudioItem item, PlaylistResult result) {
		// Only the first resolved item is played. An empty result with no stored message shows
		// nothing.
		if (!result.items.isEmpty()) {
			AudioItem track = result.items.get(0);
			// The downloaded copy is looked up for the resolved track's source, not the tapped
			// item's.
			activity.startService(AudioService.createPlayIntent(activity, activity.playableSource(track.source), track.title));
		}
		else if (activity.lastErrorMessage != null) {
			Toast.makeText(activity, activity.lastErrorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/** Ends the track info request that has been answered. */
	static void endInfoRequest(AudioPlayerActivity activity) {
		activity.infoRequest = null;
	}

	/** Composes the text of dialog 2 from the track fields that have a value. */
	static void composeTrackInfoText(AudioPlayerActivity activity) {
		// The labels array must follow the order of values: title, artist, album, genre, comment,
		// source. Example: title "A", no artist, album "B" gives "labels[0]: A", a newline, then
		// "labels[2]: B".
		String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
		String[] values = { activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
				activity.trackComment, activity.trackSource };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && !values[i].isEmpty()) {
				text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
			}
		}
		activity.trackInfoText = text.toString();
	}

	/** Drops the previous dialog 2, so that showDialog(2) builds it afresh. */
	static void removeTrackInfoDialog(AudioPlayerActivity activity) {
		// Without this, showDialog(2) would reuse the dialog built for the last track and show its
		// old text.
		activity.removeDialog(2);
	}

	/**
	 * Shows dialog 3 while the track's tags are read off the main thread, then dialog 2 with them.
	 * A playlist file has no tags to read.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Reset first, so a showDialog(2) before the answer builds no dialog.
		trackInfoReady = false;
		showDialog(3);
		// A fresh token. An answer from an older request compares unequal in answer and is
		// dropped.
		final Object request = infoRequest = new Object();
		// A playlist file has no tags, so its answer is posted at once, still through the token
		// check.
		if (ItemResolver.isPlaylistFile(item.source)) {
			answer(request, new ShowTrackInfoRunnable(this, item));
			return;
		}
		final InfoListener listener = new TrackInfoHandler(this, item);
		// A downloaded track's tags are read from the local file.
		final String source = playableSource(item.source);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// "://" marks a URL, read with an empty header map; anything else is taken as
					// a file path.
					if (source.contains("://")) {
						retriever.setDataSource(source, new HashMap<String, String>());
					}
					else {
						retriever.setDataSource(source);
					}
					// Only artist, album and genre are read here.
					final TrackInfo info = new TrackInfo();
					info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					answer(request, new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				}
				catch (RuntimeException e) {
					answer(request, new TrackInfoErrorRunnable(AudioPlayerActivity.this));
				}
				finally {
					try {
						// In finally, so the retriever is released on success and on failure.
						retriever.release();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/** Runs an answer on the main thread, unless its request was cancelled or ended meanwhile. */
	private void answer(final Object request, final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Identity check: cancelling dialog 3 or endInfoRequest sets infoRequest to null,
				// and a newer request replaces it. Either way, late answers are skipped.
				if (request == infoRequest) {
					runnable.run();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Returns null until trackInfoReady is set.
			return trackInfoReady ? new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create() : null;
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog drops the pending answer.
					infoRequest = null;
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// contextItem was set when the menu opened. Download and delete also need a connection;
		// without one the selection goes to super.
		if (contextItem != null && id == R.id.menu_track_info) {
			showTrackInfo(contextItem);
		}
		else if (contextItem != null && cacheManager != null && id == R.id.menu_download) {
			cacheManager.download(contextItem.source);
		}
		else if (contextItem != null && cacheManager != null && id == R.id.menu_delete_download) {
			cacheManager.delete(contextItem.source);
		}
		else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	private class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView offline;
		AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			offline = view.findViewById(R.id.offline);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			play(item);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Remembered here because the selected MenuItem carries no reference to the row.
			contextItem = item;
			menu.setHeaderTitle(item.title);
			menu.add(Menu.NONE, R.id.menu_track_info, 0, R.string.track_info);
			menu.add(Menu.NONE, R.id.menu_download, 1, R.string.download);
			menu.add(Menu.NONE, R.id.menu_delete_download, 2, R.string.delete_download);
		}
	}

	private class PlaylistAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.playlist_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = items.get(position);
			// Kept on the holder for its click and context menu.
			holder.item = item;
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// The offline marker shows only for a saved download, and never before the cache
			// connects.
			holder.offline.setVisibility(cacheManager != null && cacheManager.isCached(item.source) ? View.VISIBLE : View.GONE);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
