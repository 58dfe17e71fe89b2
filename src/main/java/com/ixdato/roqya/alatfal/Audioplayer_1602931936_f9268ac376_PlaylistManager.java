/*
 * Runs playlist loads, expansions and saves one at a time on an IntentService worker thread, and
 * reports each outcome to the app through local broadcasts. Each step writes a PlaylistStatus both
 * to a field and to SharedPreferences, so the static getters can read progress without a running
 * instance. The static sharedPlaylist passes data between actions: a successful load or expansion
 * stores the playlist there, and EXPAND and SAVE read it, so EXPAND only works after a load has
 * set it. CANCEL is handled on the main thread in onStartCommand, which sets volatile flags that
 * the worker checks once the load or expansion returns.
 */
package com.ixdato.roqya.alatfal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602931936_f9268ac376_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager";

	public static String getPrefsName() {
		return "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.";
	}

	// Record the status in a file, so callers can query the status across
	// disjoint instances of this class
	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the last status for this instance, which the broadcasts send as
	 * EXTRA_STATUS; the persisted copy is the one other callers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * True only for a persisted LOADING or EXPANDING; every other state, UNKNOWN included, gives
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status != null && status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	private static final String ACTION_LOAD = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.ixdato.roqya.alatfal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.roqya.alatfal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Default used only when a LOAD intent carries no max-age extra: 1000 × 60 × 60 × 24 =
	 * 86,400,000 ms.
	 */
	private static final long PLAYLIST_FRESHNESS_MILLISECS = (1000L * 60L * 60L * 24L); // 1 day

	/**
	 * Sets max age 0, which makes loadPlaylist skip the age check, so any readable file counts as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, String appFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602931936_f9268ac376_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, appFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private static final String ACTION_EXPAND = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.roqya.alatfal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixdato.roqya.alatfal.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Not tied to an instance: broadcastLoaded and broadcastExpanded set it just before sending,
	 * so receivers can fetch the playlist through getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private static final String ACTION_SAVE = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.action.CANCEL";

	public Audioplayer_1602931936_f9268ac376_PlaylistManager() {
		super(Audioplayer_1602931936_f9268ac376_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, so it has to be created before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running file operation is marked CANCELLED unless a save is under way, while an
	 * expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		
		// Saves are not cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread, so a CANCEL reaches the work already running instead of
	 * waiting in the queue behind it. The intent is still passed to super, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading a playlist
				setStatus(PlaylistStatus.LOADING);

				String appFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FRESHNESS_MILLISECS);

				// A null or empty filename skips the load and is reported as ERROR_LOADING.
				if (appFilename != null && !"".equals(appFilename)) {
					Playlist playlist = loadPlaylist(appFilename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as an error even when a playlist was returned.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(appFilename, null);
					} else if (playlist != null) {
						broadcastLoaded(appFilename, playlist);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, a failed read included; the
						// status extra tells receivers which one applies.
						broadcastNotLoaded(appFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(appFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding a previously loaded playlist (sharedPlaylist)
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to sharedPlaylist does not affect this
				// expansion.
				Playlist loadedPlaylist = sharedPlaylist; // may be null
				if (loadedPlaylist != null) {
					Playlist playlist = null;
					String loadedPlaylistId = loadedPlaylist.id;
					// All four resource ids must be supplied: the default 0 is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for an id
					// that does not exist.
					int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String appFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding. A null filename leaves
					// it on, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(appFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						// Reported; the checks below are for an expansion that ran.
						return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResid);
								String[] titles = res.getStringArray(titlesResid);
								String[] descriptions = res.getStringArray(descriptionsResid);
								String[] trackTypes = res.getStringArray(trackTypesResid);
								// Copies the loaded playlist's metadata onto the expander, so the
								// built playlist keeps it along with the expanded tracks.
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. If a save follows, the status
						// then moves EXPANDED → SAVING → SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, appFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving sharedPlaylist to appFilename
				setStatus(PlaylistStatus.SAVING);
				String appFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null sharedPlaylist, for example when SAVE arrives before any load, ends in
				// ERROR_SAVING.
				savePlaylist(Audioplayer_1602931936_f9268ac376_PlaylistManager.sharedPlaylist, appFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String appFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started. Example: a file modified 2 h earlier has age 7,200,000, which is within
				// 86,400,000, so it is FRESH. A lastModified in the future gives a negative age,
				// which is STALE.
				long currentMillisecs = System.currentTimeMillis();
				playlistFile.load(this, appFilename);
				boolean notCancelledOrFailed = !playlistFile.isCancelled() && !playlistFile.hasFailed();
				// A load that was cancelled without failing sets no status here; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (notCancelledOrFailed) {
					long playlistFileAge = currentMillisecs - playlistFile.lastModified;
					if (maxAgeMillisecs <= 0 || (playlistFileAge >= 0 && playlistFileAge <= maxAgeMillisecs)) {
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
	 * Only a successful save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String appFilename) {
		if (playlistToSave != null && appFilename != null && !"".equals(appFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, appFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(appFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(appFilename, null);
	}

	public static final String ACTION_PLAYLIST_LOADED = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.ixdato.roqya.alatfal.Audioplayer_1602931936_f9268ac376.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.ixdato.roqya.alatfal.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * The field is set first because broadcasts read it, and the persisted copy is for other
	 * instances and the static getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status can be read once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(String appFilename, Playlist playlist) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		intentBroadcast.putExtra(EXTRA_FILENAME, appFilename);
		intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastNotLoaded(String appFilename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist set last.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		intentBroadcast.putExtra(EXTRA_FILENAME, appFilename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
	private void broadcastSaved(String appFilename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, appFilename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastError(String appFilename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the extra names the failure. The filename and
		// id extras are added only when known.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (appFilename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, appFilename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}

}
