/*
 * Shows dialog 2 for a track without readable tags. It closes dialog 3, clears the pending request
 * and discards the cached dialog 2. It then fills the info fields from the item alone and shows
 * the dialog.
 */
package com.renlera.song;

final class Audioplayer_1581712976_665ce21eeb_NoTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // On the showItemInfo path dialog 3 was never shown, since this task runs before the
        // progress dialog would be; removing it then has no effect.
        activity.removeDialog(3);
        Audioplayer_1581712976_665ce21eeb.finishInfoRequest(activity);
        // Discarding dialog 2 before the text is set is fine, because the text is only read when
        // showDialog(2) rebuilds the dialog.
        Audioplayer_1581712976_665ce21eeb.prepareTrackDialog(activity);
        // This path has no track info, so only the title and location come from the item and every
        // other field is cleared.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.path;
        Audioplayer_1581712976_665ce21eeb.updateDialogText(activity);
        // infoDialogShown is set before showDialog(2) is called.
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1581712976_665ce21eeb activity;

    Audioplayer_1581712976_665ce21eeb_NoTrackInfoTask(Audioplayer_1581712976_665ce21eeb audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
