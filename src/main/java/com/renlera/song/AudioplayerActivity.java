/*
 * Fills in the hooks of AudioplayerBase through static methods of
 * Audioplayer_1581712902_e3e31f9777_PlaylistManager, so the page keeps no playlist of its own.
 * Each track request gets a fresh TrackDownloadListener, TrackInfoReceiver, TrackInfoFallback or
 * TrackInfoError bound to this page, and those objects are the ones that can reach the track
 * fields below.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581712902_e3e31f9777_PlaylistManager.
 */
public class AudioplayerActivity extends AudioplayerBase {

    String downloadMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean hasTrackInfo;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581712902_e3e31f9777_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581712902_e3e31f9777_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581712902_e3e31f9777_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581712902_e3e31f9777_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoError(this);
    }

    @Override
    String trackInfoText() {
        // This page lists year and description where Audioplayer lists genre and path. lines drops
        // null or empty values, so with only title and year set, dialog 2 shows two lines.
        return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
