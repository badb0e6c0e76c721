package com.renlera.song;

/**
 * Same fields as TrackInfoReceiver with null track info, but prepareTrackDialog runs before the fields
 * are set, not after.
 */
final class TrackInfoFallback implements Runnable {

	final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoFallback(final AudioplayerActivity owner, final AudioItem item) {
		super();
        this.owner = owner;
        this.item = item;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);

        AudioplayerActivity.finishInfoRequest(owner);

        AudioplayerActivity.prepareTrackDialog(owner);

        // Save the track metadata
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;

        AudioplayerActivity.updateDialogText(owner);

        owner.hasTrackInfo = true;

        // Show the user the track metadata
        owner.showDialog(2);
    }
}
