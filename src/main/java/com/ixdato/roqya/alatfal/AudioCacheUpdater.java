package com.ixdato.roqya.alatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the file's map (the
 * registered one, else the one read from the file, else a new one) marks the URI downloaded and
 * is written back. Reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.ixdato.roqya.alatfal.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.ixdato.roqya.alatfal.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixdato.roqya.alatfal.extra.KEY");
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            event = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
