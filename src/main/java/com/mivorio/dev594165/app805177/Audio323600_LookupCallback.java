/*
 * Runs when a tag lookup for an item finishes: it removes dialog 3, ends the lookup, fills the
 * activity's track-info fields from the item and the returned tags, then prepares and shows dialog
 * 2.
 */
package com.mivorio.dev594165.app805177;

final class Audio323600_LookupCallback
    implements LookupCallback
{

    final AudioItem item;
    final Audio323600 audio;

    Audio323600_LookupCallback(Audio323600 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags trackTags)
    {
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        audio.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, and the comment field is
        // always blank.
        if (trackTags != null)
        {
            audio.infoArtist = trackTags.artist;
            audio.infoAlbum = trackTags.album;
            audio.infoYear = trackTags.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.updateTrackInfo();
        audio.showTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
