/*
 * Implemented once per page, so each page fills its own info fields and dialog from the same tags.
 */
package com.renlera.song;

/**
 * Receives a track's tags, or null when it has none.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
