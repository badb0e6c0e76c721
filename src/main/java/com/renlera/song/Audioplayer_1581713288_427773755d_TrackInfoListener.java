/*
 * Listener for one track-info lookup of the Audioplayer_1581713288_427773755d page. When the tags
 * arrive, it closes dialog 3 and ends the request. It then copies the item's title and description
 * and the tags' artist, album and genre into the page, and clears the comment. Last, it refreshes
 * the dialog text, sets trackInfoShown and shows dialog 2.
 */
package com.renlera.song;

final class Audioplayer_1581713288_427773755d_TrackInfoListener implements InfoListener {

    Audioplayer_1581713288_427773755d_TrackInfoListener(Audioplayer_1581713288_427773755d activity, AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1581713288_427773755d.finishInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null track still opens dialog 2, with empty artist, album and genre. The title and
        // description always come from the item.
        if(track != null) {
            this.outer.infoArtist = track.artist;
            this.outer.infoAlbum = track.album;
            this.outer.infoGenre = track.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }

        // No tag feeds the comment, so it is always an empty string, whether or not track is null.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1581713288_427773755d.updateDialogText(this.outer);
        // Set before prepareTrackDialog and showDialog(2), the same order the other pages'
        // listeners use.
        this.outer.trackInfoShown = true;
        Audioplayer_1581713288_427773755d.prepareTrackDialog(this.outer);
        this.outer.showDialog(2);
    }

    /**
     * The page whose fields and dialogs this listener drives; the item it was built for is fixed
     * at construction.
     */
    final Audioplayer_1581713288_427773755d outer;

    private final AudioItem item;
}
