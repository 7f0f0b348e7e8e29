package com.mivorio.dev594165.app805177;

/**
 * One entry of an audio cache map: where its file is, whether it is downloaded, its status and
 * its download progress.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int progress;

    /**
     * An entry with no file: READY, not downloaded, no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
