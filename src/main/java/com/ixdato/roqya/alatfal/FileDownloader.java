package com.ixdato.roqya.alatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time to the path it is given, through a ".part" file that is renamed
 * when the download is complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as
 * local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.ixdato.roqya.alatfal.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixdato.roqya.alatfal.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixdato.roqya.alatfal.extra.";
    /** PROGRESS goes out at most once per this many bytes */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URIs whose download is to stop. CANCEL adds to it on the main thread, ahead of the queue;
     * when the CANCEL intent itself comes up, everything queued before it has run and the URI is
     * taken out again.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        if (cancelled.contains(fromUri)) {
            send(broadcast("CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");
        send(broadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                sendError(intent, getString(R.string.download_error_http, fromUri, code));
                return;
            }
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, getString(R.string.download_error_type, fromUri, mimeType));
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        send(broadcast("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled.contains(fromUri)) {
                part.delete();
                send(broadcast("CANCELLED", intent));
            }
            else if (part.renameTo(file)) {
                send(broadcast("DOWNLOADED", intent));
            }
            else {
                throw new IOException("cannot rename " + part);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            part.delete();
            sendError(intent, getString(R.string.download_failed, fromUri));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the given event that carries every extra of the request. */
    private Intent broadcast(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
