/*
 * Player page that plugs its own pieces into AudioplayerBase. The load intent, action prefix and
 * current playlist all go through Audioplayer_1581713161_9971f65bb0_PlaylistManager. Each info
 * callback, listener or task is created new for the item it is given.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713161_9971f65bb0_PlaylistManager.
 */
public class Audioplayer_1581713161_9971f65bb0 extends AudioplayerBase {

    String errorMessage;
    /**
     * Only trackInfoText reads these here, and nothing in this class assigns them.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean infoDialogShown;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713161_9971f65bb0_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713161_9971f65bb0_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581713161_9971f65bb0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713161_9971f65bb0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new AudioInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new ShowEmptyInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1581713161_9971f65bb0_TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // The six values are passed in a fixed order, title first and path last.
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }
}
