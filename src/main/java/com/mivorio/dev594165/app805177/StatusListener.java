package com.mivorio.dev594165.app805177;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
