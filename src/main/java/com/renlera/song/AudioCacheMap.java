/*
 * Keeps one CacheItem (path, size, status, downloaded flag) per key in a synchronized map. The map
 * round-trips through a JSON file that maps each key to an object with those four fields. Readers
 * such as getItem never add entries, while every setter goes through item(), which creates an
 * empty entry for an unknown key, so writing to a key registers it. Only setStatus tells a
 * listener; size, flag and path changes are silent apart from the delete callback in setPath.
 */
package com.renlera.song;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by key (the download URI). Status changes go to statusListener; a file that
 * setPath replaces is deleted and reported to deleteListener. Stored as one JSON object by the
 * loader, saver and updater.
 */
class AudioCacheMap {

    interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with initial capacity 0 and no delete listener; its setters add entries
     * just like any other map's.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The synchronizedMap wrapper makes single calls atomic, but iterating needs an explicit lock
     * on items, which save takes.
     */
    private final Map<String, CacheItem> items;
    /**
     * Set after construction; while it is null, status changes go unreported.
     */
    StatusListener statusListener;
    DeleteCallback deleteListener;

    AudioCacheMap(int capacity, DeleteCallback deleteListener) {
        items = Collections.synchronizedMap(new HashMap<String, CacheItem>(capacity));
        this.deleteListener = deleteListener;
    }

    /**
     * The whole file must be one JSON object. A missing field throws JSONException, and a status
     * name that isn't a CacheItem.Status constant makes valueOf throw IllegalArgumentException.
     */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        // readFully fills exactly file.length() bytes; a file that is shorter by the time it is
        // read ends in EOFException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // A loaded map has the service's default capacity and no delete listener, so replacing a
        // path on it deletes the earlier file without reporting it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject fields = json.getJSONObject(key);
            // item() adds an empty entry that the stored fields then overwrite, e.g.
            // {"k":{"path":"/a","size":5,"status":"DOWNLOADED","downloaded":true}} gives one item
            // for k with those values.
            CacheItem item = map.item(key);
            item.path = fields.getString("path");
            item.size = fields.getInt("size");
            item.status = CacheItem.Status.valueOf(fields.getString("status"));
            item.downloaded = fields.getBoolean("downloaded");
        }
        return map;
    }

    /**
     * Holds the map's lock while writing, so two services' saves of one map don't interleave.
     */
    void save(File file) throws IOException, JSONException {
        synchronized (items) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Status is written by enum name, the same shape load reads back with valueOf.
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("size", item.size)
                        .put("status", item.status.name()).put("downloaded", item.downloaded));
            }
            // FileOutputStream replaces the file's contents; the text is encoded as UTF-8 to match
            // the decoding in load.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Items of other replace those of this map under the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects themselves are put in, not copies, so later field changes through
        // either map show in both. No listener fires for merged keys.
        items.putAll(other.items);
    }

    boolean isCached(String key) {
        return items.containsKey(key);
    }

    boolean isDownloaded(String key) {
        // Goes through getItem, so an unknown key reads the empty item's flag without adding an
        // entry.
        return getItem(key).downloaded;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The value is stored before the listener runs, on the caller's thread, and the listener is
     * called even when the status is unchanged.
     */
    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the key if absent; no listener is told of flag changes.
     */
    void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setSize(String key, int size) {
        item(key).size = size;
    }

    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        // Size is stored before setStatus, so a listener that reads the item sees the new size.
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * An earlier, other file of the item is deleted first.
     */
    void setPath(String key, String path) {
        CacheItem item = item(key);
        File earlier = new File(item.path);
        // Nothing is deleted when the path is unchanged or the old file is gone. Example: changing
        // /a/x to /a/y deletes /a/x and reports (key, /a/x, result of delete).
        if (!item.path.equals(path) && earlier.exists()) {
            boolean deleted = earlier.delete();
            // The callback gets the old path and the result of delete(), so a failed deletion is
            // still reported.
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, item.path, deleted);
            }
        }
        item.path = path;
    }

    /**
     * An unknown key gives an empty item, not added.
     */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is never put into the map, so changing it has no effect on the cache.
        return item != null ? item : CacheItem.empty();
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    String getFileName(String key) {
        return AudioCacheService.baseName(getFilePath(key));
    }

    /**
     * The temp dir is the app's cache dir on Android.
     */
    String getDirectory() {
        // Always the subdirectory named audio; this method doesn't create it.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new path in the directory, ending in the key's file name.
     */
    String createTempPath(String key) {
        // A random UUID and a dash precede the key's base name, so two keys with the same base
        // name get different paths.
        return new File(getDirectory(), UUID.randomUUID() + "-" + AudioCacheService.baseName(key)).getPath();
    }

    /**
     * Returns the map's own instance, so the setters change the cached item in place.
     */
    private CacheItem item(String key) {
        if (!items.containsKey(key)) {
            items.put(key, CacheItem.empty());
        }
        return items.get(key);
    }
}
