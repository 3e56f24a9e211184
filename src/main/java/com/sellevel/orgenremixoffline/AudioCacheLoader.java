package com.sellevel.orgenremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers the map it read under that name with
 * AudioCacheService and replies LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sellevel.orgenremixoffline.extra.FILENAME");
        String reply;
        try {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // replies FILE_NOT_FOUND, not ERROR. Nothing is registered when the read fails.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "ERROR";
        }
        // The outcome is the action's last segment, so receivers filter on the three actions, not
        // on an extra.
        Intent broadcastIntent = new Intent("com.sellevel.orgenremixoffline.AudioCacheLoader.broadcast." + reply);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.sellevel.orgenremixoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sellevel.orgenremixoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
