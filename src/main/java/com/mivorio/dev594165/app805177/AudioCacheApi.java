package com.mivorio.dev594165.app805177;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService: start, cancel and delete downloads, switch
 * and merge cache files, and read or set the entries of the current cache map.
 */
public interface AudioCacheApi {

    boolean downloadFile(String uri);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void switchCache(String filename);

    void mergeAndDeleteCache(String filename);

    void setItemProgress(String key, int value);

    void setItemStatus(String key, CacheItem.Status value);

    void setItemFlag(String key, boolean value);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String key);

    String getCachePath(String key);
}
