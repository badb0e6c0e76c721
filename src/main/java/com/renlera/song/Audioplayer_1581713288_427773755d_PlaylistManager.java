/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * Each step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Each outcome is reported by a local broadcast carrying the filename, playlist id or status name.
 * The last loaded or expanded playlist is kept in a static field that expand and save read, so a
 * load must succeed before an expand, and a save acts on whatever that field holds. A cancel
 * intent is handled on the main thread in onStartCommand and reaches the running job through the
 * volatile loader, expander and cancelled fields.
 */
package com.renlera.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581713288_427773755d_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.action.SAVE";
    /**
     * Every broadcast goes through LocalBroadcastManager, so receivers must register with that
     * manager in the same process to hear it.
     */
    private static final String BROADCAST_ERROR = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.renlera.song.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.renlera.song.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renlera.song.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.renlera.song.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Names the SharedPreferences file that holds the status under PREFS_STATUS_KEY; getPrefix
     * returns it followed by a dot.
     */
    private static final String PREFS = "com.renlera.song.Audioplayer_1581713288_427773755d.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with callers of getLoadedPlaylist
     * and setLoadedPlaylist; it is set only when a load or expand broadcast is sent, or through
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Once set by a cancel it is never cleared, so every later load or expand handled by the same
     * service instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581713288_427773755d_PlaylistManager() {
        super("Audioplayer_1581713288_427773755d_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581713288_427773755d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFS + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method uses it; onCreate
        // runs before onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be inside load or expand, so
        // cancellation is signalled through the volatile fields rather than by queuing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued to onHandleIntent, which matches no branch for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is marked
        // cancelled. A running or pending expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the max age is 86,400,000 ms, that is 24 hours; newLoadIntent
                // passes 0 instead.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // An expander cancelled by an earlier expand job also counts here, because the
                // field keeps its last value across intents.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                            return;
                        }
                        // The status extra says why there is no playlist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, this.status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(bIntent);
                        return;
                    }
                }
                // Reached on any cancel. loadPlaylist leaves the status at LOADING in that case,
                // so it is replaced here before the error broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Missing extras default to resource id 0, which getStringArray cannot resolve, so
                // all four ids must be supplied.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still passes this check; if the save flag is set, savePlaylist
                // then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playlist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
                }
                // The expander is cancelled from the main thread, so it is checked again after
                // expandPlaylist returns.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        // AudioService receives the expanded playlist. loadedPlaylist switches to
                        // it only inside broadcastExpandedPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        // The expanded playlist is saved before returning, so a SAVED or
                        // ERROR_SAVING broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if nothing has been loaded it is null and
                // the save ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel the
     * status is left at LOADING, and the caller chooses what to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A fresh loader for each load, stored in the field so onStartCommand and onDestroy can
        // mark it cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long loadTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // On cancel the status stays LOADING and onHandleIntent picks the outcome; only a
            // failure sets ERROR_LOADING here.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = loadTime - this.loader.timestamp;
            // Example: loadTime 10,000 and timestamp 4,000 give an age of 6,000; with a max of
            // 5,000 the playlist is STALE, and with 0 or less it is accepted. A negative age,
            // meaning a timestamp after loadTime, counts as stale unless the max is 0 or less.
            if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResourceId, int titlesResourceId, int descriptionsResourceId, int trackTypeResourceId) {
        Resources resources;
        if (playlist == null || (resources = getResources()) == null) {
            return null;
        }
        // Stored in the field before the tracks are added, so a cancel arriving during addTracks
        // can reach it.
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (this.expander == null) {
            return null;
        }
        // The four arrays come from the resource ids in the expand intent and are handed together
        // to addTracks.
        String[] files = resources.getStringArray(filesResourceId);
        String[] titles = resources.getStringArray(titlesResourceId);
        String[] descriptions = resources.getStringArray(descriptionsResourceId);
        String[] trackType = resources.getStringArray(trackTypeResourceId);
        // The expanded playlist keeps the source playlist's id, name, description, image URL,
        // author and category; only its tracks come from resources.
        this.expander.description = playlist.description;
        this.expander.imageUrl = playlist.imageUrl;
        this.expander.author = playlist.author;
        this.expander.category = playlist.category;
        return this.expander.addTracks(files, titles, descriptions, trackType).build();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The status is set to SAVING first, and while it stays SAVING onDestroy does not cancel
        // this loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference is written, so broadcastError, which reads the field,
     * reports the same status that other components read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getLoadedPlaylist sees this playlist.
        loadedPlaylist = playlist;
        bIntent.putExtra(EXTRA_FILENAME, filename);
        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(bIntent);
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the error status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(bIntent);
    }

    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if (expandedPlaylist == null) {
            return;
        }
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the loaded playlist with the expanded one before sending, so a later save or
        // expand works on the expanded version.
        loadedPlaylist = expandedPlaylist;
        bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcaster.sendBroadcast(bIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(bIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
