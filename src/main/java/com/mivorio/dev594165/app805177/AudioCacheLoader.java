/*
 * Loads a saved cache map in the background and announces the outcome through a local broadcast
 * whose action ends in the result word. The filename extra and the merge flag are copied back into
 * that broadcast.
 */
package com.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named by FILENAME into a new cache map on its worker thread, registers the
 * map under that name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev594165.app805177.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev594165.app805177.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast is sent for it.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default stays ERROR for a missing or empty filename and for any read failure other
        // than a missing file.
        String result = "ERROR";
        if ((filename != null) && (filename.length() > 0)) {
            try {
                // The map is registered only after a full read succeeds. FileNotFoundException is
                // a subclass of IOException, so it must be caught first to be told apart.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                // Reported as ERROR.
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Copied back unchanged, or false if it was absent, so the listener can tell which request
        // this result answers.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
