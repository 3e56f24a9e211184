package com.sellevel.orgenremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sellevel.orgenremixoffline.Playlist.PlaylistBuilder;
import com.sellevel.orgenremixoffline.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1625489003_28fcfff119_PlaylistManager extends IntentService {

    /**
     * Only the action and broadcast names are built from this prefix; the extra keys use a
     * different prefix, so getPrefix does not cover them.
     */
    private static final String PREFIX =
            "com.sellevel.orgenremixoffline.Audioplayer_1625489003_28fcfff119.PlaylistManager.";

    public static final String PLAYLIST_LOADED_BROADCAST =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST =
            PREFIX + "broadcast.ERROR";

    public final static String EXTRA_STATUS =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    /**
     * Static, so the playlist is shared by every instance and outlives the Service after it stops;
     * EXPAND and SAVE both read it rather than taking the playlist from the intent.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStore store;

    /**
     * The current status of the Service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether or not the Service has received a CANCEL request.
     */
    private volatile boolean cancelled;

    /**
     * The builder which expands the loaded Playlist with the Track metadata.
     */
    private volatile PlaylistBuilder builder;

    public Audioplayer_1625489003_28fcfff119_PlaylistManager() {
        super("Audioplayer_1625489003_28fcfff119_PlaylistManager");
    }

    /**
     * Creates and returns an Intent which can be used to load a Playlist object
     * from storage.
     * @param context  The Context in which the service will run.
     * @param filename The name of the file to be loaded.
     * @return An Intent which can be used to launch the desired Service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intent asking the service to load the playlist data.
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1625489003_28fcfff119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so this intent accepts stored data of any
        // age. If the extra is missing, onHandleIntent uses one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return The intent prefix used by this Service.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Gets the currently loaded (or expanded) Playlist object, or null, when no
     * such model object has been loaded into memory.
     * @return The currently loaded (or expanded) Playlist object, or null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set the current loaded Playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The  current status of the PlaylistManager Service.
     * @param context A wrapper for the running Activity.
     * @return The current status of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // The status is kept in SharedPreferences so that callers holding only a Context can read
        // it. A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(
                "com.sellevel.orgenremixoffline.Audioplayer_1625489003_28fcfff119.PlaylistManager",
                Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            String name = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * True if and only if the stored status of the Service is EXPANDING.
     * @param context A wrapper for the running Activity.
     * @return true if and only if the Service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether or not the PlaylistManager Service is currently loading or
     * expanding a Playlist.
     * @param context A wrapper for the running Activity.
     * @return true if the Service is currently loading or expanding a Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether or not the PlaylistManager is currently saving or expanding a
     * Playlist.
     * @param context A wrapper for the running Activity.
     * @return true if the Service is currently saving or expanding a Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Save the status to Shared Preferences, so that readStatus can read it.
     * @param key The Preference key which uniquely identifies the Preference
     *            value.
     * @param status The status of the PlaylistManager Service.
     */
    private void putStatus(String key, PlaylistStatus status){

        SharedPreferences p = getSharedPreferences(
                "com.sellevel.orgenremixoffline.Audioplayer_1625489003_28fcfff119.PlaylistManager",
                Context.MODE_PRIVATE);
        if(p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, which is used for broadcasts and onDestroy, in step with the
     * stored copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Signal unfinished subtasks to cancel their work; the store is left
        // alone while a save is in progress.
        if(status != PlaylistStatus.SAVING
            && store != null
            && (store.isRunning()
                || store.isPending())) {
            // During a save the store is not signalled, so a save that is already writing runs to
            // completion.
            store.signal = PlaylistStore.CancelSignal.CANCEL;
        }
        if(builder != null
           && (builder.isRunning()
               || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request still moves
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // This is checked after loadPlaylist returns, so a CANCEL that arrives during
                    // the load reports CANCELLED_LOADING even if a playlist was read.
                    if(cancelled
                       || (store != null && store.isCancelled())
                       || (builder != null && builder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast so receivers can
                            // fetch it with getLoadedPlaylist at once.
                            loadedPlaylist = playlist;

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // status here is the value loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                // Get the currently loaded Playlist.
                Playlist unexpanded = loadedPlaylist;

                if(unexpanded != null) {
                    String id = unexpanded.id;
                    String filename = null;

                    // Expand the loaded Playlist....
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        // Expand the Playlist....
                        Resources res = getResources();
                        if (res != null) {
                            builder = new PlaylistBuilder(unexpanded.id, unexpanded.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.backgroundUri = unexpanded.backgroundUri;
                                builder.albumArtUri = unexpanded.albumArtUri;
                                builder.thumbnailUri = unexpanded.thumbnailUri;
                                builder.listViewBackgroundUri = unexpanded.listViewBackgroundUri;
                                playlist =
                                        builder.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // This replaces the shared playlist, so later SAVE requests store the
                            // expanded version.
                            loadedPlaylist = playlist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename;
                Playlist playlist;

                // This saves whatever is loaded at this moment; if nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled elsewhere in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            findAndCancelAllAppropriateTasks(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a Playlist from the named file, unless the stored data is older
     * than the given maximum age.
     * @param filename  The name of the file to load into memory.
     * @param maxAgeMillisecs The maximum age in milliseconds of the stored
     *                        data; 0 or less accepts data of any age.
     * @return The loaded Playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        store = new PlaylistStore();
        long currentMilliSecs;

        if(store != null) {
            try {
                currentMilliSecs = System.currentTimeMillis();

                store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {

                    // Example: with a timestamp of 1000, a current time of 5000 and a maxAge of
                    // 3000, the delta is 4000, so the data is STALE. A negative delta, meaning the
                    // timestamp is in the future, also counts as stale.
                    long deltaMillisecs = currentMilliSecs - store.timestamp;
                    if (maxAgeMillisecs > 0
                            && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The FRESH status and AudioService are set only on this path; a stale
                        // load returns null.
                        playlist = store.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a Playlist to the named file.
     * @param playlist  The Playlist to save.
     * @param filename  The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if(playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any store left from a load, so a later CANCEL or onDestroy acts on
            // this save store.
            store = new PlaylistStore(playlist);

            if(store == null){
                return;
            }
            try {
                store.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
        // This also covers a null or empty playlist or filename, which never reach the store.
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Send a Playlist Saved broadcast.
     * @param filename The name of the file containing the Playlist.
     */
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Send an ERROR broadcast, supplying the current PlaylistStatus and
     * optionally the filename or id of the playlist being operated on.
     * @param filename The name of the file containing the Playlist.
     * @param id The id of the Playlist being operated on.
     */
    private void broadcastError(String filename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * On a CANCEL intent, marks the Service as cancelled, signals the store
     * and the builder to cancel, and stops the Service.
     */
    private void findAndCancelAllAppropriateTasks(Intent intent){

        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if(store != null) {
                store.signal = PlaylistStore.CancelSignal.CANCEL;
            }
            if(builder != null) {
                builder.cancel();
            }
            // stopSelf leads to onDestroy, which signals the store and builder again unless a save
            // is running.
            stopSelf();
        }
    }
}
