/*
 * Holds an immutable playlist and two helpers for it: a builder that gathers its fields and
 * tracks, and a store that writes it to a JSON file in the app's private storage and reads it
 * back. Both helpers keep a volatile state and a volatile cancel flag, so another thread can poll
 * their progress and stop the work. The worker checks the flag between tracks, and between buffer
 * reads while loading. A load parses the file into a fresh builder and builds from it. A save
 * serializes the held playlist with a new timestamp.
 */
package com.sellevel.orgenremixoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, artwork, playback settings and tracks. Built by a PlaylistBuilder,
 * kept in a file by a PlaylistStore.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String backgroundUri;
    public final String albumArtUri;
    public final String thumbnailUri;
    public final String listViewBackgroundUri;
    public final int position;
    public final boolean shuffle;
    public final boolean repeat;
    public final float volume;
    public final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        backgroundUri = builder.backgroundUri;
        albumArtUri = builder.albumArtUri;
        thumbnailUri = builder.thumbnailUri;
        listViewBackgroundUri = builder.listViewBackgroundUri;
        position = builder.position;
        shuffle = builder.shuffle;
        repeat = builder.repeat;
        volume = builder.volume;
        // Copies before wrapping, because wrapping the builder's list alone would let later
        // addTracks calls change a playlist that was already built.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * These states are shared by both helpers: the builder uses PENDING, RUNNING and DONE, and the
     * store uses PENDING, LOADING, SAVING and DONE.
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int LOADING = 2;
    private static final int SAVING = 3;
    private static final int DONE = 4;

    /**
     * Collects the fields and tracks of a Playlist. A cancel stops tracks being added.
     */
    public static class PlaylistBuilder {
        public final String id;
        public final String title;
        public String backgroundUri;
        public String albumArtUri;
        public String thumbnailUri;
        public String listViewBackgroundUri;
        public int position;
        public boolean shuffle;
        public boolean repeat;
        /**
         * Full volume unless set; a load always overwrites it from the file.
         */
        public float volume = 1f;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, like the flag below, so a thread polling isPending, isRunning or isCancelled
         * sees the worker's latest write.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each of the other arrays must be at least as long as files, or indexing throws. Each
            // call appends to the tracks already added. A cancel made before the call adds
            // nothing, yet the state still passes through RUNNING to DONE.
            state = RUNNING;
            // The flag is read before each track, so a cancel from another thread takes effect
            // after the track in progress; cancelling while the third of five is added leaves
            // three.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = DONE;
            return this;
        }

        /**
         * Can be called more than once, and each Playlist gets its own copy of the tracks at that
         * moment.
         */
        public Playlist build() {
            return new Playlist(this);
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Loads a Playlist from, or saves one to, a JSON file in the app's private files. Setting
     * signal to CANCEL stops a load or save in progress.
     */
    public static class PlaylistStore {
        public enum CancelSignal {
            NONE, CANCEL
        }

        /**
         * Public and volatile so another thread can set CANCEL. Load and save poll it through
         * isCancelled and then return quietly, with no exception.
         */
        public volatile CancelSignal signal = CancelSignal.NONE;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until set by the constructor or by a completed load; save needs it to be non-null.
         */
        private Playlist playlist;
        private volatile int state = PENDING;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it can't be read or holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A missing file makes openFileInput throw FileNotFoundException. The finally block
            // still sets DONE, so with no playlist held, hasFailed then reports true.
            state = LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop. The cancel
                    // check comes after each read, so the buffer read just before a cancel is
                    // dropped.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                // A missing required key, a wrong type or malformed text throws JSONException,
                // which is wrapped below as an IOException naming the file.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("title"));
                // Android's JSONObject.put removes the mapping for a null value, so save leaves
                // out null URIs, and optString's null fallback reads them back as null.
                builder.backgroundUri = json.optString("backgroundUri", null);
                builder.albumArtUri = json.optString("albumArtUri", null);
                builder.thumbnailUri = json.optString("thumbnailUri", null);
                builder.listViewBackgroundUri = json.optString("listViewBackgroundUri", null);
                builder.position = json.getInt("position");
                builder.shuffle = json.getBoolean("shuffle");
                builder.repeat = json.getBoolean("repeat");
                // Stored as a double because a float is widened when put, so 0.75f comes back as
                // 0.75.
                builder.volume = (float) json.getDouble("volume");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // Added straight to the builder's list, bypassing addTracks, so the check
                    // above is the only cancel check per track.
                    builder.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // Read after the tracks. The playlist is replaced only here at the end, so a load
                // that fails or is cancelled part way leaves the earlier playlist and timestamp as
                // they were.
                timestamp = json.getLong("timestamp");
                playlist = builder.build();
            } catch (JSONException e) {
                throw new IOException("No playlist in " + filename, e);
            } finally {
                state = DONE;
            }
        }

        /**
         * The context is not used. Returns the playlist from the constructor or from the last
         * completed load, or null if there is neither.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = SAVING;
            try {
                JSONArray tracks = new JSONArray();
                // A cancel between tracks returns before the file is opened, so the existing file
                // and the timestamp stay unchanged.
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        return;
                    }
                    tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Set before the file is written, so it changes even if opening or writing the
                // file then throws.
                timestamp = System.currentTimeMillis();
                // A NaN or infinite volume makes put throw JSONException, which is reported below
                // as an IOException.
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("backgroundUri", playlist.backgroundUri).put("albumArtUri", playlist.albumArtUri)
                        .put("thumbnailUri", playlist.thumbnailUri)
                        .put("listViewBackgroundUri", playlist.listViewBackgroundUri)
                        .put("position", playlist.position).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("volume", playlist.volume).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name. Once writing has started, a
                // cancel has no effect.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        public boolean isCancelled() {
            return signal == CancelSignal.CANCEL;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        /**
         * Covers both kinds of work; PENDING and DONE both count as not running.
         */
        public boolean isRunning() {
            return state == LOADING || state == SAVING;
        }

        public boolean isLoading() {
            return state == LOADING;
        }

        public boolean isSaving() {
            return state == SAVING;
        }

        /**
         * True when a load ended without reading a playlist.
         */
        public boolean hasFailed() {
            // Checks DONE first, so a store built without a playlist reports false until a load
            // has ended.
            return state == DONE && playlist == null;
        }
    }
}
