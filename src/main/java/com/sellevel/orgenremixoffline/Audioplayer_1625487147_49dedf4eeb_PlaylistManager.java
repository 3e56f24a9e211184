/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through local broadcasts. Every step records a status both in a field and
 * in private shared preferences, so the static helpers can read it from any component. Load
 * accepts a stored playlist only if its timestamp is within a maximum age. Expand rebuilds the
 * current playlist from four string-array resources, keeping its position, shuffle, repeat and
 * volume. The latest loaded or expanded playlist sits in a static field that expand and save read,
 * and cancel requests act in onStartCommand so they can reach work already running.
 */
package com.sellevel.orgenremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Work runs on the IntentService worker thread, while onStartCommand and onDestroy run on the main
 * thread, which is why the fields they share are volatile.
 */
public class Audioplayer_1625487147_49dedf4eeb_PlaylistManager extends IntentService {

    /*
     * Intent actions, extras and broadcasts used between this service and the activity.
     */
    public static final String PACKAGE_NAME =
            "com.sellevel.orgenremixoffline.Audioplayer_1625487147_49dedf4eeb";
    // Prefs and extras
    public static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    /**
     * Read by load, save and expand (as the save target) and echoed in the loaded, not-loaded,
     * saved and error broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum file age in milliseconds; zero or less turns expiry off, and an intent without it
     * gets one day.
     */
    public static final String EXTRA_MAX_AGE =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the name of a PlaylistStatus constant, sent only with the not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_STATUS =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.STATUS";
    /**
     * This and the next three IDs are read as ints defaulting to 0 and passed straight to
     * getStringArray during expansion.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also carries a filename other than the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sellevel.orgenremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Actions
    public static final String ACTION_LOAD =
            PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    // Broadcasts
    // NOTE: BROADCAST_PLAYLIST_LOADED is only sent for a fresh Playlist
    //  just loaded from a file.
    public static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    // BROADCAST_PLAYLIST_NOT_LOADED is sent when no fresh playlist
    //  could be loaded from the file
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only the playlist id; receivers fetch the playlist itself through
     * getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for both failures and cancellations; the status extra tells them apart, for example
     * ERROR_LOADING versus CANCELLED_LOADING.
     */
    public static final String BROADCAST_ERROR =
            PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    /**
     * Static so it outlives this service instance; set by the loaded and expanded broadcasts and
     * read at the start of expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status, read by onDestroy on the main thread and by the
     * broadcast methods.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a cancel request and never cleared, so it affects the rest of this instance's
     * queue.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save; kept in a field so a cancel or onDestroy on the main thread
     * can signal the one in progress.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1625487147_49dedf4eeb_PlaylistManager() {
        super("Audioplayer_1625487147_49dedf4eeb_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so a playlist loaded through this intent never counts as stale.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625487147_49dedf4eeb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it answers even when no instance of
     * this service exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * Appends a dot to PREFS_NAME; the status itself is stored under PREFS_NAME without the dot.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them can run before onCreate.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loading or saving store gets the
        // cancel signal.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.signal = Playlist.PlaylistStore.CancelSignal.CANCEL;
            }
        }
        // The builder is cancelled whenever it is running or pending, whatever the status.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a starting status first, so getStatus reflects the request before any
        // slow work begins.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long expirationMillis = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.DAYS.toMillis(1));

                // Check for no filename first
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Then try to load from file
                Playlist playlist = loadPlaylist(filename, expirationMillis);

                // If cancelled (while loading from file)...
                // Test all these vars because they might change mid-test!
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Loading completed:
                if (playlist != null) {
                    // Also installs the playlist as the current one before the broadcast goes out.
                    broadcastPlaylistLoaded(filename, playlist);
                }

                // No fresh playlist was loaded
                else {
                    // The status extra tells the receiver why, for example STALE when the file was
                    // older than the max age.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            //----------------------------------------------------------------------------------
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so the expansion uses one source even if the static field changes
                // meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                String id = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descResID = 0;
                int typesResID = 0;
                String filename = "";
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                Resources resources = null;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Read whatever extras we've been given
                id = sourcePlaylist.id;
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string rules out saving here; a null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean mightSave = !"".equals(filename);
                saveAfterExpanding = mightSave &&        // could only do this if provided filename
                                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If cancelled before we start...
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Stored in the field before use so a cancel request on the main thread
                        // can reach this builder.
                        playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistBuilder != null) {
                            // Expand
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descResID);
                            String[] types = resources.getStringArray(typesResID);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            // Copies playback settings from the source, so the expanded playlist
                            // resumes where the old one was.
                            builder.position = sourcePlaylist.position;
                            builder.shuffle = sourcePlaylist.shuffle;
                            builder.repeat = sourcePlaylist.repeat;
                            builder.volume = sourcePlaylist.volume;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }

                // If cancelled while expanding...
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (playlist != null) {
                    // Expansion completed.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, so it holds the new playlist by
                    // the time receivers react.
                    AudioService.onPlaylistExpanded(playlist);

                    // New expanded playlist
                    broadcastPlaylistExpanded(playlist);
                    // When saving follows, the status moves on from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Expansion returned null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            //----------------------------------------------------------------------------------
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                // Saves whatever playlist is current when this intent runs, which may be null and
                // then ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            //----------------------------------------------------------------------------------
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts at
     * once instead of waiting behind the current work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Later intents in this instance's queue see the flag: load reports
                // CANCELLED_LOADING and expand reports CANCELLED_EXPANDING.
                cancelled = true;
                // Tell playlistStore to cancel
                if (playlistStore != null) {
                    playlistStore.signal = Playlist.PlaylistStore.CancelSignal.CANCEL;
                } // Tell playlistBuilder to cancel
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                } // Stop this service
                // Stopping the service also runs onDestroy, which sends the cancel signals again
                // depending on the status.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist from file.
     * <p>
     * Only a playlist whose file is not older than the given expirationMillis
     * is returned; otherwise the status is set to STALE and null is returned.
     *
     * @param filename the file to load from
     * @param expirationMillis how old a file may be (that is, the max age)
     * @return The loaded Playlist, or null
     */
    private Playlist loadPlaylist(String filename, long expirationMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return null;
        }

        try {
            // Time is read before loading, so the time spent reading the file is not counted in
            // its age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && // unless task was cancelled and returned partial and un-read result
                    !playlistStore.hasFailed()) { // unless result is null anyway

                // Example: max age 86400000 (one day) and a timestamp 90000000 ms before now give
                // an age over the limit, so the status becomes STALE and null is returned.
                long fileAge = now - playlistStore.timestamp;
                if (expirationMillis <= 0 || // a max age of zero or less means "never expired"
                    (fileAge >= 0 && fileAge <= expirationMillis)) {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }
        return playlist;
    }

    /**
     * Keeps the field and the persisted copy in step; the broadcast methods read the field, while
     * other components read the copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at this point is whatever loadPlaylist left, which explains why no playlist
        // was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Broadcast that we finished loading and created a playlist
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast that we finished expanding and created a playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static playlist is replaced before receivers are told.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // For an ACTION_SAVE request this repeats the SAVING status; for save-after-expand it
        // replaces EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a cancel during saving reaches this store rather than the earlier
        // loading one.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void broadcastSaved(String filename) {
        // Broadcast that saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error & cancelled
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }


}
