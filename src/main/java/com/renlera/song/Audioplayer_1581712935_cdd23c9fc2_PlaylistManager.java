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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences, so other components can check it with readStatus
 * without holding a service instance.
 */
public class Audioplayer_1581712935_cdd23c9fc2_PlaylistManager extends IntentService {

    // playlist manager actions
    private static final String ACTION_LOAD = 
    		getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = 
    		getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // broadcasts sent by playlist manager after completing an action
    public static final String BROADCAST_PLAYLIST_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
    		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // preference key holding the status
	private static final String PREF_STATUS = "STATUS";

	// extras for intents sent to playlist manager and broadcasts
    private static final String EXTRA_FILENAME =
            "com.renlera.song.PlaylistManager.extra.FILENAME";
    /**
     * If a load intent leaves this extra out, maxAge falls back to DEFAULT_MAX_AGE, which is 24 *
     * 60 * 60 * 1000 = 86,400,000 ms. That product fits in an int without overflow.
     */
    private static final String EXTRA_MAX_AGE = 
    		"com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = 
    		"com.renlera.song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE = 
    		"com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = 
    		"com.renlera.song.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = 
            "com.renlera.song.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.renlera.song.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // default max age for playlist in milliseconds
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; 

    // broadcast manager for sending broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// currently loaded (or expanded, as the case may be) playlist
	private static Playlist currentPlaylist;

	// object for loading and saving playlists
	private volatile Playlist.PlaylistLoader playlistFile;

	// object for expanding songs
	private volatile Playlist.PlaylistExpander expander;

	// flag to indicate whether the playlist manager has been cancelled
	private volatile boolean cancelled;

	/**
     * constructor
     */
	public Audioplayer_1581712935_cdd23c9fc2_PlaylistManager() {
        super("Audioplayer_1581712935_cdd23c9fc2_PlaylistManager");
	}

