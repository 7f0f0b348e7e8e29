/*
 * Applies loaded tags for one AudioItem to the activity. It closes dialog 3, ends the lookup,
 * copies the item's title and description and the tags' artist, album and genre into the info
 * fields, then refreshes them and shows dialog 2.
 */
package com.mivorio.dev594165.app805177;

final class Audio323598_LookupCallback implements LookupCallback {

    final Audio323598 this$0;

    final AudioItem val$item;

    Audio323598_LookupCallback(Audio323598 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags tags)
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLookup();
        this$0.infoTitle = val$item.title;
        // Null tags blank the three tag fields so values from an earlier track do not remain; the
        // comment is blanked in both cases.
        if (tags != null) {
            this$0.infoArtist = tags.artist;
            this$0.infoAlbum = tags.album;
            this$0.infoGenre = tags.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.trackInfoShown = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
