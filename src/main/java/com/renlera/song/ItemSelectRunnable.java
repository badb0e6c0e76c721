/*
 * Shows the track dialog for an item without fetched details. It closes dialog 3, ends the info
 * request, clears every text field except the title, keeps the item's path as dialog data and
 * shows dialog 2.
 */
package com.renlera.song;

final class ItemSelectRunnable implements Runnable {
	final Audioplayer_1581712935_cdd23c9fc2 activity;
	final AudioItem item;

	ItemSelectRunnable(Audioplayer_1581712935_cdd23c9fc2 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run () {
		this.activity.removeDialog(3);
		Audioplayer_1581712935_cdd23c9fc2.finishInfoRequest(this.activity);
		Audioplayer_1581712935_cdd23c9fc2.prepareTrackDialog(this.activity);
		this.activity.dialogTitle = item.title;
		this.activity.dialogPrimaryText = "";
		this.activity.dialogSecondaryText = "";
		this.activity.dialogExtraText = "";
		this.activity.dialogNote = "";
		this.activity.dialogData = item.path;
		Audioplayer_1581712935_cdd23c9fc2.updateDialogText(this.activity);
		// Set after the text is updated and before showDialog, marking the dialog content as
		// prepared.
		this.activity.dialogPending = true;
		this.activity.showDialog(2);
	}
}
