/*
 * One entry of the audio cache; a new entry or one from empty() has an empty path, size 0, status
 * READY and downloaded false.
 */
package com.renlera.song;

/**
 * One cache entry: its local file, size, status and whether it was downloaded.
 */
class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int size;
    Status status = Status.READY;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
