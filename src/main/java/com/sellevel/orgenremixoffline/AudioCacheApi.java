package com.sellevel.orgenremixoffline;

/**
 * Sets the fields of one cache item, keyed by its source URI.
 */
public interface AudioCacheApi {
    void setItemSize(String key, int size);

    /**
     * Sets both fields of one item in a single call.
     */
    void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean flag);
}
