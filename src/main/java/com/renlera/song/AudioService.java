/*
 * A static holder for one playlist: both callbacks replace the volatile reference, so the last
 * call wins and every thread sees it.
 */
package com.renlera.song;

/**
 * Keeps the playlist the PlaylistManagers last told it of.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
