package com.ixdato.roqya.alatfal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths are given to execute, off the main thread, and reports whether
 * all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
