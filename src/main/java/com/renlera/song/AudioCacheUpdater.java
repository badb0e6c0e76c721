/*
 * Applies one finished download to a cache file. It uses the map registered under the file name,
 * or loads the file when none is registered. It then records the key's new path, downloaded flag
 * and DOWNLOADED status, and writes the whole map back to the file.
 */
package com.renlera.song;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (through its registered
 * map, if any), answering SAVED or ERROR with the request's extras (AUTOPLAY ones too).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        String filename = intent.getStringExtra("com.sampleduo.song.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sampleduo.song.extra.KEY");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                // A map loaded here is not registered, so it lives only for this request; a
                // missing file ends in the ERROR reply.
                cache = AudioCacheMap.load(getFileStreamPath(filename));
            }
            // The path is set first, so the previous file is deleted before the flag and status
            // mark the key downloaded. setStatus comes last, so its listener sees the new path and
            // flag.
            cache.setPath(key, intent.getStringExtra("com.sampleduo.song.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saved even when the map was already registered, so the file matches what is in
            // memory.
            cache.save(getFileStreamPath(filename));
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException e) {
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
