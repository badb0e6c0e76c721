/*
 * Forwards loaded item info to Audioplayer.showItemInfo with its stored activity and item. On
 * error, it keeps the message in lastDownloadMessage only when the code is -3 or -1; other codes
 * are dropped.
 */
package com.renlera.song;

final class DownloadListenerImpl implements ItemInfoLoader.ItemCallback {
    final Audioplayer activity;

    final AudioItem item;

DownloadListenerImpl(Audioplayer audioplayer, AudioItem audioitem) {
    activity = audioplayer;
    item = audioitem;
}

@Override
public final void onItemInfo(ItemInfo info) {
    Audioplayer.showItemInfo(activity, item, info);
}

@Override
public final void onError(String message, int code) {
    if(code == -3 || code == -1)
        activity.lastDownloadMessage = message;
}
}
