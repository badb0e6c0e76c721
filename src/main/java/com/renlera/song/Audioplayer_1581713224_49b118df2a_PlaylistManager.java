/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. LOAD reads a saved playlist file and rejects it if it is older than a
 * maximum age. EXPAND builds a new playlist from the current one plus tracks taken from
 * string-array resources, and SAVE writes the current playlist to a file. The latest status is
 * kept in a field and in private shared preferences, so the static query methods can read it
 * without the service instance. The current playlist is a static field, replaced on each
 * successful load or expand, and CANCEL bypasses the queue through onStartCommand.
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

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread; the volatile fields below are written from both threads.
 */
public class Audioplayer_1581713224_49b118df2a_PlaylistManager extends IntentService {

    /**
     * Prefix for both the request actions and the broadcast actions; getActionPrefix exposes it so
     * receivers can match the broadcast names built from it.
     */
    private static final String ACTION_PREFIX = "com.renlera.song.Audioplayer_1581713224_49b118df2a.PlaylistManager." ;

    private static final String EXTRA_PREFIX = "com.renlera.song.PlaylistManager.extra." ;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this app process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" ;
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR" ;

    /**
     * Maximum age of a saved playlist for LOAD; zero or a negative value accepts any age, and when
     * the extra is absent the load uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
    /**
     * Honoured only when the filename extra is not empty; the expanded playlist is then saved
     * under that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;
    /**
     * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;

    private static final String PREFERENCES_NAME = "com.renlera.song.Audioplayer_1581713224_49b118df2a.PlaylistManager" ;

    /**
     * Key under which setStatus persists the status name; readStatus parses the value stored under
     * the same key.
     */
    private static final String PLAYLIST_STATUS = "STATUS" ;

    /**
     * In-memory copy of the last status set by this instance; broadcasts report it, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN ;

    /**
     * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND; it is never
     * cleared within an instance.
     */
    private volatile boolean mCancelled ;

    /**
     * Reused for both loading and saving, so it always refers to the most recent of those
     * operations; onStartCommand and onDestroy cancel through it.
     */
    private volatile Playlist.PlaylistLoader mLoader ;

    private volatile Playlist.PlaylistExpander mExpander ;

    private LocalBroadcastManager mBroadcaster ;

