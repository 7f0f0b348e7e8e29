/*
 * Runs playlist load, expand and save requests in order on the IntentService worker thread. Each
 * step's LoadStatus goes into a volatile field and, by a synchronous commit, into private shared
 * preferences, and results go out through LocalBroadcastManager. Cancel requests are caught in
 * onStartCommand on the main thread and flag the current loader or expander, which the worker
 * checks after each step. A successful load or expansion is kept in the static currentPlaylist and
 * passed to AudioService; expand and save act on that playlist, so it must be loaded or set first.
 * Static helpers read the persisted status so any ContextWrapper can poll progress.
 */
package com.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323598_PlaylistManager extends IntentService {

    /**
     * Besides prefixing actions and broadcasts, this string with its trailing dots removed names
     * the preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev594165.app805177.Audio323598.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app805177.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not the name of a LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.replaceAll("\\.+$", ""), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
     * however old it is; without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio323598_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, fileName);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile LoadStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this instance, so later loads and expands
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with the static getter and setter
     * below.
     */
    private static Playlist currentPlaylist;

    public Audio323598_PlaylistManager() {
        super("Audio323598_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.replaceAll("\\.+$", ""), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with the error so receivers can tell which step failed; file
     * name and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Captures the time before reading, then accepts the stored playlist only when maxAgeMillisecs
     * is 0 or less, or when its age lies between 0 and maxAgeMillisecs. Example: a limit of
     * 86,400,000 and a timestamp two hours old give an age of 7,200,000, so the status becomes
     * FRESH; a future timestamp gives a negative age and STALE. Only the fresh case builds a
     * playlist and notifies AudioService; every other outcome returns null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled or failed read sets no status here, so it stays LOADING for the
                // checks in onHandleIntent.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name before writing anything. SAVING is set
     * before the write so onDestroy, which spares the loader while saving, does not mark this
     * writer cancelled.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                setStatus(LoadStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // A cancel can arrive on the main thread while the read runs, so the flag and both
                // workers are checked after loading, and a cancel takes priority over any result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load; a null result leaves the
                    // previous playlist in place.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expansion or
                // setCurrentPlaylist left; with none, ERROR_EXPANDING is broadcast without an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty file name turns saving off; a missing name still lets the flag be
                    // read, and savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources androidResources = getResources();
                        if (androidResources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] uris = androidResources.getStringArray(filesResId);
                                String[] titles = androidResources.getStringArray(titlesResId);
                                String[] descriptions = androidResources.getStringArray(descriptionsResId);
                                String[] trackTypes = androidResources.getStringArray(trackTypesResId);

                                // Force the expanded playlist to have the
                                // same attributes as the original.
                                expander.shuffle = playlist.shuffle;
                                expander.repeat = playlist.repeat;
                                expander.autoPlay = playlist.autoPlay;
                                expander.startIndex = playlist.startIndex;
                                expandedPlaylist = expander
                                        .addTracks(uris, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during track building reports
                    // CANCELLED_EXPANDING whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Status, AudioService and currentPlaylist are updated before the EXPANDED
                    // broadcast, and the optional save follows, so receivers get the expansion
                    // before any SAVED broadcast.
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or file name.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel can reach
     * the loader or expander the worker is busy with; the cancel intent is still passed to super
     * and reaches the empty branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While the status is SAVING the loader is left alone so a write is not cut short; otherwise a
     * pending or running loader is cancelled, and a pending or running expander is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * ContextWrapper, not this service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers set the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
