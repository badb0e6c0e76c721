package com.renlera.song;

final class Audioplayer_1581712976_665ce21eeb$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1581712976_665ce21eeb.access$5300(this$0);
        Audioplayer_1581712976_665ce21eeb.access$5500(this$0);
        // This path has no track info, so only the title and location come from the item and every
        // other field is cleared.
        this$0.infoTitle = uri.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = uri.path;
        Audioplayer_1581712976_665ce21eeb.access$5100(this$0);
        // infoDialogShown is set before showDialog(2) is called.
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }

    final AudioItem uri;
    final Audioplayer_1581712976_665ce21eeb this$0;

    Audioplayer_1581712976_665ce21eeb$18(Audioplayer_1581712976_665ce21eeb audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        uri = audioitem;
    }
}
