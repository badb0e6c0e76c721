/*
 * Receives the result of an item info lookup for one audio item and hands it to the outer object;
 * errors with code -3 or -1 store their message in errorMessage, while any other code is ignored.
 */
package com.renlera.song;

final class ItemCallbackHandler implements ItemInfoLoader.ItemCallback {
	final Audioplayer_1581713025_78dab61a9d outer;
	final AudioItem item;

	ItemCallbackHandler(Audioplayer_1581713025_78dab61a9d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemInfo(ItemInfo info) {
		// The helper is static, so the outer instance is passed in explicitly.
		Audioplayer_1581713025_78dab61a9d.showItemInfo(outer, item, info);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only these two error codes record the message
		if (errorCode == -3) {
			outer.errorMessage = error;

		} else if (errorCode == -1) {
			outer.errorMessage = error;
		}
	}

}
