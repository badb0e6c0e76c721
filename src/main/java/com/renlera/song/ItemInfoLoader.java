/*
 * Starts a DOWNLOAD on AudioCacheService for the item's URL and waits for the outcome on local
 * broadcasts. A one-shot receiver is registered first, so no reply from the service can slip past
 * it. It unregisters itself on a DOWNLOADED or ALREADY_IN_CACHE for the item's URL, or on an ERROR
 * or CANCELLED status change for it. It then calls the callback for that single outcome.
 * Broadcasts for other items pass through untouched.
 */
package com.renlera.song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's local file through AudioCacheService and reports it once.
 */
final class ItemInfoLoader {

    interface ItemCallback {
        void onItemInfo(ItemInfo info);

        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.sampleduo.song.AudioCache.broadcast.";
    private static final String EXTRA = "com.sampleduo.song.extra.";

    private ItemInfoLoader() {
    }

    /**
     * item.path is both the URL handed to the service and the key matched in replies, so it must
     * not be null.
     */
    static void load(final Context context, final AudioItem item, final ItemCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                final String action = intent.getAction();
                // action is never null here, because the filter only matches intents with one of
                // its three actions.
                if (action.equals(BROADCAST + "STATUS_CHANGE")) {
                    // Status changes for other cache entries reach the same receiver and are
                    // dropped here.
                    if (!item.path.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                        return;
                    }
                    final String status = intent.getStringExtra(EXTRA + "STATUS");
                    // ERROR maps to -1 and CANCELLED to -3. QUEUED, DOWNLOADING and the other
                    // statuses map to 0 and keep the receiver waiting.
                    final int code = CacheItem.Status.ERROR.name().equals(status) ? -1
                            : CacheItem.Status.CANCELLED.name().equals(status) ? -3 : 0;
                    if (code != 0) {
                        broadcastManager.unregisterReceiver(this);
                        // The message is the app's own string, not one taken from the service's
                        // broadcast.
                        callback.onError(context.getString(R.string.unable_to_get_track_info), code);
                    }
                }
                else if (item.path.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    // TO_PATH is the cached local file; a missing extra gives an ItemInfo whose
                    // path is null.
                    callback.onItemInfo(new ItemInfo(intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        }, filter);
        // Started only after registerReceiver, so even an immediate ALREADY_IN_CACHE reply is
        // received.
        context.startService(new Intent("com.sampleduo.song.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", item.path));
    }
}
