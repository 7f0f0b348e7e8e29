/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest result in the static currentPlaylist, and reports each outcome through local
 * broadcasts. Every step records a LoadStatus through setStatus, which keeps it in a field and
 * also commits it to shared preferences, so other components can poll it through isLoading,
 * isExpanding and isSaving. ACTION_LOAD reads a file through PlaylistLoader and rejects it if it
 * is too old. ACTION_EXPAND builds a new playlist from four string-array resources plus the
 * playback settings of the current playlist, and can then save it. ACTION_SAVE writes
 * currentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread, so it can stop
 * work already running on the worker thread.
 */
package com.mivorio.dev594165.app805177;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323599_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist. It
	 * is set after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Holds the last value passed to setStatus. broadcastError copies it into EXTRA_STATUS, so
     * setStatus must run before each broadcastError call.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The preference file name is this prefix with its trailing dot removed by substring(0, length
     * - 1).
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev594165.app805177.Audio323599.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app805177.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev594165.app805177.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev594165.app805177.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev594165.app805177.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev594165.app805177.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev594165.app805177.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum constant's name and readStatus reads it back.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. If the extra is missing,
     * onHandleIntent falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio323599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio323599_PlaylistManager() {
		super("Audio323599_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only if the read was neither cancelled nor failed and the file is recent
	 * enough, otherwise null. "now" is taken before the read, so age is measured from the start of
	 * loading. For example, with maxAgeMillis 86,400,000 and a timestamp two days old, age is
	 * 172,800,000, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age, which is also STALE when maxAgeMillis > 0. A loader that ends
	 * cancelled or failed without throwing leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
    		try {
    	        long now = System.currentTimeMillis();
    			playlistLoader.read(this, filename);
    	    	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
        			long age = now - playlistLoader.timestamp;
        			if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
    	    	    	playlist = playlistLoader.createPlaylist(this);
    	    	    	setStatus(LoadStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
        			}
        			else {
                        setStatus(LoadStatus.STALE);
        			}
        		}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so this catch must stay
    			// before the general one to report NOT_FOUND.
    			setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(LoadStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper cw) {
	    LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
        	result = LoadStatus.valueOf(prefs.getString(STATUS_PREFERENCE, LoadStatus.UNKNOWN.name()));
        }
	    return result;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise playlistLoader is replaced by one wrapping the playlist,
	 * so while the status is SAVING, onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(LoadStatus.ERROR_SAVING);
	        broadcastError(filename, null);
       		return;
        }
        
	    setStatus(LoadStatus.SAVING);
	        
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        try {
        	playlistLoader.write(this, filename);
	        setStatus(LoadStatus.SAVED);
	        
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
			e.printStackTrace();
    		setStatus(LoadStatus.ERROR_SAVING);
	        broadcastError(filename, null);
    	}
	}

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(LoadStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, value.name());
                editor.commit();
            }
        }
    }

	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
          intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(intent);
	}
    
    static boolean isExpanding(ContextWrapper cw) {
    	LoadStatus status = readStatus(cw);
    	return (status == LoadStatus.EXPANDING);
    }
    
 
    /**
     * EXPANDING counts as loading, and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper cw) {
    	LoadStatus status = readStatus(cw);
    	return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper cw) {
    	LoadStatus status = readStatus(cw);
    	return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING, the loader is not cancelled. A pending or running expander
    	// is cancelled regardless of status.
    	if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
    	}
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
		        // even when a playlist was returned.
		        if (cancelled || 
		        	(playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
			        setStatus(LoadStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
                }
                else if (playlist != null) {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	                localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
	                // the loader failed without throwing.
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                Resources resources;

                int filesResId = 0;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                filename = "";

        	    // Works on a snapshot of the static field, so the expansion keeps using the same
        	    // input playlist throughout.
        	    Playlist inputPlaylist = currentPlaylist;
        	    if (inputPlaylist != null) {
            	    String playlistId = inputPlaylist.id;
        		
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // When the filename extra is absent, filename is null and "".equals(null) is
                    // false, so the flag can still be true. savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			
    	    	    Playlist outputPlaylist = null;
    	    	    
		    		if (cancelled) {
    	    	        setStatus(LoadStatus.CANCELLED_EXPANDING);
				        broadcastError(null, inputPlaylist.id);
				        return;
					}
    	    		else if (inputPlaylist != null) {
	    	    	    resources = getResources();
	    	    	    if (resources != null) {
	    	    	        playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
	    	    	        if (playlistExpander != null) {
    		                    // Each id defaults to 0 when its extra is missing, and each must
    		                    // name a string-array resource for getStringArray to return.
    		                    files = resources.getStringArray(filesResId);
    		                    titles = resources.getStringArray(titlesResId);
    		                    descriptions = resources.getStringArray(descriptionsResId);
    		                    trackTypes = resources.getStringArray(trackTypesResId);
    		                    // Copies shuffle, repeat, current index and position, so the
    		                    // expanded playlist keeps the playback state.
    		                    playlistExpander.shuffle = inputPlaylist.shuffle;
    		                    playlistExpander.currentIndex = inputPlaylist.currentIndex;
    		                    playlistExpander.repeat = inputPlaylist.repeat;
    		                    playlistExpander.currentPosition = inputPlaylist.currentPosition;
                                outputPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		    	    	    }
    	    	    	}
    	    		}
    	    		
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                    else if (outputPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the output playlist, before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(outputPlaylist);

	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is switched before its id is read into the broadcast.
                        currentPlaylist = outputPlaylist;
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	                    localBroadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers get that first,
                        // followed by SAVED or an error.
                        if (saveAfterExpanding) {
	                        savePlaylist(outputPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
        	    }
        	    else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
        	    }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a loader or
        // expander already working on the worker thread. The CANCEL intent is still passed on to
        // super and then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
