/*
 * Receives item-info results for one AudioItem and passes them to the activity. A result is shown
 * through showItemInfo, while an error only records its message, and only for codes -3 and -1.
 */
package com.renlera.song;

final class ItemLoadCallback implements ItemInfoLoader.ItemCallback {
	final Audioplayer_1581712935_cdd23c9fc2 activity;
	final AudioItem item;

	ItemLoadCallback(Audioplayer_1581712935_cdd23c9fc2 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemInfo(ItemInfo itemInfo) {
		Audioplayer_1581712935_cdd23c9fc2.showItemInfo(this.activity, item, itemInfo);
	}


	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastErrorMessage = errorMessage;
		}
	}
}
