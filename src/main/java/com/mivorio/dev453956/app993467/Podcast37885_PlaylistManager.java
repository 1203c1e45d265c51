/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static currentPlaylist that the rest of the app reads. Each request
 * passes through PlaylistStatus values that setStatus keeps in a field and also writes to private
 * shared preferences, so the static readStatus helpers can answer from any context without a
 * service instance. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an
 * error carrying the status name. A CANCEL intent is acted on at once in onStartCommand. The load
 * and expand paths then check the cancel flags after their work and before publishing anything.
 * Expanding works on whatever playlist is current and reports ERROR_EXPANDING when there is none.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev453956.app993467.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app993467.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37885_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and by callers of getCurrentPlaylist/setCurrentPlaylist; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set from the main thread and read by the worker; nothing here resets it, so it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Podcast37885_PlaylistManager() {
		super("Podcast37885_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context ctx, String filePath) {
		Intent i = new Intent("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.LOAD", null, ctx, Podcast37885_PlaylistManager.class);
		i.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", filePath);
		i.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so only receivers registered in
		// this process get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because queued intents reach onHandleIntent
		// one by one, so a cancel queued behind a running load would arrive too late.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, which is why onHandleIntent also sees it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the path is checked, so a bad path overwrites it with
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the default is 86400000 ms, which is 24 hours;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					Playlist p = loadPlaylist(filePath, maxAge);
					// Cancellation takes priority over any result, whether it came through the
					// flag or through the loader's or expander's own state.
					if (cancelled
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}
					// A null result means STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra
					// says which one. For example, a stale file sends PLAYLIST_NOT_LOADED with
					// STATUS "STALE".
					if (p != null) {
						if (p != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = p;
							loadedIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", filePath);
							loadedIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", filePath);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p != null) {
					String playlistId = p.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filePath = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME");
					// An empty file path turns saving off even when the flag is set.
					boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// Checked before the resource arrays are read, so a cancel that is already
					// pending skips the expand work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so that a CANCEL or onDestroy
							// arriving during expand can stop it. It takes folder, extension,
							// cache dir and source URL from the current playlist.
							expander = new PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = p.folder;
								expander.fileExtension = p.fileExtension;
								expander.cacheDir = p.cacheDir;
								expander.sourceUrl = p.sourceUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled mid-run discards its result, even if a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.SAVE".equals(action)) {
				// A missing current playlist or file path makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand(), here as a reminder this intent would come down here if it got queued
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the service status is SAVING, so a save in progress can
		// finish; in any other state a busy loader is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Stores a fresh loader in the field so cancel can reach it, loads the file, rejects a
	 * cancelled or failed load, and applies the age check. Only then does it read the playlist. It
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filePath, long maxAge) {
		Playlist retval = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filePath);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// A playlist older than maxAge (or dated in the future) counts as stale
				long age = startTime - loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 30 hours before start, age is
				// 108000000, which is more than maxAge, so the result is STALE. A maxAge of 0
				// skips this check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					retval = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(retval);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * Wraps the playlist in a new loader and writes it out. Success gives SAVED and a
	 * PLAYLIST_SAVED broadcast. A null playlist, a null or empty path, or an IOException gives
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filePath) {
		boolean saved = false;
		if (p != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy checks this saving loader rather than an earlier
			// load.
			loader = new PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", filePath);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * STATUS always holds the current status name, so callers set the status first. The file name
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Matches the start of the action and broadcast strings used in this class; the extra keys use
	 * a different prefix without Podcast37885.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev453956.app993467.Podcast37885." + "PlaylistManager.";
	}

}
