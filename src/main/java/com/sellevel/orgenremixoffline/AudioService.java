package com.sellevel.orgenremixoffline;

/**
 * The app's playback is not part of this project: these are only the hooks that the playlist
 * managers call, keeping the playlist handed in as the one that playback works on.
 */
public class AudioService {
    /**
     * Volatile so a playlist set on a worker thread is seen everywhere; the last call wins.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
