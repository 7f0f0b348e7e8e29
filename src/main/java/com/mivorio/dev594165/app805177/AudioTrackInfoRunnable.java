/*
 * Fills the owning activity's track info from the item alone, leaving album, artist, genre and
 * comment empty, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev594165.app805177;

final class AudioTrackInfoRunnable implements Runnable {

	final AudioItem item;
	
	final Audio323601 owner;
	
	AudioTrackInfoRunnable(Audio323601 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackAlbum = "";
		owner.trackArtist = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.hasTrackInfo = true;
		owner.showDialog(2);
	}

}
