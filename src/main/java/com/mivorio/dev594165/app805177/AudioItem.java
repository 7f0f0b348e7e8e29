package com.mivorio.dev594165.app805177;

/**
 * One track of a playlist: where its audio is, what it is called and what kind of audio it is.
 */
public class AudioItem {

    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
