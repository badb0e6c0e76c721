/*
 * Declares the calls a bound client makes on the audio cache. Most take a download source or cache
 * key and query or change that entry's size, status or user-download flag, or queue, start or
 * cancel its download. loadIfNotMissing and setCurrentFile take a cache file name instead.
 */
package com.renlera.song;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
interface AudioCacheApi {
    void loadIfNotMissing(String filename);
    void setCurrentFile(String filename);
    void setItemSize(String key, int sizeBytes);
    void setItemSizeAndStatus(String key, int sizeBytes, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemFlag(String key, boolean isUserDownloaded);
    boolean download(String from);
    boolean queueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
    void cancelDownload(String from);
    boolean deleteCache(String key);
    CacheItem getItem(String from);
    boolean isCached(String from);
    boolean isDownloaded(String from);
    String getFilePath(String from);
    String getFileName(String from);
    String getCacheDirectory();
}
