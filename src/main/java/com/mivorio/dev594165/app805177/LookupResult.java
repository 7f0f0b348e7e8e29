package com.mivorio.dev594165.app805177;

/**
 * What a track lookup found: whether the track could be read, and its ID3v2 tag block (header
 * included) or null when the track starts without one.
 */
final class LookupResult {

    final boolean failed;

    final byte[] tagBlock;

    LookupResult(boolean failed, byte[] tagBlock) {
        this.failed = failed;
        this.tagBlock = tagBlock;
    }
}
