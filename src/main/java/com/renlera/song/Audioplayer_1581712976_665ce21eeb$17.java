package com.renlera.song;

final class Audioplayer_1581712976_665ce21eeb$17
    implements InfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1581712976_665ce21eeb.access$5300(this$0);
        // Title and location always come from the item, not from trackinfo.
        this$0.infoTitle = uri.title;
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            // A null trackinfo clears the fields to empty strings, so the dialog never gets null
            // for artist, album or genre.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = uri.path;
        Audioplayer_1581712976_665ce21eeb.access$5100(this$0);
        // infoDialogShown is set before showDialog(2) is called.
        this$0.infoDialogShown = true;
        Audioplayer_1581712976_665ce21eeb.access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioItem uri;
    final Audioplayer_1581712976_665ce21eeb this$0;

    Audioplayer_1581712976_665ce21eeb$17(Audioplayer_1581712976_665ce21eeb audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        uri = audioitem;
    }
}
