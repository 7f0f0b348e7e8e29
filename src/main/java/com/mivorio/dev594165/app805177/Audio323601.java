package com.mivorio.dev594165.app805177;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of Audio323601_PlaylistManager's playlist, loading the saved one or expanding
 * the bundled one, and shows a track's info (dialog 2) after a lookup (dialog 3) when it is
 * clicked.
 */
public class Audio323601 extends ListActivity {

    private static final String PLAYLIST_FILENAME = "audio323601_playlist";

    private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app805177.PlaylistManager.extra.";

    String lookupBaseUrl;

    String trackTitle;

    String trackArtist;

    String trackAlbum;

    String trackGenre;

    String trackComment;

    String trackDescription;

    boolean hasTrackInfo;

    private String trackInfoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio323601_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Nothing saved yet: expand the bundled playlist and save it for the next start.
                Audio323601_PlaylistManager.setSharedPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                Intent expand = new Intent(prefix + "action.EXPAND", null, Audio323601.this,
                        Audio323601_PlaylistManager.class);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
                return;
            }
            List<String> titles = new ArrayList<>();
            Playlist playlist = Audio323601_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                for (AudioItem item : playlist.tracks) {
                    titles.add(item.title);
                }
            }
            setListAdapter(new ArrayAdapter<>(Audio323601.this, android.R.layout.simple_list_item_1, titles));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        String prefix = Audio323601_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // The managers send their broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio323601_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Playlist playlist = Audio323601_PlaylistManager.getSharedPlaylist();
        if (playlist == null || position < 0 || position >= playlist.tracks.size()) {
            return;
        }
        AudioItem item = playlist.tracks.get(position);
        showDialog(3);
        setProgressBarIndeterminateVisibility(true);
        new TrackLookup(item.path, new AudioTrackLoadCallback(this, item)).start();
    }

    /**
     * Called on the lookup's thread; the dialogs are handled on the UI thread.
     */
    void handleLookupResult(AudioItem item, LookupResult result) {
        if (result.failed) {
            runOnUiThread(new AudioTrackInfoErrorRunnable(this));
        } else if (result.tagBlock != null) {
            final TrackTags tags = new TrackTags(result.tagBlock);
            final LookupCallback callback = new AudioLookupCallback(this, item);
            runOnUiThread(() -> callback.onTagsLoaded(tags));
        } else {
            runOnUiThread(new AudioTrackInfoRunnable(this, item));
        }
    }

    void finishTrackInfoLookup() {
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Composes dialog 2's text: the non-empty info fields below the title, one a line.
     */
    void updateTrackInfo() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text.toString();
    }

    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setTitle(R.string.app_name);
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }
}
