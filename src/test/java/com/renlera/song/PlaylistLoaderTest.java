package com.renlera.song;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void aMissingFileThrowsAndUnreadableContentFails() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "none.playlist");
            throw new AssertionError("no FileNotFoundException");
        }
        catch (FileNotFoundException expected) {
        }

        try (OutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        }
        final Playlist.PlaylistLoader badLoader = new Playlist.PlaylistLoader();
        badLoader.load(app, "bad.playlist");
        assertTrue(badLoader.hasFailed());
        assertFalse(badLoader.isRunning());
    }
}
