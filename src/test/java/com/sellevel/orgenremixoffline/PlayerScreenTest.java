/*
 * Starts the player activity under Robolectric and checks what its list and track-info display
 * show. A saved playlist is listed in order, and each track's ID3v1 tag appears in a dialog. A
 * missing file gives a toast instead. Without a saved playlist, the bundled titles are listed and
 * then saved.
 */
package com.sellevel.orgenremixoffline;

import static com.sellevel.orgenremixoffline.AppLaunch.runStartedServices;
import static com.sellevel.orgenremixoffline.AppLaunch.shownAfterSelecting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the services the activity started before the list is read.
     */
    private ListView start() {
        ListView list = Robolectric.buildActivity(Audioplayer_1625489003_28fcfff119.class).setup().get().getListView();
        runStartedServices();
        return list;
    }

    private static List<Object> listed(ListView list) {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i));
        }
        return titles;
    }

    /**
     * Writes 300 zero bytes and then the tail, so the tail forms the file's last 128 bytes, where
     * an ID3v1 tag is read. A 128-byte tail gives a 428-byte file.
     */
    private File track(String name, byte[] tail) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
            out.write(tail);
        }
        return file;
    }

    /**
     * Places each text at its offset: TAG at 0, title at 3, artist at 33, album at 63 and year at
     * 93. The comment stays as zero bytes and so shows as empty.
     */
    private static byte[] id3v1Tag() {
        byte[] tag = new byte[128];
        String[][] fields = {{"TAG", "0"}, {"Tagged Title", "3"}, {"The Artist", "33"}, {"The Album", "63"}, {"1999", "93"}};
        for (String[] field : fields) {
            byte[] text = field[0].getBytes();
            System.arraycopy(text, 0, tag, Integer.parseInt(field[1]), text.length);
        }
        return tag;
    }

    @Test
    public void listsTheSavedPlaylistAndShowsTheInfoOfEachTrack() throws Exception {
        String tagged = track("tagged.mp3", id3v1Tag()).getPath();
        // All zeros lack the TAG marker, so this track's dialog shows empty fields.
        String plain = track("plain.mp3", new byte[128]).getPath();
        // Never created, so reading its info fails and a toast appears instead of a dialog.
        String missing = new File(app.getFilesDir(), "missing.mp3").getPath();
        // Saved under the player's playlist file before the activity starts, so these tracks are
        // listed rather than the bundled ones.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("saved", "Saved").addTracks(
                new String[] {tagged, plain, missing}, new String[] {"Tagged", "Plain", "Missing"},
                new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build())
                .save(app, Audioplayer_1625489003_28fcfff119.PLAYLIST_FILE);

        ListView list = start();
        assertEquals(Arrays.asList("Tagged", "Plain", "Missing"), listed(list));
        // The dialog title is the playlist's title, Tagged, not the tag's own title.
        assertEquals("Dialog: Tagged\nArtist: The Artist\nAlbum: The Album\nYear: 1999\nComment: \nFile: " + tagged,
                shownAfterSelecting(list, 0));
        assertEquals("Dialog: Plain\nArtist: \nAlbum: \nYear: \nComment: \nFile: " + plain, shownAfterSelecting(list, 1));
        assertEquals("Toast: " + app.getString(R.string.unable_to_get_track_info), shownAfterSelecting(list, 2));
    }

    @Test
    public void aFirstStartListsTheBundledTracksAndSavesThem() {
        // No playlist file exists here, so the bundled titles are listed and the file is then
        // written.
        assertEquals(Arrays.asList((Object[]) app.getResources().getStringArray(R.array.playlist_titles)), listed(start()));
        assertTrue(app.getFileStreamPath(Audioplayer_1625489003_28fcfff119.PLAYLIST_FILE).exists());
    }
}
