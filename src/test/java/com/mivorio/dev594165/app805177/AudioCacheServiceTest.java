/*
 * Drives the audio cache end to end under Robolectric, then checks AudioCacheMap on its own. setUp
 * starts a local HttpServer that chooses its answer by path prefix: audio bytes, an HTML page, a
 * 404, or a slow trickle. It also registers a receiver that records every cache broadcast into
 * got, and creates AudioCacheService with its bound AudioCacheApi. Tests send commands through
 * onStartCommand with prefixed extras or through the api. They then call await, which hands
 * started intents to ServiceHost's instances and idles the main looper until a condition holds.
 * tearDown undoes setUp, including restoring java.io.tmpdir.
 */
package com.mivorio.dev594165.app805177;

import static com.mivorio.dev594165.app805177.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The nine jobs of the audio cache, run through AudioCacheService and the real helper services
 * against an HTTP server on 127.0.0.1, then the rules of AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key; command and the assertions append names such as FROM_URI,
     * TO_PATH, FILENAME or STATUS to it.
     */
    private static final String X = "com.mivorio.dev594165.app805177.extra.";
    /**
     * Prefix of the broadcast actions; setUp subscribes to seven suffixes and got(action) matches
     * on B plus the suffix.
     */
    private static final String B = "com.mivorio.dev594165.app805177.AudioCache.broadcast.";
    /**
     * Body of every non-HTML answer, 50000 bytes long; downloaded files are compared with it byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[50000];

    static {
        // A fixed seed gives the same pseudo-random content on every run.
        new Random(1).nextBytes(AUDIO);
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. LocalBroadcastManager posts deliveries to the main looper, so
     * this list only grows when await idles that looper.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Runs the services the app starts with startService, which Robolectric only records; await
     * calls deliver on every round.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Original java.io.tmpdir, put back in tearDown.
     */
    private String tmpDir;
    /**
     * Written on the server's pool threads and read on the test thread, hence volatile; holds the
     * Accept header of the latest request.
     */
    private volatile String accept;
    private ExecutorService pool;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        // As ActivityThread does when it starts the app: temporary files go to the cache directory.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a slow body does not hold back a
        // second request.
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths starting with /page are answered as a UTF-8 HTML page of 6 bytes; all others
            // are labelled audio/mpeg.
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            int length = html ? 6 : AUDIO.length;
            // For /slow the 50000 bytes go out in 100-byte chunks with a 10 ms pause each: 500
            // chunks, about 5 seconds, long enough to cancel mid-transfer. Other paths are written
            // in one chunk with no pause.
            int step = path.startsWith("/slow") ? 100 : length;
            // /missing still sends a full audio/mpeg body but with status 404, so only the status
            // code marks it as a failure.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < length; i += step) {
                    out.write(AUDIO, i, Math.min(step, length - i));
                    out.flush();
                    Thread.sleep(step < length ? 10 : 0);
                }
            } catch (InterruptedException | IOException ex) {
                // The client went away.
            }
        });
        server.start();
        // Every URL in the tests is this base plus a path, such as base + "song.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // All seven broadcast kinds the tests look for, each added as B plus the suffix.
        for (String action : "DOWNLOADING DOWNLOADED ERROR DELETED ALREADY_IN_CACHE STATUS_CHANGE SAVED".split(" ")) {
            filter.addAction(B + action);
        }
        // An intent matches only if every one of its categories is in the filter, so broadcasts
        // carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Called for both cache names the tests switch between, before the service exists; the
        // read-back test repeats it for "a" before creating a second service.
        for (String file : new String[] {"a", "b"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
        startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts handler threads still sleeping inside a slow body; the handler
        // catches that and stops writing.
        pool.shutdownNow();
        controller.destroy();
        // Destroys the helper services ServiceHost created, which controller.destroy does not
        // reach.
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private void startService() {
        // Only onCreate runs here; commands are later passed straight to onStartCommand by command
        // and the tests.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The binder's getService result is used as the api; boundApi... asserts it is the service
        // instance itself.
        api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
    }

    private void command(String action, String key, String value, boolean overwrite) {
        Intent intent = new Intent("com.mivorio.dev594165.app805177.AudioCache.action." + action);
        // OVERWRITE is always present as a boolean extra; flags 0 and start id 1 on every call.
        service.onStartCommand(intent.putExtra(X + key, value).putExtra(X + "OVERWRITE", overwrite), 0, 1);
    }

    /**
     * Delivers started services and runs the main looper until the condition holds.
     */
    private void await(BooleanSupplier condition) throws Exception {
        // At least 10 ms of sleep per round, so a condition that never holds fails after roughly
        // 10 seconds.
        for (int i = 0; i < 1000; i++) {
            // Delivering first runs the intents the cache service started; idling next lets their
            // broadcasts and main-thread callbacks land before the condition is checked.
            host.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Keeps arrival order, so get(0) is the first broadcast of that kind.
     */
    private List<Intent> got(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : got) {
            if ((B + action).equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Uses whichever cache is current and returns the path only once the item reports DOWNLOADED.
     */
    private String download(String url) throws Exception {
        api.downloadFile(url);
        await(() -> api.getCacheItem(url).status == DOWNLOADED);
        return api.getCachePath(url);
    }

    private void switchTo(String file) throws Exception {
        api.switchCache(file);
        // A condition that is already true makes await run exactly one deliver-and-idle round, so
        // whatever the switch started is handled before the test goes on.
        await(() -> true);
    }

    /**
     * Compares these four fields by value through List.equals.
     */
    private static List<Object> fields(CacheItem item) {
        return Arrays.asList(item.path, item.status, item.downloaded, item.progress);
    }

    private File audioDir() {
        return new File(app.getCacheDir(), "audio");
    }

    @Test
    public void downloadActionFillsAFileInTheCacheDirectoryAndSavesTheMap() throws Exception {
        switchTo("a");
        String url = base + "song.mp3";
        command("DOWNLOAD", "FROM_URI", url, false);
        // SAVED is the only thing awaited; the test expects that by then the file is complete and
        // cache "a" has been written.
        await(() -> !got("SAVED").isEmpty());
        File file = new File(api.getCachePath(url));
        assertEquals(audioDir(), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(DOWNLOADED, api.getCacheItem(url).status);
        assertTrue(api.isInCache(url));
        assertEquals("audio/*", accept);
        assertEquals(url, got("DOWNLOADING").get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), got("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        // The item read back from the saved file "a" must match the live one in all four fields.
        assertEquals(fields(api.getCacheItem(url)), fields(AudioCacheMap.read(app, "a").getItem(url)));
    }

    @Test
    public void downloadAgainAnswersFromTheCacheUnlessOverwriting() throws Exception {
        String url = base + "song.mp3";
        String first = download(url);
        command("DOWNLOAD", "FROM_URI", url, false);
        await(() -> !got("ALREADY_IN_CACHE").isEmpty());
        assertEquals(first, got("ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        // An answer from the cache is expected to leave the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        command("DOWNLOAD", "FROM_URI", url, true);
        // With OVERWRITE true, the old file is reported DELETED and a new file with a different
        // path is filled.
        await(() -> (api.getCacheItem(url).status == DOWNLOADED) && !got("DELETED").isEmpty());
        assertEquals(first, got("DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(first).exists());
        assertNotEquals(first, api.getCachePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getCachePath(url)).toPath()));
    }

    @Test
    public void htmlOrNotFoundAnswersAreErrorsAndLeaveNoFile() throws Exception {
        api.downloadFile(base + "page.mp3");
        api.downloadFile(base + "missing.mp3");
        // Each failure must broadcast ERROR; both requests are queued before waiting, so the count
        // is 2.
        await(() -> got("ERROR").size() == 2);
        assertEquals(ERROR, api.getCacheItem(base + "page.mp3").status);
        assertEquals(ERROR, api.getCacheItem(base + "missing.mp3").status);
        assertEquals(0, audioDir().list().length);
    }

    @Test
    public void cancelDownloadStopsRunningAndQueuedDownloads() throws Exception {
        String running = base + "slow.mp3";
        String queued = base + "later.mp3";
        api.downloadFile(running);
        api.downloadFile(queued);
        // slow.mp3 takes about 5 seconds, so later.mp3 is still waiting behind it when the cancels
        // are sent, queued one first.
        await(() -> api.getCacheItem(running).status == DOWNLOADING);
        api.cancelDownload(queued);
        api.cancelDownload(running);
        await(() -> (api.getCacheItem(running).status == CANCELLED) && (api.getCacheItem(queued).status == CANCELLED));
        assertEquals(0, audioDir().list().length);
    }

    @Test
    public void deleteActionRemovesTheFile() throws Exception {
        String url = base + "song.mp3";
        String path = download(url);
        command("DELETE", "FROM_URI", url, false);
        await(() -> !got("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        // After DELETE the item stays known but returns to READY and no longer counts as cached.
        assertEquals(READY, api.getCacheItem(url).status);
        assertFalse(api.isInCache(url));
    }

    @Test
    public void savedCacheIsReadBackByANewServiceAndAMissingOneIsAnError() throws Exception {
        switchTo("a");
        String url = base + "song.mp3";
        download(url);
        // The download into "a" produces the first SAVED; the explicit SAVE_CACHE below must
        // produce the second.
        await(() -> got("SAVED").size() == 1);
        // Setting a status on an unknown key adds an entry, here with no file, which must also
        // survive the save.
        api.setItemStatus(base + "other.mp3", ERROR);
        command("SAVE_CACHE", "FILENAME", "a", false);
        await(() -> got("SAVED").size() == 2);
        CacheItem song = api.getCacheItem(url);
        CacheItem other = api.getCacheItem(base + "other.mp3");
        controller.destroy();
        // Repeated for "a" before the new service is created, as setUp does.
        AudioCacheService.registerCacheMap("a", null);
        startService();
        switchTo("a");
        await(() -> api.isInCache(url));
        assertEquals(fields(song), fields(api.getCacheItem(url)));
        assertEquals(fields(other), fields(api.getCacheItem(base + "other.mp3")));
        int errors = got("ERROR").size();
        // Loading a cache file that does not exist is expected to add exactly one ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "none", false);
        await(() -> got("ERROR").size() == errors + 1);
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        command("SAVE_CACHE", "FILENAME", "a", false);
        // Runs the saver the SAVE_CACHE command started.
        host.deliver();
        // The saver has written the file once its SAVED broadcast waits on the main looper.
        Thread.sleep(5);
        // Polls up to 1000 times, 5 ms apart, until a message such as the SAVED broadcast waits on
        // the main looper. The change to "u" then falls after the file was written.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        api.setItemStatus("u", ERROR);
        await(() -> got("SAVED").size() == 1);
        // ONLY_IF_CHANGED must still write, because "u" changed after the first save, as the
        // read-back below checks.
        service.onStartCommand(new Intent("com.mivorio.dev594165.app805177.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "FILENAME", "a").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        await(() -> got("SAVED").size() == 2);
        assertEquals(ERROR, AudioCacheMap.read(app, "a").getStatus("u"));
    }

    @Test
    public void switchSavesTheOldCacheAndMergeAndDeleteTakesItsItemsOnce() throws Exception {
        // u0 is flagged before the first switch; the checks below expect it to end up in a's saved
        // file too.
        api.setItemFlag("u0", true);
        switchTo("a");
        api.setItemFlag("u1", true);
        switchTo("b");
        File fileA = app.getFileStreamPath("a");
        // The file for "a" is written by a helper service, so its existence is awaited.
        await(fileA::exists);
        assertTrue(AudioCacheMap.read(app, "a").isDownloaded("u1"));
        assertTrue(AudioCacheMap.read(app, "a").isDownloaded("u0"));
        // After switching to "b", items of "a" are no longer tracked.
        assertFalse(api.isTracked("u1"));
        api.setItemStatus("u2", ERROR);
        // Merging "a" into "b" must bring u1 across, delete a's file, and keep u2's own status.
        api.mergeAndDeleteCache("a");
        await(() -> !fileA.exists() && api.isTracked("u1"));
        assertTrue(api.isInCache("u1"));
        assertEquals(ERROR, api.getCacheItem("u2").status);
        // The file is already gone, so a second merge must start no service at all.
        api.mergeAndDeleteCache("a");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        switchTo("a");
        String url = base + "song.mp3";
        api.downloadFile(url);
        // The switch happens while song.mp3 is still downloading; its completion must be written
        // into "a", not into the now current "b".
        api.switchCache("b");
        await(() -> !got("DOWNLOADED").isEmpty());
        CacheItem item = AudioCacheMap.read(app, "a").getItem(url);
        assertTrue(item.downloaded);
        assertEquals(item.path, got("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertFalse(api.isTracked(url));
    }

    @Test
    public void boundApiAnswersFromTheMapAndBroadcastsStatusChanges() throws Exception {
        assertSame(service, api);
        String key = base + "song.mp3";
        assertFalse(api.isTracked(key));
        api.setItemStatus(key, QUEUED);
        api.setItemProgress(key, 40);
        api.setItemFlag(key, true);
        api.setItemStatus(key, ERROR);
        // Two setItemStatus calls are made; the first awaited broadcast carries QUEUED and the
        // second carries the key as FILE.
        await(() -> got("STATUS_CHANGE").size() == 2);
        assertEquals("QUEUED", got("STATUS_CHANGE").get(0).getStringExtra(X + "STATUS"));
        assertEquals(key, got("STATUS_CHANGE").get(1).getStringExtra(X + "FILE"));
        CacheItem item = api.getCacheItem(key);
        assertEquals(ERROR, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded && api.isTracked(key) && api.isInCache(key));
        // No path was ever set, so the path reads as the empty string while the item still counts
        // as in cache through its flag.
        assertEquals("", api.getCachePath(key));
    }

    @Test
    public void mergeAddsMissingEntriesAndPrefersDownloadedOnes() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        map.setStatus("k1", QUEUED);
        map.setDownloaded("k2", true);
        other.setPath("k1", "/p1");
        other.setDownloaded("k1", true);
        other.setPath("k2", "/p2");
        other.setStatus("k3", ERROR);
        // k1 exists in map only as queued, so other's downloaded k1 with /p1 replaces it. k2 is
        // already downloaded in map, so it keeps its empty path rather than /p2. k3 is missing
        // from map and is copied in.
        map.merge(other);
        assertEquals(fields(other.getItem("k1")), fields(map.getItem("k1")));
        assertEquals("", map.getPath("k2"));
        assertEquals(ERROR, map.getStatus("k3"));
    }

    @Test
    public void setPathDeletesTheReplacedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        // Two calls with the same URL must give distinct names. The last path segment
        // "a%20song.mp3" with query "x=1" gives a name starting "a_song-" and ending ".mp3" in the
        // map's directory.
        String first = map.createPath(base + "a%20song.mp3?x=1");
        String second = map.createPath(base + "a%20song.mp3?x=1");
        assertNotEquals(first, second);
        assertTrue(first.startsWith(new File(map.getDirectory(), "a_song-").getPath()) && first.endsWith(".mp3"));
        audioDir().mkdirs();
        // An empty real file, so its deletion can be observed.
        new FileOutputStream(first).close();
        map.setPath("k", first);
        // Setting the same path again must not delete it; only replacing it with second does.
        map.setPath("k", first);
        map.setPath("k", second);
        // The listener may be called later, so it is awaited; exactly one call, with success true,
        // is expected.
        await(() -> !deleted.isEmpty());
        assertEquals("[k " + first + " true]", deleted.toString());
        assertFalse(new File(first).exists());
    }

    @Test
    public void savedMapLoadsBackWithoutUnfinishedDownloads() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("k1", "/p1");
        map.setDownloaded("k1", true);
        map.setStatus("k1", DOWNLOADED);
        map.setProgress("k2", 30);
        map.setStatus("k2", CANCELLED);
        // An item mid-download is expected to come back as READY, while the cancelled k2 keeps its
        // status and progress.
        map.setStatus("k3", DOWNLOADING);
        map.write(app, "m");
        AudioCacheMap read = AudioCacheMap.read(app, "m");
        assertEquals(fields(map.getItem("k1")), fields(read.getItem("k1")));
        assertEquals(fields(map.getItem("k2")), fields(read.getItem("k2")));
        assertEquals(READY, read.getStatus("k3"));
        try {
            // A missing file must raise FileNotFoundException rather than any other read failure.
            AudioCacheMap.read(app, "none");
            fail();
        } catch (FileNotFoundException expected) {
            // A missing file is told apart from a damaged one.
        }
    }
}
