package com.renlera.song;

/**
 * Item callback that reports back to the player for the one item captured at construction.
 */
final class Audioplayer_1581713077_ce720f29d7$16 implements ItemInfoLoader.ItemCallback
{
    final Audioplayer_1581713077_ce720f29d7 audioplayer;
    final AudioItem item;

    Audioplayer_1581713077_ce720f29d7$16(Audioplayer_1581713077_ce720f29d7 audioplayer, AudioItem audioitem)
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
		Audioplayer_1581713077_ce720f29d7.access$3300(audioplayer, item, info);
	}
    
	//**************************************************************************
	//** onStatus
	//**************************************************************************
	@Override
	public final void onError(String serverVersion, int action)
	{
		// Only these two action codes update the player's server version; other codes are ignored.
		if ((action == -3) || (action == -1))
		{
			audioplayer.serverVersion = serverVersion;
		}
	}
}
