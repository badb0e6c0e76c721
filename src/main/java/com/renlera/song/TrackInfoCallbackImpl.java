/*
 * Track-info listener that removes dialog 3, ends the info request, fills the activity's track
 * fields and shows dialog 2. Unlike ShowTrackDialogTask, it sets the fields and trackInfoShown
 * before calling prepareTrackDialog.
 */
package com.renlera.song;

final class TrackInfoCallbackImpl
        implements InfoListener
{

    TrackInfoCallbackImpl(Audioplayer audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer.finishInfoRequest(activity);
        activity.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer.updateDialogText(activity);
        activity.trackInfoShown = true;
        Audioplayer.prepareTrackDialog(activity);
        activity.showDialog(2);
    }

    final Audioplayer activity;

    final AudioItem item;
}
