/*
 * Keeps an in-memory map of audio items, keyed by URL, for one named cache file. It drives
 * separate services that download files, save the map, load it and record downloads into other
 * cache files, and it reacts to their local broadcasts. Public methods and start-command actions
 * queue or cancel downloads, delete files and switch or merge caches. Each item status change
 * stamps lastChangeTime and is rebroadcast locally. pendingDownloads and activeDownloads keep the
 * service in the foreground until the counter reaches zero, when unsaved changes are saved. Maps
 * are kept in a static registry by filename so a map left behind can be reused.
 */
package com.mivorio.dev594165.app805177;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the current map belongs to, empty until selectCache sets it. It is
     * the default for the save and load actions and is tagged onto downloader intents so their
     * broadcasts can be matched back.
     */
    private String currentFile = "";
    /**
     * Wall-clock milliseconds of the latest item status change, load or merge. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when the saver reports SAVED for savingFile, so a failed or
     * cancelled save leaves the map counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Time at which the most recent saver was started. It is copied into lastSaveTime on success
     * rather than the time of success.
     */
    private long saveStartTime;
    /**
     * Count of downloads this service waits on. It is raised by enqueueDownload and by DOWNLOADING
     * broadcasts for URLs not yet pending, and lowered by each completion, cancel or error. It is
     * clamped at zero, and reaching zero saves changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Filename whose save is in progress, or "" when none. Saver broadcasts naming any other file
     * are ignored, and a second save of the same name is skipped while this one runs.
     */
    private String savingFile;
    /**
     * Filename whose load is in progress, or "" when none. A repeat load of the same name is
     * skipped, and loader CANCELLED and error broadcasts are honoured only for this name.
     */
    private String loadingFile;
    /**
     * A load deferred until the running save ends. Each saver outcome loads it and then clears it,
     * and loadCache clears it when that name is loaded directly.
     */
    private String pendingLoadFile = "";
    /**
     * Obtained in onCreate, before any receiver is registered. Every broadcast this service sends
     * or listens for goes through this in-process manager.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused. Both the foreground notification and
     * the download progress notification are built from this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is registered in onCreate and unregistered and nulled in onDestroy. A
     * non-null field therefore means the receiver is live.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener that itemListener forwards each status change to, after broadcasting
     * it.
     */
    private StatusListener statusListener;

    /**
     * URLs whose download outcome the service still waits for. The set is created lazily and set
     * back to null whenever it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It is created on first registration and uses a concurrent map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached as the delete listener of every map made current here, so deletions done inside a
     * map surface as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            // A failed delete is reported as a per-file error carrying a localized message with
            // the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction, replaced in onCreate if null or the EMPTY map, and nulled in
     * onDestroy. The public methods therefore all guard against null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as the status listener of every map made current here. This is what lets the
     * service notice that a map has changed.
     */
    private StatusListener itemListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {

            // Stamping the change makes hasUnsavedChanges true, so the next saveChanges or
            // ONLY_IF_CHANGED save writes the map.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty filenames are ignored. A null map removes the entry, so registerCacheMap("a",
     * null) forgets "a", while a non-null map replaces any earlier map under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the receivers below are registered, since registration and every later
        // broadcast use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name a channel. "audio_cache" is the id
        // getNotificationBuilder uses, created here with low importance and no lights, vibration,
        // badge or lock-screen content.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is treated like no map, so the service never installs listeners on that
        // map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes would neither be broadcast nor mark the map
        // unsaved.
        cacheMap.statusListener = itemListener;
        // Each receiver is created and registered only when its field is still null, so a live
        // receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev594165.app805177.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev594165.app805177.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev594165.app805177.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // "" marks no save in progress, so the first save of any filename is not skipped.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper broadcast can touch a map the service is
        // about to drop.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap and currentFile are still set. startSaving also registers the map
        // under currentFile, so it stays reachable through the static registry after this service
        // releases it.
        saveChanges();
        if (cacheMap != null) {
            // Detaching the listeners stops a registered map that outlives this service from
            // calling back into it.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service just to redeliver
        // nothing after it is killed.
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev594165.app805177.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev594165.app805177.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, a change at 1000 and a last save start at 1200 skips the
            // save, while a change at 1300 saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev594165.app805177.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
            // Same fallback as the save action. loadCache ignores an empty name.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev594165.app805177.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader and sent when the DOWNLOADED
            // broadcast comes back with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev594165.app805177.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
            deleteItem(uri);
        }
        return result;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Switching to the current name does nothing. Otherwise, when no file has been selected yet,
     * the current map is merged into the target. When a file is already current, its map is
     * registered and saved under the old name and the target is selected without merging.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // A map in use before any file was chosen has no name to be saved under, so its
                // items are carried over into the target instead.
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    selectCache(filename, true);
                    return;
                }
                // Registering the old map before saving lets a later switch back find it in the
                // registry instead of reloading it.
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            selectCache(filename, false);
        }
    }

    /**
     * Starts the loader in merge-and-delete mode for another cache file. The LOADED handler then
     * merges the current map into that file's map, makes the result current and deletes the file.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean load = true;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                // A file once marked not found under "notfound_" plus its name is never requested
                // again.
                load = !preferences.getBoolean("notfound_" + filename, false);
            }
            // The current file is never merged into itself.
            if ((load) && (!filename.equals(currentFile))) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Only sends the downloader a cancel request. Status and counters change later, when the
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.Status status = cacheMap.getStatus(uri);
                // Items in any other status have no running download, so nothing is sent.
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("com.mivorio.dev594165.app805177.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev594165.app805177.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.mivorio.dev594165.app805177.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev594165.app805177.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no connectivity or the item
     * is not marked downloaded. Otherwise it returns true, even when the stored path is empty. The
     * file itself is deleted asynchronously by FileDeleter.
     */
    public final boolean deleteItem(final String uri) {
        boolean ok = false;
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Connectivity is required even though the deletion is local.
            if (ConnectivityUtil.isAvailable()) {
                if (cacheMap.isDownloaded(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if ((path != null) && (path.length() > 0)) {
                        File outFile = new File(path);
                        if (outFile.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    ok = true;
                }
            }
        }
        return ok;
    }

    public final void setItemProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status value) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, value);
        }
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Without a map the empty item is returned. Likewise isTracked and isInCache answer false and
     * getCachePath answers "".
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem value;
        if (cacheMap != null) {
            value = cacheMap.getItem(key);
        } else {
            value = CacheItem.empty();
        }
        return value;
    }

    public final boolean isTracked(String key) {
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.contains(key);
        }
        return value;
    }

    public final boolean isInCache(String key) {
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.isDownloaded(key);
        }
        return value;
    }

    public final String getCachePath(String key) {
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getPath(key);
        }
        return value;
    }

    /**
     * If no map is registered under the filename, a fresh one is created, registered, made
     * current, and filled asynchronously by the loader. If one is registered, its listeners are
     * re-attached. Either way the old current map is merged into it when asked, and it becomes
     * current. currentFile is set last in both cases.
     */
    private void selectCache(String filename, boolean mergeNeeded) {
        // The registry decides between a fresh map that must be loaded and a map kept from an
        // earlier switch.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if ((mergeNeeded) && (previous != null)) {
                cacheMap.merge(previous);
            }
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            // The loader's LOADED broadcast is accepted only when its filename equals currentFile,
            // which this method sets before returning.
            loadCache(filename);
        } else {

            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already current.
            if ((mergeNeeded) && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * The status travels as the enum constant's name, and the item key travels in FILE.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Per-file error: ERROR_MESSAGE plus the item key in FILE.
     */
    final void broadcastFileError(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastFileError, but FILE is empty and there is no message.
     * Receivers can tell a general failure by that.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed cached file by its source URI and local path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download by its source URI and local path. It is used both for the
     * current map and for downloads recorded by the updater.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge-and-delete has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and the loader when a cancelled operation matches savingFile or
     * loadingFile.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save that matched savingFile.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev594165.app805177.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Compares timestamps in milliseconds. A change at 1000 with the last save at 900 means
        // unsaved. lastSaveTime is the time the completed save started, so a change made while
        // that save ran still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Null-safe on both the set and the URI, so a cleared set simply reports nothing pending.
     */
    final boolean isPendingDownload(String uri) {
        boolean value = false;
        if ((pendingDownloads != null) && (uri != null)) {
            if (pendingDownloads.contains(uri)) {
                value = true;
            }
        }
        return value;
    }

    /**
     * The ArraySet ignores duplicates, so adding a URL twice leaves one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The builder posts ongoing notifications on the "audio_cache" channel that alert only once,
     * so later progress updates replace the notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFile. switchCache uses
     * it to save under the old name just before switching.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Static and given a Context so it only touches preferences. The stored flag stops
     * mergeAndDeleteCache from requesting this file again.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null or empty names and a null map are ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            // A second request for the file already being saved is dropped rather than queued.
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, keeping it in
                // the static registry under that name.
                registerCacheMap(filename, map);
                saverIntent.putExtra("com.mivorio.dev594165.app805177.extra.FILENAME", filename);
                savingFile = filename;
                // Recorded at start so that changes made while this save runs still count as
                // unsaved afterwards.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat chooses startForegroundService on API 26 and later and plain
                // startService below.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts the loader for a file. The outcome arrives as a loader broadcast handled by
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // A repeated request for the file already loading is dropped.
            if (!filename.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loaderIntent);
                // A load that was waiting for this name is now satisfied, so it is cleared.
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Returns true when a download was started, when the file is already cached on disk, or when
     * the URL is already pending, in which case nothing else happens. It returns false when there
     * is no map, the URL is empty or there is no connectivity.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;
        if (!isPendingDownload(url)) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The service enters the foreground on every call for a URL that is not already
            // pending, before the cache map, URL and connectivity checks below. The counter is
            // raised only when the downloader is started.
            // Uses the same notification id as the progress updates, so those updates replace this
            // foreground notification.
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null) {
                if ((url != null) && (url.length() > 0)) {
                    boolean needed = true;
                    String existingPath;
                    // Without overwrite, a URL marked downloaded whose file still exists is
                    // answered with ALREADY_IN_CACHE and its status reset to READY.
                    if (!overwrite) {
                        if (cacheMap.isDownloaded(url)) {
                            existingPath = cacheMap.getPath(url);
                            File outFile = new File(existingPath);
                            // When the flag is set but the file is gone, needed stays true and the
                            // URL is downloaded again.
                            if (outFile.exists()) {
                                needed = false;
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.ALREADY_IN_CACHE");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev594165.app805177.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev594165.app805177.extra.TO_PATH", existingPath);
                                broadcastManager.sendBroadcast(intent);
                                ok = true;
                            }
                        }
                    }
                    if (needed) {
                        // When offline, nothing is queued and the item's status is left as it was.
                        if (ConnectivityUtil.isAvailable()) {
                            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                            // The cache directory is created if missing, before a path inside it
                            // is generated.
                            File audioDir = new File(cacheMap.getDirectory());
                            audioDir.mkdirs();
                            // A fresh path is created and stored for the URL on every download,
                            // replacing any earlier path.
                            existingPath = cacheMap.createPath(url);
                            cacheMap.setPath(url, existingPath);
                            Intent downloaderIntent = new Intent(this, FileDownloader.class);
                            String acceptHeader = "audio/*";
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.FROM_URI", url);
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.TO_PATH", cacheMap.getPath(url));
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.ACCEPT_HEADER", acceptHeader);
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY", autoplay);
                            // The cache filename and a timestamp travel with the request. The
                            // filename lets the receiver tell downloads for the current file from
                            // those for another file.
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.AUDIO_CACHE_FILENAME", currentFile);
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            // The downloader is always sent false here. The overwrite argument
                            // only controls the already-in-cache check above.
                            downloaderIntent.putExtra("com.mivorio.dev594165.app805177.extra.OVERWRITE", false);
                            // Responses typed text/html are listed as unacceptable for an audio
                            // download.
                            ArrayList<String> excludedMimeTypes = new ArrayList<>();
                            excludedMimeTypes.add("text/html");
                            downloaderIntent.putStringArrayListExtra("com.mivorio.dev594165.app805177.extra.UNACCEPTABLE_MIME_TYPES", excludedMimeTypes);
                            startService(downloaderIntent);
                            ++activeDownloads;
                            addPendingDownload(url);
                            ok = true;
                        }
                    }
                }
            }
            // With no download running, the foreground notification is removed again.
            if (activeDownloads == 0) {
                stopForeground(true);
            }
        } else {
            // A URL already pending counts as success without a second download.
            ok = true;
        }
        return ok;
    }

    /**
     * Tracks downloader broadcasts. A broadcast is applied to the current map when it is tagged
     * with currentFile or its URL is already tracked there. Each outcome updates status, pending
     * set and counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache filename or names a file other than the
            // current one.
            boolean forCurrentFile = (filename != null) && (filename.equals(currentFile));
            if ("com.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Broadcasts for untracked URLs of other cache files leave the current map
                    // untouched.
                    if (forCurrentFile || (cacheMap.contains(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Downloads started from elsewhere also become pending here, so their
                        // completion is counted. Such a download raises activeDownloads here.
                        if (!isPendingDownload(key)) {
                            ++activeDownloads;
                        }
                        addPendingDownload(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev594165.app805177.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev594165.app805177.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.mivorio.dev594165.app805177.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (forCurrentFile || (cacheMap.contains(url))) {
                        String path = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.TO_PATH");
                        // Decides whether this completion lowers activeDownloads. For the current
                        // file it always does. For another file it does only if the URL was
                        // pending, so with two downloads counted, one such completion leaves 1.
                        boolean stillOutstanding = true;
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // A PendingIntent that has been cancelled is skipped without error.
                        if (intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Checked before the URL is removed from pendingDownloads below, which
                        // would otherwise make every URL look not pending.
                        if ((!forCurrentFile) && (!(isPendingDownload(url)))) {
                            stillOutstanding = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // At zero the counter is clamped, pending changes are saved and the
                        // foreground notification is removed.
                        if (stillOutstanding) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChanges();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map tracks the URL, so downloads for
                    // another file are always handed to the updater when filename, URL and path
                    // are all present.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (url != null) && (url.length() > 0)
                                && (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent("com.mivorio.dev594165.app805177.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including any autoplay ones, are copied
                            // before the updater-specific ones are added.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev594165.app805177.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev594165.app805177.extra.KEY", url);
                            updaterIntent.putExtra("com.mivorio.dev594165.app805177.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (forCurrentFile || (cacheMap.contains(url))) {
                        long progress = intent.getLongExtra("com.mivorio.dev594165.app805177.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev594165.app805177.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.TO_PATH");
                        String title;
                        if (path != null) {
                            // The notification shows only the file name: "/a/b/track.mp3" gives
                            // "track.mp3", a backslash path is split the same way, and a path
                            // without separators is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            title = path;
                            if (index >= 0) {
                                title = title.substring(index + 1);
                            }
                        } else {
                            title = "";
                        }
                        // When the total is missing both values default to 0, and a maximum of 0
                        // removes the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Same id as the foreground notification, so this update replaces it.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (forCurrentFile || (cacheMap.contains(url))) {
                        // The cancelled status is recorded even when the counters below are left
                        // alone.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        // Only downloads for the current file or pending ones were counted, so
                        // only those lower activeDownloads.
                        if (forCurrentFile || (isPendingDownload(url))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChanges();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (forCurrentFile || (cacheMap.contains(url))) {
                        // Errors are recorded on the item first, then reported as a per-file or
                        // general error.
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.ERROR_MESSAGE");
                        // An empty or missing message falls back to the general error broadcast.
                        if ((error != null) && (error.length() > 0)) {
                            broadcastFileError(url, error);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || (isPendingDownload(url))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChanges();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver outcomes only for the file in savingFile. Each outcome clears savingFile and
     * starts any deferred load, and only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // A save started at 1000, with a change at 1050 while it ran, leaves
                        // lastSaveTime at 1000 and the map still unsaved.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFile = "";
                        // A load deferred behind this save can now run.
                        if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                            loadCache(pendingLoadFile);
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                            loadCache(pendingLoadFile);
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                            loadCache(pendingLoadFile);
                            pendingLoadFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader outcomes. A normal LOADED result is used only for currentFile. A
     * merge-and-delete result folds the current map into the loaded file's map, and not-found
     * files are remembered so they are not requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete needs a map registered under the loaded filename, and that
                    // filename must not be the current file.
                    if (mergeAndDelete) {
                        boolean processed = false;
                        if ((filename != null) && (filename.length() > 0) && (!(filename.equals(currentFile)))) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                processed = true;
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                // The current items are merged into the loaded map. That map then
                                // becomes current and is registered under currentFile, not under
                                // its own name.
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted without
                                // waiting for the result.
                                File existingFile = getFileStreamPath(filename);
                                final String path = existingFile.getAbsolutePath();
                                if (existingFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The merged file is marked not found and dropped from the
                                // registry, so it is neither loaded nor merged again.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        if (processed) {
                            // Marking a change makes the next saveChanges write the merged result
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A result for a file that is no longer current is ignored.
                        if (filename.equals(currentFile)) {
                            // The loaded map is in the registry by now, so selectCache re-attaches
                            // listeners and merges the previous current map into it, for example
                            // items added while the load ran.
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                // Only a cancel for the load in progress is reported.
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded so it is skipped later. In normal
                // mode it is reported as a general error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.MERGE_AND_DELETE", false);
                // A merge-mode error is not recorded, so a later mergeAndDeleteCache may request
                // the same file again.
                if (mergeAndDelete) {
                    // Do nothing
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file. SAVED sends any
     * autoplay intent and broadcasts DOWNLOADED. All three outcomes settle pending URLs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A URL that is not pending is still reported as downloaded but leaves the
                    // counter alone.
                    if (!isPendingDownload(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChanges();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Cancel and error produce no broadcast. They only settle the pending URL and
                    // its count.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChanges();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev594165.app805177.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChanges();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when it changed after the start of the last
     * completed save. startSaving ignores an empty currentFile or a null map.
     */
    private void saveChanges() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }
}
