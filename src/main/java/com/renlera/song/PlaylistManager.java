/*
 * An IntentService that, on its single worker thread, loads a playlist file, expands the loaded
 * playlist with tracks from string-array resources, or saves it, handling one intent at a time.
 * Each step writes its status both to a volatile field and to private SharedPreferences, so the
 * static is...() helpers can read it from other components. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name. EXPAND and SAVE act on the static
 * loadedPlaylist, so a successful LOAD or a setLoadedPlaylist call must come first. A CANCEL is
 * caught in onStartCommand, which sets a flag and cancels the current loader or expander while the
 * worker is still busy.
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

public class PlaylistManager
    extends IntentService
{
    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and
     * reaches onHandleIntent only as a no-op.
     */
    private static final String ACTION_LOAD = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.action.CANCEL";

    /**
     * Intent extra keys shared by the request intents and the result broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.renlera.song.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renlera.song.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renlera.song.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renlera.song.PlaylistManager.extra.STATUS";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file holding the persisted status, and the base of
     * getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.renlera.song.Audioplayer_1581712753_6e03eafbe7.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set only by onStartCommand on a CANCEL intent, and checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted preference value; setStatus writes both together.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance, which ends once its queue is empty;
     * EXPAND and SAVE read it from here.
     */
    private static Playlist loadedPlaylist;

    public PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1581712753_6e03eafbe7_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the age limit is above 0.
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; on a cancel
     * the status stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeOfPlaylist) {
        Playlist playlist = null;

        // Kept in a field so a CANCEL or onDestroy can mark this loader cancelled while load runs.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            PlaylistStatus status;
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A failure sets ERROR_LOADING and then falls through to return null at the end of
                // the try.
                if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or aborted load returns no playlist
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a timestamp 25 hours before
                    // now, the age is 90,000,000 ms, which is over the limit, so the status is
                    // STALE and null is returned. A negative age, from a timestamp after now, is
                    // treated as stale too.
                    final long ageOfPlaylist = (now - this.loadTask.timestamp);
                    if (maxAgeOfPlaylist > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeOfPlaylist)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist before onHandleIntent
                    // broadcasts the load.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException fe) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ie) {
                ie.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS)) {
                final String statusName = prefs.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * The result, the preferences name plus a dot, is a prefix of every ACTION_ and BROADCAST_
     * string above, so an action can be matched against it.
     */
    public static String getActionPrefix() { return PLAYLIST_MANAGER_PREFERENCES + "."; }

    static void setLoadedPlaylist(final Playlist playlist) { PlaylistManager.loadedPlaylist = playlist; }

    /**
     * A null playlist, a null filename or an empty filename skips the save and reports
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Reuses the loadTask field with a loader built around the playlist; onDestroy leaves
            // it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    saved = true;
                    // SAVED is stored before the broadcast goes out, so a receiver calling
                    // readStatus already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(filename);
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // Reached on bad arguments or an IOException, and each sends one error broadcast carrying
        // the filename, which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename,null);
        }
    }

    /**
     * Keeps the field and the preference in step so the static is...() checks, which only read
     * preferences, see the same status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PLAYLIST_MANAGER_PREFERENCES_STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the next step; its boolean result is not checked.
                ed.commit();
            }
        }
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so receivers tell the kind of failure from
        // EXTRA_STATUS; the filename and id are added only when non-null.
        errorIntent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) { errorIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename); }
        if (playlistId != null) { errorIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return PlaylistManager.loadedPlaylist;
    }

    /**
     * These checks read the persisted preference, not the instance field, so they report the last
     * stored status even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so the broadcast methods can rely on broadcastManager
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save under way is not
        // marked cancelled; its state is set directly to CANCELLED.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;
        Playlist expandedPlaylist = null;
        // Stays "" unless the intent carries a filename.
        String filename = "";
        long maxAge = 0;
        int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so even an invalid request
                // passes through it before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // defaults to 24 hours
                maxAge = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast; no load is tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,null);

                    return;
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a playlist that loaded fully is still
                    // dropped, and the status becomes CANCELLED_LOADING, if a cancel came in
                    // meanwhile.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename,null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before sending, so a receiver of PLAYLIST_LOADED can fetch it
                        // with getLoadedPlaylist; the broadcast itself carries only the filename
                        // and id.
                        PlaylistManager.setLoadedPlaylist(playlist);
                        playlistLoadedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    else {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from the last successful load or expansion;
                // without one, the else branch at the end reports ERROR_EXPANDING.
                final Playlist playlistToExpand = getLoadedPlaylist();
                if (playlistToExpand != null) {
                    // Each of these ids must name a string-array resource; a missing extra gives
                    // 0, and getStringArray then throws.
                    filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // stores ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL handled before this point stops the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander gets the id and name here and the remaining metadata
                            // copied below, so the expanded playlist keeps the same id.
                            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expandTask != null) {
                                final String[] filesText = resources.getStringArray(filesResId);
                                final String[] titlesText = resources.getStringArray(titlesResId);
                                final String[] descriptionsText = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesText = resources.getStringArray(trackTypesResId);
                                expandTask.author = playlistToExpand.author;
                                expandTask.description = playlistToExpand.description;
                                expandTask.category = playlistToExpand.category;
                                expandTask.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = expandTask.addTracks(filesText, titlesText, descriptionsText, trackTypesText).build();
                            }
                        }
                    }

                    // A CANCEL during the build discards any result and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,playlistToExpand.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                        // works on it.
                        PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        playlistExpandedIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);

                        if (saveAfterExpanding) {
                            // The save overwrites the status with SAVED or ERROR_SAVING and sends
                            // its own broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null,playlistToExpand.id);
                        return;
                    }
                }
            else {
                    // No loaded playlist exists, so the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded, savePlaylist stores ERROR_SAVING right after this
                // SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, before it joins the worker queue, so a
        // CANCEL takes effect while an earlier request is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
