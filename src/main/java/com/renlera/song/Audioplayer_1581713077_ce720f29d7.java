/*
 * Fills in the hooks of AudioplayerBase. The prefix comes from getPrefix, and loading and the
 * current playlist from the other static methods of
 * Audioplayer_1581713077_ce720f29d7_PlaylistManager, so the page keeps no playlist of its own.
 * Each track request gets fresh callback objects of the Audioplayer_1581713077_ce720f29d7_ classes
 * bound to this page.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713077_ce720f29d7_PlaylistManager.
 */
public class Audioplayer_1581713077_ce720f29d7 extends AudioplayerBase {

    String errorMessage;
    String dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogUrl;
    boolean dialogReady;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713077_ce720f29d7_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713077_ce720f29d7_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581713077_ce720f29d7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713077_ce720f29d7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new Audioplayer_1581713077_ce720f29d7_ItemCallback(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new Audioplayer_1581713077_ce720f29d7_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new Audioplayer_1581713077_ce720f29d7_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1581713077_ce720f29d7_TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // Order is title, artist, album, year, comment, url; lines drops null or empty fields, so
        // with only dialogTitle and dialogYear set, dialog 2 shows two lines.
        return lines(dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogUrl);
    }
}
