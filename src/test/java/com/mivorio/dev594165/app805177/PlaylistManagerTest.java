/*
 * Runs one set of tests against each of four playlist manager classes, chosen by the parameter
 * rows. Each row names the class, its action and broadcast prefix, the suffix of its static
 * current-playlist accessors, and the names of its static status queries. It also lists the
 * playlist fields that expanding must carry over. Static methods are reached through reflection by
 * name. start hands an intent to a service instance, runs IntentService's private worker looper,
 * then idles the main looper so local broadcasts land in received. reset clears the static current
 * playlist and AudioService.playlist after each test.
 */
package com.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The four playlist managers, each driven by intents as Android drives an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String EXTRA = "com.mivorio.dev594165.app805177.PlaylistManager.extra.";

    @Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        // Row order matches the constructor: class, name, accessor suffix, status query, loading
        // query, saving query, space-separated fields kept by EXPAND.
        return Arrays.asList(new Object[][] {
            {Audio323598_PlaylistManager.class, "Audio323598", "CurrentPlaylist", "readStatus",
                "isLoadingOrExpanding", "isSavingOrExpanding", "shuffle repeat autoPlay startIndex"},
            {Audio323599_PlaylistManager.class, "Audio323599", "CurrentPlaylist", "readStatus",
                "isLoading", "isSaving", "shuffle repeat currentIndex currentPosition"},
            {Audio323600_PlaylistManager.class, "Audio323600", "CurrentPlaylist", "readStatus",
                "isLoadingOrExpanding", "isSavingOrExpanding", "description artwork author source"},
            {Audio323601_PlaylistManager.class, "Audio323601", "SharedPlaylist", "getStatus",
                "isLoadingOrExpanding", "isSavingOrExpanding", "artist album artwork description"},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String current;
    private final String statusQuery;
    private final String loadingQuery;
    private final String savingQuery;
    /**
     * Playlist field names EXPAND is expected to leave as they were in the input.
     */
    private final String[] copied;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> manager, String name, String current,
            String statusQuery, String loadingQuery, String savingQuery, String copied) {
        this.manager = manager;
        // For example "Audio323598" gives action, broadcast and preference names under
        // com.mivorio.dev594165.app805177.Audio323598.PlaylistManager.
        this.prefix = "com.mivorio.dev594165.app805177." + name + ".PlaylistManager.";
        this.current = current;
        this.statusQuery = statusQuery;
        this.loadingQuery = loadingQuery;
        this.savingQuery = savingQuery;
        this.copied = copied.split(" ");
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void reset() throws Exception {
        // Both the manager's static current playlist and AudioService.playlist persist across
        // tests, so both are cleared.
        setCurrent(null);
        AudioService.playlist = null;
    }

    /** A playlist with every attribute set and two tracks. */
    static Playlist sample() {
        Playlist p = new Playlist("id-1", "Walks");
        p.shuffle = true;
        p.repeat = true;
        p.autoPlay = true;
        p.startIndex = 1;
        p.currentIndex = 2;
        p.currentPosition = 3000L;
        p.description = "desc";
        p.artwork = "art.png";
        p.author = "me";
        p.source = "src";
        p.artist = "artist";
        p.album = "album";
        p.tracks.add(new AudioItem("/a.mp3", "A", "first", "audio/mpeg"));
        p.tracks.add(new AudioItem("http://h/b.ogg", "B", null, "audio/ogg"));
        return p;
    }

    static void assertSamePlaylist(Playlist expected, Playlist actual) throws Exception {
        assertFieldsEqual(Playlist.class, expected, actual);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            assertFieldsEqual(AudioItem.class, expected.tracks.get(i), actual.tracks.get(i));
        }
    }

    /**
     * Compares all non-static, non-synthetic declared fields except List-typed ones such as
     * tracks, which assertSamePlaylist checks item by item.
     */
    private static void assertFieldsEqual(Class<?> type, Object expected, Object actual) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && f.getType() != List.class) {
                assertEquals(f.getName(), f.get(expected), f.get(actual));
            }
        }
    }

    private Object call(String method, Object... args) throws Exception {
        // Takes the first declared method with that name and invokes it with a null receiver, so
        // it must be static; no match raises NoSuchMethodException.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("get" + current);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("set" + current, playlist);
    }

    private String status() throws Exception {
        // The status query returns an enum; its name is compared with strings such as "FRESH".
        return ((Enum<?>) call(statusQuery, (ContextWrapper) app)).name();
    }

    private Intent intent(String action, String filename) {
        // An explicit component intent, so it reaches the class under test.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Hands the intent to the service, waits for its worker, then delivers the broadcasts. */
    private ServiceController<? extends IntentService> start(ServiceController<? extends IntentService> controller,
            Intent intent) throws Exception {
        controller.withIntent(intent).startCommand(0, 1);
        // IntentService handles intents on its own looper in the private field mServiceLooper;
        // idling it runs the handler on this thread.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(controller.get())).idle();
        // The handler's local broadcasts are delivered through the main looper, so they arrive in
        // received only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ServiceController<? extends IntentService> start(Intent intent) throws Exception {
        // A new instance for each call; aCancelledInstance... instead passes one controller to the
        // overload to reuse it.
        return start(Robolectric.buildService(manager).create(), intent);
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    private Intent load(String filename) throws Exception {
        // Uses the manager's own createLoadIntent factory, so the extras it builds are the ones
        // tested.
        start((Intent) call("createLoadIntent", app, filename));
        return last();
    }

    @Test
    public void loadsAWrittenPlaylist() throws Exception {
        Playlist written = sample();
        new Playlist.PlaylistLoader(written).write(app, "walks");

        Intent loaded = load("walks");

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("walks", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        assertSamePlaylist(written, current());
        // A loaded playlist becomes both the manager's current playlist and AudioService.playlist,
        // the same object.
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void reportsWhatCouldNotBeLoaded() throws Exception {
        Intent missing = load("none");
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty filename is an ERROR broadcast, not PLAYLIST_NOT_LOADED, and the stored status
        // becomes ERROR_LOADING.
        assertEquals(prefix + "broadcast.ERROR", load("").getAction());
        assertEquals("ERROR_LOADING", status());

        new Playlist.PlaylistLoader(sample()).write(app, "old");
        Thread.sleep(20);
        // The file is at least 20 ms old against a 5 ms limit, so it is reported STALE.
        start(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", load("broken").getAction());
        // None of the failed loads set a current playlist.
        assertNull(current());
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheBundledArraysAndSavesIt() throws Exception {
        Playlist input = sample();
        setCurrent(input);

        // The four resource arrays become the tracks, and SAVE_AFTER_EXPANDING writes the result
        // to "bundled". PLAYLIST_EXPANDED must come first and PLAYLIST_SAVED last.
        start(intent("EXPAND", "bundled")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status());
        Playlist expanded = current();
        assertSame(expanded, AudioService.playlist);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = expanded.tracks.get(i);
            // Track i takes entry i of each array.
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(item.path, item.title, item.description, item.type));
        }
        // The id and title of the input survive expanding, as do the fields listed for this
        // manager.
        assertEquals(input.id, expanded.id);
        assertEquals(input.title, expanded.title);
        for (String name : copied) {
            Field f = Playlist.class.getDeclaredField(name);
            assertEquals(name, f.get(input), f.get(expanded));
        }

        setCurrent(null);
        // Reloading the saved "bundled" file must give back the expanded playlist.
        load("bundled");
        assertSamePlaylist(expanded, current());

        setCurrent(null);
        // With no current playlist, no filename and no resource ids, expanding fails with
        // ERROR_EXPANDING in both the stored status and the broadcast.
        start(intent("EXPAND", null));
        assertEquals("ERROR_EXPANDING", status());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        Playlist saved = sample();
        setCurrent(saved);
        start(intent("SAVE", "saved"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status());
        setCurrent(null);
        load("saved");
        assertSamePlaylist(saved, current());

        setCurrent(null);
        // Saving with no current playlist must fail with ERROR_SAVING and create no file.
        start(intent("SAVE", "nothing"));
        assertEquals("ERROR_SAVING", status());
        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        assertFalse(app.getFileStreamPath("nothing").exists());
    }

    @Test
    public void aCancelledInstanceCancelsWhatItHandlesNext() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(app, "walks");
        // The same instance receives CANCEL and then the load, so the load is expected to report
        // CANCELLED_LOADING and set nothing.
        ServiceController<? extends IntentService> controller = start(intent("CANCEL", null));
        start(controller, (Intent) call("createLoadIntent", app, "walks"));
        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        setCurrent(sample());
        received.clear();
        // A cancelled expand must send exactly one broadcast, the ERROR with CANCELLED_EXPANDING.
        start(controller, intent("EXPAND", ""));
        assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        // The preference file is the prefix without its trailing dot.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // Each row is a stored status followed by the expected results of isExpanding, the loading
        // query and the saving query. EXPANDING makes all three true, LOADING only the loading
        // query, SAVING only the saving query, and SAVED none.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
            {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            // commit writes synchronously, so the queries below see the new status.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], status());
            assertEquals(c[0], Boolean.valueOf(c[1]), call("isExpanding", app));
            assertEquals(c[0], Boolean.valueOf(c[2]), call(loadingQuery, app));
            assertEquals(c[0], Boolean.valueOf(c[3]), call(savingQuery, app));
        }
    }
}
