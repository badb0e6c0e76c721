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
		// Dialog 3 is removed before dialog 2 opens for this item.
		this.activity.removeDialog(3);
		this.activity.onTrackInfoDone();
		this.activity.dialogTitle = item.title;
		// A null result still opens the dialog, with the three texts blanked rather than left over
		// from an earlier item.
		if (trackInfo != null) {
			this.activity.dialogPrimaryText = trackInfo.primaryText;
			this.activity.dialogSecondaryText = trackInfo.secondaryText;
			this.activity.dialogExtraText = trackInfo.extraText;
		}
		else {
			this.activity.dialogPrimaryText = "";
			this.activity.dialogSecondaryText = "";
			this.activity.dialogExtraText = "";
		}
		this.activity.dialogNote = "";
		this.activity.dialogData = item.data;
		this.activity.updateDialogText();
		this.activity.dialogPending = true;
		this.activity.prepareTrackDialog();
		activity.showDialog(2);
	}
}
