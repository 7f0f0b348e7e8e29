/*
 * Shows one playlist as a list and, when a track is tapped, looks up its tags on a background
 * thread before showing its info. onCreate registers playlistReceiver and then asks
 * Audio323599_PlaylistManager to load PLAYLIST_FILENAME. The receiver either starts an expansion
 * or fills the list. A tap starts a TrackLookup whose listener calls handleLookupResult, which
 * posts one of three handlers to the UI thread. The two info handlers fill the info fields, call
 * updateTrackInfo and prepareTrackInfoDialog, and show dialog 2, which onCreateDialog builds from
 * infoTitle and trackInfo.
 */
package com.mivorio.dev594165.app805177;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

/**
 * Lists the tracks of Audio323599_PlaylistManager's playlist, loading the saved one or expanding
 * the bundled one, and shows a track's info (dialog 2) after a lookup (dialog 3) when it is
 * clicked.
 */
public class Audio323599 extends ListActivity {

    /**
     * The load and the later expansion use the same name, so the expanded playlist is written
     * where the next load reads it; each activity here has its own name.
     */
    private static final String PLAYLIST_FILENAME = "audio323599_playlist";

    String lookupError;

    String infoTitle;

    String infoArtist;

    String infoAlbum;

    String infoGenre;

    String infoComment;

    String infoDescription;

    boolean trackInfoShown;

    /**
     * Built by updateTrackInfo from the info fields and read by onCreateDialog, so it must be
     * rebuilt before dialog 2 is recreated.
     */
    private String trackInfo;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio323599_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Nothing saved yet: expand the bundled playlist and save it for the next start.
                Audio323599_PlaylistManager.setCurrentPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                startService(PlaylistScreen.createExpandIntent(Audio323599.this, prefix, Audio323599_PlaylistManager.class, PLAYLIST_FILENAME));
                return;
            }
            // Reached for LOADED and EXPANDED; the adapter is replaced each time, so a repeated
            // broadcast simply redraws the list.
            setListAdapter(PlaylistScreen.createTitlesAdapter(Audio323599.this, Audio323599_PlaylistManager.getCurrentPlaylist()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any content view exists, and setListAdapter creates one, so it
        // comes before the receiver can fire; it enables the title-bar spinner used during
        // lookups.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        String prefix = Audio323599_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // The managers send their broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, because local broadcasts are not kept
        // and a result sent earlier would be lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio323599_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Playlist playlist = Audio323599_PlaylistManager.getCurrentPlaylist();
        // Ignores taps that come before any playlist is set or that point past its end; with three
        // tracks, position 3 opens no dialog.
        if (playlist == null || position < 0 || position >= playlist.tracks.size()) {
            return;
        }
        AudioItem item = playlist.tracks.get(position);
        showDialog(3);
        setProgressBarIndeterminateVisibility(true);
        new TrackLookup(item.path, new Audio323599_TrackLoadCallback(this, item)).start();
    }

    /**
     * Called on the lookup's thread; the dialogs are handled on the UI thread.
     */
    void handleLookupResult(AudioItem item, LookupResult result) {
        if (result.failed) {
            runOnUiThread(new Audio323599_TrackInfoErrorRunnable(this));
        } else if (result.tagBlock != null) {
            // The tag block is parsed here, off the UI thread, so only the finished object crosses
            // to the callback.
            final TrackTags tags = new TrackTags(result.tagBlock);
            final LookupCallback callback = new Audio323599_LookupCallback(this, item);
            runOnUiThread(() -> callback.onTagsLoaded(tags));
        } else {
            runOnUiThread(new Audio323599_TrackInfoRunnable(this, item));
        }
    }

    void finishTrackInfoLookup() {
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Composes dialog 2's text: the non-empty info fields below the title, one a line.
     */
    void updateTrackInfo() {
        trackInfo = PlaylistScreen.joinInfoFields(infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    void prepareTrackInfoDialog() {
        // showDialog reuses a dialog once it has been created, so removing it makes onCreateDialog
        // build dialog 2 again with the new text; otherwise the first track's info would reappear.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = PlaylistScreen.createDialog(this, id, infoTitle, trackInfo);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
}
