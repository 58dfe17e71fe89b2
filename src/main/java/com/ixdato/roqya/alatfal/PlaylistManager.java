package com.ixdato.roqya.alatfal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles loading, saving and expanding playlists on a
 * background thread.
 */
public class PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.action.SAVE";

	// Extras
	private static final String EXTRA_FILENAME = "com.ixdato.roqya.alatfal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.roqya.alatfal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixdato.roqya.alatfal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.roqya.alatfal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.broadcast.ERROR";

	// Prefix of this service's action and broadcast names
	private static final String PREF_PREFIX = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager.";

	// Name of the SharedPreferences file that holds the status
	private static final String PREFS_NAME = "com.ixdato.roqya.alatfal.Audioplayer_1602931937_4c2f90970d.PlaylistManager";
	
	// Objects
	private static Playlist currentPlaylist = null;

	// Fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads these on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Constructor
	 */

	public PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Audioplayer_1602931937_4c2f90970d_PlaylistManager");
	}

	/*
	 * Creates an intent that makes this service load a file's contents
	 * into the current playlist.
	 *
	 * @param context From your calling activity, usually just send "this".
	 * @param filename Name of the file from which you wish to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// For ACTION_LOAD, we don't do any age checking.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Loads a playlist from a file.
	 * If the file is older than the maxAgeMillisecs (except when maxAgeMillisecs
	 * is not positive), it is rejected and a PlaylistStatus of STALE is set.
	 *
	 * @param filename Name of the file containing a playlist
	 * @param maxAgeMillisecs The maximum age in milliseconds that the file should be
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field so that a cancel from onStartCommand or onDestroy can reach the file
		// while it is loading.
		if ((playlistFile = new Playlist.PlaylistFile()) != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to its age.
				long currTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one returns null with ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileTime = currTime - playlistFile.lastModified;
					// Example: with maxAge 86400000 ms, a file changed 2 h ago (7200000 ms) is
					// FRESH. A modification time in the future gives a negative age and counts as
					// STALE.
					if (maxAgeMillisecs <= 0L || (fileTime >= 0L && fileTime <= maxAgeMillisecs)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}

	/*
	 * Gets playlist manager's status.
	 *
	 * @param context The context in which the playlist manager is being used.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted status, so callers do not need a running service. A key that was
        // never written gives UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Check if status is a key in our prefs.
        if (prefs != null && prefs.contains("STATUS")) {
        	// A stored name that is not a PlaylistStatus constant makes valueOf throw.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	/*
	 * Returns the prefix of this service's action and broadcast names.
	 */
	static public String getPrefix() {
		return PREF_PREFIX;
	}

	/*
	 * Sets the current playlist.
	 *
	 * @param playlist The playlist to make current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Saves a playlist to a file.
	 *
	 * @param playlist The playlist to save
	 * @param filename The name of the file to which the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returns early so the error path below runs only when saving did not succeed.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Sets the playlist manager's status.
	 *
	 * @param status The status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is what broadcasts carry; the preference is what the static getters read.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/* Broadcasters */

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit() writes synchronously, so getStatus sees the new value before any
	    		// broadcast that follows.
	    		editor.commit();
	    	}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so setStatus must be called before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/* Getters */

	/*
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* Predicates */

	/*
	 * Checks whether the playlist manager is expanding a playlist.
	 *
	 * @param context The context in which the playlist manager is being used.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/*
	 * Checks whether the playlist manager is loading or expanding a playlist.
	 *
	 * @param context The context in which the playlist manager is being used.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Checks whether the playlist manager is saving or expanding a playlist.
	 *
	 * @param context The context in which the playlist manager is being used.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* Life-cycle callbacks */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A playlist that is being saved is not cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day. This applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first and overrides the result, so even a playlist
					// that did load is discarded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so receivers calling
						// getCurrentPlaylist get the new playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			// expand
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this check and
					// then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported; the checks below are for an expansion that ran.
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								if ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
									// A missing resource-id extra leaves 0, which getStringArray
									// rejects with Resources.NotFoundException.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.author = playlist.author;
									playlistExpander.link = playlist.link;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
							else {
								playlist = null;
							}
						}
					}
					// Cancellation of the expander takes precedence over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also becomes current below.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						// The save runs after the expanded broadcast, so SAVED or ERROR_SAVING
						// always follows EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// save
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// cancel (handled in onStartCommand())
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the queued work, so a cancel
	 * reaches a load or expansion already running.
	 */
	@Override
	public int onStartCommand(Intent intent,  int flags,  int startId) {
		// Handle the cancel action here so that it takes effect immediately.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
