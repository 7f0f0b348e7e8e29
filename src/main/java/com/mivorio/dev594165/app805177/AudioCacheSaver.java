package com.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, in the foreground
 * and on its worker thread, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev594165.app805177.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.";

    /**
     * The notification a cache service shows while it works in the foreground. It shares the
     * audio_cache channel and the id of AudioCacheService's download notification, so it stands
     * in that notification's place rather than adding another.
     */
    static Notification createForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: each start is answered at once.
        startForeground(R.id.audio_download_notification, createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                map.write(this, filename);
                saved = true;
            } catch (IOException ex) {
                // Reported as ERROR below.
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
