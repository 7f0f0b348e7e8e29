/*
 * Passes a lookup result for one AudioItem to the activity's handleLookupResult, and records error
 * messages only for some codes.
 */
package com.mivorio.dev594165.app805177;

final class Audio323599_TrackLoadCallback implements TrackLookup.LookupListener {

    final Audio323599 this$0;

    final AudioItem val$item;

    Audio323599_TrackLoadCallback(Audio323599 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result)
    {
        this$0.handleLookupResult(val$item, result);
    }

    @Override
    public final void onLookupError(String message, int code)
    {
        // Codes -3 and -1 store the message in lookupError; all other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            this$0.lookupError = message;
            return;
        default:
            return;
        }
    }
}
