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
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a background
 * thread, allowing the main (UI) thread to remain responsive.
 *
 * Actions supported (see {@link Intent#getAction}):<br>
 * - {@link Actions#ACTION_LOAD}: load a playlist from a file with given filename<br>
 * - {@link Actions#ACTION_EXPAND}: expand the current playlist from the given resources<br>
 * - {@link Actions#ACTION_SAVE}: save the current playlist<br>
 * - {@link Actions#ACTION_CANCEL}: cancel the currently running task<br>
 */
public class Audioplayer_1581712976_665ce21eeb_PlaylistManager extends IntentService {

    /**
     * Extra keys use their own prefix, which differs from Actions.PREFIX, so a key built from
     * Actions.PREFIX will not match these.
     */
    public static final class Extras {
        public static final String EXTRA_PREFIX = "com.renlera.song.PlaylistManager.extra.";

        public static final String STATUS = EXTRA_PREFIX + "STATUS";

        public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

        public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    }

    public static final class Actions {
        /**
         * Prefix shared by the actions and broadcasts of this service.
         */
        public static final String PREFIX =
                "com.renlera.song.Audioplayer_1581712976_665ce21eeb.PlaylistManager.";

        /**
         * Loads the playlist from the file specified by the {@link Extras#FILENAME} extra and
         * sends a PLAYLIST_LOADED local broadcast when done, a PLAYLIST_NOT_LOADED local
         * broadcast if no playlist was loaded, or an ERROR local broadcast if no filename was
         * given or the load was cancelled.
         */
        public static final String ACTION_LOAD = PREFIX + "action.LOAD";

        /**
         * Expands the current playlist from the string-array resources given by the
         * {@link Extras#FILES_RES_ID}, {@link Extras#TITLES_RES_ID},
         * {@link Extras#DESCRIPTIONS_RES_ID} and {@link Extras#TRACK_TYPES_RES_ID} extras. When
         * done, it notifies {@link AudioService} and sends a PLAYLIST_EXPANDED broadcast, or an
         * ERROR broadcast if expanding failed. If the {@link Extras#SAVE_AFTER_EXPANDING} extra is
         * set and {@link Extras#FILENAME} is not empty, the expanded playlist is then saved.
         */
        public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

        /**
         * Saves the current playlist to the file specified by the {@link Extras#FILENAME} extra.
         */
        public static final String ACTION_SAVE = PREFIX + "action.SAVE";

        /**
         * Cancels the current operation.
         */
        public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

        /**
         * Broadcasted to indicate that a playlist has loaded successfully. This broadcast will
         * contain extra values for {@link Extras#FILENAME} and {@link Extras#PLAYLIST_ID}
         * identifying the playlist that was loaded.
         */
        public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast"
                + ".PLAYLIST_LOADED";

        /**
         * Broadcasted to indicate that the current playlist was expanded. This broadcast will
         * contain the {@link Extras#PLAYLIST_ID} extra of the expanded playlist.
         */
        public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast"
                + ".PLAYLIST_EXPANDED";

        /**
         * Broadcasted to indicate that a playlist has saved successfully. This broadcast will
         * contain the {@link Extras#FILENAME} extra of the file the playlist was saved to.
         */
        public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast"
                + ".PLAYLIST_SAVED";

        /**
         * Broadcasted to indicate that the playlist specified by the {@link Extras#FILENAME} extra
         * could not be loaded.
         */
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast"
                + ".PLAYLIST_NOT_LOADED";

        /**
         * Broadcasted to indicate that an operation failed or was cancelled. The
         * {@link Extras#STATUS} extra tells which.
         */
        public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    }

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast methods read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** If this manager has received a request to abort all processing. */
    private volatile boolean cancelled;

    /** The currently loaded/saved playlist file. */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** The builder of the playlist being expanded. */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Assigned in onCreate. Every broadcast method sends through it, so none of them can run
     * before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** The most recently loaded or expanded playlist object. */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent for loading a playlist from the {@link Extras#FILENAME file} with the
     * given name, without a maximum age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The intent names this class directly, so it is delivered only to this service.
        Intent intent = new Intent(Actions.ACTION_LOAD, null,
                                   ctx, Audioplayer_1581712976_665ce21eeb_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        // Zero turns off the age check; without this extra, onHandleIntent falls back to
        // 86,400,000 ms (24 h).
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sole constructor.
     */
    public Audioplayer_1581712976_665ce21eeb_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1581712976_665ce21eeb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status is kept in the field and also persisted, so readStatus and the static isX checks
     * can see it without a running instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.renlera.song.Audioplayer_1581712976_665ce21eeb.PlaylistManager", MODE_PRIVATE);
        // If either lookup returns null, the field is still updated but nothing is persisted.
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putString(key, status.name());

        // commit() writes before returning, so the stored status is current before any broadcast
        // that follows it is sent.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.renlera.song.Audioplayer_1581712976_665ce21eeb.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                               PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // The expander is cancelled only while it is running or pending.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. onHandleIntent runs queued intents one at a
        // time, so it would only see CANCEL after the current job finished.
        if (intent != null && Actions.ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel all processing
            cancelled = true;
            // Nothing in this class clears the cancelled flag, so this instance reports every
            // later LOAD or EXPAND as cancelled.
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        // CANCEL is still passed on and queued; onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the load, expand and save actions on the worker thread and sends the matching local
     * broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (Actions.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Extras.FILENAME);

            // Loaded playlists older than this many milliseconds are stale; zero or less means
            // no limit
            long tooOld =
                intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);

            Playlist theList = null;

            // A null filename is reported without a FILENAME extra, because broadcastError skips
            // null values.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            theList = loadPlaylist(filename, tooOld);
            // This check covers the flag and the loader, and also an expander left over from an
            // earlier EXPAND.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result means stale, not found, I/O error or an unfinished load. The STATUS
            // extra of the NOT_LOADED broadcast tells which one.
            if (theList != null) {
                broadcastPlaylistLoaded(theList, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (Actions.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // currentPlaylist is static, so it is shared by every instance and is also changed
            // through setCurrentPlaylist.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // ID of the playlist before expanding, used in the error broadcasts
            String pId = original.id;

            // By default, we won't save the playlist
            boolean save = false;

            // List of resources needed to expand the playlist
            int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            // All four resource extras are needed. A missing one leaves id 0, and getStringArray
            // rejects that with Resources.NotFoundException.
            int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            int descsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            int typesId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);

            // The file to which this expanded playlist should be saved
            String filename = intent.getStringExtra(Extras.FILENAME);
            // A null filename passes this test. In that case savePlaylist reports ERROR_SAVING if
            // the save flag is set.
            if (!"".equals(filename)) {
                save = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            }

            Playlist theList = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;

            } else {
                Resources res = getResources();
                if (res != null) {
                    // This replaces any earlier expander, so a later cancel or onDestroy acts on
                    // this one.
                    playlistBuilder = new Playlist.PlaylistExpander(original.id, original.name);
                    if (playlistBuilder != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] ttls = res.getStringArray(titlesId);
                        String[] desc = res.getStringArray(descsId);
                        String[] types = res.getStringArray(typesId);

                        // Carry the current playlist's details over to the expanded one
                        playlistBuilder.category = original.category;
                        playlistBuilder.imageUrl = original.imageUrl;
                        playlistBuilder.description = original.description;
                        playlistBuilder.author = original.author;

                        theList = playlistBuilder.addTracks(files, ttls, desc, types).build();
                    }
                }
            }

            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pId);

            } else if (theList != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service gets the expanded playlist
                AudioService.onPlaylistExpanded(theList);

                broadcastPlaylistExpanded(theList);

                // The save runs after the EXPANDED broadcast, so SAVED or ERROR arrives second.
                if (save) {
                    savePlaylist(theList, filename);
                }

            } else {  // Playlist building failed
                // Send an error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, pId);
            }
        } else if (Actions.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // If no playlist is current, savePlaylist reports ERROR_SAVING.
            Playlist theList = currentPlaylist;
            String filename = intent.getStringExtra(Extras.FILENAME);

            // Save the current playlist
            savePlaylist(theList, filename);
        } else if (Actions.ACTION_CANCEL.equals(action)) {
            // Handled by onStartCommand
        }
    }

    /**
     * Returns null unless the load is neither cancelled nor failed and passes the age check.
     * Only a FRESH playlist is handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long tooOld) {
        Playlist theList = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {

            try {
                // The age is measured from the moment the load started
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Check if the playlist is too old
                    long age = now - playlistFile.timestamp;
                    // Example: with a 24 h limit and a timestamp 25 h before now, age is
                    // 90,000,000 ms, so the list is STALE. A timestamp after now also counts as
                    // stale.
                    if (tooOld > 0L && (age < 0L || age > tooOld)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        theList = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(theList);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return theList;
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename, and writes nothing in
     * that case.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, so a cancel or onDestroy during the write acts on this
        // writer.
        playlistFile = new Playlist.PlaylistLoader(toSave);
        if (playlistFile == null) return;

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist thePlaylist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Actions.BROADCAST_PLAYLIST_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is made current before the broadcast is sent, so receivers that call
        // getCurrentPlaylist get the new one.
        currentPlaylist = thePlaylist;

        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.PLAYLIST_ID, thePlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist thePlaylist) {
        Intent intent = new Intent();
        intent.setAction(Actions.BROADCAST_PLAYLIST_EXPANDED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded list replaces the one it was built from.
        currentPlaylist = thePlaylist;

        intent.putExtra(Extras.PLAYLIST_ID, thePlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Actions.BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Actions.BROADCAST_PLAYLIST_NOT_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set by the load, for example STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(Extras.STATUS, status.name());
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String pId) {
        Intent intent = new Intent();
        intent.setAction(Actions.BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read when the broadcast is sent, so it names the failure or cancel that
        // was just recorded.
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extras.FILENAME, filename);
        }
        if (pId != null) {
            intent.putExtra(Extras.PLAYLIST_ID, pId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return Actions.PREFIX;
    }

    /**
     * Returns the most recently loaded or expanded playlist, or {@code null} if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param newPlaylist the playlist that should be considered current
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audioplayer_1581712976_665ce21eeb_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads the persisted status, so the answer can come from an instance that has already
     * stopped.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
