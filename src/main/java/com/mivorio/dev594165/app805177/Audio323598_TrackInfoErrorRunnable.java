/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev594165.app805177;

import android.widget.Toast;

final class Audio323598_TrackInfoErrorRunnable implements Runnable {

    final Audio323598 this$0;

    Audio323598_TrackInfoErrorRunnable(Audio323598 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
