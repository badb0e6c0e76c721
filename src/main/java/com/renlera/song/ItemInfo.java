/*
 * Value passed to ItemCallback.onItemInfo; path is the TO_PATH of the cache broadcast.
 */
package com.renlera.song;

/**
 * A track's downloaded local file.
 */
class ItemInfo {
    final String path;

    ItemInfo(final String path) {
        this.path = path;
    }
}
