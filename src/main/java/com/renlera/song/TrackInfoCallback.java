/*
 * Fills and shows the track dialog for one item once a track info lookup answers. It closes dialog
 * 3 and ends the info request, copies artist, album and genre from the result, and shows dialog 2
 * with the item's title and path.
 */
package com.renlera.song;

final class TrackInfoCallback implements InfoListener {
	final Audioplayer_1581712935_cdd23c9fc2 activity;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1581712935_cdd23c9fc2 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audioplayer_1581712935_cdd23c9fc2.finishInfoRequest(this.activity);
		this.activity.dialogTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and genre fields instead
		// of stale text.
		if (trackInfo != null) {
			this.activity.dialogPrimaryText = trackInfo.artist;
			this.activity.dialogSecondaryText = trackInfo.album;
			this.activity.dialogExtraText = trackInfo.genre;
		}
		else {
			this.activity.dialogPrimaryText = "";
			this.activity.dialogSecondaryText = "";
			this.activity.dialogExtraText = "";
		}
		this.activity.dialogNote = "";
		this.activity.dialogData = item.path;
		Audioplayer_1581712935_cdd23c9fc2.updateDialogText(this.activity);
		this.activity.dialogPending = true;
		Audioplayer_1581712935_cdd23c9fc2.prepareTrackDialog(this.activity);
		activity.showDialog(2);
	}
}
