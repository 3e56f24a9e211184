package com.sellevel.orgenremixoffline;

/**
 * Told each time the status of a cache item changes.
 */
public interface StatusListener {
    /**
     * key names the cache item whose status changed.
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
