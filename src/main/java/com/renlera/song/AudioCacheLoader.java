/*
 * Handles one request at a time on the IntentService worker thread. It reads the JSON cache file
 * named in the request from app-private storage and publishes the parsed map through
 * AudioCacheService.registerCache. It then broadcasts one of three results back with the original
 * intent.
 */
package com.renlera.song;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME and registers it with AudioCacheService, answering LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
        try {
            // registerCache only runs after the whole file parses, so a failed load leaves any map
            // already registered under that name untouched. A missing file raises
            // FileNotFoundException, which is caught before the broader IOException so it gets its
            // own reply.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (FileNotFoundException e) {
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException | JSONException e) {
            FileDownloader.reply(this, "com.sampleduo.song.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
