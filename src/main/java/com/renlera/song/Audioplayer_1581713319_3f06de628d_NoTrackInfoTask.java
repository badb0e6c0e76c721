/*
 * Runnable for a track with no tags to show: it shows the page's info dialog with only the item's
 * title and path, all other fields blank.
 */
package com.renlera.song;

final class Audioplayer_1581713319_3f06de628d_NoTrackInfoTask implements Runnable {
        final AudioItem item;
        final Audioplayer_1581713319_3f06de628d activity;

        Audioplayer_1581713319_3f06de628d_NoTrackInfoTask(Audioplayer_1581713319_3f06de628d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the info fields with only the item's title and path, then marks them ready and
         * shows dialog 2.
         */
        @Override
        public final void run() {
            // Removing dialog 3 and finishing the request come first, as on every path that ends
            // the lookup.
            this.activity.removeDialog(3);
            Audioplayer_1581713319_3f06de628d.finishInfoRequest(this.activity);
            // Unlike the track-info listener, this task calls prepareTrackDialog before the fields
            // are filled and before trackInfoReady is set.
            Audioplayer_1581713319_3f06de628d.prepareTrackDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoGenre = "";
            // The path comes from the item, so the dialog names the track's source even with no
            // tags.
            this.activity.infoPath = this.item.path;
            Audioplayer_1581713319_3f06de628d.updateDialogText(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }
