/*
 * The operations a caller holding the cache service's binder can use. AudioPlayerActivity gets it
 * from a LocalBinder, calls setCurrentFile first, then uses isCached, getFilePath, download and
 * delete. The per-URI setters and queries match those of AudioCacheMap.
 */
package com.ixdato.roqya.alatfal;

import android.app.PendingIntent;

/**
 * What a bound caller can do with the audio cache (see {@link AudioCacheService}).
 */
public interface AudioCacheManager {

    /**
     * Told of each status change of a URI.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setProgress(String uri, int progressPercent);

    void setProgress(String uri, int progressPercent, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setSaved(String uri, boolean saved);

    boolean download(String fromUri);

    /**
     * The short download(fromUri) is the one the player screen calls.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent andThen);

    String getCacheDirectory();

    void cancelDownload(String fromUri);

    boolean delete(String fromUri);

    CacheItem getCacheItem(String uri_string);

    boolean isTracked(String uri_string);

    boolean isCached(String uri_string);

    String getFilePath(String uri_string);

    String getTempPath(String uri_string);

    /**
     * The player screen calls this as soon as it connects, before asking isCached, so that its
     * answers come from that file.
     */
    void setCurrentFile(String new_filename);

    /**
     * Takes a file name, as the parameter name says, not a URI.
     */
    void mergeAndDelete(String filename_fromUri);
}
