package com.mivorio.dev594165.app805177;

/**
 * Where the playlist managers hand on the playlist they have loaded or expanded. It keeps the
 * playlist it was told of last; nothing in the app plays audio yet.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
