/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeping the
 * result in a static current playlist that other code reads through getCurrentPlaylist. Each step
 * records a PlaylistStatus in memory and in shared preferences, so readStatus and the is* helpers
 * can query progress from outside. Results go out as local broadcasts whose action names start
 * with PREFIX. onStartCommand handles CANCEL before queueing: it sets flags on the loader and
 * expander, which the worker checks after loading or expanding.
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

public class Audioplayer_1581713025_78dab61a9d_PlaylistManager extends IntentService
{
	/**
	 * Shared start of every action and broadcast name, e.g. PREFIX + "action.LOAD"; getPrefix
	 * exposes it so receivers can build the same names.
	 */
	private static final String PREFIX = "com.renlera.song.Audioplayer_1581713025_78dab61a9d.PlaylistManager.";

	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes the loader state on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the NOT_LOADED broadcast copy this value, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1581713025_78dab61a9d_PlaylistManager()
	{
		super("Audioplayer_1581713025_78dab61a9d_PlaylistManager");
	}
	
	/**
	 * Sets max age 0, which turns off the staleness check in loadPlaylist; an intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		intent = new Intent(PREFIX + "action.LOAD", null,
							context, Audioplayer_1581713025_78dab61a9d_PlaylistManager.class);
		intent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist only when fresh, after informing AudioService; otherwise returns
	 * null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long   now = 0;
		long   age = 0;
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, and age is measured from this moment to the
				// loader's stored timestamp.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status unchanged.
				// onHandleIntent then decides between a cancelled or not-loaded report.
				if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					//
					// Loading was cancelled or failed
					//
					return playlist;
				}
				age = (now - playlistLoader.timestamp);
				// Example: max age 86400000 and a timestamp 90000000 ms before now gives age
				// 90000000, so STALE and null; a timestamp later than now (negative age) is also
				// STALE.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
				{
					//
					// The playlist was too old
					//
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException x)
			{
				// Catches FileNotFoundException ahead of IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value that setStatus stored; with no stored key it returns UNKNOWN, and valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.renlera.song.Audioplayer_1581713025_78dab61a9d.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status becomes SAVING, which keeps onDestroy from cancelling the new loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.renlera.song.Audioplayer_1581713025_78dab61a9d.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		saveStatus("STATUS", aStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The playlist id extra lets receivers tell which expansion failed; EXPAND errors pass it,
	 * while LOAD and SAVE errors pass the filename.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlera.song.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.renlera.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * True only for EXPANDING, while isLoading and isSaving count EXPANDING together with their
	 * own state.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status.equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status.equals(PlaylistStatus.LOADING)) || 
				(status.equals(PlaylistStatus.EXPANDING)));
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status.equals(PlaylistStatus.SAVING)) || 
				(status.equals(PlaylistStatus.EXPANDING)));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save is allowed to finish, but a running or pending load is marked cancelled and a
		// running or pending expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			((playlistLoader.isRunning()) || (playlistLoader.isPending())))
		{
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((playlistExpander != null) &&
			((playlistExpander.isRunning()) || (playlistExpander.isPending())))
		{
			playlistExpander.cancel();
		}
    	super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent changes no status and sends no broadcast.
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if ((PREFIX + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.renlera.song.PlaylistManager.extra.FILENAME");
			// Without the extra the default max age is 86400000 ms (24 hours).
			long maxAgeMillisecs = intent.getLongExtra("com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked first because loadPlaylist leaves the status at LOADING
				// on a cancel. A plain null result then sends NOT_LOADED, carrying the STALE,
				// NOT_FOUND or ERROR_LOADING status set earlier.
				if ((cancelled) ||
					((playlistLoader != null) && (playlistLoader.isCancelled())) ||
					((playlistExpander != null) && (playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					final Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.renlera.song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					final Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renlera.song.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ((PREFIX + "action.EXPAND").equals(action))
		{
			Playlist originalPlaylist = null;
			String   playlistId = null;
			Playlist expandedPlaylist = null;
			int      filesResId = 0;
			int      titlesResId = 0;
			int      descriptionsResId = 0;
			int      trackTypesResId = 0;
			String   filename = "";
			boolean  saveWhenDone = false;
			
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the current playlist; if none is set the result is ERROR_EXPANDING
			// and an error broadcast with neither filename nor id.
			originalPlaylist = getCurrentPlaylist();
			
			if (originalPlaylist != null)
			{
				playlistId = originalPlaylist.id;
				filesResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.renlera.song.PlaylistManager.extra.FILENAME");
				// Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is not
				// empty; e.g. "" with the flag true gives false, while a null filename passes here
				// and is rejected by savePlaylist.
				if (("".equals(filename)) ||
					(! intent.getBooleanExtra("com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
				{
					saveWhenDone = false;
				}
				else
				{
					saveWhenDone = true;
				}
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander starts with the original id and name, and the lines below
						// copy the original's description, author, image URL and category onto it.
						playlistExpander = 
							new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (playlistExpander != null)
						{
							// The four extras are string-array resource ids; addTracks takes the
							// arrays in parallel order: files, titles, descriptions and track
							// types.
							String fileUrls[]   = res.getStringArray(filesResId);
							String titles[]     = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;
							playlistExpander.category = originalPlaylist.category;
							expandedPlaylist = 
							playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypes)
											.build();
						}
					}
				}
				// A cancelled expander takes precedence over any playlist it built.
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before it replaces currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.renlera.song.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The EXPANDED broadcast is sent before saving, so SAVING and then SAVED or
					// ERROR_SAVING come after it.
					if (saveWhenDone)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((PREFIX + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// SAVE writes whatever playlist is current; with none set, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String   filename = intent.getStringExtra("com.renlera.song.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		}
		else if ((PREFIX + "action.CANCEL").equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		if ((intent != null) && ((PREFIX + "action.CANCEL").equals(intent.getAction())))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Stops the service, which runs onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still handed to super, so it also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
