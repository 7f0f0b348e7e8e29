/*
 * Removes dialog 3 from the owning activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev594165.app805177;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {

	final Audio323601 owner;
	
	AudioTrackInfoErrorRunnable(Audio323601 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
