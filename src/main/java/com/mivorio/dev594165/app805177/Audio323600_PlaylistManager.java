/*
 * Runs playlist load, expand and save requests one at a time as a queued background service, and
 * reports each outcome as a local broadcast. A load reads a saved playlist and keeps it only if it
 * is young enough. An expand builds a new playlist from the current one plus track lists taken
 * from string-array resources, and a save writes the current playlist to a file. The latest status
 * is kept both in a field and in shared preferences, so the static checks can read it without a
 * service instance. The loaded or expanded playlist is held in a static field shared with the
 * static accessors.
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

public class Audio323600_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, and onHandleIntent and onStartCommand match on the joined string.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev594165.app805177.Audio323600.PlaylistManager."; }
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save; it is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and not reset afterwards, so it affects every later request
	 * this service instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the static accessors and every instance of the service share one playlist; it is
	 * replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Audio323600_PlaylistManager() {
		super("Audio323600_PlaylistManager");
	}

	/**
	 * A maximum age of zero makes loadPlaylist accept the saved playlist however old it is;
	 * without this extra, onHandleIntent would fall back to one day.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio323600_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, when the file is missing or unreadable, or
	 * when the playlist is too old; only the missing, unreadable and too-old cases change the
	 * status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the age is measured from when the request
				// started rather than when the read ended.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// a maximum age of zero or less accepts a saved playlist of any age
					long loadedAgeMillis = currentTimeMillis - playlistLoader.timestamp;
					// Example: with a one-day maximum of 86,400,000 ms, a playlist saved two hours
					// earlier has age 7,200,000 and is FRESH; a timestamp later than the start
					// time gives a negative age and is STALE.
					if (maxAgeMillisecs <= 0 || (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillisecs)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored; the stored string must match an enum
	 * constant name for valueOf to succeed.
	 */
	static final PlaylistManagerStatus readStatus(ContextWrapper ctx) {
		PlaylistManagerStatus readstatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences("com.mivorio.dev594165.app805177.Audio323600.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName = pref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
			readstatus = PlaylistManagerStatus.valueOf(statusName);
		}
		return readstatus;
	}

	static final void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist currPlaylist, String filename) {
		// A null playlist or a null or empty filename is reported as a save error, and no write is
		// attempted.
		if (currPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);
			// Storing the writer in playlistLoader lets onDestroy and a CANCEL request see it;
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(currPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status is committed synchronously, so readStatus called from other components sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev594165.app805177.Audio323600.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status, which tells receivers which step failed or
	 * was cancelled; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component with a context, even when the service is not running.
	 */
	static final boolean isExpanding(ContextWrapper ctx) {
		return PlaylistManagerStatus.EXPANDING == readStatus(ctx);
	}

	static final boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus s = readStatus(ctx);
		return PlaylistManagerStatus.LOADING == s || PlaylistManagerStatus.EXPANDING == s;
	}

	static final boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus s = readStatus(ctx);
		return PlaylistManagerStatus.SAVING == s || PlaylistManagerStatus.EXPANDING == s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but not while the status is SAVING, so a
		// save is allowed to finish.
		if (status != PlaylistManagerStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents reach this method one at a time on the service's worker thread, so LOAD, EXPAND
		// and SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME");
				// A missing extra means one day; createLoadIntent always sets it to zero, which
				// accepts any age.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				Playlist data = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					data = loadPlaylist(filename, maxAgeMillisecs);
					// This check comes before the null test, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && (playlistLoader.isCancelled())) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Here status holds whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader reported a failure without
					// throwing.
					if (data == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
				if (data != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist sees the new one.
					currentPlaylist = data;
					broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.PLAYLIST_ID", data.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist data = currentPlaylist;
				if (data == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is captured up front so cancel and error broadcasts can name the
					// playlist even if expansion fails.
					final String playlistIdToExpand = data.id;
					// The four resource ids default to 0 when absent; each names a string array,
					// and the arrays are passed together to addTracks.
					final int filesArrayResId = intent.getIntExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, data.id);
						return;
					} else if (data != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(data.id, data.title);
							if (playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesArrayResId);
								String[] titlesArray = res.getStringArray(titlesArrayResId);
								String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
								String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
								// The expanded playlist keeps the id, title and other metadata of
								// the current one, while its tracks come from the resource arrays.
								playlistExpander.description = data.description;
								playlistExpander.artwork = data.artwork;
								playlistExpander.author = data.author;
								playlistExpander.source = data.source;
								expanded = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel arriving during addTracks or build is detected only afterwards, so
					// the built playlist is discarded and currentPlaylist is left unchanged.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
						return;
					}
					if (expanded == null) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdToExpand);
						return;
					}
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService is notified with the expanded playlist before
					// currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(expanded);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs in the same request, after the EXPANDED broadcast has been
					// sent, and its own success or error broadcast follows.
					if (saveAfterExpand) {
						savePlaylist(expanded, filename);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current when this request is handled, which may be
				// one loaded or expanded by an earlier queued request.
				setStatus(PlaylistManagerStatus.SAVING);
				Playlist data = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME");
				savePlaylist(data, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, whereas onHandleIntent would see it only after the running request
			// finished.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy then also cancels any worker still pending or running; the CANCEL
				// intent is still queued by the super call below and does nothing in
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
