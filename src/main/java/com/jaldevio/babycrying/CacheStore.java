package com.jaldevio.babycrying;

import com.jaldevio.babycrying.CacheItem.CacheItemStatus;

/**
 * Cache entries keyed by their source uri: status, playback position, local path and whether the
 * download completed.
 */
public interface CacheStore {
    CacheItem getItem(String fromUri);
    String getCacheFolder();
    void setListener(CacheListener listener);
    void setPosition(String fromUri, int position);
    void setItemStatus(String fromUri, int position, CacheItemStatus status);
    void setStatus(String fromUri, CacheItemStatus status);
    void setPath(String fromUri, String path);
    void setCompleted(String fromUri, boolean completed);
    boolean hasItem(String fromUri);
    boolean isCached(String fromUri);
    CacheItemStatus getStatus(String fromUri);
    String getFilePath(String fromUri);
    String getFileName(String fromUri);
    String generateFilePath(String fromUri);
}
