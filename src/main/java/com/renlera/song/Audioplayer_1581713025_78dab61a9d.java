/*
 * Fills in the hooks of AudioplayerBase. The prefix comes from getPrefix, and loading and the
 * current playlist from the other static methods of
 * Audioplayer_1581713025_78dab61a9d_PlaylistManager, so the page keeps no playlist of its own.
 * Each track request gets a fresh ItemCallbackHandler, TrackInfoListener, ShowItemWithoutInfo or
 * TrackInfoFailedRunnable bound to this page.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713025_78dab61a9d_PlaylistManager.
 */
public class Audioplayer_1581713025_78dab61a9d extends AudioplayerBase {

    String errorMessage;
    String itemTitle, trackArtist, trackAlbum, trackGenre, trackNotes, itemUrl;
    boolean trackInfoReady;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713025_78dab61a9d_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713025_78dab61a9d_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581713025_78dab61a9d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713025_78dab61a9d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new ItemCallbackHandler(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new ShowItemWithoutInfo(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    String trackInfoText() {
        // Order is title, artist, album, genre, notes, url; lines drops null or empty fields, so
        // with only itemTitle and itemUrl set, dialog 2 shows two lines.
        return lines(itemTitle, trackArtist, trackAlbum, trackGenre, trackNotes, itemUrl);
    }
}
