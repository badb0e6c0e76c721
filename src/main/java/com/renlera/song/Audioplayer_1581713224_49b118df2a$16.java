package com.renlera.song;

/**
 * Receives the looked-up info of an audio item.
 */
final class Audioplayer_1581713224_49b118df2a$16
implements ItemInfoLoader.ItemCallback
{
	final Audioplayer_1581713224_49b118df2a outer;

	final AudioItem item;

	Audioplayer_1581713224_49b118df2a$16 ( Audioplayer_1581713224_49b118df2a outer1,
                                           AudioItem audioItem )
	{
		super();
		this.outer = outer1;
		
		item = audioItem;
	}

	@Override
	public final void onItemInfo ( ItemInfo info )
	{
		// The original item is passed along with the looked-up info.
		Audioplayer_1581713224_49b118df2a.access$3300 ( outer,
				item,
				info );
	}

	@Override
	public final void onError ( String message, int callType )
	{
		// Only call types -3 and -1 keep the message in lastErrorMessage. Other errors are
		// dropped.
		if ( ( callType == -3 ) || ( callType == -1 ) )
		{
			outer.lastErrorMessage = message;
		}
	}
}
