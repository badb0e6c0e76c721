/*
 * Fills in the hooks of AudioplayerBase. Loading, the action prefix and the current playlist all
 * go through static methods of PlaylistManager, so the page keeps no playlist of its own. Each
 * track request gets a fresh DownloadListenerImpl, TrackInfoCallbackImpl, ShowTrackDialogTask or
 * TrackInfoFailedTask bound to this page.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from PlaylistManager.
 */
public class Audioplayer extends AudioplayerBase {

    String lastDownloadMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoShown;

    @Override
    Intent loadIntent(final String file) {
        return PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new DownloadListenerImpl(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new TrackInfoCallbackImpl(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoFailedTask(this);
    }

    @Override
    String trackInfoText() {
        // Order is title, artist, album, genre, comment, path; lines drops null or empty fields,
        // so with only title and path set, dialog 2 shows two lines.
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }
}
