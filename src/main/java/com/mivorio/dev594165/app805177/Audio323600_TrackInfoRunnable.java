/*
 * Runs the same dialog 3 to dialog 2 switch as the lookup callback, but fills only the title and
 * path from the item and blanks the rest.
 */
package com.mivorio.dev594165.app805177;

final class Audio323600_TrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio323600 audio;

    Audio323600_TrackInfoRunnable(Audio323600 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        // The dialog is prepared here before the fields are set, whereas the lookup callback
        // prepares it after.
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.updateTrackInfo();
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
