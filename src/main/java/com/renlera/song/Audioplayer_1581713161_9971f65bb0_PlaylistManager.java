package com.renlera.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread, one intent at a time. Status lives both in a field and
 * in shared preferences, so other components can read it through the static getters without a
 * running instance.
 */
public class Audioplayer_1581713161_9971f65bb0_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The object that is responsible for loading and saving the playlist.
     * Stored here as a member variable
     * so that it can be cancelled from 'onDestroy' and 'onStartCommand'.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The object that is responsible for expanding the playlist.
     * Stored here as a member variable
     * so that it can be cancelled from 'onDestroy' and 'onStartCommand'.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The playlist that was loaded or expanded last. Expanding and saving
     * work on this playlist.
     * <p/>
     * NOTE: How to avoid storing a static variable?
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread between steps, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * PlaylistManager is an IntentService, which handles asynchronous background
     * tasks, such as loading, expanding and saving playlists. After a background
     * task is finished, PlaylistManager sends a local broadcast message.
     */
    public Audioplayer_1581713161_9971f65bb0_PlaylistManager() {
        super("Audioplayer_1581713161_9971f65bb0_PlaylistManager");
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action strings are built from this prefix, e.g. ACTION_LOAD is PACKAGE_PREFIX +
     * "action.LOAD". The EXTRA keys do not use it, so changing it leaves them alone.
     */
    private static final String PACKAGE_PREFIX = "com.renlera.song.Audioplayer_1581713161_9971f65bb0.PlaylistManager.";
    private static final String PREFS = "com.renlera.song.Audioplayer_1581713161_9971f65bb0.PlaylistManager";

    /**
     * Receivers need this prefix to build filters that match the broadcast actions.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create local broadcaster.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels ongoing loading (unless saving) and expanding, if any.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone; only loading and expanding are cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the incoming Intent. The action is one of
     * the pre-defined actions like 'ACTION_LOAD'.
     */

    @Override
    protected void onHandleIntent(final Intent aIntent) {

        // A null intent changes no status and sends no broadcast.
        if (aIntent == null) {
            return;
        }

        final String action = aIntent.getAction();

        //
        // LOAD PLAYLIST
        //
        if (ACTION_LOAD.equals(action)) {
            // Written before the work starts, so isLoadingOrExpanding reports true while the file
            // is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeInMillis = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            // A null filename sends the error without a filename extra; an empty one includes it.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist lPlaylist = loadPlaylist(filename, maxAgeInMillis);

            // Do not proceed if this task was cancelled in the meantime.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // This overwrites whatever loadPlaylist stored, even FRESH, so the broadcast
                // reports CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // EXTRA_STATUS carries the status that loadPlaylist left, such as NOT_FOUND or STALE,
            // so receivers can tell why nothing was loaded.
            if (lPlaylist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_FILE_NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            // currentPlaylist changes only on success; a failed load keeps the previous playlist.
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_FILE_LOADED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the current playlist to just-loaded.
            currentPlaylist = lPlaylist;

            // Send the name of the loaded file.
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // Send the id of just-loaded playlist.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
            return;
        }

        //
        // EXPAND PLAYLIST
        //
        if (ACTION_EXPAND.equals(action)) {
            // IntentService handles intents in order, so a LOAD queued earlier has finished before
            // this reads currentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            // Always expand the currently loaded playlist.
            final Playlist lPlaylist = currentPlaylist;

            if (lPlaylist != null) {
                // Captured before expanding so that error broadcasts carry the source playlist's
                // id.
                final String lPlaylistId = lPlaylist.id;

                // Get the resource ids of the string arrays that describe the tracks.
                final int filesResourceId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "". A null filename passes this
                // test and ends in ERROR_SAVING inside savePlaylist.
                final boolean mustSave = !("".equals(filename)) && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist lExpandedPlaylist = null;
                // Do not expand if this task was cancelled in the meantime.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylist.id);
                    return;
                } else if (lPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(lPlaylist.id, lPlaylist.name);
                        if (expander != null) {
                            // Each extra must name an existing string-array resource;
                            // getStringArray throws Resources.NotFoundException otherwise, e.g.
                            // for the default 0.
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                            // The id and name went to the constructor; the remaining metadata is
                            // copied so the expanded playlist keeps it.
                            expander.description = lPlaylist.description;
                            expander.author = lPlaylist.author;
                            expander.category = lPlaylist.category;
                            expander.imageUrl = lPlaylist.imageUrl;
                            lExpandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Do not proceed if this task was cancelled in the meantime.
                if (expander != null && expander.isCancelled()) {
                    // Checked after expand so that a cancel arriving mid-expansion suppresses the
                    // EXPANDED broadcast and the save; currentPlaylist stays unexpanded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                    return;
                }

                if (lExpandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist here.
                    AudioService.onPlaylistExpanded(lExpandedPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_EXPANDED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the current playlist to just-expanded.
                    currentPlaylist = lExpandedPlaylist;

                    // Send the id of just-expanded playlist.
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, lExpandedPlaylist.id);
                    // Sent after currentPlaylist is replaced, so a receiver calling
                    // getCurrentPlaylist gets the expanded playlist.
                    broadcastManager.sendBroadcast(broadcast);

                    // Saving runs in this same request, so status goes EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (mustSave) {
                        savePlaylist(lExpandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lPlaylistId);
                }
                return;
            }

            // No current playlist: the error carries neither filename nor id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }


        //
        // SAVE PLAYLIST
        //
        if (ACTION_SAVE.equals(action)) {
            // Saves whatever is current; a null playlist or filename ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);

            final Playlist lPlaylist = currentPlaylist;
            final String filename = aIntent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(lPlaylist, filename);

            return;
        }

        //
        // CANCEL ONGOING LOADING OR EXPANDING
        //
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is done in onStartCommand.
        }
    }

    /**
     * Cancels the ongoing playlist loading or expanding tasks (if any) and
     * stops the service, then returns the result of super.onStartCommand.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs at once on the main thread, while onHandleIntent waits behind queued
        // requests. That is why cancelling happens here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, so onDestroy runs and intents still queued behind the running one
            // are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies only when the intent
     * lacks the extra; createLoadIntent always sends 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String ACTION_FILE_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_FILE_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR_BROADCAST = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.renlera.song.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.renlera.song.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The following EXTRA-keys store the resource Ids of the string-array resources
    // that contain the filename, title, description and track type of each playlist track,
    // and are needed for playlist expansion
    public static final String EXTRA_FILES_RES_ID = "com.renlera.song.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renlera.song.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Should the Android service save the generated playlist to the filesystem.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates an Intent object that starts loading the given playlist file
     * in the IntentService. A caller of this method does not need to know
     * the details of the intent object.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component, so only this service receives the request.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581713161_9971f65bb0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0: a playlist of any age is accepted
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This method is responsible for loading the playlist file.
     *
     * @param filename
     * @param maxAgeInMillis Defines the maximum acceptable age of the playlist; 0 or less accepts any age.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist lPlaylist = null;

        // LOAD THE PLAYLIST
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before load, so the time spent reading does not add to the playlist's age.
            final long t0 = System.currentTimeMillis();
            this.loader.load(this, filename);
            // Cancelled or failed loads return null; a failed one sets ERROR_LOADING, and the
            // caller handles cancellation.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return lPlaylist;
            }
            // Example: timestamp 1,000 ms before t0 gives age 1,000, accepted under 86,400,000. A
            // timestamp after t0 gives a negative age, rejected when a maximum is set.
            final long ageInMillis = t0 - this.loader.timestamp;
            if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                setStatus(PlaylistStatus.STALE);
                return lPlaylist;
            }
            lPlaylist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(lPlaylist);
        } catch (final FileNotFoundException fnfe) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file reports NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return lPlaylist;
    }

    private static final String KEY_STATUS = "STATUS";

    /**
     * valueOf throws IllegalArgumentException for an unknown name, so renaming PlaylistStatus
     * constants breaks previously stored values.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so the playlist outlives the service instance and is shared with other components.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel targets this saver; onDestroy skips it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the status both to the class member variable and to the shared preferences.
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // commit() writes synchronously, so a getStatus call after this returns the new value.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must run before every broadcastError call.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
