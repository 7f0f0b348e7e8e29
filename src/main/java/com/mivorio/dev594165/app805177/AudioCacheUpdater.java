/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread, and goes to the
 * foreground on every start before that request is queued. It changes the map that
 * AudioCacheService has registered under the filename when there is one, so a live map and its
 * file stay in step. Otherwise it works on a map read from the file, or on a new map when the file
 * is missing. The outcome goes out as a local broadcast that repeats KEY and, on success, the
 * request's path and autoplay extras.
 */
package com.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache file it was started for: marks KEY downloaded at PATH in the
 * map registered under AUDIO_CACHE_FILENAME, else in the map read from that file, writes the
 * file in the foreground and reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev594165.app805177.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app805177.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
        EXTRA_KEY = EXTRA_PREFIX + "KEY",
        EXTRA_PATH = EXTRA_PREFIX + "PATH",
        EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY",
        EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: each start is answered at once.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, does nothing and sends no broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        // All three extras must be non-empty; otherwise nothing is read or written, and ERROR is
        // broadcast with whatever KEY was given, which may be null.
        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException ex) {
                        // A missing file is not an error: the entry goes into a fresh map, so the
                        // first recorded download creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // If the key had another path whose file exists, setPath deletes that file in the
                // background; setStatus then notifies the registered map's status listener, if it
                // has one.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // An IOException from the read above or from this write skips saved = true, so
                // ERROR is sent.
                map.write(this, filename);
                saved = true;
            } catch (IOException ex) {
                // An unreadable or unwritable file is reported as ERROR below and left as it was.
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        // Only SAVED carries PATH, AUTOPLAY and AUTOPLAY_INTENT; AUTOPLAY is false when the
        // request had none.
        if (saved) {
            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
