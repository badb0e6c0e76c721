/*
 * Reads a file's artist, album, genre and year with MediaMetadataRetriever, each null where its
 * tag is missing. The result feeds the pages' InfoListener implementations.
 */
package com.renlera.song;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a downloaded track.
 */
class TrackInfo {
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Returns null when the file has none of the tags; throws a RuntimeException when the file
     * can't be read.
     */
    static TrackInfo read(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it can't open; the finally
            // block still releases the retriever.
            retriever.setDataSource(path);
            final TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only a year still returns an object whose other three fields are null. A
            // file with no tags at all gives null, which the listeners show as blank fields.
            if (info.artist == null && info.album == null && info.genre == null && info.year == null) {
                return null;
            }
            return info;
        }
        finally {
            try {
                // release declares IOException; a failure there is only printed, so read's result
                // or exception is unaffected.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