    /**
     * Builds a LOAD request with a maximum age of zero, so any saved playlist in the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581713224_49b118df2a_PlaylistManager.class) ;
        intent.putExtra(EXTRA_FILENAME, filename) ;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    public Audioplayer_1581713224_49b118df2a_PlaylistManager() {
        // The name passed to the superclass labels its worker thread.
        super(Audioplayer_1581713224_49b118df2a_PlaylistManager.class.getSimpleName()) ;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled or too
     * old; the reason is left in the status for the caller to report. The time is read before
     * loading, so a slow load does not add to the computed age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null ;

        mLoader = new Playlist.PlaylistLoader() ;
        if (mLoader != null) {
            try {
                long now = System.currentTimeMillis() ;
                mLoader.load(this, filename) ;
                if (mLoader.hasFailed()) {
                    // A failed load sets ERROR_LOADING here and skips the freshness check below.
                    setStatus(PlaylistStatus.ERROR_LOADING) ;
                }
                if (! (mLoader.isCancelled() || mLoader.hasFailed())) {
                    // Example: a maxAge of 86,400,000 and a timestamp 90,000,000 ms before now
                    // gives stale; a timestamp later than now gives a negative age, which also
                    // counts as stale.
                    long age = now - mLoader.timestamp ;
                    // A non-positive maximum age accepts a saved playlist of any age
                    boolean stale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ;
                    if (! stale) {
                        result = mLoader.getPlaylist(this) ;
                        setStatus(PlaylistStatus.FRESH) ;
                        // AudioService is told about the new playlist before any broadcast is
                        // sent.
                        AudioService.onPlaylistLoaded(result) ;
                    } else {
                        setStatus(PlaylistStatus.STALE) ;
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND) ;
            } catch (IOException e) {
                e.printStackTrace() ;
                setStatus(PlaylistStatus.ERROR_LOADING) ;
            }
        }

        return result ;
    }

    /**
     * Static, so it is shared by every instance and readable from other classes in the package;
     * null until a load, an expand or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist ;
    }

    private static Playlist mCurrentPlaylist ;

    /**
     * These three checks read the persisted status, so they reflect the last status any instance
     * wrote, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context) ;
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context) ;
        return (status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context) ;
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; putStatus writes only PlaylistStatus.name()
     * values, so valueOf can parse what it stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN ;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE) ;
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                String value = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()) ;
                result = PlaylistStatus.valueOf(value) ;
            }
        }

        return result ;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist ;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX ;
    }

    @Override
    public void onCreate() {
        super.onCreate() ;

        // Created once per instance; every broadcast method uses it, so onCreate must have run
        // before any of them.
        mBroadcaster = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress is left to finish; the
        // expander is cancelled whatever the status.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null) {
                if (mLoader.isRunning() || mLoader.isPending()) {
                    mLoader.state = Playlist.PlaylistLoader.State.CANCELLED ;
                }
            }
        }

        if (mExpander != null) {
            if (mExpander.isRunning() || mExpander.isPending()) {
                mExpander.cancel() ;
            }
        }

        super.onDestroy() ;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction() ;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING) ;

                Playlist playlist = null ;

                String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                // Without the extra, the maximum age is 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L) ;
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge) ;
                    // Any of the three cancellation signals wins over the result, so a playlist
                    // loaded just before a CANCEL is dropped and reported as an error.
                    if (mCancelled ||
                        (mLoader != null && mLoader.isCancelled()) ||
                        (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError(filename, null) ;
                    } else {
                        if (playlist == null) {
                            Intent broadcast = new Intent() ;
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED) ;
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, mStatus.name()) ;
                            broadcast.putExtra(EXTRA_FILENAME, filename) ;
                            mBroadcaster.sendBroadcast(broadcast) ;
                        } else {
                            broadcastLoaded(filename, playlist) ;
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING) ;
                    broadcastError(filename, null) ;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING) ;

                Playlist playlist = null ;

                // Read once into a local so the expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentPlaylist = mCurrentPlaylist ;
                String playlistId = null ;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id ;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
                    String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                    // An empty filename turns saving off whatever the extra says.
                    boolean save = ("".equals(filename) == false) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false ;

                    // A CANCEL received before the work starts ends the request here, without
                    // building anything.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, currentPlaylist.id) ;
                        return ;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources() ;
                            if (resources != null) {
                                mExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name) ;
                                if (mExpander != null) {
                                    // The four arrays are passed to addTracks in this order:
                                    // files, titles, descriptions, track types.
                                    String[] files = resources.getStringArray(filesResID) ;
                                    String[] titles = resources.getStringArray(titlesResID) ;
                                    String[] descriptions = resources.getStringArray(descriptionsResID) ;
                                    String[] trackTypes = resources.getStringArray(trackTypesResID) ;
                                    // The new playlist keeps the current one's id, name,
                                    // description, image URL, category and author; only the tracks
                                    // are added.
                                    mExpander.description = currentPlaylist.description ;
                                    mExpander.imageUrl = currentPlaylist.imageUrl ;
                                    mExpander.category = currentPlaylist.category ;
                                    mExpander.author = currentPlaylist.author ;
                                    playlist = mExpander.addTracks(files, titles, descriptions, trackTypes).build() ;
                                }
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrived during addTracks discards
                    // the result.
                    if ((mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, playlistId) ;
                    } else {
                        if (playlist != null) {
                            // The order matters: broadcastExpanded replaces mCurrentPlaylist
                            // before the save, and the save starts only after receivers have been
                            // told.
                            setStatus(PlaylistStatus.EXPANDED) ;
                            AudioService.onPlaylistExpanded(playlist) ;
                            broadcastExpanded(playlist) ;
                            if (save) { savePlaylist(playlist, filename) ; }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                            broadcastError(null, playlistId) ;
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, playlistId) ;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the current static playlist; with no current playlist or no
                // filename it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING) ;

                String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                savePlaylist(getCurrentPlaylist(), filename) ;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with saving. Success returns early after SAVED and its
     * broadcast; every other path, including an IOException, falls through to ERROR_SAVING with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING) ;

            // Replaces mLoader, so a later CANCEL or onDestroy acts on this save rather than on an
            // earlier load.
            mLoader = new Playlist.PlaylistLoader(playlist) ;
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename) ;
                    setStatus(PlaylistStatus.SAVED) ;
                    broadcastSaved(filename) ;

                    return ;
                } catch (IOException e) {
                    e.printStackTrace() ;
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING) ;
        broadcastError(filename, null) ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true ;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.State.CANCELLED ;
                }
                if (mExpander != null) {
                    mExpander.cancel() ;
                }
                stopSelf() ;
            }
        }
        // The CANCEL intent is still handed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status ;
        putStatus(PLAYLIST_STATUS, status) ;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE) ;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit() ;
            if (editor != null) {
                editor.putString(key, status.name()) ;
                // commit writes synchronously, so readStatus in another component sees the new
                // status once setStatus returns.
                editor.commit() ;
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent() ;
            broadcast.setAction(ACTION_PLAYLIST_LOADED) ;
            broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
            // mCurrentPlaylist is set before sending, so receivers that call getCurrentPlaylist
            // get this playlist.
            mCurrentPlaylist = playlist ;
            broadcast.putExtra(EXTRA_FILENAME, filename) ;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
            mBroadcaster.sendBroadcast(broadcast) ;
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent() ;
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED) ;
            broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
            mCurrentPlaylist = playlist ;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
            mBroadcaster.sendBroadcast(broadcast) ;
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent() ;
        broadcast.setAction(ACTION_PLAYLIST_SAVED) ;
        broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
        broadcast.putExtra(EXTRA_FILENAME, filename) ;
        mBroadcaster.sendBroadcast(broadcast) ;
    }

    /**
     * Receivers learn the cause from EXTRA_STATUS; the filename and playlist id are added only
     * when non-null, so load errors carry the filename and expand errors the id.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent() ;
        broadcast.setAction(ACTION_ERROR) ;
        broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
        broadcast.putExtra(EXTRA_STATUS, mStatus.name()) ;
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename) ; }
        if (playlistID != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID) ; }
        mBroadcaster.sendBroadcast(broadcast) ;
    }

}
