/*
 * Tracks per-URI download state in an AudioCacheMap bound to one named cache file at a time, and
 * runs downloads, loads, saves and deletes through other services whose results return as local
 * broadcasts. Four inner receivers, registered in onCreate, fold those results into the current
 * map, a pending-URI set and a foreground-download counter, then re-send them as AudioCache
 * broadcasts. Maps are also kept in a static map keyed by file name, through which startSaver
 * hands a map to the saver and switchCache finds it again. When the download counter reaches zero,
 * and in onDestroy, the current map is saved if it changed since the last confirmed save.
 */
package com.ixdato.roqya.alatfal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Initial size for every AudioCacheMap this service creates: at the field initializer, in
     * switchCache and in onCreate. defaultCacheSize gives the same value to other classes in the
     * package.
     */
    private static final int CACHE_SIZE_MIN = 1024;

    /**
     * Returns the size the audio cache maps are created with.
     */
    static int defaultCacheSize() {
        return CACHE_SIZE_MIN;
    }
    /**
     * Static, so it is shared across service instances and outlives each of them. It is created on
     * the first putCache with a usable name. ConcurrentHashMap refuses null keys and values, which
     * is why putCache turns a null map into a removal instead of a put.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the file whose map is held in cache. It stays empty until switchCache sets it.
     * Downloads are tagged with it so the receivers can tell whether a result belongs to the
     * current file.
     */
    private String currentFilename = "";
    /**
     * When non-empty at the end of a save, the saver receiver loads that file. loadFile and a
     * LOADED for the current file clear it.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight. It is null until onCreate sets it to empty. startSaver refuses
     * the same name again until a SAVED, CANCELLED or ERROR broadcast for that name resets the
     * field.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadFile sets it and drops a second request for the same name,
     * and the loader broadcasts that match it reset it to empty. Merge loads never set it.
     */
    private String loadingFilename;

    /**
     * hasUnsavedChanges compares these two. Both start at 0, so nothing is saved before the first
     * change. lastChangeTime moves on status changes, loads and merges; lastSaveTime moves only on
     * a SAVED broadcast for the current file, to saveStartTime, the time that save was started, so
     * a change made while it ran still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheManager.StatusListener externalStatusListener;
    private NotificationManager notificationManager;

    /**
     * URIs whose downloads this service still waits on. Null means none: each removal that empties
     * the set nulls it, and addPending creates it again.
     */
    private Set<String> pendingDownloads;

    /**
     * Foreground downloads not yet finished. Each finishing handler clamps it at zero, so an extra
     * finish event cannot push it negative, and the zero case still saves and drops the
     * notification.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so the content text and progress set by one update stay on the
     * builder until the next update changes them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call counts one more running download. Every call uses the same notification id, so
     * repeated calls replace the one foreground notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service creates or adopts. A delete reported by the map becomes a
     * DELETED broadcast with URI and path, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(
                String uri_string, String file_absolute_pathname, boolean success) {

            if (success) {
                broadcastDeleted(uri_string, file_absolute_pathname);
            }
            else {
                broadcastError(uri_string, getString(R.string.unable_to_delete_file, file_absolute_pathname));
            }
        }
    };

    /**
     * The map for currentFilename. It is initialized with the instance, so it exists before
     * onCreate, and it is set to null in onDestroy. That is why the interface methods below check
     * it for null and fall back to a default.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE_MIN, fileDeleteListener);

    /**
     * Null or empty names are ignored. Passing a null map removes the entry, so putCache("a",
     * null) forgets "a". Any other call replaces the map already stored under that name.
     */
    public static void putCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0) {

            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {

                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache has created the static map, and
     * for names never registered.
     */
    public static AudioCacheMap getCache(String filename) {

        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Stores "notfound_" + filename = true in the "AudioCacheService" preferences; mergeAndDelete
     * reads the same key. apply() writes in the background, but the new value is readable at once.
     */
    private static void setNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    // Once this is set, mergeAndDelete reads the flag as true and starts no merge
                    // for this name.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the name, so the map is first published under that name in
     * caches. A request for the name already being saved is dropped. saveStartTime is taken here
     * and becomes lastSaveTime when this save's SAVED arrives. ContextCompat uses
     * startForegroundService on Android O and later and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCache(filename, cache);

            intent.putExtra("com.ixdato.roqya.alatfal.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered under filename current. With no map registered, a fresh empty map
     * becomes current at once, is registered under the name, and a load is started; the LOADED
     * broadcast for it calls back here. With a registered map, that map takes this service's
     * listeners and, when saveCurrentCache is set and it is a different object, first merges in
     * the entries of the outgoing map.
     */
    private void switchCache(String filename, boolean saveCurrentCache) {

        AudioCacheMap next = getCache(filename);

        if (next == null) {
            // The placeholder becomes current before the load finishes, so status changes made
            // meanwhile have a map to land in. They are merged into the loaded map if the loader
            // registers a different one under this name.
            next = cache = new AudioCacheMap(CACHE_SIZE_MIN, fileDeleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadFile(filename);
        }
        else {
            next.fileDeleteListener = fileDeleteListener;
            next.statusListener = statusListener;

            if (saveCurrentCache && cache != null && next != cache) {
                next.mergeFrom(cache);
            }

            cache = next;
        }

        // Set in both branches, after cache has changed, so currentFilename and cache name the
        // same file when this returns.
        currentFilename = filename;
    }

    /**
     * Handles results of AudioCacheSaver. Each action acts only when its name matches
     * savingFilename, so a late result from an older save is ignored. Each then empties
     * savingFilename, which lets the next save of that name start, and loads queuedFilename if one
     * is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixdato.roqya.alatfal.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Only SAVED advances lastSaveTime, and only a save of the current file.
                    // After CANCELLED or ERROR, hasUnsavedChanges stays true and a later
                    // saveIfChanged tries again.
                    if (filename.equals(currentFilename)) {
                        lastSaveTime = saveStartTime;
                    }

                    // Listeners hear SAVED before savingFilename is cleared and before any queued
                    // load starts.
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        // loadFile clears queuedFilename itself only when it starts the load. This
                        // line also clears it when loadFile skipped it because the same name was
                        // already loading.
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Saver and loader cancellations both become the same AudioCache CANCELLED
                    // broadcast carrying the file name.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // The generic error carries no file name, so listeners cannot tell from it
                    // which save failed.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename. While currentFilename is still empty,
     * startSaver ignores the request, so nothing is written before a file has been chosen.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSaver(currentFilename, cache);
        }
    }

    /**
     * Example: a change at 1000 ms after a save at 900 ms gives true; the SAVED of a save started
     * at 1100 ms makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles results of AudioCacheLoader. A MERGE_AND_DELETE extra marks results of
     * mergeAndDelete requests, which fold another file's map into the current one and delete that
     * file. Other results either complete a switch to the current file or end a load of another
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean mergingRequested = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.MERGE_AND_DELETE", false);

                    if (mergingRequested) {

                        boolean merged = false;

                        // A merge of the current file into itself is skipped. filename is already
                        // known to be non-empty here.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

                            // 1. load
                            AudioCacheMap other = getCache(filename);

                            // With no map registered under the name, nothing is merged, no LOADED
                            // goes out and the notfound flag stays unset.
                            if (other != null) {

                                other.fileDeleteListener = fileDeleteListener;
                                other.statusListener = statusListener;

                                // 2. merge
                                if (other != cache && cache != null) {
                                    // Entries of the current map are merged into the other file's
                                    // map, which then replaces it. If cache is null, the other map
                                    // is adopted as it is.
                                    other.mergeFrom(cache);
                                }

                                // 3. override
                                cache = other;
                                // The merged map is registered under the current file's name, so
                                // later lookups and saves of currentFilename find it. With an
                                // empty currentFilename, putCache ignores this.
                                putCache(currentFilename, cache);

                                // 4. delete
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // nothing to do once the merged file is gone
                                        }
                                    });

                                    fd.execute(path);
                                }

                                // Flagged so that later mergeAndDelete calls for this name start
                                // no loader.
                                setNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && caches != null) {
                                    // Dropping the entry means a later switch to this name finds
                                    // no map and starts a fresh load.
                                    caches.remove(filename);
                                }

                                // 5. merged !
                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED names the merged file, not the current one.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {

                        // Here filename is the current file, so switchCache finds the registered
                        // map. If the loader registered a different object than the placeholder,
                        // the placeholder's entries are merged into it before it becomes current.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Stamped even when nothing was edited, so the freshly loaded map counts
                        // as unsaved and the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // The map of another file is only registered; its load is over.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

                // Only the load tracked in loadingFilename is reported. A merge load's
                // cancellation is reported only if a normal load of the same name is also in
                // flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");
                boolean mergingRequested = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.MERGE_AND_DELETE", false);

                // A missing file for a merge is flagged so later mergeAndDelete calls skip it. No
                // error broadcast goes out.
                if (mergingRequested) {
                    setNotFound(AudioCacheService.this, filename);
                }
                else {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");
                boolean mergingRequested = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.MERGE_AND_DELETE", false);

                // Merge errors are dropped without setting the notfound flag, so a later
                // mergeAndDelete for the same name tries again.
                if (!mergingRequested) {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. Each download was tagged with the cache file
     * that was current when it started, and isCurrent is true when that tag still matches. Results
     * also update the current map when it tracks the URI. Finishing events for current or pending
     * URIs count down activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;

            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }

            // This is a separate if, not part of the else-if chain below. A DOWNLOADING action
            // matches none of the later branches, so it is handled once.
            if ("com.ixdato.roqya.alatfal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Only the current map is touched here. An event for another file whose URI
                    // this map does not track changes nothing in it.
                    if (isCurrent || cache.contains(fromUri)) {

                        String path = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Records the URI so its finishing event counts down activeDownloads. A
                        // URI added by download() is already in the set, and adding it again
                        // changes nothing.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.ixdato.roqya.alatfal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        String path = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.TO_PATH");

                        boolean activityRunning = false;

                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // Sent after the map shows the file as downloaded. A cancelled
                                    // PendingIntent is ignored, and nothing else happens.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URI is removed below, since isPending is false
                        // afterwards.
                        if (isCurrent || isPending(fromUri)) {
                            activityRunning = true;
                        }

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: two downloads raise the count to 2. The first finish leaves 1
                        // and the notification stays. The second reaches 0, saves the map if it
                        // changed and removes the notification with stopForeground(true).
                        if (activityRunning) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the current map tracked the URI, so a download tagged
                    // with another file is also recorded in that file through AudioCacheUpdater.
                    // All extras of the downloader's intent are copied, then name, key and path
                    // are set explicitly.
                    if (!isCurrent) {

                        String path = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {

                            // the download belongs to another cache file, let the updater record it there
                            Intent updateIntent = new Intent("com.ixdato.roqya.alatfal.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ixdato.roqya.alatfal.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixdato.roqya.alatfal.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixdato.roqya.alatfal.extra.PATH", path);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        long progress = intent.getLongExtra("com.ixdato.roqya.alatfal.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixdato.roqya.alatfal.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.TO_PATH");
                        String file = "";

                        if (path != null) {

                            // The name shown is the part after the last '/', or after the last '\'
                            // when there is no '/'. Example: "/files/audio/a.mp3" gives "a.mp3". A
                            // path with neither separator is shown whole.
                            int i = path.lastIndexOf('/');

                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            file = path;

                            if (i >= 0) {
                                file = path.substring(i + 1);
                            }
                        }

                        // Byte counts are cast to int for setProgress. Example: 2500000 of
                        // 10000000 bytes draws a quarter-full bar. A missing TOTAL_BYTES gives a
                        // maximum of 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place rather than posting another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        // The status is set even when the URI is not pending. Only the count below
                        // depends on isCurrent or pending.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean activityRunning = false;

                        if (isCurrent || isPending(fromUri)) {
                            activityRunning = true;
                        }

                        if (activityRunning) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.ERROR_MESSAGE");

                        // With a message, the ERROR broadcast carries that message in its FILE
                        // extra and has no ERROR_MESSAGE. Without one, the generic error with an
                        // empty FILE goes out.
                        if (message != null && message.length() > 0) {

                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.ixdato.roqya.alatfal.extra.FILE", message);

                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean activityRunning = false;

                        if (isCurrent || isPending(fromUri)) {
                            activityRunning = true;
                        }

                        if (activityRunning) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads in cache files that were not
     * current. Results are matched by the URI in the KEY extra, and only a pending URI counts down
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    String path = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(fromUri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A URI that is not pending still gets its DOWNLOADED broadcast, but the
                        // download counter is left alone.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    // Cancel and error results send no broadcast. They only release a pending URI
                    // and its count.
                    if (isPending(fromUri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isPending(fromUri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when no download is pending or fromUri is null.
     */
    final boolean isPending(String fromUri) {

        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on first use. Adding a URI already present changes nothing.
     */
    private void addPending(String fromUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Each receiver field is null while unregistered. onCreate registers only null ones, and
     * onDestroy unregisters and nulls them, so neither method registers or unregisters one twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast here is sent and received through this in-process
     * LocalBroadcastManager, so only components in the same app process see them.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Created on first use with channel id "audio_cache", the channel that onCreate creates on
     * Android O and later. The notification is ongoing, alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String channelId = "audio_cache";

            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // The channel has low importance with lights and vibration off, and VISIBILITY_SECRET
            // keeps it off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A new map replaces a null cache or the shared EMPTY map, so the listener below is set on
        // a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(CACHE_SIZE_MIN, fileDeleteListener);
        }

        // Status changes on the current map go through statusListener, which stamps lastChangeTime
        // and broadcasts.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("com.ixdato.roqya.alatfal.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.ixdato.roqya.alatfal.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixdato.roqya.alatfal.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixdato.roqya.alatfal.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixdato.roqya.alatfal.FileDownloader.broadcast.ERROR");
            // An intent matches only when each of its categories is in the filter, so listing
            // CATEGORY_DEFAULT lets intents that carry it through.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.ixdato.roqya.alatfal.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // This is where savingFilename first leaves null. onDestroy resets it to empty
                // too.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFilename likewise leaves null here.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers go first, so no result reaches a map that is about to be detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was emptied above when the saver receiver was registered, so an earlier
        // save of the same name does not block this one. startSaver registers the map in caches
        // first, so the map stays reachable after cache is cleared below.
        saveIfChanged();

        if (cache != null) {
            // The map stays reachable through the static caches after the service is gone, so its
            // listeners into this instance are removed.
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.ixdato.roqya.alatfal.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        }
        else if (action.equals("com.ixdato.roqya.alatfal.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

            // A missing name falls back to the current file. If both are empty, the name stays as
            // passed and startSaver ignores it.
            if (filename == null || filename.isEmpty()) {

                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasUnsavedChanges is true.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // saveCache writes the current map even when FILENAME names another file, and that
                // map is then also registered under the given name.
                saveCache(filename);
            }
        }
        else if (action.equals("com.ixdato.roqya.alatfal.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FILENAME");

            if (filename == null || filename.isEmpty()) {

                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // A load of a name that is already loading is dropped by loadFile.
            loadFile(filename);
        }
        else if (action.equals("com.ixdato.roqya.alatfal.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.ixdato.roqya.alatfal.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY_INTENT");

            // The intent's extras go straight to download(). A missing AUTOPLAY_INTENT arrives as
            // null.
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.ixdato.roqya.alatfal.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.FROM_URI");
            delete(fromUri);
        }

        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until something starts it again.
        return Service.START_NOT_STICKY;
    }

    private void saveCache(String filename) {

        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheLoader with a plain startService. loadingFilename is set before the start,
     * so repeated requests for this name are dropped until a loader result for it empties the
     * field. A null or empty name does nothing.
     */
    final void loadFile(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ixdato.roqya.alatfal.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Attached to each map made current by switchCache, a merge or onCreate. Every status change
     * stamps lastChangeTime, which is what makes hasUnsavedChanges true, and then broadcasts
     * STATUS_CHANGE.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    // region Implementation

    @Override
    public final void setProgress(String uri, int progressPercent) {

        // Each setter does nothing when cache is null, as it is after onDestroy.
        if (cache != null) {
            cache.setProgress(uri, progressPercent);
        }
    }

    @Override
    public final void setProgress(String uri, int progressPercent, CacheItem.Status status) {

        if (cache != null) {
            cache.setProgress(uri, progressPercent, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {

        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setSaved(String uri, boolean saved) {

        if (cache != null) {
            cache.setSaved(uri, saved);
        }
    }

    @Override
    public final boolean download(String fromUri) {

        // Shorthand for a download with no overwrite, no autoplay and no follow-up intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent andThen) {

        // A URI that is already pending returns true without a second start, so activeDownloads is
        // not raised twice for one download.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            // A cached entry whose file still exists short-circuits to READY and ALREADY_IN_CACHE.
            // If the file is gone, the code falls through to the download below.
            if (!overwrite && cache.isCached(fromUri)) {

                String path = cache.getFilePath(fromUri);

                if ((new File(path)).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // When offline, nothing changes and the method returns false. It also returns false
            // for a null or empty URI or a null cache.
            if (NetworkUtils.isOnline()) {

                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                File dir = new File(cache.getCacheDirectory());
                // mkdirs returns false both on failure and when the directory already exists, and
                // the result is not checked.
                dir.mkdirs();

                // A temp path is generated and stored on the item, while the downloader is given
                // the item's final path as TO_PATH.
                String tempPath = cache.newTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.ixdato.roqya.alatfal.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixdato.roqya.alatfal.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.ixdato.roqya.alatfal.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file so the receivers can route its result,
                // even if the current file changes before the download finishes.
                intent.putExtra("com.ixdato.roqya.alatfal.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixdato.roqya.alatfal.extra.TIMESTAMP", System.currentTimeMillis());

                if (andThen != null) {
                    intent.putExtra("com.ixdato.roqya.alatfal.extra.AUTOPLAY_INTENT", andThen);
                }

                // The overwrite argument only bypasses the cached check above. The downloader
                // itself is sent false.
                intent.putExtra("com.ixdato.roqya.alatfal.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // text/html is the one type the downloader is told to refuse.
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.ixdato.roqya.alatfal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Taken only for a download that really starts, so that the finish events give
                // every count back.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                showForegroundNotification(notification);

                startService(intent);

                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    /**
     * A cancel request is sent only for a QUEUED or DOWNLOADING item. Its outcome arrives as a
     * FileDownloader CANCELLED broadcast, which sets the status and counts down.
     */
    @Override
    public final void cancelDownload(String fromUri) {

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.Status status = cache.getStatus(fromUri);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                Intent intent = new Intent("com.ixdato.roqya.alatfal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.ixdato.roqya.alatfal.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixdato.roqya.alatfal.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixdato.roqya.alatfal.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public final boolean delete(String fromUri) {

        // All of these must hold, being online included, or the method returns false and nothing
        // changes.
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && cache.isCached(fromUri)) {

            String path = cache.getFilePath(fromUri);

            // An empty path still returns true without changing anything.
            if (path != null && path.length() > 0) {

                if ((new File(path)).exists()) {

                    // The file is deleted through FileDeleter. Only a successful delete marks the
                    // item unsaved and READY and broadcasts DELETED; a failure broadcasts an error
                    // naming the path.
                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setSaved(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    fd.execute(path);
                }
                else {
                    // A file that is already gone is marked unsaved and READY at once, without a
                    // DELETED broadcast.
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri_string) {

        // After onDestroy these getters return defaults: CacheItem.empty(), false, or an empty
        // string.
        return (cache != null) ? cache.getItem(uri_string) : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uri_string) {

        return (cache != null) ? cache.contains(uri_string) : false;
    }

    @Override
    public final boolean isCached(String uri_string) {

        return (cache != null) ? cache.isCached(uri_string) : false;
    }

    @Override
    public final String getFilePath(String uri_string) {

        return (cache != null) ? cache.getFilePath(uri_string) : "";
    }

    @Override
    public final String getTempPath(String uri_string) {

        return (cache != null) ? cache.getTempPath(uri_string) : "";
    }

    /**
     * A name equal to the current one changes nothing. On the first call, while currentFilename is
     * empty, the old map is merged into a map already registered under the new name; with none
     * registered, a fresh map and a load replace it. Otherwise the outgoing map is registered and
     * saved under its own name, then the new map becomes current without merging.
     */
    @Override
    public final void setCurrentFile(String new_filename) {

        if (new_filename.length() > 0) {

            if (cache != null) {

                if (new_filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(new_filename, true);
                    return;
                }

                // Registered here as well as in startSaver, because startSaver skips everything
                // while a save of that name is in flight. Switching back then still finds this
                // map.
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }

            // With cache null, nothing is saved and the switch happens directly.
            switchCache(new_filename, false);
        }
    }

    /**
     * Asks the loader for another file with MERGE_AND_DELETE set. The loader receiver then merges
     * that file into the current map, deletes it and flags it. Names flagged notfound and the
     * current file are skipped. loadingFilename is not set, so a normal load is neither blocked
     * nor replaced.
     */
    @Override
    public final void mergeAndDelete(String filename_fromUri) {

        if (filename_fromUri.length() > 0) {

            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            boolean notFound = false;

            if (filename_fromUri.length() > 0 && settings != null) {
                notFound = settings.getBoolean("notfound_" + filename_fromUri, false);
            }

            if (!notFound && !filename_fromUri.equals(currentFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.ixdato.roqya.alatfal.extra.FILENAME", filename_fromUri);
                intent.putExtra("com.ixdato.roqya.alatfal.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    // endregion

    // region broadcasting

    void broadcastDownloading(String fromUri, String toPath) {

        // Like every AudioCache broadcast below, this one carries CATEGORY_DEFAULT and goes
        // through the local broadcast manager. It relays a FileDownloader DOWNLOADING event for a
        // URI the current map handles.
        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdato.roqya.alatfal.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdato.roqya.alatfal.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * toPath is the existing file that made the download unnecessary.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdato.roqya.alatfal.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, and the URI goes in the FILE extra, not FROM_URI.
     */
    void broadcastStatusChange(String uri, CacheItem.Status status) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.STATUS", status.name());
        intent.putExtra("com.ixdato.roqya.alatfal.extra.FILE", uri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the map's delete listener and by delete() after FileDeleter succeeds.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdato.roqya.alatfal.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a completed switch to the current file and for a finished merge, each time naming
     * the file that was loaded.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save tracked in savingFilename.
     */
    void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, so the name is the only hint of which
     * file it concerns.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to an empty string, so this error names no file.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a URI as filename. It goes in FILE, and the message goes in ERROR_MESSAGE.
     */
    final void broadcastError(String filename, String errorMessage) {

        Intent intent = new Intent();

        intent.setAction("com.ixdato.roqya.alatfal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixdato.roqya.alatfal.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixdato.roqya.alatfal.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    // endregion

}
