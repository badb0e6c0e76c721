package com.renlera.song;

/**
 * Fills in the track details from the looked-up track info and shows the track info dialog.
 */
final class TrackInfoListener implements InfoListener {
	final Audioplayer_1581713025_78dab61a9d outer;
	final AudioItem item;

	TrackInfoListener(Audioplayer_1581713025_78dab61a9d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);

		Audioplayer_1581713025_78dab61a9d.finishInfoRequest(outer);

		outer.itemTitle = item.title;
		// If info is null, artist, album and genre are set to empty strings, so no values from an
		// earlier item remain.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackNotes = "";

		outer.itemUrl = item.path;

		Audioplayer_1581713025_78dab61a9d.updateDialogText(outer);

		// The ready flag is set only after every field is filled and updateDialogText has run.
		outer.trackInfoReady = true;

		Audioplayer_1581713025_78dab61a9d.prepareTrackDialog(outer);
		outer.showDialog(2);
	}

}
