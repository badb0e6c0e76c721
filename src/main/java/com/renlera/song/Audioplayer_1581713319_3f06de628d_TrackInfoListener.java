/*
 * Listener for one track-info lookup of the Audioplayer_1581713319_3f06de628d page. It closes
 * dialog 3, ends the request and fills the page's title and path from the item. It takes artist,
 * album and year from the tags, refreshes the dialog text and marks the info ready. Last, it
 * prepares and shows dialog 2.
 */
package com.renlera.song;

final class Audioplayer_1581713319_3f06de628d_TrackInfoListener implements InfoListener {
        final AudioItem item;
        final Audioplayer_1581713319_3f06de628d activity;

        Audioplayer_1581713319_3f06de628d_TrackInfoListener(Audioplayer_1581713319_3f06de628d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Blank fields stand in when trackInfo is null, and genre is always blank. trackInfoReady
         * is set before showDialog(2).
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            Audioplayer_1581713319_3f06de628d.finishInfoRequest(this.activity);
            this.activity.infoTitle = this.item.title;
            // TrackInfo.read returns an object when any one tag exists. For example, a file with
            // only an artist tag gives a non-null trackInfo whose album and year are null, not
            // blank.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                // Copied as is, so a missing year tag puts null here rather than an empty string.
                this.activity.infoYear = trackInfo.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            // Genre is cleared even when trackInfo is present.
            this.activity.infoGenre = "";
            // Path and title come from the item on both branches.
            this.activity.infoPath = this.item.path;
            Audioplayer_1581713319_3f06de628d.updateDialogText(this.activity);
            this.activity.trackInfoReady = true;
            Audioplayer_1581713319_3f06de628d.prepareTrackDialog(this.activity);
            this.activity.showDialog(2);
        }
    }