    /**
     * create an intent that loads the given playlist file regardless of its age
     *
     * @param context context of the caller
     * @param filename filename of the playlist
     * @return the load intent
     */
    static Intent getLoadIntent( Context context, String filename ) {

        Intent intent = new Intent( ACTION_LOAD, null, context,
                Audioplayer_1581712935_cdd23c9fc2_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra( EXTRA_MAX_AGE, 0L );
        return intent;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get a reference to the broadcast manager instance
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel loading, (saving,) expanding
        if ( status != PlaylistStatus.SAVING &&
				playlistFile != null && ( playlistFile.isRunning() || playlistFile.isPending() ) )
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;

        if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
            expander.cancel();

        // destroy the service
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if ( null == intent ) {

        	return;

        }

        final String action = intent.getAction();

        // Every branch sets its status before it broadcasts, because broadcastError and the
        // not-loaded answer send status.name().
        if ( ACTION_LOAD.equals( action ) ) {

        	setStatus( PlaylistStatus.LOADING );

            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            final long maxAge = intent.getLongExtra(
            		EXTRA_MAX_AGE, DEFAULT_MAX_AGE );

            // broadcastError leaves out a null filename, so receivers can get an error with no
            // filename extra.
            if ( null == filename || "".equals( filename ) ) {
            	setStatus( PlaylistStatus.ERROR_LOADING );
            	broadcastError( filename, null );
            	return;
            }

            final Playlist playlist = loadPlaylist( filename, maxAge );

            // Cancellation is checked after loading. A cancel that arrives during the read is
            // reported as CANCELLED_LOADING, even if a playlist came back.
            if ( !cancelled &&
            		( playlistFile == null || !playlistFile.isCancelled() ) &&
            		( expander == null || !expander.isCancelled() ) ) {

            	// No playlist and no cancel means the status left by loadPlaylist carries the
            	// reason, for example STALE, NOT_FOUND or ERROR_LOADING.
            	if ( playlist == null ) {

					final Intent answer = new Intent();

					answer.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);
					answer.addCategory(Intent.CATEGORY_DEFAULT);
					answer.putExtra( EXTRA_STATUS, status.name() );
					answer.putExtra( EXTRA_FILENAME, filename );

					broadcastManager.sendBroadcast( answer );

					return;

				}

                // send broadcast that playlist was successfully loaded
				broadcastPlaylistLoaded(playlist, filename);

			} else {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );

            }

        } else if ( ACTION_CANCEL.equals( action ) ) {

        	// do nothing here; cancellation happens in onStartCommand

        } else if ( ACTION_EXPAND.equals( action ) ) {

        	setStatus( PlaylistStatus.EXPANDING );

            // Expanding works on the shared static playlist, so a load or setCurrentPlaylist must
            // run first.
            final Playlist raw = currentPlaylist;
            String id = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean save = false;

            if ( raw == null ) {

            	setStatus( PlaylistStatus.ERROR_EXPANDING );
            	broadcastError( null, null );

            	return;

            } else {

            	id = raw.id;
                // All four resource IDs must be supplied. The default of 0 is not a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for it.
                filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                descriptionsResId = intent.getIntExtra(
                		EXTRA_DESCRIPTIONS_RES_ID, 0 );
                trackTypesResId = intent.getIntExtra(
                		EXTRA_TRACK_TYPES_RES_ID, 0 );
                filename = intent.getStringExtra( EXTRA_FILENAME );

            	// Only an empty filename is rejected here. A null filename with EXTRA_SAVE still
            	// sets save, and savePlaylist then reports ERROR_SAVING.
            	if ( !"".equals( filename ) &&
                		intent.getBooleanExtra( EXTRA_SAVE, false ) )
                	save = true;

            }

            Playlist expanded = null;

            if ( cancelled ) {

            	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            	broadcastError( null, raw.id );
            	return;

            } else if ( raw != null ) {

            	final Resources res = getResources();
            	if ( res != null ) {

            		expander = new Playlist.PlaylistExpander( raw.id,
            				raw.name );

            		if ( expander != null ) {

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions =
                        		res.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                        		res.getStringArray(trackTypesResId);
                        expander.description = raw.description;
                        expander.category = raw.category;
                        expander.author = raw.author;
                        expander.imageUrl = raw.imageUrl;
            	
                        expanded = expander.addTracks( files, titles,
     	            		   descriptions, trackTypes ).build();

            		}

            	}

            }

            // expander.cancel() can be called from onStartCommand or onDestroy while expand runs,
            // so its state is checked again here.
            if ( expander != null && expander.isCancelled() ) {

            	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            	broadcastError( null, id );

            	return;

            } else if ( expanded != null ) {

            	// Status and broadcast come before the save, so receivers get EXPANDED first.
            	// savePlaylist then moves the status to SAVING and on to SAVED or ERROR_SAVING.
            	setStatus( PlaylistStatus.EXPANDED );
                AudioService.onPlaylistExpanded( expanded );

                // send expanded playlist 
                broadcastPlaylistExpanded( expanded );

                if ( save )
                	savePlaylist( expanded, filename );

            } else {

            	setStatus( PlaylistStatus.ERROR_EXPANDING );
            	broadcastError( null, id );

            }

        } else if ( ACTION_SAVE.equals( action ) ) {

        	setStatus( PlaylistStatus.SAVING );

            // Saves the shared static playlist, which is the expanded one if an expand has
            // finished.
            final Playlist raw = currentPlaylist;
            // get filename
            String filename = intent.getStringExtra( EXTRA_FILENAME );

            savePlaylist( raw, filename );

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. The flags it sets are read by
        // the worker thread in onHandleIntent while a job is running.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
            	// set flag that we've been cancelled
            	cancelled = true;
            	// tell the loader to cancel loading if it is in progress
            	if ( playlistFile != null )
            		playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            	// cancel expanding if in progress
            	if ( expander != null )
            		expander.cancel();

            	// send signal to stop service and call onDestroy
            	stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus( ContextWrapper cw ) {

    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	// The file name and MODE_PRIVATE must match saveStatusPref, or the stored status
    	// will not be found.
    	SharedPreferences settings = cw.getSharedPreferences(
                "com.renlera.song.Audioplayer_1581712935_cdd23c9fc2.PlaylistManager", Context.MODE_PRIVATE);

    	if ( settings == null )
    		return status;

    	// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    	// name. setStatus only ever stores name().
    	if ( settings.contains( PREF_STATUS ) )
    		status = PlaylistStatus.valueOf( settings.getString( 
    				PREF_STATUS,
					PlaylistStatus.UNKNOWN.name() ) );

    	return status;

    }

    /**
     * This must stay static and use no instance state, because the static action constants call it
     * during class initialization.
     */
    public static String getActionPrefix() {

        return "com.renlera.song.Audioplayer_1581712935_cdd23c9fc2.PlaylistManager.";

    }

    static void setCurrentPlaylist( Playlist playlist ) {

    	currentPlaylist = playlist;

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent answer = new Intent();

        answer.setAction( BROADCAST_PLAYLIST_SAVED );
        answer.addCategory( Intent.CATEGORY_DEFAULT );

        answer.putExtra( EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( answer );
    }

    /**
     * broadcast error
     *
     * @param filename filename of loaded playlist
     * @param id id of playlist
     */
    private void broadcastError(String filename, String id) {

        Intent answer = new Intent();

        answer.setAction( BROADCAST_ERROR );
        answer.addCategory( Intent.CATEGORY_DEFAULT );

        answer.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            answer.putExtra( EXTRA_FILENAME, filename );
        if ( id != null )
            answer.putExtra( EXTRA_PLAYLIST_ID, id );

        broadcastManager.sendBroadcast( answer );
    }

    /**
     * set playlist manager status and save it to shared preferences
     *
     * @param newStatus new PlaylistManager status
     */
    private void setStatus(final PlaylistStatus newStatus) {

    	// The field is set before the preference. commit() writes synchronously, so once this
    	// returns, readStatus sees the new value.
    	status = newStatus;
    	saveStatusPref( PREF_STATUS, newStatus );

    }

    /**
     * store a status under the given key in shared preferences
     *
     * @param key preference key
     * @param value status to store
     */
    private void saveStatusPref( String key, PlaylistStatus value ) {

        SharedPreferences settings = getSharedPreferences(
                "com.renlera.song.Audioplayer_1581712935_cdd23c9fc2.PlaylistManager", Context.MODE_PRIVATE);

        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString( key, value.name() );
                editor.commit();
            }
        }

    }

