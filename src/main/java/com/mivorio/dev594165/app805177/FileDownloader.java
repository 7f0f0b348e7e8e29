/*
 * Serves download requests one after another on the IntentService worker thread. Meanwhile
 * onStartCommand, on the main thread, keeps its own list of pending intents so that a cancel can
 * find and drop them before the worker reaches them. The worker takes an intent only if it is
 * still in that list, marks it as running, publishes its connection, and then streams the body
 * into a part file. A cancel flags the running download and disconnects its connection from a
 * separate thread. Results go out as DOWNLOADED, CANCELLED or ERROR broadcasts, each carrying a
 * copy of the request's extras.
 */
package com.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Downloads one URL at a time into a file on its worker thread and reports DOWNLOADING, PROGRESS
 * and DOWNLOADED, or CANCELLED or ERROR, through local broadcasts carrying the download intent's
 * extras. A CANCEL intent is handled at once in onStartCommand.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev594165.app805177.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev594165.app805177.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app805177.extra.";
    /**
     * PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE are added only to broadcasts; the others come
     * from the request and are copied back onto each broadcast for it.
     */
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI",
        EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH",
        EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER",
        EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP",
        EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE",
        EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES",
        EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES",
        EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES",
        EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * At most one PROGRESS broadcast in this time, besides the last one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set in onCreate, which runs before any onStartCommand, so cancel can use it on the main
     * thread.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Guards queued, running and connection, which onStartCommand (main thread) and the worker
     * share.
     */
    private final Object lock = new Object();
    /**
     * Requests added by onStartCommand and not yet taken by the worker or dropped by a cancel; the
     * IntentService queue holds the same intents, so this list decides whether the worker still
     * runs one.
     */
    private final List<Intent> queued = new ArrayList<>();
    /**
     * The request the worker is downloading; null between requests.
     */
    private Intent running;
    /**
     * The running request's connection, published once opened so cancel can close it; null before
     * that and after the request ends.
     */
    private HttpURLConnection connection;
    /**
     * Read by the copy loop without the lock; volatile so a flag set on the main thread is seen at
     * the next check.
     */
    private volatile boolean runningCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel without TIMESTAMP uses the current time, so it covers every download of
                // that URI requested so far; it runs here at once instead of waiting behind the
                // running download.
                cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            } else {
                synchronized (lock) {
                    // Added before super.onStartCommand hands the intent to the worker, so the
                    // worker finds it here unless a cancel has removed it.
                    queued.add(intent);
                }
            }
        }
        // The cancel intent is queued too, so the service stops once the worker is idle;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A queued download is dropped and reported at once. A running one is flagged and its
     * connection closed, which ends a read waiting for a stalled server; the worker then removes
     * the partial file and reports it.
     */
    private void cancel(String uri, long timestamp) {
        // Collected under the lock and broadcast after it is released.
        List<Intent> dropped = new ArrayList<>();
        HttpURLConnection runningConnection = null;
        synchronized (lock) {
            for (Iterator<Intent> iterator = queued.iterator(); iterator.hasNext(); ) {
                Intent download = iterator.next();
                // Example: a download requested with TIMESTAMP 1000 is dropped by a cancel for the
                // same URI with timestamp 1500, but kept by one with timestamp 900.
                if (isCancelledBy(download, uri, timestamp)) {
                    iterator.remove();
                    dropped.add(download);
                }
            }
            // The running request is only flagged here; the worker notices the flag and sends its
            // CANCELLED broadcast itself.
            if ((running != null) && isCancelledBy(running, uri, timestamp)) {
                runningCancelled = true;
                // Still null if the worker has not opened its connection yet; the worker checks
                // runningCancelled right after publishing it, so that case is caught there.
                runningConnection = connection;
            }
        }
        for (Intent download : dropped) {
            broadcastManager.sendBroadcast(createBroadcast("CANCELLED", download));
        }
        if (runningConnection != null) {
            // Closing may wait for the read it ends, so it is done off the calling thread.
            final HttpURLConnection closing = runningConnection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closing.disconnect();
                }
            }, "FileDownloader-cancel").start();
        }
    }

    private static boolean isCancelledBy(Intent download, String uri, long timestamp) {
        // A null cancel URI matches nothing; a download without TIMESTAMP counts as 0, so any
        // cancel for its URI covers it.
        return (uri != null) && uri.equals(download.getStringExtra(EXTRA_FROM_URI))
                && (download.getLongExtra(EXTRA_TIMESTAMP, 0) <= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        synchronized (lock) {
            // A download cancelled while queued has already been reported.
            if (!queued.remove(intent)) {
                return;
            }
            // Taking the intent and resetting the flag under one lock means a cancel has either
            // removed it from queued or will see it as running; a flag left over from the previous
            // request cannot cancel this one.
            running = intent;
            runningCancelled = false;
        }
        try {
            download(intent);
        } finally {
            // Cleared even when download throws, so a later cancel for this URI cannot flag or
            // close a finished request.
            synchronized (lock) {
                running = null;
                connection = null;
            }
        }
    }

    /**
     * The body goes to TO_PATH + ".part", which is renamed to TO_PATH once complete and removed
     * on any failure, so TO_PATH never holds a partial download.
     */
    private void download(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        if ((uri == null) || (uri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            broadcastError(intent, "No URI or path to download");
            return;
        }
        File target = new File(toPath);
        // OVERWRITE defaults to false, so an existing target fails before any network use; the
        // check is repeated after the body arrives, because the file can appear in the meantime.
        if (target.exists() && !overwrite) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(uri).openConnection();
            // Up to 15 s to connect, and up to 30 s for any single read to block.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0)) {
                urlConnection.setRequestProperty("Accept", accept);
            }
            // Published before the flag check, so a cancel is caught either way: one that came
            // earlier set the flag checked next, and one that comes later finds this connection
            // and closes it.
            synchronized (lock) {
                connection = urlConnection;
            }
            if (runningCancelled) {
                throw new IOException("Cancelled");
            }
            int code = urlConnection.getResponseCode();
            // A code outside 200 to 299, such as 304 or 404, ends with ERROR before any part file
            // exists.
            if ((code < 200) || (code > 299)) {
                broadcastError(intent, "HTTP " + code + " " + urlConnection.getResponseMessage() + ": " + uri);
                return;
            }
            String type = urlConnection.getContentType();
            if (type != null) {
                // Parameters are dropped before comparing: "text/html; charset=UTF-8" becomes
                // "text/html" and is matched case-insensitively against UNACCEPTABLE_MIME_TYPES.
                type = type.split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String unacceptableType : unacceptable) {
                        if (type.equalsIgnoreCase(unacceptableType)) {
                            broadcastError(intent, "Unacceptable content type " + type + ": " + uri);
                            return;
                        }
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, and such totals are reported
            // as 0.
            long total = Math.max(0, urlConnection.getContentLength());
            broadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", intent));
            File directory = part.getParentFile();
            if (directory != null) {
                // A failed mkdirs shows up when the part file is opened below, and the request
                // ends in ERROR.
                directory.mkdirs();
            }
            long bytes = 0;
            InputStream in = urlConnection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long lastReport = SystemClock.uptimeMillis();
                    int count;
                    // The flag is tested before each read, so a cancel stops the loop at the next
                    // chunk of up to 16384 bytes.
                    while (!runningCancelled && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = SystemClock.uptimeMillis();
                        // With a chunk every 100 ms, the differences are 100, 200 and then 300 ms,
                        // so every third chunk sends a PROGRESS.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            broadcastProgress(intent, bytes, total);
                            lastReport = now;
                        }
                    }
                } finally {
                    // Closed before the rename below, and also on failure so that the part file
                    // can be deleted.
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel that stopped the loop still discards everything read so far.
            if (runningCancelled) {
                throw new IOException("Cancelled");
            }
            // The final count is sent whatever the interval, so the last PROGRESS shows the full
            // byte count.
            broadcastProgress(intent, bytes, total);
            // TO_PATH may have been created during the download; without OVERWRITE the finished
            // part file is discarded rather than replacing it.
            if (target.exists() && !overwrite) {
                part.delete();
                broadcastError(intent, "File exists: " + toPath);
            } else if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, "Unable to write " + toPath);
            } else {
                broadcastManager.sendBroadcast(createBroadcast("DOWNLOADED", intent));
            }
        } catch (IOException ex) {
            // Covers connect, read and write failures and both Cancelled throws; the flag, not the
            // exception, decides CANCELLED, so a read broken by cancel's disconnect is not
            // reported as ERROR.
            part.delete();
            if (runningCancelled) {
                broadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
            } else {
                broadcastError(intent, (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
            }
        } finally {
            if (urlConnection != null) {
                // Runs on every way out of the try, including the early returns for a bad HTTP
                // code or content type.
                urlConnection.disconnect();
            }
        }
    }

    private Intent createBroadcast(String name, Intent download) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, TIMESTAMP included, is copied, so receivers can match each
        // broadcast to its request.
        Bundle extras = download.getExtras();
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        return broadcastIntent;
    }

    private void broadcastProgress(Intent download, long bytes, long total) {
        Intent broadcastIntent = createBroadcast("PROGRESS", download);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        // TOTAL_BYTES is 0 when the server sent no length; for example, 40960 of 0 means the size
        // is unknown.
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent download, String message) {
        Intent broadcastIntent = createBroadcast("ERROR", download);
        // The reason text, such as the HTTP code line with the URI, or the exception's message, or
        // its toString when the message is null.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
