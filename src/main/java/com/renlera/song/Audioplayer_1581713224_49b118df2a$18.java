package com.renlera.song;

/**
 * Shows the track info dialog of an audio item without looked-up details.
 */
final class Audioplayer_1581713224_49b118df2a$18 implements Runnable
{
	final Audioplayer_1581713224_49b118df2a outer;

	final AudioItem item;

	Audioplayer_1581713224_49b118df2a$18 ( Audioplayer_1581713224_49b118df2a outer1,
                                           AudioItem audioItem)
	{
		super();
		this.outer = outer1;
		
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This follows the same steps as the looked-up path, but every looked-up field is blank.
		// Only the title and description come from the item.
		outer.removeDialog ( 3 );

		Audioplayer_1581713224_49b118df2a.access$5300 ( outer );
		// Here access$5500 runs before the fields are filled and before infoReady is set.
		Audioplayer_1581713224_49b118df2a.access$5500 ( outer );

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoYear = "";
		outer.infoDescription = item.description;

		Audioplayer_1581713224_49b118df2a.access$5100( outer );

		outer.infoReady = true;

		outer.showDialog ( 2 );
	}
}
