/*
 * Callback for a finished track-info lookup. It closes dialog 3, ends the pending request, copies
 * title and URL from the captured item and artist, album and year from the result, refreshes the
 * dialog text, marks the dialog ready and opens dialog 2.
 */
package com.renlera.song;

/**
 * Fills the player's detail dialog fields from the fetched track info for the captured item.
 */
final class Audioplayer_1581713077_ce720f29d7_TrackInfoListener implements InfoListener
{
    final Audioplayer_1581713077_ce720f29d7 audioplayer;
    final AudioItem item;

    Audioplayer_1581713077_ce720f29d7_TrackInfoListener(Audioplayer_1581713077_ce720f29d7 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }
	
	//**************************************************************************
	//** onTrackInfo
	//**************************************************************************
	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        audioplayer.removeDialog(3);
		Audioplayer_1581713077_ce720f29d7.finishInfoRequest(audioplayer);
        // The title always comes from the item, not from the fetched info.
        audioplayer.dialogTitle = item.title;
        // With no info, artist, album and year are blank, but the dialog still opens with the
        // title and URL.
        if (info != null)
        {
	        audioplayer.dialogArtist = info.artist;
	        audioplayer.dialogAlbum = info.album;
	        audioplayer.dialogYear = info.year;
        } else
        {
	        audioplayer.dialogArtist = "";
	        audioplayer.dialogAlbum = "";
	        audioplayer.dialogYear = "";
        }
        // The comment is blank on this path whatever the result holds.
        audioplayer.dialogComment = "";
        audioplayer.dialogUrl = item.path;
		Audioplayer_1581713077_ce720f29d7.updateDialogText(audioplayer);
        // Set only after all dialog fields are filled, just before dialog 2 is shown.
        audioplayer.dialogReady = true;
		// Here prepareTrackDialog runs after the fields and dialogReady are set, just before
		// showDialog.
		Audioplayer_1581713077_ce720f29d7.prepareTrackDialog(audioplayer);
        audioplayer.showDialog(2);
    }
}
