/*
 * Runs playlist requests one at a time on the service's worker thread: a LOAD reads a playlist
 * file, an EXPAND builds a fuller playlist from string-array resources, and a SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static query methods can report progress from other components.
 * Results go out as local broadcasts, and the playlist that was loaded or expanded is kept in a
 * static field that later EXPAND and SAVE requests act on. A CANCEL request is handled in
 * onStartCommand on the caller's side, so it can stop work that is already running.
 */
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
 * A background worker that loads, expands and saves playlists.
 * <p/>
 * Progress is reported through local broadcasts, and the current status is also kept in the
 * shared preferences so that other components can query it.
 */
public class Audioplayer_1581713190_4d60c153bc_PlaylistManager
        extends IntentService
{
    /**
     * Latest status of this instance. broadcastError and the not-loaded broadcast send its name,
     * so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader in use so that onStartCommand and onDestroy, on another thread, can mark it
     * cancelled. LOAD and SAVE both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Assigned in onCreate. Every broadcast method depends on it, so none of them can run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Names the worker thread of this {@link android.app.IntentService}.
     */
    public Audioplayer_1581713190_4d60c153bc_PlaylistManager() { super("Audioplayer_1581713190_4d60c153bc_PlaylistManager"); }

    /**
     * A factory function that returns a properly constructed intent for loading a playlist.
     *
     * @param context  A context.
     * @param filename A filename
     * @return An intent to load the named playlist filename.
     */
    static Intent newLoadIntent ( Context context, String filename )
    {
        // An explicit intent. It names this class as its component, so only this service receives
        // it.
        Intent loadIntent = new Intent( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.action.LOAD", null, context, Audioplayer_1581713190_4d60c153bc_PlaylistManager.class );

        loadIntent.putExtra( "com.renlera.song.PlaylistManager.extra.FILENAME",
                filename );

        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms, which is 24 hours.
        loadIntent.putExtra( "com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L );

        return loadIntent;
    }

    /**
     * Loads a playlist from the named file.
     *
     * @param filename        The playlist file name.
     * @param maxAgeMillisecs The maximum age of the file; 0 or less accepts any age.
     * @return The loaded playlist, or null if it is stale, missing or could not be loaded.
     */
    private Playlist loadPlaylist ( String filename,
                                    long maxAgeMillisecs )
    {
        Playlist playlist = null;

        // Creates a new loader on each call and stores it in the field, so a cancel that arrives
        // during load() reaches this loader.
        loader = new Playlist.PlaylistLoader();

        if ( loader != null )
        {
            try
            {
                // The time is taken before load(), so the age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();

                loader.load ( this, filename );

                // A cancelled or failed open returns null. A failed one sets ERROR_LOADING; after
                // a cancel the status stays LOADING as the caller set it.
                if ( loader.hasFailed() )
                {
                    setStatus ( PlaylistStatus.ERROR_LOADING );
                }
                if ( ! ( loader.isCancelled() ) && ! ( loader.hasFailed() ) )
                {
                    long modifiedAt = loader.timestamp;
                    // Example: a max age of 86400000 with a file last modified 90000000 ms before
                    // now gives an age over the limit, so the status becomes STALE and null is
                    // returned.
                    long modifiedAge = now - modifiedAt;

                    // A negative age means the timestamp lies after now. That case also counts as
                    // stale, but only when a positive max age is given.
                    if ( ( maxAgeMillisecs > 0L ) && ( ( modifiedAge < 0L ) || ( modifiedAge > maxAgeMillisecs ) ) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Loads and parses the playlist file.

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded ( playlist );
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus ( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ioException )
            {
                ioException.printStackTrace();

                setStatus ( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Returns the current status of any playlist iteration in progress.
     *
     * @param context Context whose shared preferences hold the status.
     * @return PlaylistStatus The current status of any playlist
     */
    static PlaylistStatus getStatus ( ContextWrapper context )
    {
        // Returns UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager",
                Context.MODE_PRIVATE );

        if ( ( sharedPrefs != null ) && ( sharedPrefs.contains ( "STATUS" ) ) )
        {
            // The stored string always comes from saveStatus via name(), so valueOf maps it back
            // to the same constant.
            status = PlaylistStatus.valueOf ( sharedPrefs.getString ( "STATUS",
                    PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    /**
     * Returns the prefix shared by the actions of this service.
     *
     * @return the action prefix.
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast string in this class begins with this prefix. The extra keys
        // use a different prefix.
        return "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.";
    }

    /**
     * Lets other classes choose which playlist the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist ( Playlist newPlaylist )
    {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist ( Playlist playlist,
                                String filename )
    {
        // A null playlist, a null filename or an empty filename each end in ERROR_SAVING without
        // touching any file.
        if ( ( playlist == null ) || ( filename == null ) || ( "".equals ( filename ) ) )
        {
            setStatus ( PlaylistStatus.ERROR_SAVING );

            broadcastError ( filename, null );
        }
        else
        {
            setStatus ( PlaylistStatus.SAVING );

            // This loader is built from the playlist so it can write it out. It replaces the
            // field, and onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader ( playlist );

            if ( loader == null )
            {
                return;
            }

            try
            {
                // If save throws an IOException, the status becomes ERROR_SAVING and an error
                // broadcast carries the filename.
                loader.save ( this, filename );

                setStatus ( PlaylistStatus.SAVED );

                broadcastPlaylistSaved ( filename );
            }
            catch ( IOException ioException )
            {
                ioException.printStackTrace();

                setStatus ( PlaylistStatus.ERROR_SAVING );

                broadcastError ( filename, null );
            }
        }
    }

    /**
     * Keeps the field and the shared preferences in step, so getStatus in other components sees
     * each change.
     */
    private void setStatus ( PlaylistStatus status )
    {
        this.status = status;

        saveStatus ( "STATUS", this.status );
    }

    private void broadcastPlaylistSaved ( String filename )
    {
        Intent savedIntent = new Intent();

        savedIntent.setAction ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        savedIntent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );

        savedIntent.putExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME",
                filename );

        // Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
        broadcastManager.sendBroadcast ( savedIntent );
    }

    private void saveStatus ( String key, PlaylistStatus status )
    {
        SharedPreferences sharedPrefs = getSharedPreferences ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager",
                Context.MODE_PRIVATE );

        if ( sharedPrefs != null )
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            if ( sharedPrefsEditor != null )
            {
                sharedPrefsEditor.putString ( key, status.name() );
                // commit writes synchronously. That is acceptable here because setStatus runs on
                // the worker thread, apart from the calls made during onCreate.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so the caller must call setStatus with the error status
     * first. Each call shown here does so.
     */
    private void broadcastError ( String filename,
                                  String playlistId )
    {
        Intent intent = new Intent();

        intent.setAction ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.broadcast.ERROR" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );

        intent.putExtra ( "com.renlera.song.PlaylistManager.extra.STATUS",
                status.name() );

        // Optional extras are added only when the caller passes a non-null value, so receivers
        // must allow for them being absent.
        if ( filename != null )
        {
            intent.putExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME",
                    filename );
        }

        if ( playlistId != null )
        {
            intent.putExtra ( "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId );
        }

        broadcastManager.sendBroadcast ( intent );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Boolean status of whether current playlist is expanding.
     *
     * @param ctx A context.
     * @return Boolean value indicating whether playlist is expanding.
     */
    static boolean isExpanding ( ContextWrapper ctx )
    {
        // Reads the stored status, not the field, so it works from any component that has a
        // ContextWrapper.
        return ( getStatus ( ctx ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding ( ContextWrapper ctx )
    {
        PlaylistStatus status = getStatus ( ctx );

        // LOADING is stored before the filename is checked, so this is true for the whole of a
        // LOAD request until a final status replaces it.
        return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isSavingOrExpanding ( ContextWrapper ctx )
    {
        PlaylistStatus status = getStatus ( ctx );

        // SAVING and EXPANDING are stored for the whole of their respective requests, until a
        // final status replaces them.
        return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Sets up the local broadcast manager used to report progress.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        /** Initialize Broadcast Sender **/
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance ( this );
    }

    /**
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy()
    {
        // Marks the loader cancelled by setting its state directly. It is only touched while it is
        // running or pending.
        if ( status != PlaylistStatus.SAVING )
        {
            // It's okay to asynchronously cancel a loading playlist, but its never okay to corrupt its file

            if ( ( loader != null ) && ( ( loader.isRunning() ) || ( loader.isPending() ) ) )
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, including during a save that follows
        // an expansion.
        if ( ( builder != null ) && ( ( builder.isPending() ) || ( builder.isRunning() ) ) )
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands, or saves a playlist, depending on the intent action.
     *
     * @param intent The request.
     */
    @Override
    protected void onHandleIntent ( Intent intent )
    {
        // A null intent is ignored and leaves the stored status unchanged.
        if ( intent == null )
        {
            return;
        }

        final String action = intent.getAction();

        if ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.action.LOAD".equals ( action ) )
        {
            // Stored before the filename is checked, so an empty filename moves from LOADING to
            // ERROR_LOADING.
            setStatus ( PlaylistStatus.LOADING );

            String filename = intent.getStringExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME" );
            // This default only applies when the extra is missing. Intents from newLoadIntent
            // always carry 0.
            long maxAge = intent.getLongExtra ( "com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L );

            if ( ( filename == null ) || ( "".equals ( filename ) ) )
            {
                setStatus ( PlaylistStatus.ERROR_LOADING );

                broadcastError ( filename, null );

                return;
            }

            Playlist playlist = loadPlaylist ( filename,
                    maxAge );

            // Because && binds tighter than ||, this reads as: the cancelled flag, or a cancelled
            // loader, or a cancelled expander.
            if ( ( cancelled ) || ( loader != null && ( loader.isCancelled() ) || ( builder != null ) && ( builder.isCancelled() ) ) )
            {
                setStatus ( PlaylistStatus.CANCELLED_LOADING );

                broadcastError ( filename, null );
            }
            else if ( playlist == null )
            {
                // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                notLoadedIntent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );

                notLoadedIntent.putExtra ( "com.renlera.song.PlaylistManager.extra.STATUS",
                        status.name() );

                notLoadedIntent.putExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME",
                        filename );

                broadcastManager.sendBroadcast ( notLoadedIntent );
            }
            else
            {
                Intent loadedIntent = new Intent();

                loadedIntent.setAction ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                loadedIntent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );

                // Set before the broadcast, so a receiver that calls getCurrentPlaylist already
                // sees the new playlist.
                currentPlaylist = playlist;

                loadedIntent.putExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME",
                        filename );

                loadedIntent.putExtra ( "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id );

                broadcastManager.sendBroadcast ( loadedIntent );
            }
        }
        else if ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.action.EXPAND".equals ( action ) )
        {
            setStatus ( PlaylistStatus.EXPANDING );

            // Expansion always starts from the static currentPlaylist, so a LOAD or
            // setCurrentPlaylist must come first.
            Playlist playlist = currentPlaylist;

            if ( playlist == null )
            {
                setStatus ( PlaylistStatus.ERROR_EXPANDING );

                broadcastError ( null, null );

                return;
            }

            // The id is kept apart from the playlist so that each later error broadcast can name
            // which playlist failed.
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;

            // Each missing resource extra becomes id 0. getStringArray throws
            // Resources.NotFoundException for id 0, and nothing in this method catches it.
            int filesResId = intent.getIntExtra ( "com.renlera.song.PlaylistManager.extra.FILES_RES_ID",
                    0 );
            int titlesResId = intent.getIntExtra ( "com.renlera.song.PlaylistManager.extra.TITLES_RES_ID",
                    0 );
            int descriptionsResId = intent.getIntExtra ( "com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0 );
            int trackTypesResId = intent.getIntExtra ( "com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0 );
            boolean autoSave = false;
            String filename = intent.getStringExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME" );

            // A null filename also passes this test. If SAVE_AFTER_EXPANDING is set in that case,
            // savePlaylist ends in ERROR_SAVING.
            if ( ( !"".equals ( filename ) ) )
            {
                autoSave = intent.getBooleanExtra ( "com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false );
            }

            // Checked before the resources are read, so a cancel that has already arrived skips
            // the expansion entirely.
            if ( cancelled )
            {
                setStatus ( PlaylistStatus.CANCELLED_EXPANDING );

                broadcastError ( null, playlist.id );

                return;
            }
            else
            {
                Resources resources = getResources();

                if ( resources != null )
                {
                    // Stored in the field so that onStartCommand and onDestroy can cancel it while
                    // addTracks or build is running.
                    builder = new Playlist.PlaylistExpander ( playlist.id,
                            playlist.name );

                    if ( builder != null )
                    {
                        String[] files = resources.getStringArray ( filesResId );
                        String[] titles = resources.getStringArray ( titlesResId );
                        String[] descriptions = resources.getStringArray ( descriptionsResId );
                        String[] trackTypes = resources.getStringArray ( trackTypesResId );

                        // The expanded playlist takes its metadata from the source playlist. Only
                        // the tracks come from the resource arrays.
                        builder.description = playlist.description;
                        builder.category = playlist.category;
                        builder.author = playlist.author;
                        builder.imageUrl = playlist.imageUrl;

                        expandedPlaylist = builder.addTracks ( files, titles, descriptions, trackTypes ).build();

                    }
                }
            }

            // Checked after build, so a cancel that arrives during expansion is reported as
            // CANCELLED_EXPANDING rather than as a result.
            if ( ( builder != null ) && ( builder.isCancelled() ) )
            {
                setStatus ( PlaylistStatus.CANCELLED_EXPANDING );

                broadcastError ( null, playlistId );
            }
            else
            {
                if ( expandedPlaylist != null )
                {
                    setStatus ( PlaylistStatus.EXPANDED );

                    // AudioService receives the expanded playlist, and is called before
                    // currentPlaylist changes.
                    AudioService.onPlaylistExpanded ( expandedPlaylist );

                    Intent expandedIntent = new Intent();

                    expandedIntent.setAction ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                    expandedIntent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );

                    // The expanded playlist replaces the loaded one. A later SAVE or EXPAND acts
                    // on the expanded version.
                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra ( "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id );

                    broadcastManager.sendBroadcast ( expandedIntent );

                    // Saving happens on this same worker thread after the expanded broadcast, so
                    // receivers can see EXPANDED before SAVING.
                    if ( autoSave )
                    {
                        savePlaylist ( expandedPlaylist, filename );
                    }
                }
                else
                {
                    setStatus ( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError ( null, playlistId );
                }
            }
        }
        else if ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.action.SAVE".equals ( action ) )
        {

            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            setStatus ( PlaylistStatus.SAVING );

            String filename = intent.getStringExtra ( "com.renlera.song.PlaylistManager.extra.FILENAME" );

            savePlaylist ( currentPlaylist, filename );
        }
        else if ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.action.CANCEL".equals ( action ) )
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Handles a cancel request at once, before the queued requests run.
     *
     * @param intent   The intent that starts the service.
     * @param flags    All flags associated with the intent.
     * @param startId  Unique start ID of service request.
     * @return The result of the {@link android.app.IntentService} implementation.
     */
    @Override
    public int onStartCommand ( Intent intent,
                                int flags,
                                int startId )
    {
        // Runs on the main thread as each request arrives, while onHandleIntent runs queued
        // requests one by one. This lets a CANCEL reach work that is already in progress.
        if ( ( intent != null ) && ( "com.renlera.song.Audioplayer_1581713190_4d60c153bc.PlaylistManager.action.CANCEL".equals ( intent.getAction() ) ) )
        {
            cancelled = true;

            if ( loader != null )
            {
                // Setting the state lets the loader and onHandleIntent see the cancel through
                // isCancelled.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if ( builder != null )
            {
                builder.cancel();
            }

            // Asks the service to stop. onDestroy then cancels again whatever is still pending or
            // running.
            stopSelf();
        }

        // The CANCEL intent is still handed to IntentService and queued, and onHandleIntent
        // ignores it when its turn comes.
        return super.onStartCommand ( intent,
                flags,
                startId );
    }
}
