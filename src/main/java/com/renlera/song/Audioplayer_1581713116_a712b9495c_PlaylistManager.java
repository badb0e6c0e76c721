/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which updates a volatile field and also commits the status name to private
 * SharedPreferences. Because the status is stored there, static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any context. Outcomes go out as local broadcasts, and the
 * last loaded or expanded playlist is kept in a static field read through getPlaylist. CANCEL
 * intents are caught in onStartCommand on the main thread, which flags the active loader and
 * expander so the worker sees it after its current step.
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

public class Audioplayer_1581713116_a712b9495c_PlaylistManager extends IntentService {
   /**
    * Shared by all callers; it is replaced after a successful load or expand, before the matching
    * broadcast, and it is the source for EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Loader and expander are volatile so the main-thread cancel paths in onStartCommand and
    * onDestroy see the instance the worker just created.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only ever set to true here, so once a CANCEL arrives, later LOAD and EXPAND requests handled
    * by this instance also end as cancelled.
    */
   private volatile boolean cancelled;

   public Audioplayer_1581713116_a712b9495c_PlaylistManager() {
      super("Audioplayer_1581713116_a712b9495c_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns the loaded playlist, or null with the status set to the reason. A cancel without
    * failure leaves the status untouched for the caller to detect. A maxAgeMillis of 0 or less
    * turns off the age check.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         PlaylistStatus failure;
         try {
            long elapsed = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               if(this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            } else {
               // elapsed becomes the age of the stored playlist. With maxAgeMillis 86400000 and a
               // timestamp two days old, elapsed is about 172800000, so the result is STALE. A
               // timestamp in the future gives a negative age, which is also STALE.
               elapsed -= this.loader.timestamp;
               if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               } else {
                  Playlist playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
                  return playlist;
               }
            }
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
      }

      return null;
   }

   /**
    * Passing a max age of 0 makes loadPlaylist accept the stored playlist however old it is.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.action.LOAD", null, context, Audioplayer_1581713116_a712b9495c_PlaylistManager.class);
      intent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Reads the persisted value rather than an instance field, so callers without the service
    * instance see the last committed status, or UNKNOWN if none was stored. The stored string must
    * be a PlaylistStatus name, which saveStatus writes with name(), or valueOf throws.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      if(preferences != null) {
         if(preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   /**
    * Matches the action and broadcast names used here, but not the extra keys, which use the
    * shorter com.renlera.song.PlaylistManager.extra. prefix.
    */
   public static String getPrefix() {
      return "com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.";
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Every status change goes through here so the field and the stored copy read by getStatus stay
    * in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the new status is stored before the worker continues
            // or broadcasts.
            editor.commit();
         }

      }
   }

   /**
    * Receivers get the current status name to tell which failure occurred; the file name and
    * playlist id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.renlera.song.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.renlera.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus an
    * error broadcast; success sets SAVED and broadcasts the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the persisted status, so any component with a context can call them without
    * binding to the service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is marked cancelled only when the status is not SAVING, so a save under way is
      // not flagged; a running or pending expander is always cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validating the file name so status readers see the request
            // as in progress.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.renlera.song.PlaylistManager.extra.FILENAME");
            // Without this extra, a stored playlist older than one day (86400000 ms) counts as
            // stale.
            long maxAgeMillis = intent.getLongExtra("com.renlera.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation takes precedence: even a playlist that did load is dropped if the flag,
            // the loader or the expander reports cancelled.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
            } else if(playlist != null) {
               Intent loaded = new Intent();
               loaded.setAction("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loaded.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before sending so receivers that call getPlaylist get the playlist whose
               // id is in the broadcast.
               currentPlaylist = playlist;
               loaded.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", fileName);
               loaded.putExtra("com.renlera.song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(loaded);
            } else {
               Intent notLoaded = new Intent();
               notLoaded.setAction("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               // The status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, tells
               // receivers why nothing was loaded.
               notLoaded.putExtra("com.renlera.song.PlaylistManager.extra.STATUS", this.status.name());
               notLoaded.putExtra("com.renlera.song.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoaded);
            }
         } else if("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current static playlist; with none loaded it fails at once
            // with ERROR_EXPANDING.
            Playlist source = currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               String playlistId = source.id;
               // All four string-array resource ids must be supplied, since the default 0 is
               // passed straight to getStringArray.
               int filesResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.renlera.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.renlera.song.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // An empty file name turns off saving after expansion; a null one still reads the
               // flag, and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.renlera.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Id and name go to the constructor and these four fields are copied, so
                        // the expanded playlist keeps the source's metadata while its tracks come
                        // from the resource arrays.
                        this.expander.author = source.author;
                        this.expander.description = source.description;
                        this.expander.category = source.category;
                        this.expander.imageUrl = source.imageUrl;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after building, so a cancel that arrives during addTracks or build
               // discards the result.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast, as in LOAD.
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.renlera.song.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // The save runs after the EXPANDED broadcast, so receivers can get
                  // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or a save error.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            }
         } else if("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
            // null playlist or file name.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.renlera.song.PlaylistManager.extra.FILENAME"));
         } else if("com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }

      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
      // expander while an earlier request is still running on the worker thread.
      if(intent != null && "com.renlera.song.Audioplayer_1581713116_a712b9495c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued here and later reaches the empty branch in
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
