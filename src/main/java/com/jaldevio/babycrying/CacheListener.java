/*
 * Receives a file name with its new status; a CacheStore takes one through setListener.
 */
package com.jaldevio.babycrying;

import com.jaldevio.babycrying.CacheItem.CacheItemStatus;

public interface CacheListener {
    void onStatusChanged(String fileName, CacheItemStatus status);
}
