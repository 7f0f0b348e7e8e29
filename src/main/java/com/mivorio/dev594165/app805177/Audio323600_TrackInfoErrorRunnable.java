/*
 * Runs on the UI thread after a failed lookup: it closes lookup dialog 3 and shows a long toast
 * saying the track info could not be read.
 */
package com.mivorio.dev594165.app805177;

import android.widget.Toast;

final class Audio323600_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio323600 audio;

    Audio323600_TrackInfoErrorRunnable(Audio323600 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
