/*
 * Ends a successful tag read on the UI thread. It closes dialog 3 and clears the pending task. It
 * then copies artist, album and genre from the tags, or empties them, and takes title and location
 * from the item. Finally it rebuilds and shows dialog 2.
 */
package com.renlera.song;

final class Audioplayer_1581712976_665ce21eeb_TrackInfoListener
    implements InfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audioplayer_1581712976_665ce21eeb.finishInfoRequest(activity);
        // Title and location always come from the item, not from trackinfo.
        activity.infoTitle = item.title;
        if(trackinfo != null)
        {
            // Tag values are copied as they are; a null or empty one is dropped later by lines.
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            // A null trackinfo clears the fields to empty strings, so the dialog never gets null
            // for artist, album or genre.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always emptied on this path.
        activity.infoComment = "";
        activity.infoLocation = item.path;
        Audioplayer_1581712976_665ce21eeb.updateDialogText(activity);
        // infoDialogShown is set before showDialog(2) is called.
        activity.infoDialogShown = true;
        // Dialog 2 is discarded after its text is set and before showDialog, so it is rebuilt with
        // the new text.
        Audioplayer_1581712976_665ce21eeb.prepareTrackDialog(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1581712976_665ce21eeb activity;

    Audioplayer_1581712976_665ce21eeb_TrackInfoListener(Audioplayer_1581712976_665ce21eeb audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
