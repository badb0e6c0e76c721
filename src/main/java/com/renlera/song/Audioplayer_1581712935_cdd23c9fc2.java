/*
 * Fills in the hooks of AudioplayerBase. Loading goes through getLoadIntent, and the prefix and
 * current playlist through the other static methods of
 * Audioplayer_1581712935_cdd23c9fc2_PlaylistManager, so the page keeps no playlist of its own.
 * Each track request gets a fresh ItemLoadCallback, TrackInfoCallback, ItemSelectRunnable or
 * TrackInfoErrorRunnable bound to this page.
 */
package com.renlera.song;

import android.content.Intent;

/**
 * An audio-player page; its playlist comes from Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.
 */
public class Audioplayer_1581712935_cdd23c9fc2 extends AudioplayerBase {

    String lastErrorMessage;
    String dialogTitle, dialogPrimaryText, dialogSecondaryText, dialogExtraText, dialogNote, dialogData;
    boolean dialogPending;

    @Override
    Intent loadIntent(final String file) {
        return Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.getLoadIntent(this, file);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemInfoLoader.ItemCallback itemCallback(final AudioItem item) {
        return new ItemLoadCallback(this, item);
    }

    @Override
    InfoListener trackInfoListener(final AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoTask(final AudioItem item) {
        return new ItemSelectRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String trackInfoText() {
        // Dialog 2 lists the six dialog fields in this order, one per line; lines skips null and
        // empty ones, so with only dialogTitle set it shows one line.
        return lines(dialogTitle, dialogPrimaryText, dialogSecondaryText, dialogExtraText, dialogNote, dialogData);
    }
}
