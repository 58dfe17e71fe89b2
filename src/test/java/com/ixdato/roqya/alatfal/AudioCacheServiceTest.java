package com.ixdato.roqya.alatfal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads, deletes and the cache map, through AudioCacheService as the app binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.ixdato.roqya.alatfal.AudioCache.broadcast.";
    static final String EXTRA = "com.ixdato.roqya.alatfal.extra.";
    private static final byte[] TONE = new byte[100000];

    private final Application app = Host.app();
    private AudioHost host;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        host = new AudioHost();
        service = Host.bindCacheService();
        List<String> actions = new ArrayList<>();
        for (String event : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "DELETED",
                "ERROR", "LOADED", "SAVED" }) {
            actions.add(BROADCAST + event);
        }
        broadcasts = Host.listen(actions.toArray(new String[0]));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The events broadcast so far, each with its FROM_URI or FILENAME when it has one; then forgets them. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String subject = intent.getStringExtra(EXTRA + "FROM_URI");
            if (subject == null) {
                subject = intent.getStringExtra(EXTRA + "FILENAME");
            }
            events.add(intent.getAction().substring(BROADCAST.length()) + (subject != null ? " " + subject : ""));
        }
        broadcasts.clear();
        return events;
    }

    private AudioCacheMap readMap(String filename) throws IOException {
        return AudioCacheMap.load(app, filename, 10);
    }

    @Test
    public void downloadFetchesTheFileAndSavesTheMap() throws IOException {
        String tone = host.serve("/tone.wav", 200, "audio/x-wav", TONE);
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        assertEquals(List.of("ERROR"), events());

        assertTrue(service.download(tone));
        Host.runStartedServices();
        String path = service.getFilePath(tone);
        assertEquals(path, broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(List.of("DOWNLOADING " + tone, "DOWNLOADED " + tone, "SAVED a.json"), events());
        assertEquals(TONE.length, new File(path).length());
        assertTrue(service.isCached(tone));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(tone).status);
        assertTrue(readMap("a.json").isCached(tone));

        assertTrue(service.download(tone));
        Host.idle();
        assertEquals(List.of("ALREADY_IN_CACHE " + tone), events());
        assertTrue(shadowOf(app).getNextStartedService() == null);

        String other = host.serve("/other.wav", 200, "audio/x-wav", TONE);
        service.download(other);
        Host.runStartedServices();
        assertEquals(List.of("DOWNLOADING " + other, "DOWNLOADED " + other, "SAVED a.json"), events());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeOrHttpErrorIsAnError() {
        String page = host.serve("/page.wav", "text/html", "<html></html>");
        String missing = host.serve("/missing.wav", 404, "text/plain", new byte[0]);
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        events();

        service.download(page);
        service.download(missing);
        Host.runStartedServices();
        List<Intent> errors = new ArrayList<>(broadcasts);
        errors.removeIf(intent -> !intent.getAction().endsWith("ERROR"));
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(service.isCached(missing));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        host.server.createContext("/long.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 2 * TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(TONE);
            }
            catch (InterruptedException | IOException e) {
                // the client has gone
            }
        });
        String uri = host.url("/long.wav");
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        events();

        service.download(uri);
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == 65536);
        assertEquals(2 * TONE.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        service.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        cancelled.countDown();
        Host.waitFor(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String tone = host.serve("/tone.wav", 200, "audio/x-wav", TONE);
        service.setCurrentFile("a.json");
        service.download(tone);
        Host.runStartedServices();
        String path = service.getFilePath(tone);
        assertTrue(new File(path).exists());
        events();

        Intent delete = new Intent("com.ixdato.roqya.alatfal.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        Host.start(delete.putExtra(EXTRA + "FROM_URI", tone));
        Host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED " + tone), events());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(tone));
        assertFalse(service.delete(tone));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws IOException {
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        service.setStatus("http://h/1.wav", CacheItem.Status.DOWNLOADED);
        service.setSaved("http://h/1.wav", true);
        Intent save = new Intent("com.ixdato.roqya.alatfal.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        Host.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.runStartedServices();
        Host.start(save);
        assertTrue(shadowOf(app).getNextStartedService() == null);
        assertEquals(List.of("ERROR", "SAVED a.json"), events());

        service.onDestroy();
        AudioCacheService.putCache("a.json", null);
        service = Host.bindCacheService();
        service.setCurrentFile("a.json");
        assertFalse(service.isCached("http://h/1.wav"));
        Host.runStartedServices();
        assertTrue(service.isCached("http://h/1.wav"));
        Host.start(new Intent("com.ixdato.roqya.alatfal.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.runStartedServices();
        assertEquals(List.of("LOADED a.json", "LOADED a.json"), events());

        Host.start(new Intent("com.ixdato.roqya.alatfal.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "absent.json"));
        Host.runStartedServices();
        assertEquals(List.of("ERROR"), events());

        Intent loadOther = new Intent("com.ixdato.roqya.alatfal.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "b.json");
        readMap("a.json").save(app, "b.json");
        Host.start(loadOther);
        Host.runStartedServices();
        Host.start(loadOther);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedNext() throws Exception {
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        service.setStatus("http://h/1.wav", CacheItem.Status.READY);
        Intent save = new Intent("com.ixdato.roqya.alatfal.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        Host.start(save);
        Intent saver = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        Thread.sleep(2);
        service.setStatus("http://h/2.wav", CacheItem.Status.READY);
        Host.idle();
        assertFalse(readMap("a.json").contains("http://h/2.wav"));

        Host.start(save);
        Host.runStartedServices();
        assertTrue(readMap("a.json").contains("http://h/2.wav"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws IOException {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://h/2.wav", CacheItem.Status.DOWNLOADED);
        other.setSaved("http://h/2.wav", true);
        other.save(app, "b.json");
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        service.setStatus("http://h/1.wav", CacheItem.Status.READY);

        service.mergeAndDelete("b.json");
        Host.runStartedServices();
        Host.waitFor(() -> !app.getFileStreamPath("b.json").exists());
        assertTrue(service.isCached("http://h/2.wav"));
        assertTrue(service.isTracked("http://h/1.wav"));
        assertTrue(events().contains("LOADED b.json"));

        service.mergeAndDelete("b.json");
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws IOException {
        String tone = host.serve("/tone.wav", 200, "audio/x-wav", TONE);
        service.setCurrentFile("a.json");
        Host.runStartedServices();
        service.download(tone);
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile("b.json");
        Host.runStartedServices();
        events();

        Host.start(download);
        Host.runStartedServices();
        assertTrue(events().contains("DOWNLOADED " + tone));
        assertTrue(readMap("a.json").isCached(tone));
        assertFalse(service.isTracked(tone));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestItemAndItsFile() throws IOException {
        String oldest = "http://h/0.wav";
        File file = new File(service.getFilePath(oldest));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        for (int i = 0; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("http://h/" + i + ".wav", CacheItem.Status.READY);
        }
        Host.waitFor(() -> !file.exists());
        Host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED " + oldest), events());
        assertFalse(service.isTracked(oldest));
        assertTrue(service.isTracked("http://h/1.wav"));
    }
}
