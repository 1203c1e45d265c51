/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can query progress from any
 * Context without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then read, so a load must succeed before
 * either has anything to work on. ACTION_CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app993467.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app993467.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37884_PlaylistManager extends IntentService
{
	/*** Playlist Actions ***/
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/*** Playlist Intent Broadcast Actions ***/
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/*** Playlist Intent Extra Names ***/
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86,400,000 ms is 24 hours; it applies when a load intent has no max-age extra, while a value
	 * of zero or less turns the age check off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String PREFS = "com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance; only a successful load or expand sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistExpander expander;
	volatile private boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value setStatus wrote to prefs; broadcastError and the not-loaded broadcast
	 * report this field.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast37884_PlaylistManager()
	{
		super("Podcast37884_PlaylistManager");
	}
	
	/**
	 * Sets max age 0, so loadPlaylist skips the staleness check and accepts a saved playlist of
	 * any age.
	 */
	static Intent newLoadIntent(final Context c, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Podcast37884_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the file is fresh
	 * enough; every other path returns null with the reason left in status. A cancelled load sets
	 * no status here, leaving LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist p = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: maxAgeMillis 86400000 and a timestamp 25 hours old gives age
					// 90000000, over the limit, so the status is STALE and nothing is read; a
					// timestamp in the future gives a negative age and is STALE too.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before its parent IOException so a missing file is reported as NOT_FOUND
				// rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return p;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string is mapped back
	 * by valueOf, so it must be a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev453956.app993467.Podcast37884" + ".PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the
	 * filename; a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so each caller sets the failing status first; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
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
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any Context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone so the file write is not cut off;
		// otherwise an active loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction(); 

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default, while newLoadIntent passes 0 to
				// disable the check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading because onStartCommand can set these from the main thread
				// while loadPlaylist runs.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null playlist here means NOT_FOUND, STALE or ERROR_LOADING; the broadcast
				// carries that status so receivers can tell them apart.
				if (playlist == null)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so receivers that call getCurrentPlaylist see
					// the new playlist.
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// All four extras must name string-array resources; each one reads as 0 when
				// absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra is null, which passes the empty-string test; if
				// EXTRA_SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null name and
				// reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					// reported here; nothing further runs
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					// Expand the tracks of the playlist from the resource arrays
					
					Resources res = getResources();
					if (res != null)
					{
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.author = playlist.author;
							expander.album = playlist.album;
							expander.imageUrl = playlist.imageUrl;
							expander.genre = playlist.genre;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// expand can return after a cancel from onStartCommand; the cancel is reported
				// even if a playlist was built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces currentPlaylist so a later ACTION_SAVE writes the expanded
						// version.
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Runs after the EXPANDED broadcast, so receivers hear of the expansion before
					// the save result.
					if (shouldSave)
					{
						// Save the expanded playlist to a file
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here.
				// onStartCommand() deals with this.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread instead of waiting behind it. The cancel intent is still passed
	 * to super and queued, where onHandleIntent ignores it. Once set, cancelled stays true for
	 * this service instance, so a later LOAD or EXPAND it handles ends as cancelled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// check for cancel request
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				// cancel any loading or expanding
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
