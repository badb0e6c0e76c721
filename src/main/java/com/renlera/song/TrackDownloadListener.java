package com.renlera.song;

/**
 * Receives the result and the error messages of a track download.
 */
final class TrackDownloadListener implements ItemInfoLoader.ItemCallback {

	final AudioplayerActivity owner;
    final AudioItem item;

    /**
     * The owner and item are kept so the result can be passed on without a lookup.
     */
    TrackDownloadListener(final AudioplayerActivity owner, final AudioItem item) {
		super();
        this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onItemInfo(final ItemInfo result) {
        AudioplayerActivity.showItemInfo(owner, item, result);
	}

    /**
     * Keeps the message of the codes -3 and -1 for the owner.
     *
     * @param message a message describing the status of the operation
     * @param code the error code of the download
     */
    @Override
	public final void onError(final String message, final int code) {
        // Every other value is ignored, so the owner keeps the message of the last of these two
        // codes.
        if (code == -3 ||
		 	code == -1)
            owner.downloadMessage = message;
    }

}
