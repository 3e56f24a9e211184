package com.sellevel.orgenremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file and replies
 * SAVED, or ERROR when there is no such map or the write fails. It is started as a foreground
 * service, so it promotes itself to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass run under its own worker thread name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started in the foreground must call startForeground soon after it is created
        // or the system stops it.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // With no registered map nothing is written, so the file is never replaced by an empty
        // map.
        boolean saved = cache != null && save(cache, fileName);
        Intent broadcastIntent = new Intent("com.sellevel.orgenremixoffline.AudioCacheSaver.broadcast."
                + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Final so the updater writes the same way; a failed write becomes false instead of an
     * exception.
     */
    final boolean save(AudioCacheMap cache, String fileName) {
        try {
            cache.write(this, fileName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
