/*
 * Runs the same scenarios against each of four activity and playlist-manager pairs. start builds
 * the activity, then drains the service intents it started, running each through a fresh manager
 * and idling the manager's looper and then the main looper so that results reach the activity. The
 * cases cover expanding and saving the bundled playlist on first start, loading it on the next,
 * and the track-info dialog for a tagged, an untagged and a missing file. tearDown destroys the
 * activities and clears the manager's static playlist so each case starts from an empty cache.
 */
package com.mivorio.dev594165.app805177;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four screens' jobs, each started as the host starts it, with the manager's service intents
 * run by the test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio3235ScreensTest {

    /**
     * Each row is the activity class, its manager class, and the static setter used to clear the
     * manager's playlist; the fourth manager uses setSharedPlaylist instead.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> variants() {
        return Arrays.asList(
                new Object[] {Audio323598.class, Audio323598_PlaylistManager.class,
                    (Consumer<Playlist>) Audio323598_PlaylistManager::setCurrentPlaylist},
                new Object[] {Audio323599.class, Audio323599_PlaylistManager.class,
                    (Consumer<Playlist>) Audio323599_PlaylistManager::setCurrentPlaylist},
                new Object[] {Audio323600.class, Audio323600_PlaylistManager.class,
                    (Consumer<Playlist>) Audio323600_PlaylistManager::setCurrentPlaylist},
                new Object[] {Audio323601.class, Audio323601_PlaylistManager.class,
                    (Consumer<Playlist>) Audio323601_PlaylistManager::setSharedPlaylist});
    }

    private final Class<? extends ListActivity> activityClass;
    private final Class<? extends Service> managerClass;
    private final Consumer<Playlist> setPlaylist;
    /** 600 shows the year and the path where the others show the genre and the description. */
    private final boolean yearAndPath;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends ListActivity>> started = new ArrayList<>();
    private final File tagged = new File(app.getFilesDir(), "tagged.mp3");
    /**
     * A file: URL, so the track lookup opens it through URL and not as a plain file path as for
     * tagged.
     */
    private final String plain = "file:" + new File(app.getFilesDir(), "plain.mp3").getPath();

    public Audio3235ScreensTest(Class<? extends ListActivity> activityClass, Class<? extends Service> managerClass,
            Consumer<Playlist> setPlaylist) {
        this.activityClass = activityClass;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        yearAndPath = activityClass == Audio323600.class;
    }

    @After
    public void tearDown() {
        // Started activities stay registered with the static LocalBroadcastManager until destroyed.
        for (ActivityController<? extends ListActivity> activity : started) {
            activity.destroy();
        }
        // Without this, the next case would find the playlist already in memory and skip loading.
        setPlaylist.accept(null);
    }

    /** Starts the activity and runs the service intents it leads to, counting them in services[0]. */
    private ListActivity start(int[] services) {
        // setup takes the activity through its start-up callbacks, during which it sends its first
        // service intent.
        ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(activityClass).setup();
        started.add(controller);
        Intent intent;
        // Loops because handling one intent can start another; on first start LOAD finds no file
        // and leads to EXPAND.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> manager = Robolectric.buildService(managerClass, intent).create()
                    .startCommand(0, ++services[0]);
            // The manager's worker looper is read by reflection and idled so the queued intent is
            // actually processed before the service is destroyed.
            shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
            manager.destroy();
            // Runs what the manager posted to the main thread, so the activity has its result
            // before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    private static List<String> titles(ListActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    @Test
    public void firstStartShowsAndSavesBundledPlaylistNextStartLoadsIt() {
        List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        int[] services = {0};
        assertEquals(bundled, titles(start(services)));
        assertEquals("LOAD, EXPAND", 2, services[0]);
        // Clearing the in-memory playlist makes the second start read the file saved by the first,
        // so only LOAD runs.
        setPlaylist.accept(null);
        services[0] = 0;
        assertEquals(bundled, titles(start(services)));
        assertEquals("LOAD only", 1, services[0]);
    }

    /** Saves a playlist of a tagged, an untagged and a missing file, starts, and clicks a track. */
    private ListActivity clickTrack(int position) throws Exception {
        // A version 3 tag with four frames, each with encoding byte 0 (ISO-8859-1).
        Files.write(tagged.toPath(), TrackTagsTest.tag(3,
                TrackTagsTest.frame(3, "TPE1", 0, "Artist".getBytes(ISO_8859_1)),
                TrackTagsTest.frame(3, "TALB", 0, "Album".getBytes(ISO_8859_1)),
                TrackTagsTest.frame(3, "TCON", 0, "Ambient".getBytes(ISO_8859_1)),
                TrackTagsTest.frame(3, "TYER", 0, "1999".getBytes(ISO_8859_1))));
        // Only four bytes, shorter than a 10-byte tag header, so the lookup reads no tag block and
        // succeeds without tags.
        Files.write(new File(app.getFilesDir(), "plain.mp3").toPath(), new byte[] {(byte) 0xFF, (byte) 0xFB, 0, 0});
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem(tagged.getPath(), "Tagged", "With tags", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(plain, "Plain", "No tags", "audio/mpeg"));
        // Opening this path throws FileNotFoundException, so the lookup reports error -1 and then
        // a failed result.
        playlist.tracks.add(new AudioItem(app.getFilesDir() + "/missing.mp3", "Missing", "Gone", "audio/mpeg"));
        // Saved under the activity's own PLAYLIST_FILENAME so start's LOAD finds it and no EXPAND
        // runs.
        new Playlist.PlaylistLoader(playlist).write(app, ReflectionHelpers.getStaticField(activityClass, "PLAYLIST_FILENAME"));
        ListActivity activity = start(new int[1]);
        // The click starts the lookup on its own thread and shows the progress dialog 3.
        activity.getListView().performItemClick(null, position, position);
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        // Polls for up to 500 x 10 ms = 5 s, idling the main looper so work posted from the lookup
        // thread runs and can remove dialog 3.
        for (int i = 0; i < 500 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getDialogById(3));
        return activity;
    }

    private static void assertInfo(ListActivity activity, String title, String text) {
        AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(title, shadowOf(info).getTitle().toString());
        assertEquals(text, shadowOf(info).getMessage().toString());
    }

    @Test
    public void taggedTrackShowsItsTags() throws Exception {
        // Expected lines for 600: artist, album, year, path; for the others: artist, album, genre,
        // description.
        assertInfo(clickTrack(0), "Tagged", yearAndPath ? "Artist\nAlbum\n1999\n" + tagged.getPath() : "Artist\nAlbum\nAmbient\nWith tags");
    }

    @Test
    public void untaggedTrackShowsTitleAndDescription() throws Exception {
        // An untagged track has no tag fields, so only the description, or for 600 the path,
        // remains.
        assertInfo(clickTrack(1), "Plain", yearAndPath ? plain : "No tags");
    }

    @Test
    public void missingFileShowsToastOnly() throws Exception {
        ListActivity activity = clickTrack(2);
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // lookupError holds the lookup's exception message, which names the missing file.
        assertTrue(ReflectionHelpers.<String>getField(activity, "lookupError").contains("missing.mp3"));
    }
}
