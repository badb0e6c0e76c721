/*
 * Fallback for a page item with no track info. It closes dialog 3, ends the request and prepares
 * the dialog. It then sets title and description from the item with the other fields blank, marks
 * infoReady and opens dialog 2.
 */
package com.renlera.song;

/**
 * Shows the track info dialog of an audio item without looked-up details.
 */
final class Audioplayer_1581713224_49b118df2a_NoTrackInfoTask implements Runnable
{
	final Audioplayer_1581713224_49b118df2a outer;

	final AudioItem item;

	Audioplayer_1581713224_49b118df2a_NoTrackInfoTask ( Audioplayer_1581713224_49b118df2a outer,
                                           AudioItem audioItem)
	{
		super();
		this.outer = outer;
		
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This follows the same steps as the looked-up path, but every looked-up field is blank.
		// Only the title and description come from the item.
		outer.removeDialog ( 3 );

		Audioplayer_1581713224_49b118df2a.finishInfoRequest ( outer );
		// Here prepareTrackDialog runs before the fields are filled and before infoReady is set.
		Audioplayer_1581713224_49b118df2a.prepareTrackDialog ( outer );

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoYear = "";
		outer.infoDescription = item.description;

		// Runs only after all six info fields hold this item's values.
		Audioplayer_1581713224_49b118df2a.updateDialogText( outer );

		outer.infoReady = true;

		outer.showDialog ( 2 );
	}
}
