/*
 * Each change gives the entry's key and its new CacheItem.Status.
 */
package com.renlera.song;

/**
 * Told of every status change of a cache item.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
