package com.renlera.song;

/**
 * Receives the track info of an item, or null if there is none, and shows it.
 */
final class TrackInfoReceiver implements InfoListener {

	final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoReceiver(final AudioplayerActivity owner, final AudioItem item) {
		super();
        this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before the track fields are filled and dialog 2 is shown.
        owner.removeDialog(3);

        AudioplayerActivity.finishInfoRequest(owner);

        // Save the track metadata
        owner.trackTitle = item.title;
        // Without track info, artist, album and year become empty strings, never null. The comment
        // is always empty.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;

        AudioplayerActivity.updateDialogText(owner);

        // Set only after every track field has been filled.
        owner.hasTrackInfo = true;

        AudioplayerActivity.prepareTrackDialog(owner);

        // Show the user the track metadata
        owner.showDialog(2);
    }
}
