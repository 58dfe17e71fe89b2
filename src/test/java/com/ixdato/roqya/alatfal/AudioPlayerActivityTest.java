/*
 * Drives the player screen under Robolectric the way a user would. Each test clears static state,
 * starts a local AudioHost on a free port and binds the cache service. It then launches the
 * activity and runs every service the screen started. The helpers scroll a row into view, read its
 * visible texts, long-press it to pick a context-menu entry, or tap it and return the intent sent
 * to AudioService. Order matters: reset comes before binding, because reset clears
 * Host.cacheService, and binding comes before launch.
 */
package com.ixdato.roqya.alatfal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;

/** The player screen, launched as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * Source of the sample playlist's first row, as the tap test asserts; the media and metadata
     * shadows are keyed on this exact string, so it must equal the sample's text.
     */
    private static final String FATIHA = "http://localhost:8089/al-fatiha.wav";

    private final Application app = Host.app();
    private AudioHost host;

    @Before
    public void setUp() throws Exception {
        // Must precede bindCacheService, since reset sets Host.cacheService to null and the bind
        // would otherwise be lost.
        Host.reset();
        // The server takes an ephemeral port, so tests build URLs through host.serve or host.url
        // rather than a fixed port.
        host = new AudioHost();
        // The bound service has to exist before launch, so that the screen's bind during setup
        // receives this instance.
        Host.bindCacheService();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private ActivityController<AudioPlayerActivity> launch() {
        // setup() only records the services the screen starts; running them here finishes that
        // work before the test looks at the list.
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        Host.runStartedServices();
        return controller;
    }

    /** Saves a playlist of the given sources, so that the screen loads it instead of the sample. */
    private void savePlaylist(String... sources) throws IOException {
        Playlist playlist = new Playlist("test", "Test playlist");
        for (String source : sources) {
            playlist.items.add(new AudioItem(source.substring(source.lastIndexOf('/') + 1), "", source, ""));
        }
        // Saved under the screen's own filename, so the next launch reads this list instead of
        // expanding the sample.
        new Playlist.PlaylistFile(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILENAME);
    }

    private View row(AudioPlayerActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.playlist);
        // RecyclerView binds only rows it has laid out; scrolling and then idling the looper keeps
        // findViewHolderForAdapterPosition from returning null for far rows.
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as null, so the tests can assert that a label such as the offline
        // mark is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(View row, int entry) {
        // performLongClick returns true only when a listener handled it, so the assert fails if
        // the row has no menu.
        assertTrue(row.performLongClick());
        Host.idle();
        // In these tests, entry 0 opens track info, 1 saves the track for offline listening and 2
        // removes the saved copy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    /** Taps a row and returns the intent that starts playback. */
    private Intent tap(View row) {
        assertTrue(row.performClick());
        // The start can come after background work, so the loop idles until one is queued; peek
        // leaves it in place for getNextStartedService to take.
        Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void showsTheSamplePlaylistThenTheSavedOne() {
        AudioPlayerActivity first = launch().get();
        RecyclerView list = first.findViewById(R.id.playlist);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Al-Fatiha", text(row(first, 0), R.id.title));
        assertEquals("The Opening", text(row(first, 0), R.id.description));
        assertNull(text(row(first, 0), R.id.offline));
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Launching with no saved file saves the expanded sample, hence SAVED; the second launch
        // below reads that file back, hence FRESH.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));

        // Clearing the in-memory playlist makes the next launch load the file that the first
        // launch saved.
        PlaylistManager.setCurrentPlaylist(null);
        AudioPlayerActivity second = launch().get();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertEquals("Ayat al-Kursi", text(row(second, 1), R.id.title));
    }

    @Test
    public void tapPlaysTheTrackThroughAudioService() {
        // Gives the shadow player a 1500 ms track with no prepare delay for this source, so it can
        // reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FATIHA), new ShadowMediaPlayer.MediaInfo(1500, 0));
        AudioPlayerActivity activity = launch().get();

        Intent play = tap(row(activity, 0));
        assertEquals(FATIHA, play.getStringExtra(AudioService.EXTRA_SOURCE));
        // Robolectric only records the start, so Host.start builds the service from the intent and
        // runs its start command.
        AudioService service = (AudioService) Host.start(play);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Al-Fatiha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Roqya Alatfal", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void playlistEntryIsResolvedOrItsErrorShown() throws IOException {
        // The m3u entries are relative: the first resolves against the list's URL and takes its
        // title from the EXTINF line.
        String list = host.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Al-Ikhlas\nal-ikhlas.wav\nan-nas.wav\n");
        String pls = host.serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://h/an-nas.wav\nTitle1=An-Nas\n");
        String empty = host.serve("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n");
        // No context is served at /missing.m3u, so reading that row fails, while empty.m3u parses
        // but holds no entries.
        savePlaylist(list, pls, empty, host.url("/missing.m3u"));
        AudioPlayerActivity activity = launch().get();

        Intent play = tap(row(activity, 0));
        assertEquals(host.url("/al-ikhlas.wav"), play.getStringExtra(AudioService.EXTRA_SOURCE));
        assertEquals("Al-Ikhlas", play.getStringExtra(AudioService.EXTRA_TITLE));
        assertEquals("An-Nas", tap(row(activity, 1)).getStringExtra(AudioService.EXTRA_TITLE));

        // These rows start no service, so the test uses a bare click rather than tap, which would
        // wait for a start.
        row(activity, 2).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Nothing playable in empty.m3u", ShadowToast.getTextOfLatestToast());
        row(activity, 3).performClick();
        // One toast is already shown, so the wait is for the count to reach two rather than for
        // any toast.
        Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Unable to read missing.m3u", ShadowToast.getTextOfLatestToast());
        // Neither failing row queued a start for AudioService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheError() {
        // Each shadow entry is keyed on the URL together with this empty header map; the key has
        // to equal the one the screen's lookup forms, or no tags are found.
        HashMap<String, String> headers = new HashMap<>();
        DataSource fatiha = DataSource.toDataSource(FATIHA, headers);
        ShadowMediaMetadataRetriever.addMetadata(fatiha, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(fatiha, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Roqya");
        ShadowMediaMetadataRetriever.addMetadata(fatiha, MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
        // Row 4's source throws on lookup, which drives the error toast below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/an-nas.wav", headers),
                new IllegalArgumentException("unreadable"));
        AudioPlayerActivity activity = launch().get();
        ShadowActivity screen = shadowOf(activity);

        choose(row(activity, 0), 0);
        // While tags load, dialog 3 is a progress dialog; it is gone by the time info dialog 2
        // appears.
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog);
        Host.waitFor(() -> screen.getDialogById(2) != null);
        assertNull(screen.getDialogById(3));
        AlertDialog info = (AlertDialog) screen.getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Title: Al-Fatiha\nArtist: Reciter\nAlbum: Roqya\nGenre: Recitation\nSource: " + FATIHA,
                shadowOf(info).getMessage().toString());

        // Row 5 has no registered tags, so its message has only the Title and Source lines.
        choose(row(activity, 5), 0);
        // Dialog 2 already exists from the first lookup, so the wait is for a different object
        // under that id.
        Host.waitFor(() -> screen.getDialogById(2) != info);
        assertEquals("Title: Al-Mu'awwidhat\nSource: http://localhost:8089/al-muawwidhat.m3u",
                shadowOf((AlertDialog) screen.getDialogById(2)).getMessage().toString());

        choose(row(activity, 4), 0);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog is removed on the failure path as well.
        assertNull(screen.getDialogById(3));
    }

    @Test
    public void downloadFromTheScreenKeepsTheTrackForOfflineListening() throws IOException {
        // The 4000 zero bytes are only a body to download; the test checks that the file exists,
        // not what it contains.
        String tone = host.serve("/tone.wav", 200, "audio/x-wav", new byte[4000]);
        savePlaylist(tone);
        ActivityController<AudioPlayerActivity> controller = launch();
        AudioPlayerActivity activity = controller.get();
        assertNull(text(row(activity, 0), R.id.offline));

        // Entry 1 starts a download service; running the started services completes it before the
        // label is read.
        choose(row(activity, 0), 1);
        Host.runStartedServices();
        assertEquals("Saved for offline listening", text(row(activity, 0), R.id.offline));
        String path = Host.cacheService.getFilePath(tone);
        // After the download, a tap plays the cached file's path instead of the URL.
        assertEquals(path, tap(row(activity, 0)).getStringExtra(AudioService.EXTRA_SOURCE));

        choose(row(activity, 0), 2);
        // Removal ends asynchronously, so the test waits until the label hides and then checks
        // that the file is deleted.
        Host.waitFor(() -> text(row(activity, 0), R.id.offline) == null);
        assertFalse(new java.io.File(path).exists());

        // Stopping the screen starts a save of the cache map, flagged to run only if it changed.
        controller.pause().stop();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("com.ixdato.roqya.alatfal.AudioCache.action.SAVE_CACHE", save.getAction());
        assertTrue(save.getBooleanExtra("com.ixdato.roqya.alatfal.extra.ONLY_IF_CHANGED", false));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-xhdpi")
    public void onATabletTheGridPicksItsColumnCount() {
        AudioPlayerActivity activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.playlist);
        Host.idle();
        // A width of 800 dp at xhdpi, a 2x density, gives 1600 px, and the screen's own manager
        // picks 2 spans at that width.
        assertEquals(1600, list.getWidth());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // A manager built with 2 ends up with 4 spans at the same 1600 px width, so the span count
        // depends on both the argument and the measured width.
        ColumnGridLayoutManager twoColumns = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(twoColumns);
        Host.idle();
        assertEquals(4, twoColumns.getSpanCount());
    }
}
