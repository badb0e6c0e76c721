/*
 * Runnable bound to one outer instance and one audio item; it swaps dialog 3 for dialog 2 after
 * ending the pending info request and preparing the dialog.
 */
package com.renlera.song;

final class ShowItemWithoutInfo implements Runnable {
	final Audioplayer_1581713025_78dab61a9d outer;
	final AudioItem item;

	ShowItemWithoutInfo(Audioplayer_1581713025_78dab61a9d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and URL filled in
		outer.removeDialog(3);

		Audioplayer_1581713025_78dab61a9d.finishInfoRequest(outer);

		Audioplayer_1581713025_78dab61a9d.prepareTrackDialog(outer);

		outer.itemTitle = item.title;
		// The detail fields are blanked rather than left alone, so values from a previously shown
		// item are not carried over.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackNotes = "";

		outer.itemUrl = item.path;

		Audioplayer_1581713025_78dab61a9d.updateDialogText(outer);

		// The ready flag is set only after updateDialogText has run.
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

}
