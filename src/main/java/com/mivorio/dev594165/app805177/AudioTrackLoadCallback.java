package com.mivorio.dev594165.app805177;

/**
 * Forwards lookup results together with the item this callback was created for.
 */
final class AudioTrackLoadCallback implements TrackLookup.LookupListener {

	final Audio323601 owner;

	final AudioItem item;

	AudioTrackLoadCallback(Audio323601 activity, AudioItem currentItem) {
		this.owner = activity;
		this.item = currentItem;
	}

	@Override
	public final void onLookupResult(LookupResult lookupResult) {
		owner.handleLookupResult(item, lookupResult);
	}

	@Override
	public final void onLookupError(String message, int code) {
		// The message is recorded only for these two codes; all others are ignored.
		if (-3 == code || -1 == code) {
			owner.lookupError = message;
		}
	}

}
