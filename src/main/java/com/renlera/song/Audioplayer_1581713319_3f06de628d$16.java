package com.renlera.song;

/**
 * Listener holding the activity and item for one info lookup.
 */
final class Audioplayer_1581713319_3f06de628d$16 implements ItemInfoLoader.ItemCallback {
        final AudioItem item;
        final Audioplayer_1581713319_3f06de628d activity;

        Audioplayer_1581713319_3f06de628d$16(Audioplayer_1581713319_3f06de628d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onItemInfo(ItemInfo info) {
            Audioplayer_1581713319_3f06de628d.access$3300(this.activity, this.item, info);
        }

        @Override
        public final void onError(String MediaId, int errorCode) {
            // Only codes -3 and -1 record the failed media id; any other code is ignored.
            if (errorCode == -3 || errorCode == -1) {
                this.activity.failedMediaId = MediaId;
            }
        }
    }
