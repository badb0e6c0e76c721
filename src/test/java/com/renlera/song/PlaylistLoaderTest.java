package com.renlera.song;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void unreadableContentFails() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        }
        final Playlist.PlaylistLoader badLoader = new Playlist.PlaylistLoader();
        badLoader.load(app, "bad.playlist");
        assertTrue(badLoader.hasFailed());
        assertFalse(badLoader.isRunning());
    }
}
