package com.renlera.song;

/**
 * Receives the result and the progress messages of a track download.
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
        AudioplayerActivity.access$3300(owner, item, result);
	}

    /**
     * Keeps the message of the states -3 and -1 for the owner.
     *
     * @param message a message describing the status of the operation
     * @param progress the state or progress of the download
     */
    @Override
	public final void onError(final String message, final int progress) {
        // Every other value is ignored, so the owner keeps the message of the last of these two
        // states.
        if (progress == -3 ||
		 	progress == -1)
            owner.downloadMessage = message;
    }

}
