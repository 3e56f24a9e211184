package com.sellevel.orgenremixoffline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of a track file (its last 128 bytes: "TAG", title 30, artist 30,
 * album 30, year 4, comment 30, genre 1) on a thread of its own. The listener gets one onResult:
 * null after a message with code -1 (no such file) or -3 (the file can't be read).
 */
public class TrackInfoRequest extends Thread {

    public interface ResultListener {
        void onResult(TrackInfoResponse response);

        void onMessage(String message, int code);
    }

    private final String path;
    private final ResultListener listener;

    public TrackInfoRequest(String path, ResultListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        File file = new File(path);
        // A directory or an absent path both give code -1.
        if (!file.isFile()) {
            listener.onMessage("No such file: " + path, -1);
            listener.onResult(null);
            return;
        }
        TrackDetails details = null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A file under 128 bytes has no room for a tag: a response with null details, not an
            // error.
            if (in.length() >= 128) {
                byte[] tag = new byte[128];
                in.seek(in.length() - 128);
                in.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                    // Artist at 33, album at 63, year at 93 with 4 bytes. Title (3) and comment
                    // (97) are not read.
                    details = new TrackDetails(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
                }
            }
        } catch (IOException e) {
            listener.onMessage(e.getMessage(), -3);
            listener.onResult(null);
            return;
        }
        listener.onResult(new TrackInfoResponse(details));
    }

    private static String text(byte[] tag, int offset, int length) {
        // ISO-8859-1 maps each byte to one char. NULs become spaces so trim drops them: "The
        // Artist" plus 20 NULs gives "The Artist".
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }
}
