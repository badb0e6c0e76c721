/*
 * Forwards the loader's item info, together with the item this callback was built for, to
 * showItemInfo on the page. Errors only record the message on the page.
 */
package com.renlera.song;

final class Audioplayer_1581712976_665ce21eeb_ItemCallback implements ItemInfoLoader.ItemCallback
{

    @Override
    public final void onItemInfo(ItemInfo info)
    {
        // Passes the item captured at construction together with the info.
        Audioplayer_1581712976_665ce21eeb.showItemInfo(activity, item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // The message is kept only for codes -3 and -1. Any other error code is ignored.
        if(code == -3 || code == -1)
        {
            activity.itemInfoError = message;
        }
    }

    /**
     * Both fields are fixed at construction; each tapped row gets its own callback.
     */
    final AudioItem item;
    final Audioplayer_1581712976_665ce21eeb activity;

    Audioplayer_1581712976_665ce21eeb_ItemCallback(Audioplayer_1581712976_665ce21eeb audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
