/*
 * An AudioplayerBase page that supplies the hooks its base class calls. Its playlist is held in
 * the static state of Audioplayer_1581713319_3f06de628d_PlaylistManager. For each request it
 * builds a new helper bound to this page. ItemCallback records error messages. The track-info
 * listener or the no-info task fills the info fields and shows dialog 2, and the error task only
 * shows a toast. trackInfoText joins the six fields in a fixed order.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713319_3f06de628d_PlaylistManager.
 */
public class Audioplayer_1581713319_3f06de628d extends AudioplayerBase {

    /**
     * Written by Audioplayer_1581713319_3f06de628d_ItemCallback only for error codes -1 and -3;
     * any other code leaves it as it was.
     */
    String errorMessage;
    /**
     * infoPath holds the item's path, never a tag; infoGenre is always blank after either filler
     * runs.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoPath;
    /**
     * Set true by both the listener and the no-info task just before dialog 2 is shown; the error
     * task never changes it.
     */
    boolean trackInfoReady;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713319_3f06de628d_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713319_3f06de628d_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist lives in the manager's static state, so every caller of the manager shares
        // it.
        return Audioplayer_1581713319_3f06de628d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713319_3f06de628d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        // A new helper per call, so each lookup carries its own item.
        return new Audioplayer_1581713319_3f06de628d_ItemCallback(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new Audioplayer_1581713319_3f06de628d_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new Audioplayer_1581713319_3f06de628d_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1581713319_3f06de628d_TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // For a track with no tags, artist, album, genre and year are all empty strings, and only
        // title and path carry text.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoPath);
    }
}
