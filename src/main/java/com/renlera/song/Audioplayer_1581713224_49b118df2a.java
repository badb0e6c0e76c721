/*
 * Player page that plugs its own pieces into AudioplayerBase. The load intent, action prefix and
 * current playlist all go through Audioplayer_1581713224_49b118df2a_PlaylistManager. Each
 * callback, listener and task is created for the item it is given.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713224_49b118df2a_PlaylistManager.
 */
public class Audioplayer_1581713224_49b118df2a extends AudioplayerBase {

    /**
     * Written by the item callback, only for error codes -3 and -1.
     */
    String lastErrorMessage;
    /**
     * The no-track-info task fills these, and trackInfoText joins them in declaration order.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoDescription;
    /**
     * Set to true by the no-track-info task just before dialog 2 opens.
     */
    boolean infoReady;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713224_49b118df2a_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713224_49b118df2a_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581713224_49b118df2a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713224_49b118df2a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new Audioplayer_1581713224_49b118df2a_ItemCallback(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new Audioplayer_1581713224_49b118df2a_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new Audioplayer_1581713224_49b118df2a_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1581713224_49b118df2a_TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoDescription);
    }
}
