/*
 * Shows track info for one AudioItem without tag data. It closes dialog 3, ends the lookup, fills
 * the info fields from the item's title and description, blanks artist, album, genre and comment,
 * refreshes the fields and shows dialog 2.
 */
package com.mivorio.dev594165.app805177;

final class Audio323598_TrackInfoRunnable implements Runnable {

    final Audio323598 this$0;

    final AudioItem val$item;

    Audio323598_TrackInfoRunnable(Audio323598 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLookup();
        // Unlike the tag callback, prepareTrackInfoDialog runs here before the fields are filled.
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
