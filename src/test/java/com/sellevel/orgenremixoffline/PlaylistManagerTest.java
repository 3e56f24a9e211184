/*
 * Robolectric tests that drive the two playlist manager services through intents and check the
 * broadcasts they send, their static playlist, the status they store and the files they write.
 * setUp listens for five result broadcasts under each manager's action prefix and clears both
 * managers' static playlists, so each test starts with nothing loaded. Most tests build an intent,
 * run it with runService, then read the newest recorded broadcast through last(). The
 * save-load-expand tests depend on their order: save writes the file that load reads, and expand
 * works on the playlist that load set.
 */
package com.sellevel.orgenremixoffline;

import static com.sellevel.orgenremixoffline.AppLaunch.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One manager takes its action prefix from getPrefix(); setUp builds the other's from
     * PACKAGE_NAME plus ".PlaylistManager.".
     */
    private static final String PREFIX = Audioplayer_1625489003_28fcfff119_PlaylistManager.getPrefix();
    /**
     * Both managers read their extras under this one key prefix.
     */
    private static final String EXTRA = "com.sellevel.orgenremixoffline.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list that AppLaunch.receive returns for the registered action names; tests read its
     * newest entries.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        List<String> actions = new ArrayList<>();
        // Two prefixes times five names gives ten action names.
        for (String prefix : new String[] {PREFIX, Audioplayer_1625487147_49dedf4eeb_PlaylistManager.PACKAGE_NAME + ".PlaylistManager."}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(prefix + "broadcast." + name);
            }
        }
        broadcasts = AppLaunch.receive(actions);
        // The managers keep their playlists in static fields that outlive a test, so both are
        // reset here.
        Audioplayer_1625489003_28fcfff119_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1625487147_49dedf4eeb_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A two-track playlist with id "mine" and title "My tracks", whose track titles are "A" and
     * "B".
     */
    private static Playlist playlist() {
        return new Playlist.PlaylistBuilder("mine", "My tracks")
                .addTracks(new String[] {"/music/a.mp3", "/music/b.mp3"}, new String[] {"A", "B"},
                        new String[] {"first", "second"}, new String[] {"audio", "audio"}).build();
    }

    private Intent request(String action, Class<?> manager) {
        return new Intent(action, null, app, manager);
    }

    /**
     * Builds an expand request that points at the four string-array resources and asks for the
     * result to be saved as expanded.json.
     */
    private Intent expand(String action, Class<?> manager) {
        return request(action, manager).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The playlist that the playlist managers last handed to playback. */
    private static Playlist playbackPlaylist() {
        // Reads AudioService's private static field "playlist" by reflection.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException if nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void managerSavesLoadsAndExpandsPlaylists() {
        Class<Audioplayer_1625489003_28fcfff119_PlaylistManager> manager = Audioplayer_1625489003_28fcfff119_PlaylistManager.class;
        Audioplayer_1625489003_28fcfff119_PlaylistManager.setLoadedPlaylist(playlist());
        runService(request(PREFIX + "action.SAVE", manager).putExtra(EXTRA + "FILENAME", "mine.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // Cleared so the load below must rebuild the playlist from mine.json, not reuse the one in
        // memory.
        Audioplayer_1625489003_28fcfff119_PlaylistManager.setLoadedPlaylist(null);

        runService(Audioplayer_1625489003_28fcfff119_PlaylistManager.createLoadIntent(app, "mine.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("mine", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("A", "B"), titles(Audioplayer_1625489003_28fcfff119_PlaylistManager.getLoadedPlaylist()));
        // A file that has just been written loads with status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1625489003_28fcfff119_PlaylistManager.readStatus(app));

        runService(expand(PREFIX + "action.EXPAND", manager));
        // The expanded broadcast is checked as the second newest, so one more broadcast follows
        // it.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                titles(Audioplayer_1625489003_28fcfff119_PlaylistManager.getLoadedPlaylist()));
        // The tracks now come from the resource arrays, but the title of the loaded playlist is
        // kept.
        assertEquals("My tracks", Audioplayer_1625489003_28fcfff119_PlaylistManager.getLoadedPlaylist().title);
        // The manager hands the very same instance to AudioService, not a copy.
        assertSame(Audioplayer_1625489003_28fcfff119_PlaylistManager.getLoadedPlaylist(), playbackPlaylist());
        // Because SAVE_AFTER_EXPANDING was set, the status after expanding is SAVED and
        // expanded.json exists.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1625489003_28fcfff119_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void olderManagerSavesLoadsAndExpandsPlaylists() {
        Class<Audioplayer_1625487147_49dedf4eeb_PlaylistManager> manager = Audioplayer_1625487147_49dedf4eeb_PlaylistManager.class;
        Audioplayer_1625487147_49dedf4eeb_PlaylistManager.setCurrentPlaylist(playlist());
        runService(request(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.ACTION_SAVE, manager)
                .putExtra(EXTRA + "FILENAME", "older.json"));
        assertEquals(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.BROADCAST_PLAYLIST_SAVED, last().getAction());
        Audioplayer_1625487147_49dedf4eeb_PlaylistManager.setCurrentPlaylist(null);

        runService(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.buildLoadIntent(app, "older.json"));
        assertEquals(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.BROADCAST_PLAYLIST_LOADED, last().getAction());
        assertEquals("mine", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("A", "B"), titles(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1625487147_49dedf4eeb_PlaylistManager.getStatus(app));

        runService(expand(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.ACTION_EXPAND, manager));
        // This manager's newest broadcast after an expand with SAVE_AFTER_EXPANDING set is the
        // save broadcast.
        assertEquals(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.BROADCAST_PLAYLIST_SAVED, last().getAction());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                titles(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.getCurrentPlaylist()));
        assertEquals("My tracks", Audioplayer_1625487147_49dedf4eeb_PlaylistManager.getCurrentPlaylist().title);
        assertSame(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.getCurrentPlaylist(), playbackPlaylist());
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void aMissingFileIsNotLoaded() {
        runService(Audioplayer_1625489003_28fcfff119_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        // A missing file gives PLAYLIST_NOT_LOADED with the status extra NOT_FOUND.
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistStore(playlist()).save(app, "old.json");
        // After 20 ms the file is older than the 10 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        runService(Audioplayer_1625489003_28fcfff119_PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        // A stale file is not loaded, so the playlist stays null from setUp.
        assertNull(Audioplayer_1625489003_28fcfff119_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void anEmptyFilenameIsALoadingError() {
        // An empty filename broadcasts ERROR and stores ERROR_LOADING.
        runService(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.buildLoadIntent(app, ""));
        assertEquals(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.BROADCAST_ERROR, last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1625487147_49dedf4eeb_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandingWithNothingLoadedIsAnError() {
        // Nothing is loaded here, since setUp cleared the playlist.
        runService(expand(Audioplayer_1625487147_49dedf4eeb_PlaylistManager.ACTION_EXPAND, Audioplayer_1625487147_49dedf4eeb_PlaylistManager.class));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeTheWorkCancelsIt() throws Exception {
        new Playlist.PlaylistStore(playlist()).save(app, "cancel.json");
        Audioplayer_1625489003_28fcfff119_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1625489003_28fcfff119_PlaylistManager.class).create().get();
        // The cancel goes in through onStartCommand before the load is handled, so it is already
        // recorded when the work starts.
        manager.onStartCommand(request(PREFIX + "action.CANCEL", manager.getClass()), 0, 1);
        // Called directly, so the load runs only after the cancel.
        manager.onHandleIntent(Audioplayer_1625489003_28fcfff119_PlaylistManager.createLoadIntent(app, "cancel.json"));
        AppLaunch.runStartedServices();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        // A cancelled load broadcasts ERROR and stores CANCELLED_LOADING.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1625489003_28fcfff119_PlaylistManager.readStatus(app));
    }
}
