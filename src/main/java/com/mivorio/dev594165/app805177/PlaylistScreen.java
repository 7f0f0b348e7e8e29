package com.mivorio.dev594165.app805177;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four playlist screens do alike: expand the bundled playlist, list track titles, and
 * build the track info (2) and lookup progress (3) dialogs.
 */
final class PlaylistScreen {

    private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app805177.PlaylistManager.extra.";

    private PlaylistScreen() {
    }

    /**
     * An EXPAND of the manager's current playlist with the bundled arrays, saved to the file.
     */
    static Intent createExpandIntent(Context context, String actionPrefix, Class<?> manager, String filename) {
        Intent expand = new Intent(actionPrefix + "action.EXPAND", null, context, manager);
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    static ListAdapter createTitlesAdapter(Context context, Playlist playlist) {
        List<String> titles = new ArrayList<>();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                titles.add(item.title);
            }
        }
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles);
    }

    /**
     * Dialog 2's text: the non-empty info fields, one a line.
     */
    static String joinInfoFields(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    /**
     * Dialog 2 shows the track info, dialog 3 the lookup's progress; other ids give null.
     */
    static Dialog createDialog(Context context, int id, String title, String info) {
        switch (id) {
        case 2:
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(info)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case 3:
            ProgressDialog progress = new ProgressDialog(context);
            progress.setIndeterminate(true);
            progress.setTitle(R.string.app_name);
            return progress;
        default:
            return null;
        }
    }
}
