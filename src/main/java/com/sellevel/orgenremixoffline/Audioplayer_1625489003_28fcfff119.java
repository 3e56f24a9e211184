/*
 * Starts the playlist manager loading PLAYLIST_FILE and listens for its local broadcasts. A
 * not-loaded reply triggers an expand-and-save request, and a loaded or expanded reply fills the
 * list from the manager's loaded playlist. A click shows progress dialog 3 and starts a
 * TrackInfoRequest. Its listener moves the result onto the UI thread, where one of three handlers
 * removes dialog 3, fills the info fields and shows dialog 2 or a toast. Dialog 2 is built from
 * infoTitle and infoText only when it is created, so it is removed before each showing.
 */
package com.sellevel.orgenremixoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the titles of the current playlist's tracks, and shows the info of a
 * selected track. The playlist comes from the playlist manager, which loads it from its file or,
 * on a first start, expands the bundled track list and saves it there.
 */
public class Audioplayer_1625489003_28fcfff119 extends ListActivity {
    /**
     * The same private file name is used for the load request and as the save target after
     * expanding.
     */
    static final String PLAYLIST_FILE = "playlist.json";

    /**
     * Set by TrackInfoListener for message codes -3 and -1 only, and cleared once a result is
     * shown.
     */
    String trackInfoMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set true just before dialog 2 is shown and back to false by its dismiss listener.
     */
    boolean infoDialogVisible;
    private String infoText;
    /**
     * Replaced by the playlist's own list in showPlaylist; its indexes match the adapter's rows.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> titles;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take this else branch and read the
            // manager's loaded playlist.
            if (Audioplayer_1625489003_28fcfff119_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                showPlaylist(Audioplayer_1625489003_28fcfff119_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backed by a growable ArrayList, because clear and add on an ArrayAdapter throw for a
        // fixed-size list.
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(titles);
        IntentFilter filter = new IntentFilter(Audioplayer_1625489003_28fcfff119_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        filter.addAction(Audioplayer_1625489003_28fcfff119_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(Audioplayer_1625489003_28fcfff119_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        // Matches the default category that the broadcasts in this package add to their intents.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load starts, so the reply cannot arrive before the receiver is in
        // place.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The result comes back only as a broadcast to playlistReceiver.
        startService(Audioplayer_1625489003_28fcfff119_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregisters here because the local broadcast manager is process-wide and would otherwise
        // keep referring to this activity.
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Sets an unexpanded playlist and asks the manager to expand it from the bundled track list
     * and save it, so the next start loads the saved file.
     */
    private void expandBundledPlaylist() {
        // Only the id and title are set here; the track data goes in the four resource array ids
        // below.
        Audioplayer_1625489003_28fcfff119_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        // An explicit intent to the manager, with the action built from its prefix.
        Intent intent = new Intent(Audioplayer_1625489003_28fcfff119_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1625489003_28fcfff119_PlaylistManager.class);
        intent.putExtra(Audioplayer_1625489003_28fcfff119_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1625489003_28fcfff119_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1625489003_28fcfff119_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1625489003_28fcfff119_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1625489003_28fcfff119_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Asks for the expanded playlist to be written to PLAYLIST_FILE, so a later start can load
        // it.
        intent.putExtra(Audioplayer_1625489003_28fcfff119_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks = playlist.tracks;
        // Rows are rebuilt in track order, so a row's position is its track's index.
        titles.clear();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Relies on the rows and tracks being in the same order.
        AudioItem track = tracks.get(position);
        // The progress dialog is shown before the request starts; each result path removes it with
        // removeDialog(3).
        showDialog(3);
        new TrackInfoRequest(track.path, new TrackInfoListener(this, track)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the indeterminate progress dialog shown while a request runs.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The title and message are fixed when the dialog is built, because showDialog reuses
            // a built dialog until removeDialog drops it.
            AlertDialog info = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    infoDialogVisible = false;
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Takes the result of a track info request onto the UI thread: no result shows a toast, a
     * file with no tag shows the title and file only, and a tag shows its details.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfoResponse response) {
        // The listener's thread is not known, so every branch posts its work to the UI thread.
        if (response == null) {
            runOnUiThread(new NoTrackInfoToast(this));
        } else if (response.details == null) {
            runOnUiThread(new UntaggedTrackInfo(this, track));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only reached when response.details is not null.
                    new TrackDetailsCallback(Audioplayer_1625489003_28fcfff119.this, track)
                            .onInfo(response.details);
                }
            });
        }
    }

