/*
 * Forwards the result of an item-info lookup to the player. On success it calls the static
 * showItemInfo with the item captured here. On failure it may store the message in the player's
 * errorMessage field.
 */
package com.renlera.song;

/**
 * Item callback that reports back to the player for the one item captured at construction.
 */
final class Audioplayer_1581713077_ce720f29d7_ItemCallback implements ItemInfoLoader.ItemCallback
{
    /**
     * Player that receives both the looked-up info and any kept error message.
     */
    final Audioplayer_1581713077_ce720f29d7 audioplayer;
    final AudioItem item;

    Audioplayer_1581713077_ce720f29d7_ItemCallback(Audioplayer_1581713077_ce720f29d7 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

	//**************************************************************************
	//** onItemInfo
	//**************************************************************************
	@Override
	public final void onItemInfo(ItemInfo info)
	{
		// Hands the item info, together with the captured item, back to the player.
		Audioplayer_1581713077_ce720f29d7.showItemInfo(audioplayer, item, info);
	}
    
	//**************************************************************************
	//** onError
	//**************************************************************************
	@Override
	public final void onError(String message, int code)
	{
		// Only these two error codes update the player's error message; other codes are ignored.
		if ((code == -3) || (code == -1))
		{
			// Overwrites any earlier message. Nothing in this class shows or clears it.
			audioplayer.errorMessage = message;
		}
	}
}
