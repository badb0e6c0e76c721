/*
 * Fills in the hooks of AudioplayerBase through static methods of
 * Audioplayer_1581712976_665ce21eeb_PlaylistManager, so the page keeps no playlist of its own. Its
 * four callback classes follow. The item callback passes loaded info to showItemInfo, the listener
 * and no-info task fill the info fields and show dialog 2, and the error task closes dialog 3 and
 * shows a toast.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581712976_665ce21eeb_PlaylistManager.
 */
public class Audioplayer_1581712976_665ce21eeb extends AudioplayerBase {

    /**
     * Written by the item callback's onError.
     */
    String itemInfoError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    /**
     * Set to true by the listener and the no-info task just before they show dialog 2.
     */
    boolean infoDialogShown;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581712976_665ce21eeb_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581712976_665ce21eeb_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581712976_665ce21eeb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581712976_665ce21eeb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new Audioplayer_1581712976_665ce21eeb_ItemCallback(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new Audioplayer_1581712976_665ce21eeb_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new Audioplayer_1581712976_665ce21eeb_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1581712976_665ce21eeb_TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // Order is title, artist, album, genre, comment, location; both filling paths leave
        // comment empty, so lines drops it.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}
