package com.renlera.song;

/**
 * Same fields as TrackInfoReceiver with null track info, but access$5500 runs before the fields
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

        AudioplayerActivity.access$5300(owner);

        AudioplayerActivity.access$5500(owner);

        // Save the track metadata
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;

        AudioplayerActivity.access$5100(owner);

        owner.hasTrackInfo = true;

        // Show the user the track metadata
        owner.showDialog(2);
    }
}
