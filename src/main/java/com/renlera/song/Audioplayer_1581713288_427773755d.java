/*
 * An AudioplayerBase page that supplies the hooks its base class calls. The playlist hooks pass
 * straight through to the static state of Audioplayer_1581713288_427773755d_PlaylistManager, so
 * the page holds no playlist of its own. The track-info hooks build a new listener or task for
 * each request, bound to this page and the item. The listener writes the info fields, and
 * trackInfoText reads them back.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581713288_427773755d_PlaylistManager.
 */
public class Audioplayer_1581713288_427773755d extends AudioplayerBase {

    /**
     * Holds an item error message for the page; nothing in this class sets it.
     */
    String itemErrorMessage;
    /**
     * Filled by Audioplayer_1581713288_427773755d_TrackInfoListener, which always leaves
     * infoComment blank, and passed in this order to lines by trackInfoText.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /**
     * Set true by the track-info listener just before it prepares and shows dialog 2.
     */
    boolean trackInfoShown;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581713288_427773755d_PlaylistManager.newLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581713288_427773755d_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist lives in the manager's static state, so every caller of the manager sees
        // the same one.
        return Audioplayer_1581713288_427773755d_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581713288_427773755d_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        // Each hook returns a new object per call, bound to this page and, where given, the item,
        // so no state carries over between requests.
        return new ItemTrackListener(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new Audioplayer_1581713288_427773755d_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // The order here fixes the order of the lines in the info text.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
