/*
 * Callback for one ItemInfoLoader lookup made by the Audioplayer_1581713319_3f06de628d page. A
 * found file is handed, with the item, to the page's static showItemInfo. An error with code -1 or
 * -3 only stores its message on the page.
 */
package com.renlera.song;

/**
 * Listener holding the activity and item for one info lookup.
 */
final class Audioplayer_1581713319_3f06de628d_ItemCallback implements ItemInfoLoader.ItemCallback {
        final AudioItem item;
        final Audioplayer_1581713319_3f06de628d activity;

        Audioplayer_1581713319_3f06de628d_ItemCallback(Audioplayer_1581713319_3f06de628d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onItemInfo(ItemInfo info) {
            // The page is passed explicitly because showItemInfo is static.
            Audioplayer_1581713319_3f06de628d.showItemInfo(this.activity, this.item, info);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only codes -3 and -1 record the message; any other code is ignored.
            if (errorCode == -3 || errorCode == -1) {
                // ItemInfoLoader.load sends -1 for an ERROR status and -3 for CANCELLED, so every
                // error from that loader lands here.
                this.activity.errorMessage = message;
            }
        }
    }
