/*
 * Tests PlaylistManager's service paths one intent at a time. Each test starts intents through
 * Host.start, which runs the service until it stops itself. The test then reads the last local
 * broadcast as its event name plus the STATUS extra. Receivers for five actions built from the
 * service's prefix are registered before each test. The cases cover load failures, staleness by
 * file age, expand and save with no current playlist, a cancel sent ahead of work, and status
 * helpers that read what the service wrote to shared preferences.
 */
package com.ixdato.roqya.alatfal;

import static com.ixdato.roqya.alatfal.PlaylistServicesTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/** PlaylistManager's error, staleness, cancel and status paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context app = Host.app();
    /**
     * The prefix ends in a dot; actions are prefix + "action.X" and broadcasts are prefix +
     * "broadcast.X".
     */
    private final String prefix = PlaylistManager.getPrefix();
    private List<Intent> broadcasts;

    @Before
    public void listen() throws Exception {
        // Reset first, so the receivers register on a new LocalBroadcastManager instead of the one
        // an earlier test's application left behind.
        Host.reset();
        broadcasts = Host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action, null, app, PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The last broadcast's event and the status it carries. */
    private String last() {
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        // Skipping prefix.length() + 10 drops "broadcast.", which is 10 characters, so
        // "...broadcast.ERROR" with no STATUS extra reads "ERROR null".
        return broadcast.getAction().substring(prefix.length() + 10) + " " + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        Host.start(PlaylistManager.createLoadIntent(app, "absent.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        // An empty filename gives an ERROR broadcast, while a missing file gives
        // PLAYLIST_NOT_LOADED.
        Host.start(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR ERROR_LOADING", last());

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Host.start(PlaylistManager.createLoadIntent(app, "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() {
        PlaylistManager.setCurrentPlaylist(new Playlist("kids", "Roqya"));
        Host.start(intent("SAVE", "playlist.json"));
        assertEquals("PLAYLIST_SAVED null", last());
        long day = 24 * 60 * 60 * 1000L;
        // Backdates the saved file by two days, past the one-day limit used next.
        assertTrue(app.getFileStreamPath("playlist.json").setLastModified(System.currentTimeMillis() - 2 * day));

        Host.start(intent("LOAD", "playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", day));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // A LOAD without the max-age extra is also stale, so some age limit under two days still
        // applies.
        Host.start(intent("LOAD", "playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // The intent from createLoadIntent loads the same two-day-old file, so it sets no limit
        // that the file exceeds.
        Host.start(PlaylistManager.createLoadIntent(app, "playlist.json"));
        assertEquals("PLAYLIST_LOADED null", last());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // With no current playlist, both expand and save fail, and no file is written.
        Host.start(PlaylistServicesTest.expandIntent(app, PlaylistManager.class, prefix, "playlist.json"));
        assertEquals("ERROR ERROR_EXPANDING", last());
        Host.start(intent("SAVE", "playlist.json"));
        assertEquals("ERROR ERROR_SAVING", last());
        assertFalse(app.getFileStreamPath("playlist.json").exists());

        PlaylistManager.setCurrentPlaylist(new Playlist("kids", "Roqya"));
        // A null filename still lets expansion fill in the six sample items, but the save that
        // follows fails.
        Host.start(PlaylistServicesTest.expandIntent(app, PlaylistManager.class, prefix, null));
        assertEquals("ERROR ERROR_SAVING", last());
        assertEquals(6, PlaylistManager.getCurrentPlaylist().items.size());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        PlaylistManager.setCurrentPlaylist(new Playlist("kids", "Roqya"));
        Host.start(intent("SAVE", "playlist.json"));

        // Built directly so that CANCEL reaches onStartCommand before onHandleIntent runs;
        // Host.start would run the whole intent in one go.
        PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(PlaylistManager.createLoadIntent(app, "playlist.json"));
        Host.idle();
        assertEquals("ERROR CANCELLED_LOADING", last());
        // Remembers the count so the expansion's first broadcast can be found by index.
        int sent = broadcasts.size();
        service.onHandleIntent(PlaylistServicesTest.expandIntent(app, PlaylistManager.class, prefix, "playlist.json"));
        Host.idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(sent).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion leaves the playlist with none of the sample items.
        assertEquals(0, PlaylistManager.getCurrentPlaylist().items.size());
    }

    @Test
    public void statusCallsReadWhatTheServicePersisted() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(Host.app()));
        // The preferences file is the prefix without its final dot; writing EXPANDING here shows
        // that the helpers read the stored value, not live service state.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(Host.app()));
        assertTrue(PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertTrue(PlaylistManager.isSavingOrExpanding(Host.app()));

        // A finished load overwrites the stored status, which clears the busy checks.
        Host.start(PlaylistManager.createLoadIntent(app, "absent.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(Host.app()));
        assertFalse(PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertFalse(PlaylistManager.isSavingOrExpanding(Host.app()));
    }
}
