/*
 * Runs playlist work on a background thread. Load, expand and save requests arrive as intents, and
 * each outcome goes out as a local broadcast. A successful load or expand stores the result in a
 * static current playlist, and later expand and save requests act on that playlist. Every status
 * change is written to private shared preferences, so other components can query progress through
 * the static helpers. Cancel requests are handled at once on the main thread and stop the running
 * loader or expander, which the worker thread then notices.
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
 * An {@link IntentService} subclass for loading, expanding and
 * saving playlist files in a background thread.
 */
public class Audioplayer_1581713319_3f06de628d_PlaylistManager extends IntentService
{
	// Action strings

	private static final String ACTION_PREFIX =
			"com.renlera.song.Audioplayer_1581713319_3f06de628d.PlaylistManager.";


	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Outgoing broadcasts after a load: LOADED carries the filename and playlist id, while
	 * NOT_LOADED carries the filename and the status name, for example STALE or NOT_FOUND.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";


	/**
	 * The error broadcast always carries the status name, and carries the filename or playlist id
	 * only when the failing branch knows it.
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	// Shared preferences holding the persisted status

	private static final String PREFERENCES_NAME =
			"com.renlera.song.Audioplayer_1581713319_3f06de628d.PlaylistManager";


	// Parameters

	private static final String EXTRA_PARAM_PREFIX = "com.renlera.song.PlaylistManager.";


	private static final String EXTRA_FILENAME =
			EXTRA_PARAM_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PARAM_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			EXTRA_PARAM_PREFIX + "extra.STATUS";


	/**
	 * When this extra is absent the load branch uses one day, 86,400,000 ms. A value of zero or
	 * less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Honoured only when the filename is not empty. A null filename still passes that check and
	 * then ends in ERROR_SAVING inside savePlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";


	/**
	 * String-array resource ids for the expand request. A missing extra reads as 0, which is not a
	 * valid resource id.
	 */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PARAM_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PARAM_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";


	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	private LocalBroadcastManager broadcastManager;


	/**
	 * Static, so the playlist outlives each service instance. It is set by successful load and
	 * expand broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	/**
	 * In-memory copy of the status. setStatus also persists it, and the static helpers read only
	 * the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Never reset in this instance, so any load or expand it handles after a cancel reports a
	 * cancelled status.
	 */
	private volatile boolean cancelled;


	public Audioplayer_1581713319_3f06de628d_PlaylistManager()
	{
		super("Audioplayer_1581713319_3f06de628d_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the saving loader, so it is left alone. Otherwise a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();


		super.onDestroy();
	}

	/**
	 * Cancel requests are handled here right away instead of being queued
	 * for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Runs on the main thread while onHandleIntent may be busy, and the worker checks this
			// flag and the loader and expander states afterwards.
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The cancel intent is still queued through super, and it reaches the empty CANCEL branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist newPlaylist = null;
			String filename = null;

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns null for stale, missing, failed or cancelled loads. The status set
				// inside loadPlaylist tells these apart for the NOT_LOADED broadcast.
				newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked only after the load returns. A cancelled expander left
				// from an earlier expand also counts, and then even a loaded playlist is reported
				// as CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled())
							   && (expander == null || !expander.isCancelled()))
				{
					if (newPlaylist != null)
						broadcastPlaylistLoaded(newPlaylist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist made current by an earlier load, expand or
				// setCurrentPlaylist.
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured before expansion because broadcastPlaylistExpanded replaces
				// currentPlaylist.
				final String playlistId = currentPlaylist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					newPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId,
												 trackTypesResId, currentPlaylist);
				}

				// A cancel that lands during expansion discards the built playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Runs before broadcastPlaylistExpanded makes newPlaylist current.
					AudioService.onPlaylistExpanded(newPlaylist);

					broadcastPlaylistExpanded(newPlaylist);

					// Runs after the EXPANDED broadcast, so listeners see that broadcast first,
					// and savePlaylist then broadcasts its own outcome.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Already handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;

		// Each call replaces the field, so cancels from onStartCommand and onDestroy reach only
		// the latest loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Sampled before the load, so the time spent reading does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit, so the status is STALE and null is returned.
					// A timestamp later than now, giving a negative age, is also stale.
					final long playlistAge = now - loader.timestamp;

					if (maxAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before broadcastPlaylistLoaded makes
						// it current.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId,
									int trackTypesResId, Playlist newPlaylist)
	{
		// A null playlist passes straight through as null.
		if (newPlaylist != null)
		{
			final Resources resources = this.getResources();

			if (resources != null)
			{
				// The expander takes the current playlist's id and name, which the expanded
				// playlist is built from.
				expander = new Playlist.PlaylistExpander(newPlaylist.id,
						newPlaylist.name);

				if (expander != null)
				{
					// Missing string-arrays are not caught here
					// (NotFoundException / IndexOutOfBoundsException)
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions =
							resources.getStringArray(descriptionsResId);
					final String[] trackTypes =
							resources.getStringArray(trackTypesResId);

					// Carries the playlist's metadata over to the expanded one.
					expander.description = newPlaylist.description;
					expander.category = newPlaylist.category;
					expander.author = newPlaylist.author;
					expander.imageUrl = newPlaylist.imageUrl;

					// The built playlist replaces the parameter and is what this method returns.
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										  .build();
				}
				else
				{
					newPlaylist = null;
				}
			}
			else
			{
				newPlaylist = null;
			}
		}

		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field is reused for saving, which is why onDestroy skips cancelling it
			// during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					// Returning here skips the shared error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached on invalid arguments or when the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// once setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// Every status change is persisted, so the last status survives the service instance.
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read when the broadcast is built, so callers must set it first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			// Setting currentPlaylist here lets a loaded playlist be used by later expand and save
			// requests.
			final Intent intent = new Intent();

			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Update the current playlist
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();

			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Update the current playlist
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1581713319_3f06de628d_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any readable playlist loaded through
		// this intent counts as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Lets other components choose the playlist that expand and save act on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/***** Static Methods *****/

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences(
				PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);

		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if (sp != null && sp.contains("STATUS"))
			newStatus = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return newStatus;
	}

	static boolean isLoading(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);

		// Returns true while expanding as well as while loading.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);

		// Returns true while expanding as well as while saving.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
