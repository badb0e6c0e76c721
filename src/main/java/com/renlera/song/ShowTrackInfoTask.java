/*
 * Runnable that shows a track-information dialog for one AudioItem, filling in only its title and
 * description.
 */
package com.renlera.song;

final class ShowTrackInfoTask implements Runnable {

    ShowTrackInfoTask(Audioplayer_1581713288_427773755d activity, AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the request finished before the fields are filled and dialog 2
        // is shown.
        this.outer.removeDialog(3);
        Audioplayer_1581713288_427773755d.finishInfoRequest(this.outer);
        Audioplayer_1581713288_427773755d.prepareTrackDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        // Artist, album, genre and comment are blanked so values from an earlier track do not
        // show.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1581713288_427773755d.updateDialogText(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }

    final Audioplayer_1581713288_427773755d outer;

    private final AudioItem item;
}
