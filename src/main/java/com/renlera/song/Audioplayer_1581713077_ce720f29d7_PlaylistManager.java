/*
 * Loads a playlist file, saves the current playlist, or builds an expanded playlist from four
 * string-array resources, and reports each outcome as a local broadcast. The result of a LOAD or
 * EXPAND becomes the static current playlist, and later SAVE and EXPAND intents read it. A CANCEL
 * intent is caught in onStartCommand before it is queued. There it sets the cancelled flag and
 * cancels the live loader or expander, and onHandleIntent checks both after each job to choose
 * between error and success broadcasts. Each job ends with a final status before it broadcasts, so
 * receivers read that status from EXTRA_STATUS.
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
 * IntentService that runs LOAD, SAVE and EXPAND intents one at a time on its worker thread. Every
 * status change is also committed to SharedPreferences, so readStatus works from any component
 * without binding.
 */
public class Audioplayer_1581713077_ce720f29d7_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand on the main thread. Read after a LOAD and before an
	 * EXPAND builds its tracks.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance. broadcastLoaded and broadcastExpanded set it;
	 * SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Shared by load and save jobs. Each job replaces it, so onDestroy and a CANCEL act on
	 * whichever loader was made last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Stays set after an EXPAND ends, so a later LOAD's cancellation check also looks at this
	 * expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1581713077_ce720f29d7_PlaylistManager() {
		super("Audioplayer_1581713077_ce720f29d7_PlaylistManager");
	}

	/**
	 * Equals the leading part of every ACTION_ constant below, including the broadcast actions.
	 * The EXTRA_ keys do not start with it.
	 */
	public static String getPrefix() {
		return "com.renlera.song.Audioplayer_1581713077_ce720f29d7" + ".PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check. An intent without the extra falls back to one day
	 * (86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// Explicit intent naming this class, with a null data URI.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581713077_ce720f29d7_PlaylistManager.class);
		intent.putExtra(Audioplayer_1581713077_ce720f29d7_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1581713077_ce720f29d7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A null playlist or a null or empty name never writes anything. It sets ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set again here because the EXPAND path calls this method directly, while
		// status is still EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a CANCEL from onStartCommand can reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// Only IOException is caught here. Any other exception from save propagates with
				// status still at SAVING.
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Returns null when the playlist is missing, stale, cancelled, failed or unreadable, and
	 * status records which. Only the header is read first, so a stale file's body is never read.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		// Stays null on every path except the one that sets FRESH.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from the moment the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				boolean loadPlaylist = true;
				// A failed load sets ERROR_LOADING here. The next check then skips the age test,
				// so the status is not replaced by STALE.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					loadPlaylist = false;
				else {
					// A positive maximum age rejects playlists that are too old or dated in the future
					final long age = now - loader.timestamp;
					// Example with maxAge 86,400,000: a timestamp 90,000,000 ms before now gives
					// age 90,000,000, which is too old, so STALE. A timestamp 1,000 ms ahead of
					// now gives age -1,000, also STALE. With maxAge 0 neither test applies.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						loadPlaylist = false;
						setStatus(PlaylistStatus.STALE);
					}
				}
				if (loadPlaylist) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException e) {
				// Not logged. onHandleIntent reports it as NOT_LOADED, not as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(final PlaylistStatus status) {
		// The broadcast methods put this volatile field into EXTRA_STATUS.
		this.status = status;
		// The commit is synchronous, so readStatus sees the new value as soon as this returns.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		// Private-mode preferences under a fixed name, the same file that readStatus opens.
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing is stored. Values are enum names, so renaming a PlaylistStatus
	 * constant makes an older stored value fail in valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// Unlike isLoading and isSaving, this method is true for EXPANDING alone.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets another component replace the playlist that the next SAVE or EXPAND intent will use.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1581713077_ce720f29d7_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Runs on the IntentService worker thread. A null intent does nothing. Each branch sets a
	 * starting status, does the work, then sets a final status before broadcasting.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit of one day when the intent carries no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name skips loading. It reports ERROR_LOADING, and a null name
				// adds no file-name extra to the error broadcast.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked after loading returns. A cancelled job reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
						broadcastLoaded(fileName, playlist);
					else
						broadcastNotLoaded(fileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// While status is SAVING, onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment. A null playlist gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so later changes to the static field don't affect this expansion.
				final Playlist currentPlaylist = Audioplayer_1581713077_ce720f29d7_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// Kept so every error broadcast after this point can name the playlist.
					final String playlistId = currentPlaylist.id;
					Playlist playlist = null;
					// A missing resource id leaves 0, which getStringArray rejects. All four ids
					// must be sent.
					final int pointersId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name also passes this check. savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only a CANCEL that arrived before this point stops the expansion here. A
					// later one is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] filePointers = resources.getStringArray(pointersId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
	
								// The expander is built from id and title only, so the other
								// metadata is copied over.
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
	
								// The four arrays are passed in a fixed order: file pointers,
								// titles, descriptions, track types.
								playlist = expander.addTracks(filePointers, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the playlist, so a cancel during addTracks reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						// broadcastExpanded then makes it current.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);
						// Runs after the EXPANDED broadcast, so a failed save sends a second
						// broadcast, an error with ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					}
					else {
						// Reached when resources were null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand, so neither a file name nor an id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {}
		}
	}

	/**
	 * Carries the current status. File name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent whenever a LOAD ends with no playlist and no cancel. EXTRA_STATUS then tells receivers
	 * whether it was NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private void broadcastNotLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no status extra. Receivers get the file name and id, and can fetch the playlist
	 * through getCurrentPlaylist.
	 */
	private void broadcastLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Also makes the loaded playlist current for later SAVE and EXPAND intents.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Like broadcastLoaded, it carries no status extra, only the file name.
	 */
	private void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries only the playlist id, not the file name or a status.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method needs this. onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a pending load, but let a save run to its end
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader, which is spared while
		// SAVING.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it reaches the job already in
		// progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so later LOAD and EXPAND intents on this instance also report
			// cancellation.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent still goes to super, so it is queued and later reaches the empty
		// CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * saveStatus and readStatus both open this name, so the stored status outlives each service
	 * instance.
	 */
	private static final String PREFERENCES_NAME = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.renlera.song.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_BROADCAST_LOADED = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_SAVED = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_EXPANDED = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_NOT_LOADED = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = "com.renlera.song.Audioplayer_1581713077_ce720f29d7.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.renlera.song.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renlera.song.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.renlera.song.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renlera.song.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
