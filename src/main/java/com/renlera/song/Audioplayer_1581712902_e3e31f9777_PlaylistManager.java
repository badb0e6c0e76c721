/*
 * Runs playlist loading, expanding and saving as queued requests on the worker thread of an
 * IntentService, one request at a time. Each step records a PlaylistStatus in a field and in
 * shared preferences, so other components can poll progress through the static readers such as
 * readStatus and isLoading. Results go out as local broadcasts. A loaded or expanded playlist
 * becomes the static current playlist, which expand and save requests then use as their source, so
 * one of those must run first. A cancel intent takes effect in onStartCommand, where it sets flags
 * and cancels the loader and expander that the worker checks.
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
 * A service that loads, expands and saves playlists. Each request arrives as an intent
 * and is handled on a background thread.
 */
public class Audioplayer_1581712902_e3e31f9777_PlaylistManager extends IntentService {
	/**
	 * Shared preferences file that holds the status; saveStatusPref writes it and readStatus reads
	 * it, so both must use this name.
	 */
	public static final String PREFERENCES_FILE = "com.renlera.song.Audioplayer_1581712902_e3e31f9777.PlaylistManager";
	private static final String ACTION_PREFIX = "com.renlera.song.Audioplayer_1581712902_e3e31f9777.PlaylistManager.";

	/**
	 * Written on the worker thread and read in onDestroy, which runs on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; load and expand requests check it and then report a cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, created either for a load or for a save; cancel handling and onDestroy
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance; it is set on a successful load or expansion and
	 * read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, so every broadcast method depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.renlera.song.PlaylistManager.extra.";

	// Parameters
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum file age in milliseconds; 0 or less accepts any age, and a missing extra means one
	 * day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Preferences
	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1581712902_e3e31f9777_PlaylistManager() {
		super("Audioplayer_1581712902_e3e31f9777_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent whose max age is 0, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581712902_e3e31f9777_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent carries no action, so it is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default 24 * 60 * 60 * 1000 gives 86,400,000 ms and applies only when the
				// extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty name fails before a loader is created; the error broadcast
				// carries no file name when it is null.
				if (fileName == null || fileName.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
				// Checked after loading, so a playlist that did load, and whose FRESH status was
				// already saved, is still reported as cancelled. An expander left over from an
				// earlier cancelled expansion also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else {
					if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					}
					else {
						// A null result carries the status that loadPlaylist set, such as
						// NOT_FOUND, STALE or ERROR_LOADING, in the broadcast.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to the static field does not affect
				// this expansion.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String sourcePlaylistId = source.id;
				// The four arrays are passed side by side to addTracks, with entry i of each
				// describing one track.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a file name other than ""; a null name passes
				// here but savePlaylist rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(outputFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				// Checked before any resource work, so a cancel that arrived earlier skips the
				// expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null) {
					Resources rsrc = getResources();
					if (rsrc != null) {
						// Stored in the field so that a cancel intent or onDestroy can stop it
						// while addTracks and build run.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] filesArray = rsrc.getStringArray(filesResId);
							String[] titlesArray = rsrc.getStringArray(titlesResId);
							String[] descriptionsArray = rsrc.getStringArray(descriptionsResId);
                            String[] trackTypesArray = rsrc.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source's description, category, author
							// and image URL.
							expander.description = source.description;
							expander.category = source.category;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// A cancel during building wins over any result, so no EXPANDED broadcast is sent.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets newPlaylist. The broadcast then makes it current,
						// and any save runs after it, so the status moves from EXPANDED to
						// SAVING and SAVED.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							// The save runs after the broadcast has made newPlaylist current, and
							// it sets its own SAVING, SAVED or ERROR_SAVING status.
							savePlaylist(newPlaylist, outputFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}

			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
				return;
			}

			// All cancel work already happened in onStartCommand, so the queued intent has nothing
			// left to do.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}


	/**
	 * Called when the service is destroyed. Cancels any running expansion, and any running
	 * load unless a save is in progress.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so it is left alone while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * On a cancel intent, cancels any background processing and stops the service.
	 * 
	 * @see android.app.IntentService#onStartCommand(Intent,int,int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs when the intent arrives, before it is queued behind the
				// running request. That lets the running load or expand see these flags.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent simply returns for it.
		return super.onStartCommand(intent,flags,startId);
	}


	/**
	 * Loads the playlist file and sets the status value. Nothing is returned if the file does not
	 * exist, cannot be read, or is older than the given maximum age.
	 * @param playlistName		the name of the playlist file
	 * @param maxAge			the maximum age of a valid playlist file (in milliseconds); 0 or less accepts any age
	 * @return the Playlist that was retrieved, or null
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist playlist = null;
		long now = 0L;
		long fileAge = 0L;

		// Assigned to the field before loading so that a cancel intent can reach it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before loading. The age is now minus the
				// file's timestamp. For example, 10,000,000 minus 9,000,000 gives 1,000,000 ms,
				// which is within the one-day default.
				now = System.currentTimeMillis();
				// Loading happens before any status check; only afterwards do the checks decide
				// whether the result is used.
				loader.load(this, playlistName);
				// Returns null; a failed load is an ERROR_LOADING, a cancelled one keeps the status.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: now 10,000,000 and timestamp 9,000,000 give 1,000,000 ms, so the file
				// is kept under the default limit of 86,400,000.
				fileAge = now - loader.timestamp;
				// A negative age, from a timestamp after now, also counts as stale when a
				// limit is set.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Reached only after the failure and age checks, so FRESH is set only for a
				// playlist that was actually built.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Updates the field and the preference together, so status readers in other components see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}


	/**
	 * The current status name is always attached; the file name and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers that call
			// getCurrentPlaylist already see it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistNotLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING without touching the loader
	 * field.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any load loader in the field, so onDestroy's SAVING check protects this saving
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		else {
			try {
				// An IOException ends the save with ERROR_SAVING and no saved broadcast.
				loader.save(this, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
	}


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


	/**
	 * @return the playlist status last saved in the preferences, or UNKNOWN if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// The stored text is the enum name written by saveStatusPref; for example "EXPANDED"
			// maps back to PlaylistStatus.EXPANDED.
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Saves a playlist status as a preference
	 * 
	 * @param prefName  the name of the preference
	 * @param status  the playlist's status
	 */
	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * Reads the stored preference rather than the field, so it works without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand request can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
