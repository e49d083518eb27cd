package com.jaldevio.babycrying;

/**
 * One cache entry. downloaded is set once the whole file is at path.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheItemStatus status = CacheItemStatus.NONE;
    boolean downloaded;
    int position;
    String path = "";

    /** Answer for an uri the cache does not hold; never stored in a cache. */
    static CacheItem empty() {
        return EMPTY;
    }
}
