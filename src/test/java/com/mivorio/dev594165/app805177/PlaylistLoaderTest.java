/*
 * Checks Playlist.PlaylistLoader on its own: writing a playlist whose values are all null and
 * reading it back unchanged with a timestamp taken during the test, and a loader marked cancelled
 * before read staying cancelled and yielding no playlist.
 */
package com.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's own rules, beside what the managers already exercise. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void roundTripsMissingValuesAsNull() throws Exception {
        // Null description, and a track with every value null, must come back as null.
        Playlist empty = new Playlist("bare", null);
        empty.tracks.add(new AudioItem(null, null, null, null));
        // The loader's timestamp must fall between this moment and the end of the read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(empty).write(app, "bare");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "bare");

        PlaylistManagerTest.assertSamePlaylist(empty, loader.createPlaylist(app));
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void aCancelledReadStaysCancelled() throws Exception {
        new Playlist.PlaylistLoader(PlaylistManagerTest.sample()).write(app, "walks");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before read, so read must not reset it.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        loader.read(app, "walks");

        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));
    }
}
