package com.renlera.song;

/**
 * Forwards download results and selected messages to the given activity for one audio item.
 */
final class DownloadListenerImpl implements ItemInfoLoader.ItemCallback {
    final Audioplayer activity;

    final AudioItem item;

DownloadListenerImpl(Audioplayer audioplayer, AudioItem audioitem) {
    activity = audioplayer;
    item = audioitem;
}

@Override
public final void onItemInfo(ItemInfo apiresult) {
    Audioplayer.access$3300(activity, item, apiresult);
}

@Override
public final void onError(String s, int i) {
    // Only codes -3 and -1 are kept as lastDownloadMessage; other messages are dropped.
    if(i == -3 || i == -1)
        activity.lastDownloadMessage = s;
}
}
