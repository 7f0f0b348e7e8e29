/*
 * Serves as the TrackLookup listener for one tapped item. It passes results, together with that
 * item, to the activity's handleLookupResult, which moves the work to the UI thread.
 */
package com.mivorio.dev594165.app805177;

final class Audio323600_TrackLoadCallback
    implements TrackLookup.LookupListener
{

    final AudioItem item;
    final Audio323600 audio;

    Audio323600_TrackLoadCallback(Audio323600 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLookupError(String message, int statusCode)
    {
        // Only codes -1 and -3 store the message on the activity. -2 and every other code leave
        // lookupError unchanged.
        switch (statusCode)
        {
        case -1:
            break;

        case -2:
        default:
            return;

        case -3:
            break;
        }
        audio.lookupError = message;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        // This runs on the lookup's thread, and handleLookupResult does the switch to the UI
        // thread.
        audio.handleLookupResult(item, lookupresult);
    }
}
