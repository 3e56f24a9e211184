/*
 * Runs downloads on the IntentService worker thread, one at a time. Each step is reported by a
 * local broadcast built in reply. A CANCEL request is recorded in the static cancelTimes map from
 * onStartCommand, which runs before the intent is queued. The running download checks that map
 * before each write and a queued one checks it before it starts. Any download requested at or
 * before the recorded time stops.
 */
package com.sellevel.orgenremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, replying DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR; every reply carries the request's extras. A failed or cancelled
 * download leaves no partial file. CANCEL (FROM_URI, TIMESTAMP) is taken in onStartCommand, so it
 * reaches the download that is running and those still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of this service's action and broadcast names; EXTRA prefixes the names of all extras.
     */
    private static final String PREFIX = "com.sellevel.orgenremixoffline.FileDownloader.";
    private static final String EXTRA = "com.sellevel.orgenremixoffline.extra.";

    /**
     * The time of the latest CANCEL for each URI; a download of that URI requested at or before
     * it stops.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the service's lifetime; reply sends all broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can be handed a null intent, so that is checked before the action.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // A later CANCEL for the same URI replaces the earlier time. For example, a cancel
            // with TIMESTAMP 100 stops downloads requested at 100 or earlier, but not one
            // requested at 150.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        // The CANCEL intent is still queued, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requested) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled, and a URI that was never cancelled never is.
        return cancelTime != null && requested <= cancelTime;
    }

    private void reply(Intent request, String name, long progress, long total, String errorMessage) {
        Intent broadcastIntent = new Intent(PREFIX + "broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        // Only PROGRESS replies carry the byte counts.
        if ("PROGRESS".equals(name)) {
            broadcastIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
            broadcastIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
        }
        if (errorMessage != null) {
            broadcastIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Cancelled before it starts: no DOWNLOADING is sent and no file is touched.
        if (isCancelled(fromUri, requested)) {
            reply(intent, "CANCELLED", 0, 0, null);
            return;
        }
        reply(intent, "DOWNLOADING", 0, 0, null);
        boolean created = false;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            // created is still false here, so this error does not delete the existing file.
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
                throw new IOException("File exists: " + file);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + fromUri);
            }
            String contentType = connection.getContentType();
            // Keeps only the media type: a header of "audio/mpeg; charset=x" gives "audio/mpeg",
            // and a missing header gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            // The value is -1 when the server gives no length, and it is passed through as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            // From here on, an error deletes the file at TO_PATH, which the overwrite check
            // allowed.
            created = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before the write, so the chunk read when a
                    // cancel is seen is not written.
                    if (isCancelled(fromUri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // Sends one broadcast per chunk of up to 8192 bytes.
                    reply(intent, "PROGRESS", progress, total, null);
                }
            }
            // Both streams are closed by the try-with-resources block before the partial file is
            // deleted.
            if (cancelled) {
                file.delete();
                reply(intent, "CANCELLED", 0, 0, null);
            } else {
                reply(intent, "DOWNLOADED", 0, 0, null);
            }
        } catch (IOException e) {
            if (created) {
                file.delete();
            }
            // The exception's message goes in as ERROR_MESSAGE; reply adds it only when it is not
            // null.
            reply(intent, "ERROR", 0, 0, e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on success, cancel and error alike.
                connection.disconnect();
            }
        }
    }
}
