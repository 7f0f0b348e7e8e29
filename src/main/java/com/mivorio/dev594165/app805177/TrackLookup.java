package com.mivorio.dev594165.app805177;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the ID3v2 tag block at the start of a track on its own thread and reports it to a
 * LookupListener. The path is a URL when it has a scheme (file:, http:, ...), else a file path.
 */
final class TrackLookup extends Thread {

    /**
     * Told about errors first, then always given a result (a failed one after an error).
     */
    interface LookupListener {

        void onLookupResult(LookupResult r);

        void onLookupError(String message, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final String path;

    private final LookupListener listener;

    TrackLookup(String path, LookupListener listener) {
        super("TrackLookup");
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        LookupResult result;
        try (InputStream in = open(path)) {
            result = new LookupResult(false, readTagBlock(new DataInputStream(in)));
        } catch (FileNotFoundException e) {
            listener.onLookupError(e.getMessage(), -1);
            result = new LookupResult(true, null);
        } catch (IOException e) {
            listener.onLookupError(e.getMessage(), -3);
            result = new LookupResult(true, null);
        }
        listener.onLookupResult(result);
    }

    private static InputStream open(String path) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("No path");
        }
        if (path.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*")) {
            URLConnection connection = new URL(path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getInputStream();
        }
        return new FileInputStream(path);
    }

    /**
     * Returns the 10-byte header and the tag it announces, or null when the stream does not start
     * with "ID3".
     */
    private static byte[] readTagBlock(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        int count = 0;
        while (count < header.length) {
            int n = in.read(header, count, header.length - count);
            if (n < 0) {
                return null;
            }
            count += n;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int size = TrackTags.syncsafe(header, 6);
        byte[] block = new byte[10 + size];
        System.arraycopy(header, 0, block, 0, 10);
        in.readFully(block, 10, size);
        return block;
    }
}
