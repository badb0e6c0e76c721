/*
 * Player page that plugs its own pieces into AudioplayerBase. The load intent comes from
 * newLoadIntent, and the action prefix and current playlist from
 * Audioplayer_1581713190_4d60c153bc_PlaylistManager. A new callback, listener or task is made for
 * each item.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713190_4d60c153bc_PlaylistManager.
 */
public class Audioplayer_1581713190_4d60c153bc extends AudioplayerBase {

    String downloadMessage;
    /**
     * The track-info listener fills all six, and trackInfoText joins them in declaration order.
     */
    String dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription;
    /**
     * The track-info listener sets this to true before prepareTrackDialog and showDialog(2).
     */
    boolean showingTrackInfo;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713190_4d60c153bc_PlaylistManager.newLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713190_4d60c153bc_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581713190_4d60c153bc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713190_4d60c153bc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        // Item info for this page is handled by ItemDownloadListener, a class that is not named
        // after the page.
        return new ItemDownloadListener(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new Audioplayer_1581713190_4d60c153bc_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new ShowTrackDialogRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1581713190_4d60c153bc_TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        return lines(dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription);
    }
}
