package com.ixdato.roqya.alatfal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hilft bei Verwaltung, simpler Statuserkennung, Speichern, Laden, Erstellen
 * von {@link Playlist Playlists}.
 */
public class Audioplayer_1602931938_9c34719a9b_PlaylistManager extends IntentService {
    /** Status der letzten Aktion **/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Datei der zuletzt geladenen bzw. gespeicherten Playlist */
    private volatile Playlist.PlaylistFile playlistFile;
    /** Erweitert die aktuelle Playlist um die Tracks aus den Ressourcen */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Wird durch {@link #action_cancel} gesetzt */
    private volatile boolean cancelled;
    /** Broadcast Manager um innerhalb der App broadcasts zu senden*/
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Konstruktor um den Service zu starten*/
    public Audioplayer_1602931938_9c34719a9b_PlaylistManager() {
        // The name passed to super labels the IntentService worker thread.
        super("Audioplayer_1602931938_9c34719a9b_PlaylistManager");
    }

    /** Intent Aktion um eine Playlist zu laden. Extras: extra_filename, extra_max_age */
    public static final String action_load = "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.action.LOAD";
    /** Intent Aktion um die aktuelle Playlist zu speichern. Extras: extra_filename */
    public static final String action_save = "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.action.SAVE";
    /** Intent Aktion um die aktuelle Playlist zu erweitern.
     * Extras: extra_files_res_id, extra_titles_res_id, extra_descriptions_res_id, extra_track_types_res_id,
     * extra_filename, extra_save_after_expand */
    public static final String action_expand = "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.action.EXPAND";
    /** Intent Aktion um laufende Operationen abzubrechen */
    public static final String action_cancel = "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.action.CANCEL";

    /** Neue Playlist wurde erfolgreich gespeichert*/
    public static final String act_brcast_play_saved = "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Gesamte Operation war nicht erfolgreich */
    public static final String act_brcst_error = "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.broadcast.ERROR";

    public static final String extra_filename = "com.ixdato.roqya.alatfal.PlaylistManager.extra.FILENAME";
    public static final String extra_max_age = "com.ixdato.roqya.alatfal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_playlist_id = "com.ixdato.roqya.alatfal.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extra_status = "com.ixdato.roqya.alatfal.PlaylistManager.extra.STATUS";
    public static final String extra_save_after_expand = "com.ixdato.roqya.alatfal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extra_files_res_id = "com.ixdato.roqya.alatfal.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_res_id = "com.ixdato.roqya.alatfal.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_res_id = "com.ixdato.roqya.alatfal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_res_id = "com.ixdato.roqya.alatfal.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * Erzeugt einen Intent um eine Playlist zu laden.<br>
     * Extras: {@link #extra_filename}, {@link #extra_max_age}.
     * Diese werden in {@link #onHandleIntent(android.content.Intent)} ausgewertet
     */
    static Intent createLoadIntent(Context context, String filename)    {
        // Callers that need freshness must replace the max-age extra, because 0 set below accepts
        // a file of any age.
        Intent intent = new Intent(action_load, null, context,
                Audioplayer_1602931938_9c34719a9b_PlaylistManager.class);

        intent.putExtra(extra_filename, filename);
        // 0 means any age is accepted. Without this extra, onHandleIntent would fall back to one
        // day.
        intent.putExtra(extra_max_age, 0L);

        return intent;
    }

    /**
     * @param filename Dateiname im Speicher
     * @param max_age maximales Alter in ms (<= 0: beliebiges Alter)
     * */
    private Playlist loadPlaylist(String filename, long max_age){

        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can stop a read that is still
        // running on the worker thread.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile !=null) {
            try {
                long now = System.currentTimeMillis();
                // The time is taken before the read, so a slow read does not add to the age of the
                // file.
                playlistFile.load(this, filename);

                // When the read was cancelled, no status is set here and null is returned; an
                // error reported without throwing gives ERROR_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    long age = now - playlistFile.lastModified;

                    // A timestamp in the future gives a negative age. That counts as STALE unless
                    // max_age <= 0.
                    if ((max_age <=0) || ((age >= 0) && (age <= max_age))) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);

                    } else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Status der Playlist aus den SharedPreferences laden */
    static PlaylistStatus getStatus(ContextWrapper context)  {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shp = context.getSharedPreferences("com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager",
                MODE_PRIVATE);

        // The stored string must be a PlaylistStatus name, because valueOf throws on any other
        // value.
        if (shp!=null && shp.contains("STATUS"))
            status = PlaylistStatus.valueOf(shp.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    /** alle Intent"Befehle" an andere klassen haben als String anfang */
    public static String getActionPrefix() {
        return "com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.";    }
    public static final String shpr_status = "STATUS";


    private static Playlist currentPlaylist;

    /** Wird benutzt um eine erzeugte/erzeugt nicht gespeicherte
     * Playlist als aktuelle Playlist zu setzten siehe action_load ausführung*/
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Gespeicherter Status ist EXPANDING */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Gespeicherter Status ist LOADING oder EXPANDING */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Gespeicherter Status ist SAVING oder EXPANDING */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Speichert eine Playlist unter dem angegebenen Dateinamen
     * */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename skips the write and falls through to ERROR_SAVING with an error
        // broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile!=null)
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the error status and error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // This is reached on invalid arguments or when the write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**Setzt den Status der letzten Aktion und speichert diesen*/
    private void setStatus(PlaylistStatus status)    {
        // The field feeds broadcastError and onDestroy. The stored copy is what the static
        // getStatus helpers read from other components.
        this.status = status;
        saveStatus(shpr_status, status);
    }


    /**
     * Broadcastet für andere Klassen das PlaylistSaved Event mit dem Dateinamen.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(act_brcast_play_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_filename, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * @param put Schlüssel in den SharedPreferences
     * @param status Statusbeschreibung, wird in SharedPrefernces gespeichert
     */
    private void saveStatus(String put, PlaylistStatus status)    {
        SharedPreferences shp =  getSharedPreferences("com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager",
                MODE_PRIVATE);

        if (shp != null) {
            SharedPreferences.Editor ed = shp.edit();

            if (ed != null) {
                ed.putString(put, status.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                ed.commit();
            }
        }
    }


    /** Broadcast erstellen wenn etwas falsch lief.*/
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(act_brcst_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is taken from the field, so setStatus must be called before this
        // method.
        intent.putExtra(extra_status, status.name());
        if (filename != null)
            intent.putExtra(extra_filename, filename);
        if (playlistId != null)
            intent.putExtra(extra_playlist_id, playlistId);
        broadcastManager.sendBroadcast(intent);
}


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method needs it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }



    /**
     * Wird im Worker-Thread für jeden Intent aufgerufen; es wird immer nur
     * ein Intent gleichzeitig bearbeitet.
     * */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null)   {
            final String action = intent.getAction();

            if (action_load.equals(action))     {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_filename);
                // Without the extra the default is 1000*60*60*24 = 86,400,000 ms, which is one
                // day.
                long max_age = intent.getLongExtra(extra_max_age, 1000*60*60*24);


                if (filename == null || "".equals(filename))    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age);

                // A cancel wins over a successful load. The current playlist is then not replaced
                // and no loaded broadcast is sent.
                if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) ||
                        (playlistExpander!=null && playlistExpander.isCancelled()))     {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist!=null) {
                    Intent brcast_intent = new Intent();
                    brcast_intent.setAction("com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    brcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before sending, so receivers can read it
                    // through getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    brcast_intent.putExtra(extra_filename, filename);
                    brcast_intent.putExtra(extra_playlist_id, playlist.id);
                    broadcastManager.sendBroadcast(brcast_intent);

                }

                else    {
                    // This covers NOT_FOUND, STALE and ERROR_LOADING. The status extra tells
                    // receivers which one.
                    Intent brcast_intent = new Intent();
                    brcast_intent.setAction("com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    brcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    brcast_intent.putExtra(extra_status, status.name());
                    brcast_intent.putExtra(extra_filename, filename);
                    broadcastManager.sendBroadcast(brcast_intent);

                }
            }
            else if (action_expand.equals(action))   {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist set earlier by a load or by setCurrentPlaylist.
                // Without one, the outer else reports ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist=null;

                if (playlistToExpand!=null)   {
                    String id = playlistToExpand.id;

                    // All four ids are needed. 0 is not a valid resource id, and getStringArray
                    // throws for it.
                    int filesResId =  intent.getIntExtra(extra_files_res_id, 0);
                    int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
                    int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
                    int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
                    String playlistFilename = intent.getStringExtra(extra_filename);
                    // A null filename passes this check, so savePlaylist rejects it later with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =  !"".equals(playlistFilename)  && intent.getBooleanExtra(extra_save_after_expand, false);

                    if (cancelled)    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand!=null )     {
                        Resources res = getResources();

                        if (res!=null)        {
                            // Kept in a field so that a cancel or onDestroy can stop expand
                            // while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (playlistExpander!=null)  {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.link = playlistToExpand.link;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any built result.
                    if (playlistExpander!=null && playlistExpander.isCancelled())    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist!=null)  {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent brcast_intent = new Intent();
                        brcast_intent.setAction("com.ixdato.roqya.alatfal.Audioplayer_1602931938_9c34719a9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        brcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers see
                        // the expanded one.
                        setCurrentPlaylist(expandedPlaylist);
                        brcast_intent.putExtra(extra_playlist_id, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(brcast_intent);

                        // Saving happens after the EXPANDED broadcast and sends its own saved or
                        // error broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (action_cancel.equals(action))   {
                // wird in onStartCommand behandelt
            }
            else if (action_save.equals(action))   {
                setStatus(PlaylistStatus.SAVING);

                // When no current playlist exists, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, intent.getStringExtra(extra_filename));
            }
        }
    }

    /** Bei action_cancel werden laufende Operationen abgebrochen und der Service gestoppt.*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // reach a job that is still busy on the worker thread.
        if (intent != null && action_cancel.equals(intent.getAction()) ){
            cancelled = true;
            if (playlistFile!=null)    {
                // Forcing the COMPLETE state halts a running read or write.
                playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETE;}

                if (playlistExpander!=null)
                {playlistExpander.cancel();}
                        stopSelf();
                    }
                    // The cancel intent is still queued here, and onHandleIntent ignores it.
                    return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wird aufgerufen bevor der IntentService zerstört wird.
     * Hält jede laufende Playlist Erzeugung an.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the write is left to finish; in every other state a running read or write
        // is halted.
        if (!(status == PlaylistStatus.SAVING))  {
            if (playlistFile!=null && (playlistFile.isRunning() || playlistFile.isPending()))
                // Halt the creating of the playlistfile by getting in "COMPLETE" state
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETE;
            }
        }
        if (playlistExpander!=null && (playlistExpander.isPending() ||
                        playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }


        super.onDestroy();
    }
}
