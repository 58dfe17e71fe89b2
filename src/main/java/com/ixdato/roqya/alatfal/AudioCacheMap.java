/*
 * Keeps the download state of each URI (status, saved flag, progress, temp path) in insertion
 * order. Any setter on a new URI creates its item through item(), which calls add and may evict
 * the oldest items and delete their downloaded files. setStatus calls statusListener outside the
 * lock. The loader, saver and updater services move whole maps in and out of app-private JSON
 * files through load and save.
 */
package com.ixdato.roqya.alatfal;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one cache file, oldest first. Past its capacity the map drops its oldest item and
 * deletes that item's file. The downloaded files live in a folder of the shared Music directory.
 */
public class AudioCacheMap {

    interface FileDeleteListener {
        void onDeleteResult(String uri_string, String file_absolute_pathname, boolean success);
    }

    /**
     * Capacity 0 means setters leave it empty: add evicts each new item at once, so item() returns
     * a detached object.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after the lock is released, so the listener never runs while this map is locked.
     */
    AudioCacheManager.StatusListener statusListener;
    /**
     * Null for maps built by load, so their evictions report nothing.
     */
    FileDeleteListener fileDeleteListener;

    /**
     * add evicts until the size is at most this. For example, a capacity of 2 holding A and B
     * drops A when C arrives.
     */
    private final int capacity;
    /**
     * Insertion order, not access order. A put on an existing key keeps its old position, so the
     * first entry is the oldest inserted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Unlike contains, this needs the saved flag. A tracked URI that is still downloading is not
     * cached.
     */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    /**
     * Only computes the path; the folder is not created here.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "RoqyaAlatfal").getAbsolutePath();
    }

    /** The file a URI is downloaded to: its last path segment, made unique by the URI's hash. */
    String getFilePath(String uri) {
        // No '/' gives index -1, so the whole URI is used. A URI ending in '/' gives an empty
        // name. Example: ".../a b.mp3" becomes the hex hash, then "_a_b.mp3".
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    String newTempPath(String uri) {
        // Computed only, not stored; setTempPath records a path.
        return getFilePath(uri) + ".part";
    }

    synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        // Returns "" rather than null for an untracked URI.
        return item != null ? item.tempPath : "";
    }

    synchronized void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : null;
    }

    /** Adds the URI when it is new; every call is reported to statusListener. */
    void setStatus(String uri, CacheItem.Status status) {
        // The lock covers only the write. The listener below may call back into this map without
        // nesting locks.
        synchronized (this) {
            item(uri).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    synchronized void setProgress(String uri, int progressPercent) {
        item(uri).progressPercent = progressPercent;
    }

    /**
     * The two calls take the lock separately, so another thread can see the new progress before
     * the new status.
     */
    void setProgress(String uri, int progressPercent, CacheItem.Status status) {
        setProgress(uri, progressPercent);
        setStatus(uri, status);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked URI gets CacheItem.empty(), which is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /** Takes in every item of other; where both hold a URI, other's item wins. */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> incoming;
        // Copies under other's lock and releases it before taking this one, so the two locks are
        // never held at once.
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                // Removing first moves the item to the newest position; a put alone would leave it
                // where it was. If more items arrive than capacity allows, the earliest of them
                // are evicted too.
                items.remove(item.uri);
                add(item);
            }
        }
    }

    /**
     * Callers hold this map's lock. A missing URI is created and may trigger eviction.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            add(item);
        }
        return item;
    }

    private void add(CacheItem item) {
        items.put(item.uri, item);
        // The iterator starts at the oldest entry and removes through the map's view. With
        // capacity 0 the item just put can be dropped itself.
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            final CacheItem dropped = oldest.next();
            oldest.remove();
            final String path = getFilePath(dropped.uri);
            // Only an existing file is handed to FileDeleter. The listener hears the result from
            // its callback, not from this call.
            if (new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (fileDeleteListener != null) {
                            fileDeleteListener.onDeleteResult(dropped.uri, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the items to the app's private file of that name, replacing what was there. */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE output replaces the file's previous contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray list = new JSONArray();
            for (CacheItem item : items.values()) {
                list.put(new JSONObject().put("uri", item.uri).put("status", item.status.name())
                        .put("saved", item.saved).put("progress", item.progressPercent)
                        .put("tempPath", item.tempPath));
            }
            out.write(new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e) {
            // Wrapped so that callers handle only IOException.
            throw new IOException(e);
        }
    }

    /** Reads the map kept in the app's private file of that name; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // When the file is absent, openFileInput's FileNotFoundException passes out unwrapped;
        // AudioCacheLoader reports it as FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // Items go through add, so a file holding more items than capacity loses its oldest on
            // load. Their downloaded files are deleted if they exist.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            JSONArray list = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("uri"));
                // An unknown status name throws IllegalArgumentException; the catch below turns it
                // into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.saved = json.getBoolean("saved");
                item.progressPercent = json.getInt("progress");
                item.tempPath = json.getString("tempPath");
                map.add(item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