    /**
     * get the current playlist
     *
     * @return the currently loaded or expanded playlist
     */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	
	}

    /**
     * These checks read preferences, not the field, so callers that have no service instance can
     * use them.
     */
    static boolean isExpanding( ContextWrapper cw ) {

		final PlaylistStatus status = readStatus( cw );

		if ( status == PlaylistStatus.EXPANDING )
			return true;
		else
			return false;
    	
    }

    static boolean isLoadingOrExpanding( ContextWrapper cw ) {

		final PlaylistStatus status = readStatus( cw );

		if ( status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING )
			return true;
		else
			return false;
    	
    }

    static boolean isSavingOrExpanding( ContextWrapper cw ) {

		final PlaylistStatus status = readStatus( cw );

		if ( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING )
			return true;
		else
			return false;
    	
    }

    /**
     * read saved playlist file
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

    	Playlist playlist = null;

    	playlistFile = new Playlist.PlaylistLoader();

        if ( playlistFile == null )
        	return playlist;

        try {

        	// The time is taken before reading, so time spent in read() does not count toward the
        	// age.
        	final long now = System.currentTimeMillis();

			playlistFile.load( this, filename );

			// A cancelled or failed read that throws nothing returns null. A failed one sets
			// ERROR_LOADING; a cancelled one leaves the status as it was (LOADING in onHandleIntent).
			if ( playlistFile.hasFailed() )
				setStatus( PlaylistStatus.ERROR_LOADING );
			if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {

				final long age =
						now - playlistFile.timestamp;
				
				// check age
				if ( maxAge > 0 &&
                        ( age < 0 || age > maxAge ) ) {

					setStatus( PlaylistStatus.STALE );
					return playlist;

				} else {
	
					playlist = playlistFile.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService is told before the loaded broadcast is sent.
					AudioService.onPlaylistLoaded( playlist );

				}

			}

        } catch (FileNotFoundException e) {
        	
        	// file not found
        	setStatus( PlaylistStatus.NOT_FOUND );

        } catch (IOException e) {

			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );

        }

    	return playlist;

    }

    /**
     * save playlist
     *
     * @param playlist playlist to save
     * @param filename filename to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ( playlist == null ||
        		filename == null || "".equals( filename ) ) {

        	setStatus( PlaylistStatus.ERROR_SAVING );
        	broadcastError( filename, null );
        	return;

        }

    	setStatus( PlaylistStatus.SAVING );

    	// Replacing playlistFile here means later cancels and onDestroy act on this writer, not on
    	// the earlier reader.
    	playlistFile = new Playlist.PlaylistLoader( playlist );

        if ( playlistFile == null )
        	return;

        try {

			playlistFile.save( this, filename );

            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved(filename);

        } catch ( IOException e ) {

        	e.printStackTrace();
        	setStatus( PlaylistStatus.ERROR_SAVING );
        	broadcastError( filename, null );

        }

    }

    /**
     * broadcast playlist expanded intent
     *
     * @param playlist expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        Intent answer = new Intent();

        // set intent's action and category
        answer.setAction( BROADCAST_PLAYLIST_EXPANDED );
        answer.addCategory( Intent.CATEGORY_DEFAULT );

        // The playlist is stored before sending, so receivers calling getCurrentPlaylist get the
        // expanded playlist.
        currentPlaylist = playlist;

        answer.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

        broadcastManager.sendBroadcast( answer );

    }

    /**
     * broadcast playlist loaded
     *
     * @param playlist loaded playlist
     * @param filename filename of loaded playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        Intent answer = new Intent();

        // set intent's action and category
        answer.setAction( BROADCAST_PLAYLIST_LOADED );
        answer.addCategory( Intent.CATEGORY_DEFAULT );

        // Stored before sending, so receivers see this playlist through getCurrentPlaylist.
        currentPlaylist = playlist;

        answer.putExtra( EXTRA_FILENAME, filename );
        answer.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

        broadcastManager.sendBroadcast( answer );

    }

}
