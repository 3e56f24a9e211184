package com.sellevel.orgenremixoffline;

/**
 * One entry of the audio cache: where its file is, its size, whether it has been downloaded and
 * its status.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts empty rather than null; AudioCacheMap treats an empty path as having no file.
     */
    public String path = "";
    public int size;
    public boolean downloaded;
    /**
     * A new item is READY and not downloaded until a setter changes it.
     */
    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * The item given for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        // A new object each call, so a caller that changes it changes no other lookup.
        return new CacheItem();
    }
}
