package com.renlera.song;

final class Audioplayer_1581712976_665ce21eeb$16 implements ItemInfoLoader.ItemCallback
{

    @Override
    public final void onItemInfo(ItemInfo iteminfo)
    {
        // Passes the item captured at construction together with the info.
        Audioplayer_1581712976_665ce21eeb.access$3300(this$0, uri, iteminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The message is kept only for codes -3 and -1. Any other error code is ignored.
        if(i == -3 || i == -1)
        {
            this$0.itemInfoError = s;
        }
    }

    final AudioItem uri;
    final Audioplayer_1581712976_665ce21eeb this$0;

    Audioplayer_1581712976_665ce21eeb$16(Audioplayer_1581712976_665ce21eeb audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        uri = audioitem;
    }
}
