/*
 * Holds a playlist's tracks and playback attributes, with two helpers that produce one.
 * PlaylistLoader turns a playlist into one JSON object in a private app file and parses it back,
 * keeping its progress in a volatile state field that another thread can set to CANCELLED; read
 * checks for that between buffer reads and between tracks. PlaylistExpander collects tracks from
 * parallel arrays and, on build, copies its own attribute fields into a new Playlist, reusing the
 * loader's LoadState values for its progress. write uses the playlist passed to the loader's
 * constructor or the one its last successful read produced.
 */
package com.mivorio.dev594165.app805177;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks with the attributes the players and playlist managers share. Playlists
 * are kept in app files as JSON by PlaylistLoader and built from resource arrays by
 * PlaylistExpander.
 */
public class Playlist {

    final String id;
    String title;
    /**
     * Final but mutable: read and build fill it by adding to it directly.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    boolean shuffle;
    boolean repeat;
    boolean autoPlay;
    int startIndex;
    int currentIndex;
    long currentPosition;
    String description;
    String artwork;
    String author;
    String source;
    String artist;
    String album;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from an app file, or writes one to it. state tells how far the last read
     * or write got; setting it to CANCELLED stops a read.
     */
    static class PlaylistLoader {

        enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so that CANCELLED, set from another thread, is seen by the checks inside read.
         * Nothing in the loader sets CANCELLED itself, and write overwrites the state with
         * RUNNING, so a cancel does not stop a write.
         */
        volatile LoadState state = LoadState.PENDING;

        /**
         * When the playlist was written, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Set by the constructor for writing, or by a read only after every field has parsed.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and other read errors IOException; content
         * that is not a playlist leaves the loader FAILED without a playlist.
         */
        void read(Context context, String filename) throws IOException {
            // A cancel before the read starts leaves the state CANCELLED and the playlist as it
            // was.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            // Try-with-resources closes the stream on every exit, including the early returns on
            // cancel.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each buffer read, so a cancel takes effect at most one
                    // 8192-byte chunk later; the partial text is dropped and the state stays
                    // CANCELLED.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // id must be present as a string, while title goes through string(), so a JSON
                // null or missing title becomes Java null.
                Playlist read = new Playlist(json.getString("id"), string(json, "title"));
                read.shuffle = json.getBoolean("shuffle");
                read.repeat = json.getBoolean("repeat");
                read.autoPlay = json.getBoolean("autoPlay");
                read.startIndex = json.getInt("startIndex");
                read.currentIndex = json.getInt("currentIndex");
                read.currentPosition = json.getLong("currentPosition");
                read.description = string(json, "description");
                read.artwork = string(json, "artwork");
                read.author = string(json, "author");
                read.source = string(json, "source");
                read.artist = string(json, "artist");
                read.album = string(json, "album");
                // tracks must be present; an empty array gives a playlist with no tracks.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel between tracks returns before playlist is assigned, so the previous
                    // playlist, if any, is kept.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(string(track, "path"), string(track, "title"),
                            string(track, "description"), string(track, "type")));
                }
                // If timestamp is missing, the JSONException leaves both timestamp and playlist
                // unchanged.
                timestamp = json.getLong("timestamp");
                playlist = read;
                // Only RUNNING moves to DONE, so a cancel that arrives after the last track check
                // keeps the state CANCELLED even though playlist has already been replaced.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                // JSON errors are not rethrown: read returns normally, and the caller has to check
                // isFailed.
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Taken before the file is opened, so it records when the write began; the same value
            // goes into the file and stays readable from this field.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                // nullable writes a Java null as JSON null so the key is always present; read's
                // string() maps it back, e.g. a null title is stored as "title":null and read back
                // as null.
                json.put("title", nullable(playlist.title));
                json.put("shuffle", playlist.shuffle);
                json.put("repeat", playlist.repeat);
                json.put("autoPlay", playlist.autoPlay);
                json.put("startIndex", playlist.startIndex);
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                json.put("description", nullable(playlist.description));
                json.put("artwork", nullable(playlist.artwork));
                json.put("author", nullable(playlist.author));
                json.put("source", nullable(playlist.source));
                json.put("artist", nullable(playlist.artist));
                json.put("album", nullable(playlist.album));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("path", nullable(item.path));
                    track.put("title", nullable(item.title));
                    track.put("description", nullable(item.description));
                    track.put("type", nullable(item.type));
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // DONE is set only after all the JSON text has been handed to the stream in one
                // write.
                state = LoadState.DONE;
            } catch (JSONException e) {
                // Wrapped as IOException so callers handle a single exception type for every write
                // failure.
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist last read or written.
         */
        Playlist createPlaylist(Context context) {
            // context is not used here. Returns null when nothing has been written or successfully
            // read, including after a failed or cancelled first read.
            return playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private static Object nullable(String value) {
            return value == null ? JSONObject.NULL : value;
        }

        /**
         * JSONObject.isNull is true both for a missing key and for JSON null, so either gives Java
         * null.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a new playlist with one track per index of the given arrays, carrying the attributes
     * set on the expander.
     */
    static class PlaylistExpander {

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread stops the loop in addTracks.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        boolean shuffle;
        boolean repeat;
        boolean autoPlay;
        int startIndex;
        int currentIndex;
        long currentPosition;
        String description;
        String artwork;
        String author;
        String source;
        String artist;
        String album;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: titles, descriptions and trackTypes need at least
         * files.length entries. Only the first call moves PENDING to RUNNING; further calls
         * append, so calls with 2 and then 3 files give 5 tracks.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // Checked before each track; tracks added before a cancel stay in the list, but build
            // then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            // Copies the item references into the new playlist's own list, so later addTracks
            // calls do not change an already built playlist.
            playlist.tracks.addAll(tracks);
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.autoPlay = autoPlay;
            playlist.startIndex = startIndex;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.source = source;
            playlist.artist = artist;
            playlist.album = album;
            // build can be called again after DONE and yields another playlist with the same
            // tracks and attributes.
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
