/*
 * Applies one finished download to a cache file. It prefers the map registered with
 * AudioCacheService under AUDIO_CACHE_FILENAME and otherwise reads the file. It marks KEY
 * downloaded at PATH, writes the map back with the inherited save and broadcasts SAVED or ERROR.
 * Because it extends the saver, its onCreate also puts the service in the foreground.
 */
package com.sellevel.orgenremixoffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * map registered under that name, else the file's own content) and saves that file. The SAVED or
 * ERROR reply carries the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    /**
     * Goes through the saver's package-private constructor so the service gets its own name while
     * keeping the saver's onCreate.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply.
        if (!"com.sellevel.orgenremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.KEY");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        try {
            if (cache == null) {
                // The file is read only when no map is registered under that name.
                cache = AudioCacheMap.read(this, fileName);
            }
        } catch (FileNotFoundException e) {
            // A missing file starts an empty map with the default capacity, so the first update
            // creates the file.
            cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        } catch (IOException e) {
            // An unreadable file leaves cache null, so nothing is written over it and the reply is
            // ERROR.
            cache = null;
        }
        boolean saved = false;
        if (cache != null) {
            // setPath adds the item if the key is new, which can evict the oldest item and delete
            // its file once the map is past capacity.
            cache.setPath(key, intent.getStringExtra("com.sellevel.orgenremixoffline.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            saved = save(cache, fileName);
        }
        Intent broadcastIntent = new Intent("com.sellevel.orgenremixoffline.AudioCacheUpdater.broadcast."
                + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
        // back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
