/*
 * Handles one save request at a time on the IntentService worker thread. It promotes itself to the
 * foreground, looks up the map registered under the request's file name and writes it to that file
 * in app-private storage. It then broadcasts the outcome. An unregistered name is turned into a
 * FileNotFoundException so it takes the same ERROR path as a failed write.
 */
package com.renlera.song;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file, answering SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground start owed to startForegroundService, on AudioCacheService's channel.
     */
    static void startInForeground(Service service) {
        // Uses a fixed notification id on the audio_cache channel with the platform download icon;
        // AudioCacheUpdater calls this too.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, since a service started with startForegroundService must call
        // startForeground promptly.
        startInForeground(this);
        String filename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        try {
            if (cache == null) {
                throw new FileNotFoundException(filename);
            }
            cache.save(getFileStreamPath(filename));
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException | JSONException e) {
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
