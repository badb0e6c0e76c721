/*
 * An IntentService that fetches one URL per request on its single worker thread and writes it to a
 * local file, reporting each step as a local broadcast. Cancelling goes through the shared
 * cancelled set. onStartCommand runs on the main thread as soon as a request arrives and marks a
 * URI, and the read loop on the worker checks the set after each chunk. Every broadcast carries
 * the request's extras, so listeners can match it by FROM_URI. The same intent gains TOTAL_BYTES
 * and PROGRESS_BYTES as the download proceeds.
 */
package com.renlera.song;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Synchronized because the main thread adds to it in onStartCommand while the worker thread
     * reads and removes entries in onHandleIntent.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Broadcasts action locally with the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        // Receivers match only if their filter lists CATEGORY_DEFAULT, because every category of
        // an intent must appear in the filter; ItemInfoLoader and the tests add it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    /**
     * A CANCEL marks its URI at once, stopping the download of it that runs or waits before it;
     * its own turn in the queue clears the mark.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.sampleduo.song.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.sampleduo.song.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.sampleduo.song.extra.FROM_URI");
        if ("com.sampleduo.song.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(from);
            // A CANCEL request downloads nothing and sends no broadcast.
            return;
        }
        File to = new File(intent.getStringExtra("com.sampleduo.song.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.sampleduo.song.extra.ACCEPT_HEADER"));
            // getResponseCode opens the connection. Any status but 200, such as 206 or 404,
            // becomes an IOException with a message like "404 Not Found", and so an ERROR
            // broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sampleduo.song.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, so "text/html; charset=utf-8" is
            // checked as "text/html". A missing Content-Type or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // Sent only after the status and type checks pass, so an ERROR from those checks is
            // never preceded by DOWNLOADING.
            reply(this, "com.sampleduo.song.FileDownloader.broadcast.DOWNLOADING", intent);
            // getContentLength is -1 when the length is unknown; it is stored as a long either
            // way.
            intent.putExtra("com.sampleduo.song.extra.TOTAL_BYTES", (long) connection.getContentLength());
            long progressBytes = 0;
            // Both streams close before the outcome is decided, so the file is complete on disk
            // when DOWNLOADED goes out. FileOutputStream replaces any earlier content at that
            // path.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // The cancel check follows the read, so once the URI is marked the chunk just read
                // is dropped unwritten. For example, after 1000 bytes are written, a cancel ends
                // the loop at the next read.
                for (int count; (count = in.read(buffer)) != -1 && !cancelled.contains(from); ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // The same intent is changed and resent each time. PROGRESS_BYTES grows by up
                    // to 8192 per broadcast and also rides along on the final DOWNLOADED or
                    // CANCELLED.
                    reply(this, "com.sampleduo.song.FileDownloader.broadcast.PROGRESS", intent.putExtra("com.sampleduo.song.extra.PROGRESS_BYTES", progressBytes));
                }
            }
            // Checked again because the loop ends either at end of stream or on a mark. A cancel
            // arriving after the last chunk still discards the complete file.
            if (cancelled.contains(from)) {
                to.delete();
                reply(this, "com.sampleduo.song.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                reply(this, "com.sampleduo.song.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Removes a partly written file so no truncated download is left at the target path.
            to.delete();
            reply(this, "com.sampleduo.song.FileDownloader.broadcast.ERROR", intent.putExtra("com.sampleduo.song.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // connection is null only when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
