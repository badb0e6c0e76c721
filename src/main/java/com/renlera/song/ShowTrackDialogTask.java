/*
 * Runnable that removes dialog 3, ends the info request and prepares the track dialog. It then
 * fills the activity's fields with only the item's title and path, blanking artist, album, genre
 * and comment, and shows dialog 2.
 */
package com.renlera.song;

final class ShowTrackDialogTask
    implements Runnable
{

    ShowTrackDialogTask(Audioplayer audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer.finishInfoRequest(activity);
        Audioplayer.prepareTrackDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer.updateDialogText(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    final Audioplayer activity;

    final AudioItem item;
}
