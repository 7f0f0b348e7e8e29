package com.mivorio.dev594165.app805177;

import java.util.Objects;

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

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CacheItem)) {
            return false;
        }
        CacheItem item = (CacheItem) other;
        return Objects.equals(path, item.path) && (status == item.status) && (downloaded == item.downloaded)
                && (progress == item.progress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, status, downloaded, progress);
    }
}
