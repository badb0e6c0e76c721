/*
 * Fallback for a track with no fetched info. It closes dialog 3, ends the pending info request,
 * prepares the dialog, fills the player's six dialog fields from the captured item, refreshes the
 * text and opens dialog 2.
 */
package com.renlera.song;

/**
 * Opens the detail dialog with only the item's title and URL; every other field is blank.
 */
final class Audioplayer_1581713077_ce720f29d7_NoTrackInfoTask implements Runnable
{
    final Audioplayer_1581713077_ce720f29d7 audioplayer;
    final AudioItem item;

    Audioplayer_1581713077_ce720f29d7_NoTrackInfoTask(Audioplayer_1581713077_ce720f29d7 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }
    
	//**************************************************************************
	//** run
	//**************************************************************************
	@Override
	public final void run()
    {
        // Dialog 3 is removed before finishInfoRequest, in the same order as the track-info
        // listener.
        audioplayer.removeDialog(3);
		Audioplayer_1581713077_ce720f29d7.finishInfoRequest(audioplayer);
	    // In the track-info listener, prepareTrackDialog runs after the fields are filled; here it
	    // runs before.
	    Audioplayer_1581713077_ce720f29d7.prepareTrackDialog(audioplayer);
        audioplayer.dialogTitle = item.title;
        audioplayer.dialogArtist = "";
        audioplayer.dialogAlbum = "";
        audioplayer.dialogYear = "";
        audioplayer.dialogComment = "";
        audioplayer.dialogUrl = item.path;
		// Called only after all six dialog fields hold this item's values.
		Audioplayer_1581713077_ce720f29d7.updateDialogText(audioplayer);
        // Set only after all dialog fields are filled, just before dialog 2 is shown.
        audioplayer.dialogReady = true;
        audioplayer.showDialog(2);
    }
}
