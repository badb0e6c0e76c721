/*
 * Forwards a finished item-info lookup to the page. Success calls the static showItemInfo with the
 * captured item, and an error may keep its message.
 */
package com.renlera.song;

/**
 * Receives the looked-up info of an audio item.
 */
final class Audioplayer_1581713224_49b118df2a_ItemCallback
implements ItemInfoLoader.ItemCallback
{
	/**
	 * Page that receives the info and any kept error message.
	 */
	final Audioplayer_1581713224_49b118df2a outer;

	final AudioItem item;

	Audioplayer_1581713224_49b118df2a_ItemCallback ( Audioplayer_1581713224_49b118df2a outer,
                                           AudioItem audioItem )
	{
		super();
		this.outer = outer;
		
		item = audioItem;
	}

	@Override
	public final void onItemInfo ( ItemInfo info )
	{
		// The original item is passed along with the looked-up info.
		Audioplayer_1581713224_49b118df2a.showItemInfo ( outer,
				item,
				info );
	}

	@Override
	public final void onError ( String message, int code )
	{
		// Only codes -3 and -1 keep the message in lastErrorMessage. Other errors are
		// dropped.
		if ( ( code == -3 ) || ( code == -1 ) )
		{
			outer.lastErrorMessage = message;
		}
	}
}
