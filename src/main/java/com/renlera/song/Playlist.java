/*
 * A playlist held as plain fields, with two ways to produce one. PlaylistLoader keeps a playlist
 * in a private app file as JSON shaped {timestamp, playlist: {id, name, description, category,
 * author, imageUrl, tracks: [...]}}. It records its progress in a volatile state that other
 * threads read through the is methods. PlaylistExpander fills a new playlist from parallel
 * resource arrays and applies its metadata fields only at build time. Both share
 * PlaylistLoader.State, and a CANCELLED state stops either from doing further work.
 */
package com.renlera.song;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A page's playlist: its metadata and tracks.
 */
class Playlist {
    /**
     * The only metadata field the JSON must contain, because load reads it with getString; name
     * and the rest may be absent and load as null.
     */
    String id;
    String name;
    String description;
    String category;
    String author;
    String imageUrl;
    /**
     * Starts empty and never null; load and addTracks only append to it.
     */
    List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, with the time it was saved.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a thread polling isRunning or hasFailed sees writes made by the thread
         * running load or save.
         */
        volatile State state = State.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis at save time. load sets it from the file only
         * once the whole playlist has parsed.
         */
        long timestamp;
        /**
         * Null after the no-argument constructor until a load succeeds; save needs it non-null.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; content that is not a playlist leaves the
         * state FAILED.
         */
        void load(final Context context, final String filename) throws IOException {
            // A cancelled loader stays cancelled: load returns without reading the file or
            // changing the state.
            if (state == State.CANCELLED) {
                return;
            }
            // An IOException while opening or reading propagates from here with the state left
            // RUNNING.
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // A read returns at least one byte or -1 for this non-empty buffer, so the loop
                // stops only at end of file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8, matching how save encodes the text.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONObject list = json.getJSONObject("playlist");
                // A missing playlist object, id or tracks array throws JSONException and so gives
                // FAILED. The optional fields fall back to null.
                final Playlist loaded = new Playlist(list.getString("id"), list.optString("name", null));
                loaded.description = list.optString("description", null);
                loaded.category = list.optString("category", null);
                loaded.author = list.optString("author", null);
                loaded.imageUrl = list.optString("imageUrl", null);
                final JSONArray tracks = list.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    // Android's org.json drops a key whose value is null on put, so a null field
                    // saved by save comes back here as null.
                    item.path = track.optString("path", null);
                    item.type = track.optString("type", null);
                    loaded.tracks.add(item);
                }
                // Read after the tracks, so a file without a timestamp fails as a whole and leaves
                // both playlist and timestamp as they were.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // Only RUNNING moves to FINISHED. A CANCELLED set by another thread during the
                // read is kept, though the playlist is still replaced.
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            }
            catch (JSONException e) {
                // playlist and timestamp keep their previous values, because both are assigned
                // only after every field has parsed.
                state = State.FAILED;
            }
        }

        Playlist getPlaylist(final Context context) {
            // Returns the last playlist given or loaded; null if none was given and no load
            // succeeded.
            return playlist;
        }

        void save(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            // Taken before writing and kept even if the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                final JSONArray tracks = new JSONArray();
                // Throws NullPointerException when no playlist was given and no load succeeded.
                for (AudioItem item : playlist.tracks) {
                    // Null track fields are left out of the JSON, because put with a null value
                    // removes the key, and load reads them back as null.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("path", item.path).put("type", item.type));
                }
                final JSONObject list = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("tracks", tracks);
                final String text = new JSONObject().put("timestamp", timestamp).put("playlist", list).toString();
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                // An IOException from the write propagates before this line, leaving the state
                // RUNNING.
                state = State.FINISHED;
            }
            catch (JSONException e) {
                state = State.FAILED;
                // Wrapped so callers handle a single exception type; the state is FAILED before it
                // is thrown.
                throw new IOException(e);
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from string-array resources: one track per file.
     */
    static class PlaylistExpander {
        /**
         * Copied into the playlist by build, so they may be set at any time before it.
         */
        String description;
        String category;
        String author;
        String imageUrl;

        private final Playlist playlist;
        /**
         * Reuses the loader's State values; only PENDING, RUNNING, FINISHED and CANCELLED are ever
         * set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(final String id, final String name) {
            playlist = new Playlist(id, name);
        }

        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                   final String[] trackTypes) {
            // The first call moves PENDING to RUNNING. Later calls keep RUNNING, so tracks from
            // several calls append in order.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // The arrays are parallel, and extra entries in the other three arrays are ignored. If
            // files has 3 entries but titles only 2, two tracks are added and then an
            // ArrayIndexOutOfBoundsException is thrown. Adding stops at once after cancel, and
            // after build (FINISHED) none are added.
            for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                final AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                playlist.tracks.add(item);
            }
            return this;
        }

        Playlist build() {
            // A cancelled expander stays CANCELLED but still returns its playlist with whatever
            // tracks were already added.
            if (state != PlaylistLoader.State.CANCELLED) {
                state = PlaylistLoader.State.FINISHED;
            }
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        /**
         * May be called from another thread; the volatile state lets a running addTracks loop see
         * it at its next check.
         */
        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
