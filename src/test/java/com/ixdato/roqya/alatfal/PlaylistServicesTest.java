/*
 * Runs one scenario against four PlaylistManager service classes, with the runner supplying each
 * class, tag, setter and getter. The classes are reached by name through reflection: call invokes
 * a static method, and the action prefix is built from the tag. The scenario seeds a playlist,
 * expands it from resource arrays and saves it, clears it and loads it back, loads a broken file,
 * then sends CANCEL ahead of an expansion. Results are checked through the local broadcasts, the
 * returned playlist, AudioService's static playlist field and getStatus.
 */
package com.ixdato.roqya.alatfal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The four playlist services do the same work under their own action names: expand the current
 * playlist from the resources, save it, and load it back; a broken file and a cancel are reported.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * The same extra keys are sent to all four classes, while the action names carry each class's
     * own prefix.
     */
    static final String EXTRA = "com.ixdato.roqya.alatfal.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][] {
                { PlaylistManager.class, "Audioplayer_1602931937_4c2f90970d", "setCurrentPlaylist", "getCurrentPlaylist" },
                { Audioplayer_1602931936_e2d4158df6_PlaylistManager.class, "Audioplayer_1602931936_e2d4158df6", "setCurrentPlaylist", "getCurrentPlaylist" },
                { Audioplayer_1602931936_f9268ac376_PlaylistManager.class, "Audioplayer_1602931936_f9268ac376", "setSharedPlaylist", "getSharedPlaylist" },
                { Audioplayer_1602931938_9c34719a9b_PlaylistManager.class, "Audioplayer_1602931938_9c34719a9b", "setCurrentPlaylist", "getCurrentPlaylist" },
        });
    }

    private final Class<?> service;
    private final String prefix;
    private final String setter;
    private final String getter;

    public PlaylistServicesTest(Class<?> service, String tag, String setter, String getter) {
        this.service = service;
        // The tag forms the middle of the prefix, which ends in ".PlaylistManager.".
        this.prefix = "com.ixdato.roqya.alatfal." + tag + ".PlaylistManager.";
        this.setter = setter;
        this.getter = getter;
    }

    /** The EXPAND intent that the player screen sends, with the sample arrays. */
    static Intent expandIntent(Context context, Class<?> service, String prefix, String filename) {
        // An explicit component lets Host.start find the service class from the intent.
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, service);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // This flag makes one intent both expand and save, which gives the EXPANDED and then SAVED
        // broadcasts checked below.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Object call(String name, Class<?> type, Object argument) throws Exception {
        // A null type selects a no-argument method; every call is static, so invoke gets a null
        // target, and setAccessible allows non-public methods.
        Method method = type == null ? service.getDeclaredMethod(name) : service.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(null) : method.invoke(null, argument);
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        Host.reset();
        Context app = Host.app();
        List<Intent> broadcasts = Host.listen(prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");
        Playlist seed = new Playlist("kids", "Roqya for children");
        // The author is set on the seed to show that expansion keeps the seed object's fields
        // while it adds items from the arrays.
        seed.author = "Reciter";
        call(setter, Playlist.class, seed);

        Host.start(expandIntent(app, service, prefix, "playlist.json"));
        Playlist expanded = (Playlist) call(getter, null, null);
        assertEquals(6, expanded.items.size());
        assertEquals("Ayat al-Kursi", expanded.items.get(1).title);
        assertEquals("The Throne Verse", expanded.items.get(1).description);
        assertEquals("audio/x-mpegurl", expanded.items.get(5).type);
        assertEquals("Reciter", expanded.author);
        // After expansion, AudioService's static playlist field holds the same object as the
        // getter returns.
        Field playing = AudioService.class.getDeclaredField("playlist");
        playing.setAccessible(true);
        assertSame(expanded, playing.get(null));
        assertEquals(PlaylistStatus.SAVED, call("getStatus", ContextWrapper.class, app));

        // Clearing the current playlist makes the next step read the saved file rather than
        // memory.
        call(setter, Playlist.class, null);
        Method load = service.getDeclaredMethod("createLoadIntent", Context.class, String.class);
        load.setAccessible(true);
        Host.start((Intent) load.invoke(null, app, "playlist.json"));
        Playlist loaded = (Playlist) call(getter, null, null);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                Arrays.asList(broadcasts.stream().map(b -> b.getAction().substring(prefix.length() + 10)).toArray()));
        // The load broadcast carries the seed's id, which shows the id survived the save and load.
        assertEquals("kids", broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(6, loaded.items.size());
        assertEquals("http://localhost:8089/al-muawwidhat.m3u", loaded.items.get(5).source);
        assertEquals("The Opening", loaded.items.get(0).description);
        assertEquals(PlaylistStatus.FRESH, call("getStatus", ContextWrapper.class, app));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Host.start((Intent) load.invoke(null, app, "broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, call("getStatus", ContextWrapper.class, app));

        // Built directly rather than through Host.start, so CANCEL reaches onStartCommand before
        // onHandleIntent processes the expansion.
        Service instance = Robolectric.buildService(service.asSubclass(Service.class)).create().get();
        instance.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, service), 0, 1);
        Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Clearing first means only broadcasts from the cancelled expansion are counted.
        broadcasts.clear();
        handle.invoke(instance, expandIntent(app, service, prefix, "playlist.json"));
        Host.idle();
        // The cancelled expansion sends exactly one broadcast, and the stored status records it as
        // CANCELLED_EXPANDING.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("getStatus", ContextWrapper.class, app));
    }
}
