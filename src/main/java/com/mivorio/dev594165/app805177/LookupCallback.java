package com.mivorio.dev594165.app805177;

/**
 * Receives the tags read from a looked-up track.
 */
interface LookupCallback {

    void onTagsLoaded(TrackTags tags);
}
