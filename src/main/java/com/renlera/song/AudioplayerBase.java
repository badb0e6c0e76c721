/*
 * Provides the shared base of the player pages. onCreate builds a two-column grid of tracks,
 * listens for the page's playlist broadcasts and asks its playlist service to load a file named
 * after the page class. A NOT_LOADED reply starts an EXPAND request built from resource arrays,
 * while LOADED or EXPANDED replies refresh the grid from the current playlist. Tapping a row hands
 * the track to ItemInfoLoader with the page's callback, and showItemInfo then either runs the
 * no-info task or shows dialog 3 while TrackInfoTask reads the tags for the listener or error
 * task. Subclasses supply every service and callback through the abstract hooks.
 */
package com.renlera.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * What the audio-player pages share: the track grid fed by the page's PlaylistManager, and the
 * track-info dialogs (2: the track's info, 3: progress while it is read).
 */
abstract class AudioplayerBase extends Activity {

    /**
     * Registered in onCreate and removed in onDestroy; LocalBroadcastManager delivers on the main
     * thread, so tracks and the grid are changed on the UI thread.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Matched by suffix because the filter holds three actions under the page's prefix;
            // any other action is LOADED or EXPANDED and refreshes the grid.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // An empty playlist, named after the page class and titled with the activity
                // title, is installed before the expand request goes out.
                setCurrentPlaylist(new Playlist(AudioplayerBase.this.getClass().getSimpleName(), getTitle().toString()));
                // Reuses the load intent for the same file but switches its action to EXPAND. It
                // passes the resource ids of the track files, titles, descriptions and types, and
                // asks for the result to be saved.
                startService(loadIntent(playlistFile()).setAction(actionPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            }
            else {
                // The list is taken by reference from the current playlist, not copied;
                // notifyDataSetChanged then rebinds every row.
                tracks = currentPlaylist().tracks;
                grid.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * One extra-name prefix shared by all pages, independent of actionPrefix().
     */
    private static final String EXTRA = "com.renlera.song.PlaylistManager.extra.";

    private RecyclerView grid;
    /**
     * Starts as an immutable empty list, so the grid has no rows until a playlist broadcast
     * arrives.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    /**
     * Kept so onDestroy can cancel a running tag read; finishInfoRequest clears it.
     */
    private AsyncTask<Void, Void, Boolean> trackInfoTask;
    /**
     * Read only when dialog 2 is built; updateDialogText sets it.
     */
    private String trackInfoText = "";

    abstract Intent loadIntent(String file);

    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract ItemInfoLoader.ItemCallback itemCallback(AudioItem item);

    abstract InfoListener trackInfoListener(AudioItem item);

    abstract Runnable noTrackInfoTask(AudioItem item);

    abstract Runnable trackInfoErrorTask();

    /** The page's track fields, one per line, empty ones left out. */
    abstract String trackInfoText();

    /**
     * Skips null and empty strings and puts a newline only between kept fields, e.g. ("A", null,
     * "", "B") gives "A\nB" and all-empty input gives an empty string.
     */
    static String lines(final String... fields) {
        final StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    private String playlistFile() {
        // Each page class gets its own file, e.g. AudioplayerActivity.playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid is built in code rather than from a layout; its adapter reads tracks, which
        // stays empty until a playlist broadcast.
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);

        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // The receiver is registered before the load request is sent, so the reply can't arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // cancel(true) means onPostExecute won't run, so no listener touches the destroyed page.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once per id and cached, so the text is fixed when the dialog
        // is created; prepareTrackDialog removes dialog 2 so new text shows.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Other ids fall through to the default of Activity.
        return super.onCreateDialog(id);
    }

    /** Shows the info of a track whose local file has been got, reading its tags off the UI thread. */
    static void showItemInfo(final AudioplayerBase page, final AudioItem item, final ItemInfo info) {
        // A null path, or one that isn't a regular file, skips the tag read and runs the page's
        // no-info task right away.
        if (info.path == null || !new File(info.path).isFile()) {
            page.noTrackInfoTask(item).run();
            return;
        }
        // Dialog 3 is shown before the read starts; this class never removes it, so the listener
        // or error task has to.
        page.showDialog(3);
        page.trackInfoTask = new TrackInfoTask(page, item, info.path).execute();
    }

    /** Dialog 2's text is the page's track fields. */
    static void updateDialogText(final AudioplayerBase page) {
        // Must run after the page's fields are set and before dialog 2 is next built.
        page.trackInfoText = page.trackInfoText();
    }

    /** The track-info lookup is over. */
    static void finishInfoRequest(final AudioplayerBase page) {
        page.trackInfoTask = null;
    }

    /** Dialog 2 is built anew the next time it is shown. */
    static void prepareTrackDialog(final AudioplayerBase page) {
        // removeDialog drops the cached instance, so the next showDialog(2) calls onCreateDialog
        // again with the current text.
        page.removeDialog(2);
    }

    /**
     * Reads the tags on a background thread and hands the result to the page's hooks on the UI
     * thread.
     */
    private static final class TrackInfoTask extends AsyncTask<Void, Void, Boolean> {
        private final AudioplayerBase page;
        private final AudioItem item;
        private final String path;
        private TrackInfo info;

        TrackInfoTask(final AudioplayerBase page, final AudioItem item, final String path) {
            this.page = page;
            this.item = item;
            this.path = path;
        }

        @Override
        protected Boolean doInBackground(final Void... none) {
            try {
                // Any RuntimeException from the read becomes false, which routes to the page's
                // error task.
                info = TrackInfo.read(path);
                return true;
            }
            catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean read) {
            if (read) {
                // A fresh listener is built from the page's hook for each result.
                page.trackInfoListener(item).onTrackInfo(info);
            }
            else {
                page.trackInfoErrorTask().run();
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Each row is a one-line text view from the platform list layout.
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            // The holder keeps the bound item, so a click uses the track now shown at that
            // position.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        AudioItem item;

        TrackHolder(final TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Each tap starts ItemInfoLoader with a fresh callback for the row's item.
            ItemInfoLoader.load(AudioplayerBase.this, item, itemCallback(item));
        }
    }
}
