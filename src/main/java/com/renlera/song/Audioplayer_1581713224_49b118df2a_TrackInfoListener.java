/*
 * Turns one track's looked-up tags into the info dialog of the page held in outer. onTrackInfo
 * closes dialog 3 and ends the request through the page's static finishInfoRequest. It then fills
 * the page's info fields from the item and the tags, refreshes the dialog text and marks the info
 * ready. Last, it prepares dialog 2 and shows it.
 */
package com.renlera.song;

/**
 * Shows the track info dialog of an audio item, filled from the looked-up track details.
 */
final class Audioplayer_1581713224_49b118df2a_TrackInfoListener implements InfoListener
{
	final Audioplayer_1581713224_49b118df2a outer;

	/**
	 * The item supplies the title and description; the tags arrive only as the onTrackInfo
	 * argument.
	 */
	final AudioItem item;

	Audioplayer_1581713224_49b118df2a_TrackInfoListener ( Audioplayer_1581713224_49b118df2a outer, AudioItem item )
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo ( TrackInfo track )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog ( 3 );

		Audioplayer_1581713224_49b118df2a.finishInfoRequest ( outer );

		outer.infoTitle = item.title;

		// A null track leaves artist, album and genre as empty strings rather than null. The year
		// is always blank.
		if ( track != null )
		{
			outer.infoArtist = track.artist;
			outer.infoAlbum = track.album;
			outer.infoGenre = track.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoYear = "";
		outer.infoDescription = item.description;

		// Called only after all six info fields are assigned.
		Audioplayer_1581713224_49b118df2a.updateDialogText ( outer );

		// infoReady is set before prepareTrackDialog and showDialog(2) run.
		outer.infoReady = true;

		Audioplayer_1581713224_49b118df2a.prepareTrackDialog ( outer );

		// Shown last, after the fields, infoReady and the dialog preparation are all in place.
		outer.showDialog ( 2 );
	}
}
