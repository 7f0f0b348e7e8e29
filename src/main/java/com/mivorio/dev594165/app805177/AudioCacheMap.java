package com.mivorio.dev594165.app805177;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one audio cache, keyed by the URL each file is downloaded from. A map is read
 * from and written to an app file (openFileInput's directory) as JSON by the loader, saver and
 * updater. The methods are safe to call from any thread; listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface Listener {

        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with no entries, for comparison only: whatever is written to it is dropped.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * One file write or read at a time in this process: the saver and the updater may write the
     * same file from their own threads.
     */
    private static final Object FILE_LOCK = new Object();

    volatile StatusListener statusListener;
    volatile Listener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for a key that is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    /**
     * Tracks the key if needed; statusListener is told when the status really changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(key);
            changed = (item.status != status);
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    /**
     * The path of the entry's file, or an empty string.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /**
     * When the key had another path naming an existing file, that file is deleted in the
     * background and deleteListener is told the outcome.
     */
    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = track(key);
            oldPath = item.path;
            item.path = (path != null) ? path : "";
        }
        if ((oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    Listener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The "audio" directory in java.io.tmpdir, which Android sets to the app's cache directory
     * when it starts the app.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir", "."), "audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that names no file yet and no other entry: the URL's last segment
     * with a random part before its extension, e.g. "song-1f3a9c0b.mp3".
     */
    public synchronized String createPath(String url) {
        String name = (url != null) ? Uri.parse(url).getLastPathSegment() : null;
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        String extension = "";
        int dot = name.lastIndexOf('.');
        if ((dot >= 0) && name.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        File file;
        do {
            file = new File(getDirectory(), name + "-" + UUID.randomUUID().toString().substring(0, 8) + extension);
        } while (file.exists() || isPathUsed(file.getAbsolutePath()));
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this one lacks; where both hold a key, a downloaded entry
     * replaces one that is not.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this) || (this == EMPTY)) {
            return;
        }
        Map<String, CacheItem> others = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if ((item == null) || (!item.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the named app file. A missing file throws FileNotFoundException; unreadable content
     * an IOException. A download that was queued or running when the file was written did not
     * survive, so its entry comes back READY.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        byte[] bytes;
        synchronized (FILE_LOCK) {
            bytes = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject entries = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONObject("items");
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.optString("path", "");
                item.downloaded = entry.optBoolean("downloaded");
                item.progress = entry.optInt("progress");
                item.status = CacheItem.Status.valueOf(entry.optString("status", item.status.name()));
                if ((item.status == CacheItem.Status.QUEUED) || (item.status == CacheItem.Status.DOWNLOADING)) {
                    item.status = CacheItem.Status.READY;
                }
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Unreadable audio cache " + filename, ex);
        }
        return map;
    }

    /**
     * Replaces the named app file with this map, in one step so a failed write leaves the old
     * file.
     */
    void write(Context context, String filename) throws IOException {
        synchronized (FILE_LOCK) {
            // The entries are taken inside the lock, so of two writers the later writes the newer
            // entries.
            byte[] bytes;
            try {
                JSONObject entries = new JSONObject();
                for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(entry.getKey(), new JSONObject()
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded)
                            .put("progress", item.progress));
                }
                bytes = new JSONObject().put("items", entries).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException ex) {
                throw new IOException("Unwritable audio cache " + filename, ex);
            }
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                out.write(bytes);
                file.finishWrite(out);
            } catch (IOException ex) {
                file.failWrite(out);
                throw ex;
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry for the key, created when missing. EMPTY and a null key keep nothing: they get a
     * throwaway entry.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            if ((this != EMPTY) && (key != null)) {
                items.put(key, item);
            }
        }
        return item;
    }
}
