/*
 * Loads, expands and saves playlists on the IntentService worker thread, and records each stage's
 * PlaylistStatus in a volatile field and in private SharedPreferences so other components can poll
 * it through the static getStatus helpers. onHandleIntent dispatches on the action: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources and can then save it, and SAVE writes the current playlist. Results go
 * out as local broadcasts carrying a filename, playlist id or status name. LOAD and EXPAND store
 * their result in the static currentPlaylist, which EXPAND and SAVE read, so one of them must
 * succeed first. CANCEL is acted on in onStartCommand, which runs on the main thread, so it can
 * flag a job that is still running.
 */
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

public class Audioplayer_1602931936_e2d4158df6_PlaylistManager extends IntentService {
	private static final String APP_PACKAGE = "com.ixdato.roqya.alatfal";
	private static final String PACKAGE_NAME = APP_PACKAGE + ".Audioplayer_1602931936_e2d4158df6";
	private static final String PREFS_NAME = PACKAGE_NAME
			+ ".PlaylistManager";
	private static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_NAME
			+ ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME
			+ ".PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extras are prefixed with APP_PACKAGE, while actions and broadcasts use the longer
	 * PACKAGE_NAME.
	 */
	private static final String EXTRA_FILENAME = APP_PACKAGE
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = APP_PACKAGE
			+ ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preference key under which setStatus stores the enum's name().
	 */
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so onDestroy and onStartCommand can mark a running load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1602931936_e2d4158df6_PlaylistManager() {
		super("Audioplayer_1602931936_e2d4158df6_PlaylistManager");
	}

	/**
	 * Adds a trailing dot; getStatus and putStatus use PREFS_NAME without it.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status another instance or thread committed; it gives UNKNOWN when the key is
	 * absent, and a stored name missing from the enum makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 turns the age check in loadPlaylist off; a LOAD intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1602931936_e2d4158df6_PlaylistManager.class);
	
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	

		return intent;
	}

	
	/**
	 * Returns the playlist only when it is FRESH. For example, with a file last modified two hours
	 * ago and a one-day limit, the age of 7,200,000 ms is at most 86,400,000, so it is FRESH; the
	 * same file with a one-hour limit is STALE. A lastModified in the future gives a negative age,
	 * which is STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the age.
				long currentDate = System.currentTimeMillis();
				playlistFile.load(this, filename);
		
				// On cancel nothing is set here, so the status stays LOADING and null is returned;
				// a file error gives ERROR_LOADING.
				if (!playlistFile.isCancelled() &&
					!playlistFile.hasFailed()) {
					long playlistAgeMillisecs = currentDate -
										playlistFile.lastModified;
		
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 &&
						playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service gets the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
	 * early after the SAVED broadcast, and an IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so getStatus in other components sees each
	 * stage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so the receiver can tell which stage failed; the filename and
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent, and every broadcast method
		// relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; a pending or running load is
		// marked cancelled, and so is an expansion.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null && (playlistFile.isRunning()
			|| playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override   
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so an empty filename goes through
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after the load returns and takes priority over any
					// playlist it produced.
					if (cancelled || (playlistFile != null &&
						playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
					
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
				
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells why: STALE, NOT_FOUND or ERROR_LOADING, a failed
						// read included.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A null seed ends in ERROR_EXPANDING with no playlist id in the error broadcast.
				Playlist seedPlaylist = currentPlaylist;
				
				if (seedPlaylist != null) {
					String seedId = seedPlaylist.id;
					// Each id defaults to 0, which is not a valid resource, so getStringArray
					// would fail unless the caller supplies all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag to be true and the filename not empty; a null filename still
					// passes here and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedId);
						// Reported; the checks below are for an expansion that ran.
						return;
					} else if (seedPlaylist != null) {
						Resources res = getResources();
				
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									seedPlaylist.id, seedPlaylist.title);
								String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] types = null;
					
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								// The new playlist keeps the seed's id, title, description,
								// link, author and image.
								expander.description = seedPlaylist.description;
								expander.link = seedPlaylist.link;
								expander.author = seedPlaylist.author;
								expander.imageUrl = seedPlaylist.imageUrl;
								playlist = expander.expand(files, titles,
									descriptions, types).build();
							}
						}
					}
			
					// expander stays null when getResources returns null; playlist is then null
					// too, which gives ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service is given the expanded playlist, which replaces
							// currentPlaylist below.
							AudioService.onPlaylistExpanded(playlist);

							Intent broadcastIntent = new Intent();
					
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after the service has been told, and before the
							// optional save, which reads its argument rather than this field.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
				
							// Saving runs after the expanded broadcast, so SAVING and then SAVED
							// or ERROR_SAVING replace EXPANDED.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, seedId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - onStartCommand() handles the cancellation.
			}
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here rather than in onHandleIntent because the worker thread may be busy
			// with the job being cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
		
				// stopSelf leads to onDestroy, which also cancels the file and the expander.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
