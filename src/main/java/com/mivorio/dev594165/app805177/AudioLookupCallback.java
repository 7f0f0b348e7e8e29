/*
 * Takes the tags found for the current item and fills the owning activity's track info fields from
 * them, or with blanks when none came, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev594165.app805177;

final class AudioLookupCallback implements LookupCallback {

	final Audio323601 owner;
	
	final AudioItem item;
	
	AudioLookupCallback(Audio323601 activity, AudioItem currentItem) {
		this.owner = activity;
		this.item = currentItem;
	}

	@Override
	public final void onTagsLoaded(TrackTags trackTags) {
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		// Title and description always come from the item, not from the tags.
		owner.trackTitle = item.title;
		if (trackTags != null) {
			owner.trackAlbum = trackTags.album;
			owner.trackArtist = trackTags.artist;
			owner.trackGenre = trackTags.genre;
		} else {
			owner.trackAlbum = "";
			owner.trackArtist = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.hasTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
