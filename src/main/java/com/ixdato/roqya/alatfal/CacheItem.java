package com.ixdato.roqya.alatfal;

/**
 * What the audio cache knows of one URI.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    final String uri;
    Status status = Status.READY;
    /** True while the downloaded file is kept in the cache directory */
    boolean saved;
    int progressPercent;
    String tempPath = "";

    CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