    /**
     * The request's message is dropped once its result is shown.
     */
    private void clearTrackInfoMessage() {
        trackInfoMessage = null;
    }

    /**
     * Formats the info fields into the text of dialog 2.
     */
    private void formatTrackInfo() {
        // The arguments go into the format string in this order: artist, album, year, comment,
        // path.
        infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    /**
     * Drops the dialog 2 built for an earlier track, so that showDialog(2) builds it anew.
     */
    private void discardInfoDialog() {
        removeDialog(2);
    }

    private static final class TrackInfoListener
        implements TrackInfoRequest.ResultListener
    {

        final Audioplayer_1625489003_28fcfff119 player;
        final AudioItem track;

        TrackInfoListener(Audioplayer_1625489003_28fcfff119 player, AudioItem item)
        {
            this.player = player;
            track = item;
        }

        @Override
        public final void onResult(TrackInfoResponse response)
        {
            // Passes the track captured at the click along with the result, because the activity
            // has no other record of which track was requested.
            player.showTrackInfo(track, response);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Only these two codes keep the message
            if (code == -3 || code == -1)
            {
                player.trackInfoMessage = message;
            }
        }
    }

    private static final class TrackDetailsCallback
        implements InfoCallback
    {
        final Audioplayer_1625489003_28fcfff119 player;
        final AudioItem track;

        TrackDetailsCallback(Audioplayer_1625489003_28fcfff119 player, AudioItem item)
        {
            this.player = player;
            track = item;
        }

        @Override
        public final void onInfo(TrackDetails details)
        {
            // The progress dialog goes first, then the info fields are filled.
            player.removeDialog(3);
            player.clearTrackInfoMessage();
            player.infoTitle = track.title;
            // A null details gives empty artist, album and year.
            if (details != null)
            {
                player.infoArtist = details.artist;
                player.infoAlbum = details.album;
                player.infoYear = details.year;
            } else
            {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoYear = "";
            }
            // The comment is always empty in this path.
            player.infoComment = "";
            player.infoPath = track.path;
            // infoText must be formatted before showDialog(2), because onCreateDialog reads it
            // when it builds the dialog.
            player.formatTrackInfo();
            player.infoDialogVisible = true;
            // Without this, showDialog(2) would show the dialog built for an earlier track.
            player.discardInfoDialog();
            player.showDialog(2);
        }
    }

    private static final class UntaggedTrackInfo
        implements Runnable
    {
        final Audioplayer_1625489003_28fcfff119 player;
        final AudioItem track;

        UntaggedTrackInfo(Audioplayer_1625489003_28fcfff119 player, AudioItem item)
        {
            this.player = player;
            track = item;
        }

        @Override
        public final void run()
        {
            player.removeDialog(3);
            // Same steps as the info callback, but discardInfoDialog runs before the fields are set.
            player.clearTrackInfoMessage();
            // Discarding before the fields are set still works, because the dialog is rebuilt only
            // inside showDialog below.
            player.discardInfoDialog();
            player.infoTitle = track.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoComment = "";
            player.infoPath = track.path;
            player.formatTrackInfo();
            player.infoDialogVisible = true;
            player.showDialog(2);
        }
    }

    private static final class NoTrackInfoToast
        implements Runnable
    {
        final Audioplayer_1625489003_28fcfff119 player;

        NoTrackInfoToast(Audioplayer_1625489003_28fcfff119 player)
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            player.removeDialog(3);
            // Shown for the long toast duration after dialog 3 is removed, with no info dialog.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
