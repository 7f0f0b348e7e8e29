/*
 * Loads a saved playlist from a file, expands the shared playlist with tracks taken from
 * string-array resources, and saves it back, reporting each outcome by local broadcast. Load,
 * expand and save requests run one at a time on the IntentService worker thread. onStartCommand
 * catches cancel requests as soon as they arrive on the main thread and stops the current loader
 * or expander. Progress is kept in a volatile status field and copied to shared preferences by
 * setStatus, so other components can read it through getStatus and the is helpers. Loaded and
 * expanded playlists go into a static shared playlist, which expand and save then read.
 */
package com.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323601_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
	 * starts as UNKNOWN for each new service instance.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared, so after one cancel every later request handled by
	 * this instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev594165.app805177.Audio323601.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static Playlist sharedPlaylist;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Stores the new loader in the field so onStartCommand and onDestroy can cancel it mid-read.
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING on those outcomes, and also
	 * returns null when the loader ends cancelled or failed without throwing, leaving status as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				boolean gotPlaylist = !loader.isCancelled() && !loader.isFailed();
				if (gotPlaylist) {
					// Example: a timestamp taken 2 days before now with the default max age gives
					// 172,800,000 > 86,400,000, so STALE. A max age of 0 turns the check off, and
					// a timestamp later than now gives a negative age, which also counts as stale.
					long age = now - loader.timestamp;
					// A saved playlist older than the allowed age is not used.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null or empty filename, or a failed write, falls through to ERROR_SAVING and an error
	 * broadcast. The early return keeps a successful save from reaching that path.
	 */
	private void savePlaylist(Playlist bufferedPlaylist, String filenameToSave) {
		if (bufferedPlaylist != null && filenameToSave != null && !"".equals(filenameToSave)) {
			setStatus(LoadStatus.SAVING);
			// Reuses the loader field so that onDestroy can see it; onDestroy leaves the loader
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(bufferedPlaylist);
			if (loader != null) {
				try {
					loader.write(this, filenameToSave);
					setStatus(LoadStatus.SAVED);
					Intent broadcastIntent = new Intent();
					// The action and extra key built inline here match BROADCAST_PLAYLIST_SAVED
					// and EXTRA_FILENAME.
					broadcastIntent.setAction(Audio323601_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", filenameToSave);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filenameToSave, null);
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev594165.app805177.Audio323601.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev594165.app805177.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Passes a max age of 0, so loadPlaylist skips the staleness check and a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filenameToLoad) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio323601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameToLoad);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The shared playlist is static, so every instance of this service in the process, and its
	 * callers, see the same value.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlistToSetTo) {
		sharedPlaylist = playlistToSetTo;
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already reads the
	 * new value.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus loadedStatus = LoadStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) { 
				loadedStatus = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return loadedStatus;
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filenameToBroadcast, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameToBroadcast != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filenameToBroadcast);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audio323601_PlaylistManager() {
		super("Audio323601_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onStartCommand and
		// onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels the loader by setting its state directly, except while saving, so that a write
		// in progress runs to completion.
		if (status != LoadStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filenameToLoad != null && !"".equals(filenameToLoad)) {
					Playlist newlyLoadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillisecs);
					// Cancellation is checked after the read and wins over whatever the read
					// produced.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					} else if (newlyLoadedPlaylist == null) {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers can
						// fetch it with getSharedPlaylist.
						sharedPlaylist = newlyLoadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// A local copy, so a change to the static field during expansion does not affect
				// this pass.
				Playlist bufferedPlaylist = sharedPlaylist;
				if (bufferedPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistIdToExpand = bufferedPlaylist.id;
					// A missing resource id extra reads as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					// A cancel that arrived before expansion starts ends the request here, with
					// the old playlist's id in the error.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, bufferedPlaylist.id);
						return;
					} else if (bufferedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(bufferedPlaylist.id, bufferedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = bufferedPlaylist.artist;
								expander.artwork = bufferedPlaylist.artwork;
								expander.album = bufferedPlaylist.album;
								expander.description = bufferedPlaylist.description;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancel during expansion takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					} else if (expandedPlaylist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					} else {
						setStatus(LoadStatus.EXPANDED);
						// Order: AudioService is told, the shared playlist is replaced, the
						// broadcast is sent, then the optional save writes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so it can stop a running load or
		// expansion; stopSelf then leads to onDestroy. The cancel intent still goes to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the stored status, so callers need only a context, not a reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

}
