/*
 * Receives item-info results for one AudioItem and passes info to the static showItemInfo of the
 * given Audioplayer_1581713288_427773755d.
 */
package com.renlera.song;

final class ItemTrackListener implements ItemInfoLoader.ItemCallback {

    ItemTrackListener(Audioplayer_1581713288_427773755d activity, AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        Audioplayer_1581713288_427773755d.showItemInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(String message, int reason) {
        // Only reasons -3 and -1 record the message; any other reason leaves itemErrorMessage
        // unchanged.
        if(reason != -3 && reason != -1) {
            return;
        }

        this.outer.itemErrorMessage = message;
    }

    final Audioplayer_1581713288_427773755d outer;

    private final AudioItem item;
}
