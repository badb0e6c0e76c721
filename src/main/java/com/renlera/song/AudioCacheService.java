/*
 * Runs a background service that holds an in-memory map of song cache entries for one current
 * cache file and coordinates separate loader, saver, downloader and updater services through
 * app-local broadcasts. Requests arrive either as start intents in onStartCommand or as direct
 * calls through the AudioCacheApi methods of the bound service. Downloads are handed to
 * FileDownloader, and its broadcasts update entry status, a set of pending keys and an
 * active-download count. The four receivers registered in onCreate turn each helper's results into
 * this service's own broadcasts, using savingFilename, loadingFilename, queuedFilename and
 * currentFilename so that only the newest save or load request is acted on. When the
 * active-download count reaches zero, the cache is saved if it changed since the last save and the
 * foreground notification is removed.
 */
package com.renlera.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate; every broadcast this service sends or listens for goes through this
     * app-local manager, so none of them leave the process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the saver was last asked to write, or empty when no save is
     * outstanding. Saver results are applied only when their filename matches, so a result for an
     * older save is ignored.
     */
    private String savingFilename;
    /**
     * Name of the file passed to the latest plain load from startLoader, or empty. LOADED,
     * CANCELLED, FILE_NOT_FOUND and ERROR for plain loads count only when they name this file;
     * merge-and-delete loads from loadIfNotMissing never set it.
     */
    private String loadingFilename;
    /**
     * Empty means no current file has been chosen yet; setCurrentFile then merges the existing
     * entries into the new file instead of saving them under an old name.
     */
    private String currentFilename = "";
    /**
     * A file waiting to be loaded once the outstanding save ends. The saver receiver starts it and
     * clears it, and startLoader and the LOADED handler clear it once it is the file being loaded.
     */
    private String queuedFilename = "";

    /**
     * Optional second listener that receives each status change after the STATUS_CHANGE broadcast
     * has gone out; skipped while null.
     */
    private StatusListener statusListener;
    /**
     * Attached as statusListener to whichever map is current (onCreate, switchCurrentFile,
     * mergeCache). It turns map status changes into STATUS_CHANGE broadcasts carrying the status
     * name and the entry key.
     */
    private StatusListener cacheStatusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // This timestamp is what marks the cache as dirty: hasUnsavedChanges compares it with
            // lastSaveTime, so without it no automatic save would ever be triggered by a status
            // change.
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.sampleduo.song.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.sampleduo.song.extra.STATUS", status.name())
                    .putExtra("com.sampleduo.song.extra.FILE", key));
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles results from the loader service. A result with MERGE_AND_DELETE true belongs to a
     * merge load started by loadIfNotMissing and folds that file into the current map; any other
     * result belongs to a plain load and is matched against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleduo.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                // A LOADED result with a missing or empty filename is ignored.
                if(targetFilename != null && targetFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.sampleduo.song.extra.MERGE_AND_DELETE", false)) {
                        // Merge this cache into the current cache, if loaded and different.
                        if(mergeCache(AudioCacheService.this, targetFilename)) {
                            // The merged entries have not been written yet, so stamping the change
                            // time makes the next saveIfChanged write them to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(targetFilename);
                        }
                    } else {
                        // If this is the latest load request, display a message indicating the load was completed.
                        if (targetFilename.equals(AudioCacheService.this.loadingFilename)) {
                            // Merge the currently-loaded cache into our new cache, then use the merged cache.
                            AudioCacheService.this.switchCurrentFile(targetFilename, true);
                            // The queued file has now been loaded, so it must not be loaded again
                            // when the outstanding save finishes.
                            if (targetFilename.equals(AudioCacheService.this.queuedFilename)) {
                                AudioCacheService.this.queuedFilename = "";
                            }
                            // Marks the switched cache as changed, because the merge may have
                            // added entries that the loaded file does not contain yet.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(targetFilename);
                            // Cleared after the broadcast so a repeated LOADED for the same name
                            // is ignored until startLoader asks for it again.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.sampleduo.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                // Only a cancellation for the newest plain load is reported; a stale one, or one
                // with no filename, is dropped.
                if (targetFilename != null && targetFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(targetFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("com.sampleduo.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                // For a merge load a missing file is not an error: the name is flagged in
                // preferences so loadIfNotMissing skips it from then on. markNotFound ignores a
                // null or empty name.
                if (intent.getBooleanExtra("com.sampleduo.song.extra.MERGE_AND_DELETE", false)) {
                    // Mark this name as not found, so that we don't waste time looking for it again.
                    markNotFound(AudioCacheService.this, targetFilename);
                } else if(targetFilename != null && targetFilename.equals(AudioCacheService.this.loadingFilename)) {
                    // A missing file for the newest plain load is reported as a generic error with
                    // an empty FILE extra.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.sampleduo.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast; only an error for the
                // newest plain load is reported.
                if (!intent.getBooleanExtra("com.sampleduo.song.extra.MERGE_AND_DELETE", false) && targetFilename != null && targetFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the saver service. All three outcomes act only when the filename
     * matches savingFilename, then clear savingFilename and start a load of queuedFilename if one
     * is waiting, so a queued load never starts while its save is still running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleduo.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancellation or
                    // error the cache stays dirty, so the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.sampleduo.song.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.sampleduo.song.extra.FILENAME", targetFilename));
                    // Cleared before the queued load starts, so a new save request for the same
                    // name is accepted again.
                    AudioCacheService.this.savingFilename = "";
                    // Load the queued filename, if present.
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename itself when it starts this name; the
                        // next line also covers the case where that name was already loading and
                        // startLoader did nothing.
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.sampleduo.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save is reported under its filename; the cache stays dirty
                    // because lastSaveTime is not updated.
                    AudioCacheService.this.broadcastCancelled(targetFilename);
                    AudioCacheService.this.savingFilename = "";
                    // Load the queued filename, if present.
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.sampleduo.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String targetFilename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save is reported as a generic error; the queued load still proceeds
                    // below.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    // Load the queued filename, if present.
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event carries the cache file name that was current when
     * queueDownload started it. The current map is updated only when that name is still the
     * current file or the key is already in the current map; a finished download is also passed to
     * the updater to record it in its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.sampleduo.song.extra.AUDIO_CACHE_FILENAME");
            // False once the current file has changed since the download was queued. Example:
            // queued while current was "a", then switched to "b"; events for a key not in b's map
            // are ignored except for the updater handoff on DOWNLOADED.
            boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
            if ("com.sampleduo.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
                // Requires a non-empty key and that the download concerns the current map before
                // its status is touched.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.isCached(key))) {
                    String filePath = intent.getStringExtra("com.sampleduo.song.extra.TO_PATH");
                    // Update the item to DOWNLOADING mode (to indicate the download has started), then pass the notification along.
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Add to the list of scheduled downloads.
                    AudioCacheService.this.addPendingDownload(key);
                    // The key is recorded as pending before the DOWNLOADING broadcast; because
                    // pendingDownloads is a set, a repeated DOWNLOADING for the same key adds it
                    // only once.
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.sampleduo.song.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.sampleduo.song.extra.FROM_URI", key)
                            .putExtra("com.sampleduo.song.extra.TO_PATH", filePath));
                }
            }
            // We received a message that a file has been downloaded, so update the cache and broadcast a message.
            if ("com.sampleduo.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only update the item if it already exists or if the download belongs to the current cache file.
                    if (isCurrent || AudioCacheService.this.cache.isCached(key)) {
                        String filePath = intent.getStringExtra("com.sampleduo.song.extra.TO_PATH");
                        // Update the item to DOWNLOADED mode (to indicate the download is complete), then pass the notification along.
                        AudioCacheService.this.cache.setFlag(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // True when this download was counted in activeDownloads: it belongs to
                        // the current file, or its key is still pending. When both hold, the count
                        // still drops by exactly one.
                        boolean decrementCount = false;

                        // If AUTOPLAY is passed in, send the PendingIntent.
                        if (intent.getBooleanExtra("com.sampleduo.song.extra.AUTOPLAY", false)) {
                            // The autoplay target is sent before the DOWNLOADED broadcast; a
                            // cancelled PendingIntent is ignored so it cannot stop the status
                            // update and count bookkeeping.
                            Parcelable pendingIntentData = intent.getParcelableExtra("com.sampleduo.song.extra.AUTOPLAY_INTENT");
                            if (pendingIntentData != null) {
                                PendingIntent pendingIntent = (PendingIntent) pendingIntentData;
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }
                        if (isCurrent) {
                            decrementCount = true;
                        }
                        if(AudioCacheService.this.isPendingDownload(key)) {
                            decrementCount = true;
                        }
                        // The key is removed before finishActiveDownload so that a later updater
                        // result for the same key does not decrement the count a second time.
                        removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                        if(decrementCount) {
                            // May bring the count to zero, which saves the cache if it changed and
                            // drops the foreground notification.
                            finishActiveDownload(AudioCacheService.this);
                        }
                    }
                    // Unless the file belongs to the current cache file, start the updater
                    // (passing through all the extras of this intent) to record it in its own cache file.
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra("com.sampleduo.song.extra.TO_PATH");
                        // All extras of the downloader intent are forwarded, including AUTOPLAY
                        // and AUTOPLAY_INTENT, and the updater's own result is handled by
                        // AudioCacheUpdaterReceiver. startUpdater does nothing when filename, key
                        // or path is empty.
                        startUpdater(AudioCacheService.this, filename, key, filePath, intent);
                    }
                }
            }
            else if("com.sampleduo.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.isCached(key))) {
                    // Both sizes default to 0 when the downloader omits them.
                    long progressBytes = intent.getLongExtra("com.sampleduo.song.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.sampleduo.song.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.sampleduo.song.extra.TO_PATH");
                    // Only the last path segment is shown; for example
                    // "/data/files/cache/song.mp3" becomes "song.mp3".
                    String shortFilename = (filePath != null) ? baseName(filePath) : "";
                    // Show progress notification.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(shortFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same notification id as startForeground, so progress updates
                    // replace the content of the foreground notification instead of adding a
                    // second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.sampleduo.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
                // Cancellation marks the entry CANCELLED but releases the active-download slot
                // only if this download was counted.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.isCached(key))) {
                    // Update the item to CANCELLED mode.
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // Decrement the number of active downloads.
                    if(isCurrent || AudioCacheService.this.isPendingDownload(key)) {
                        // Removing the key first keeps a later updater result for the same key
                        // from releasing the slot again.
                        removePendingDownload(AudioCacheService.this, key);
                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            }
            else if ("com.sampleduo.song.FileDownloader.broadcast.ERROR".equals(action)) {
                // Like cancellation, but a downloader message, when present, goes out with the
                // entry key; without one a generic error with an empty FILE extra is sent.
                String key = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.isCached(key))) {
                    // Update the item to ERROR mode.
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.ERROR);
                    // Show an error indicator.
                    String errorMessage = intent.getStringExtra("com.sampleduo.song.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.sampleduo.song.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.sampleduo.song.extra.ERROR_MESSAGE", errorMessage)
                                .putExtra("com.sampleduo.song.extra.FILE", key));
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Decrement the number of active downloads.
                    if(isCurrent || AudioCacheService.this.isPendingDownload(key)) {
                        // Releases the slot only for a counted download, as in the cancellation
                        // branch.
                        removePendingDownload(AudioCacheService.this, key);
                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater jobs started by startUpdater, keyed by the KEY extra. Each
     * outcome releases an active-download slot only if the key is still pending, and only a
     * successful save is reported as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // We received a message that a file has been saved to the cache location, so broadcast one.
            if ("com.sampleduo.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    // The path the updater recorded for the file, passed on in the DOWNLOADED
                    // broadcast.
                    String destPath = intent.getStringExtra("com.sampleduo.song.extra.PATH");
                    // If AUTOPLAY is passed in, send the PendingIntent.
                    if (intent.getBooleanExtra("com.sampleduo.song.extra.AUTOPLAY", false)) {
                        Parcelable pendingIntentData = intent.getParcelableExtra("com.sampleduo.song.extra.AUTOPLAY_INTENT");
                        if (pendingIntentData != null) {
                            PendingIntent pendingIntent = (PendingIntent) pendingIntentData;
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }
                    // Pending keys were counted when queued, so their slot is released here;
                    // otherwise the download was already settled and only the broadcast is sent.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.this.broadcastDownloaded(key, destPath);
                        finishActiveDownload(AudioCacheService.this);
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, destPath);
                    }
                }
            } else if ("com.sampleduo.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled updater job produces no broadcast, only the release of a
                    // still-pending slot.
                    if(AudioCacheService.this.isPendingDownload(key)) {
                        removePendingDownload(AudioCacheService.this, key);
                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            } else if ("com.sampleduo.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampleduo.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed updater job is handled like a cancellation: no broadcast, only the
                    // slot release.
                    if(AudioCacheService.this.isPendingDownload(key)) {
                        removePendingDownload(AudioCacheService.this, key);
                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap created in this class.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * The four receivers are created and registered once in onCreate and unregistered and set to
     * null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Declared before the cache field so that field's initializer receives it non-null, since Java
     * runs field initializers in textual order. It reports each deletion done by a map as DELETED,
     * or as an error whose message is the unable_to_delete_file string filled with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /// <summary>
    /// Map that tracks all the songs in the cache.
    /// </summary>
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Millisecond timestamps. Both start at 0, so a fresh service counts as saved until the first
     * change; a change and a save in the same millisecond also count as saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set in onCreate; also used to create the notification channel and to post progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily and reused, so text set by a progress update stays on the builder until the
     * next update replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /// <summary>
    /// Number of active downloads, and the set of song IDs we're currently downloading.
    /// </summary>
    private int activeDownloads;
    /**
     * Keys whose completion should release a slot of activeDownloads, which counts the foreground
     * starts made by startDownloadForeground. Created on first add and set back to null when it
     * becomes empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Each queued download raises the count by one before startForeground. finishActiveDownload
     * lowers it, and only when it reaches zero is the foreground notification removed.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts the updater for a download that finished under a cache file other than the current
     * one. All three strings must be non-empty, otherwise nothing is started.
     */
    static void startUpdater(AudioCacheService context, String filename, String key, String filePath, Intent extraSource) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
            Intent updaterIntent = new Intent("com.sampleduo.song.AudioCacheUpdater.action.SET_DOWNLOADED", null, context.getApplicationContext(), AudioCacheUpdater.class);
            if (extraSource != null) {
                // The source extras are copied first, so the three extras set below override any
                // same-named values from the downloader intent.
                updaterIntent.putExtras(extraSource.getExtras());
            }
            updaterIntent
                    .putExtra("com.sampleduo.song.extra.AUDIO_CACHE_FILENAME", filename)
                    .putExtra("com.sampleduo.song.extra.KEY", key)
                    .putExtra("com.sampleduo.song.extra.PATH", filePath);
            // ContextCompat uses startForegroundService on Android 8.0 and later and plain
            // startService before that.
            ContextCompat.startForegroundService(context, updaterIntent);
        }
    }

    /**
     * Static, so entries outlive any single service instance for as long as the process runs;
     * created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * An empty name is ignored. A null cache removes the entry instead of storing it, which
     * ConcurrentHashMap would refuse with a NullPointerException.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Sets a boolean "notfound_" plus the file name in the private preferences file; apply writes
     * to disk in the background. Nothing in this class clears the flag, so loadIfNotMissing skips
     * that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("notfound_" + filename, true);
                preferencesEditor.apply();
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, so findCache(filename) returns
     * this map while the save runs. A second request for the name already being saved is dropped
     * until a saver result clears savingFilename; a different name replaces it, so results of the
     * earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                intent.putExtra("com.sampleduo.song.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /// <summary>
    /// Starts loading the specified cache file, unless it is empty or already being loaded.
    /// </summary>
    final void startLoader(String filename) {
        // loadingFilename is set before the service starts, so a later request for another name
        // takes over and only that load's LOADED result is applied.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampleduo.song.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Loading the queued file now means it must not be started again when the current
                // save ends.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes filename the current cache file. With no registered map, the current map (with merge)
     * or a fresh empty map is used at once and a load is started; when that load reports LOADED,
     * this runs again with merge so entries added in the meantime are kept. Without merge, entries
     * of the previous map are not carried over.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        // With a registered map for the name, that map becomes current at once; otherwise a map is
        // chosen now and a load is started.
        AudioCacheMap newCache = AudioCacheService.findCache(filename);
        if (newCache == null) {
            // Without merge, or with no current map, a fresh empty map is used; the previous map
            // stays in the registry only if the caller registered it, as setCurrentFile does.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            }
            cache.statusListener = cacheStatusCallback;
            // Registered under the new name before the load starts. If the registry still holds
            // this same map when LOADED arrives, the merge step sees newCache == cache and skips
            // merging; a different map registered under the name by then receives these entries.
            AudioCacheService.registerCache(filename, cache);
            startLoader(filename);
        } else {
            // A map found in the registry may have been built elsewhere, so both listeners are
            // attached here before it becomes current.
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = cacheStatusCallback;
            if(merge && cache != null) {
                // The identity check keeps a map from being merged into itself when the registered
                // map is already the current one.
                if(newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Merge-and-delete step for a file loaded by loadIfNotMissing: the map registered under
     * filename absorbs the current entries and replaces the current map. Returns false for an
     * empty name, the current file's own name, or when nothing is registered.
     */
    static boolean mergeCache(AudioCacheService context, String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(context.currentFilename)) {
            return false;
        }
        AudioCacheMap newCache = AudioCacheService.findCache(filename);
        if (newCache == null) {
            return false;
        }

        newCache.deleteListener = context.deleteCallback;
        newCache.statusListener = context.cacheStatusCallback;
        // The direction matters: the current map's entries go into the loaded map, and the loaded
        // map object then replaces the current one.
        if (newCache != context.cache) {
            if (context.cache != null) {
                newCache.mergeFrom(context.cache);
            }
        }
        context.cache = newCache;
        // Re-registers under the current name so findCache(currentFilename) and later saves use
        // the merged map.
        AudioCacheService.registerCache(context.currentFilename, context.cache);

        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs in the background and its result is not checked.
        File oldFile = context.getFileStreamPath(filename);
        String oldPath = oldFile.getAbsolutePath();
        if(oldFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean success) {
                }
            }).execute(oldPath);
        }
        // The name is flagged as not found after a successful merge too, so loadIfNotMissing will
        // not load the deleted file again.
        markNotFound(context, filename);

        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            // The loaded map now lives under the current name only.
            cacheRegistry.remove(filename);
        }
        return true;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Called when the active-download count reaches zero and from onDestroy; it saves under
     * currentFilename only when a status change came after the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Example: a change at 5000 ms and the last save at 4000 ms gives true; after a SAVED result
     * stamped at 6000 ms it is false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Tells clients that a file finished loading, either as the new current file or merged into
     * it.
     */
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sampleduo.song.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sampleduo.song.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sampleduo.song.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sampleduo.song.extra.FILENAME", filename));
    }

    /**
     * The empty FILE extra tells listeners this error is not about a particular entry, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sampleduo.song.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sampleduo.song.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String key, String message) {
        // Error tied to one entry key, with text for display.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sampleduo.song.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sampleduo.song.extra.ERROR_MESSAGE", message)
                .putExtra("com.sampleduo.song.extra.FILE", key));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses the channel created in onCreate. The notification is ongoing and alerts only once,
        // so frequent progress updates do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        // Adding a key that is already present has no effect, so repeated events do not inflate
        // the set.
        pendingDownloads.add(id);
    }

    /**
     * Setting the empty set back to null is why isPendingDownload and addPendingDownload both
     * treat a null set as empty.
     */
    static void removePendingDownload(AudioCacheService context, String id) {
        if (context.pendingDownloads != null) {
            context.pendingDownloads.remove(id);
            if (context.pendingDownloads.isEmpty()) {
                context.pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at zero keeps surplus completions from driving the count negative. Example: two
     * downloads queued gives 2; the first completion leaves 1 and does nothing else; the second
     * reaches 0, saves if changed and removes the foreground notification.
     */
    static void finishActiveDownload(AudioCacheService context) {
        context.activeDownloads--;
        if (context.activeDownloads <= 0) {
            context.activeDownloads = 0;
            context.saveIfChanged();
            context.stopForeground(true);
        }
    }

    /**
     * A null path gives an empty string.
     */
    static String baseName(String filepath) {
        if(filepath == null) {
            return "";
        }
        // Display only the filename.
        int pos = filepath.lastIndexOf('/');
        if(pos < 0) {
            pos = filepath.lastIndexOf('\\');
        }
        if(pos >= 0) {
            return filepath.substring(pos + 1);
        }
        return filepath;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder built around this instance and call the AudioCacheApi
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the broadcast manager is used by the receivers registered below and by
        // every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8.0 and later; earlier versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY map, so updates never go into that shared static
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        cache.statusListener = cacheStatusCallback;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleduo.song.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampleduo.song.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampleduo.song.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampleduo.song.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleduo.song.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listen for notifications from the file downloader, so we can update the cache and resend messages as needed.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Listen for notification that the file was saved, and report the completion status.
            IntentFilter intentFilter = new IntentFilter("com.sampleduo.song.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampleduo.song.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleduo.song.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Any save outstanding before the receiver existed will not be acted on, so the
                // tracked name starts empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleduo.song.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampleduo.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampleduo.song.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleduo.song.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listen for notifications from the cache loader.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for the load that is tracked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleduo.song.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampleduo.song.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleduo.song.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listen for notifications from the cache updater.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no helper result arrives while the cache is being
     * detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it's been changed since the last time it was saved.
        saveIfChanged();

        // Break all ties to the object.
        if (cache != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by name; an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("com.sampleduo.song.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.sampleduo.song.AudioCache.action.SAVE_CACHE")) {
            // Start the saver for the requested (or current) cache file.
            String filename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
            // Falls back to the current file when no name is given; with neither, startSaver
            // ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // successful save.
            if (!intent.getBooleanExtra("com.sampleduo.song.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.sampleduo.song.AudioCache.action.LOAD_CACHE")) {
            // Start the loader for the requested (or current) cache file.
            String filename = intent.getStringExtra("com.sampleduo.song.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.sampleduo.song.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.sampleduo.song.AudioCache.action.DOWNLOAD")) {
            // Send a message to the FileDownloader service to start downloading the specified URI, if we aren't already watching it.
            String from = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
            // The result of queueDownload is not used, so an offline start request fails without a
            // broadcast.
            queueDownload(from,
                    intent.getBooleanExtra("com.sampleduo.song.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.sampleduo.song.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.sampleduo.song.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.sampleduo.song.AudioCache.action.DELETE")) {
            // Delete the downloaded file for the specified URI.
            deleteCache(intent.getStringExtra("com.sampleduo.song.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from recreating the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // region AudioCacheApi

    @Override
    public final void loadIfNotMissing(String filename) {
        // Starts a merge-and-delete load unless the name is flagged as not found or is already the
        // current file. loadingFilename is left alone, so a plain load being tracked is
        // unaffected; the result goes to the merge branch of AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if(!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampleduo.song.extra.FILENAME", filename);
                intent.putExtra("com.sampleduo.song.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // An empty name is ignored. Asking for the file that is already current returns early.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current file yet, keep the current entries by merging them into the new file.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // Entries added before any file was chosen are kept by merging them into the
                    // new file's map.
                    switchCurrentFile(filename, true);
                    return;
                }
                // Save the current cache.
                AudioCacheService.registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Switches without merge: the new file starts from its registered map or from a fresh
            // map that is then loaded.
            switchCurrentFile(filename, false);
        }
    }

    @Override
    public final void setItemSize(String key, int sizeBytes) {
        if (cache != null) {
            cache.setSize(key, sizeBytes);
        }

    }

    @Override
    public final void setItemSizeAndStatus(String key, int sizeBytes, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, sizeBytes, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean isUserDownloaded) {
        if (cache != null) {
            cache.setFlag(key, isUserDownloaded);
        }
    }

    // Utility methods

    final boolean isPendingDownload(String key) {
        // Treats a null key or a null set as not pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public final boolean download(String from) {
        // Queues without overwrite or autoplay.
        return queueDownload(from, false, false, null);
    }

    @Override
    public final boolean queueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key already pending returns true at once, even when overwrite is requested, so one
        // download is never started twice.
        if (isPendingDownload(from)) {
            return true;
        }

        if (cache != null && from != null && from.length() > 0) {
            // If the item already exists in the cache (ie, is already downloaded), stop early and notify that it's already downloaded.
            if (!overwrite && cache.isDownloaded(from)) {
                String toPath = cache.getFilePath(from);
                File destFile = new File(toPath);
                if (destFile.exists()) {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.sampleduo.song.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.sampleduo.song.extra.FROM_URI", from)
                            .putExtra("com.sampleduo.song.extra.TO_PATH", toPath));
                    // No foreground start or pending key is added here, so the active-download
                    // count is unchanged.
                    return true;
                }
            }
            // Offline, nothing is changed and false is returned.
            if(ConnectivityChecker.isConnected()) {
                cache.setStatus(from, CacheItem.Status.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // Send a message to the FileDownloader service to start downloading the specified URI, if we aren't already watching it.
                String tempPath = cache.createTempPath(from);
                // The temporary path is stored on the entry first, so the TO_PATH sent below is
                // whatever getFilePath returns for the entry after setPath.
                cache.setPath(from, tempPath);

                Intent intentDownloaderService = new Intent(this, FileDownloader.class);
                intentDownloaderService
                        .putExtra("com.sampleduo.song.extra.FROM_URI", from)
                        .putExtra("com.sampleduo.song.extra.TO_PATH", cache.getFilePath(from))
                        .putExtra("com.sampleduo.song.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.sampleduo.song.extra.AUTOPLAY", autoplay);
                // Records the current file name so the downloader receiver can later tell whether
                // the download still belongs to the current file.
                intentDownloaderService.putExtra("com.sampleduo.song.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Add a timestamp.
                intentDownloaderService.putExtra("com.sampleduo.song.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intentDownloaderService.putExtra("com.sampleduo.song.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intentDownloaderService.putExtra("com.sampleduo.song.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // A response of type text/html is rejected, so an HTML page served instead of
                // audio is not stored as a song.
                intentDownloaderService.putStringArrayListExtra("com.sampleduo.song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                final Notification notification = getNotificationBuilder()
                        // Updated to show the filename as progress arrives.
                        .setContentText("")
                        .build();
                // The count goes up before the downloader starts, and the key is added after, so
                // every successful queue adds one slot and one pending key.
                startDownloadForeground(notification);
                startService(intentDownloaderService);

                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String from) {
        // Cancellation applies only to entries that are QUEUED or DOWNLOADING; others are left
        // alone.
        if (cache == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.Status status = cache.getStatus(from);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }
        // Only asks the downloader to stop; the status change and slot release happen when its
        // CANCELLED broadcast arrives.
        Intent fileDownloaderService = new Intent("com.sampleduo.song.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        fileDownloaderService.putExtra("com.sampleduo.song.extra.FROM_URI", from).putExtra("com.sampleduo.song.extra.TIMESTAMP", System.currentTimeMillis());
        fileDownloaderService.putExtra("com.sampleduo.song.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(fileDownloaderService);
    }

    @Override
    public final boolean deleteCache(String key) {
        // Returns false with no map, an empty key, or no connection, and also when the entry is
        // not marked downloaded.
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // Only delete if the cache item has already been downloaded.
        if (cache.isDownloaded(key)) {
            String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File tempFile = new File(path);
                if (tempFile.exists()) {
                    // When the file exists it is deleted in the background; on success the flag is
                    // cleared, the status set to READY and DELETED broadcast, otherwise an error
                    // with the path is sent.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            if (success) {
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the entry is reset right away without a DELETED
                    // broadcast.
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            // True once a downloaded entry was found, even if its path was empty and nothing was
            // deleted.
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String from) {
        if (cache != null) {
            return (cache.getItem(from));
        }
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String from) {
        if (cache != null) {
            return (cache.isCached(from));
        }
        // With no map, nothing counts as cached.
        return false;
    }

    @Override
    public final boolean isDownloaded(String from) {
        if (cache != null) {
            return (cache.isDownloaded(from));
        }
        return false;
    }

    @Override
    public final String getFilePath(String from) {
        if (cache != null) {
            return (cache.getFilePath(from));
        }
        // With no map, an empty path is returned.
        return "";
    }

    @Override
    public final String getFileName(String from) {
        if (cache != null) {
            return (cache.getFileName(from));
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return (cache.getDirectory());
        }
        // With no map, an empty directory string is returned.
        return "";
    }

    final void broadcastDeleted(String key, String path) {
        // Sent from the delete callbacks with the entry key and the deleted path.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sampleduo.song.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sampleduo.song.extra.FROM_URI", key)
                .putExtra("com.sampleduo.song.extra.TO_PATH", path));
    }

    // endregion

    final void broadcastDownloaded(String key, String path) {
        // Sent both when a download for the current map completes and when the updater records a
        // file; listeners get the key and the final path.
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sampleduo.song.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sampleduo.song.extra.FROM_URI", key)
                .putExtra("com.sampleduo.song.extra.TO_PATH", path));
    }

}
