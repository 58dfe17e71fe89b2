package com.ixdato.roqya.alatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of a cache file from the app's private file of that name, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR; the
 * MERGE_AND_DELETE flag of the request goes back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.ixdato.roqya.alatfal.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixdato.roqya.alatfal.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String event;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize()));
            event = "LOADED";
        }
        catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
