/*
 * Runs playlist work on the IntentService worker thread: it loads a named playlist file, expands
 * the current playlist from string-array resources, and saves it back to a file. Each step writes
 * a PlaylistStatus both to a field and to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any component. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. The loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE work on, so a LOAD or a setCurrentPlaylist call must
 * come first.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37890_PlaylistManager extends IntentService
{

	private static final String ACTION_LOAD = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID";

	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager";

	/**
	 * Every ACTION_ and BROADCAST_ name begins with this string; the EXTRA_ names use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.";
	}

	/**
	 * Shared by all instances and by the static accessors. It is set by a successful load or
	 * expand, or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. The cancelled flag is never reset, so later LOAD
	 * and EXPAND requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast37890_PlaylistManager()
	{
		super("Podcast37890_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it reads in fresh. Every other outcome returns null and
	 * leaves the reason in status; if the loader was cancelled, status stays at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return playlist;
		}
		try
		{
			// Captured before the load, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled())
			{
				return playlist;
			}
			if (playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// A max age of 0 or less skips this test. Otherwise a timestamp in the future, or one
			// older than maxAge, counts as stale: with maxAge 1000 and a timestamp 1500 ms before
			// now, 1500 > 1000 gives STALE.
			if ((maxAge > 0L) && ((now - playlistLoader.timestamp < 0L) || (now - playlistLoader.timestamp > maxAge)))
			{

				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told only on a fresh load; onHandleIntent sets the static
			// currentPlaylist afterwards.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;			
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so no service instance is needed. It returns
	 * UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences == null) || (!preferences.contains("STATUS")))
		{
			
		}
		else
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currPlaylist)
	{
		currentPlaylist = currPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise status moves to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast,
	 * or to ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null)
		{
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Set in onCreate. Every broadcast from this service goes through it and stays inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// All errors share one action, so the status name is what tells receivers which step
		// failed.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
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
		// The loader is marked cancelled only when no save is under way, so a running save is not
		// cut off. A pending or running expander is cancelled regardless.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
		{
			
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
		{
					
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		Playlist playlist;
		int filesResId;
		String filename;
		long maxAge;
		int titlesResId;
		int descriptionsResId;
		boolean saveAfterExpanding;
		if (ACTION_LOAD.equals(action))
		{
			
			// LOADING is set before validation, so isLoading reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 86400000 ms, which is 24 hours. createLoadIntent always
			// sends 0, which disables the check.
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
				
			
			// Cancellation is checked before the result. A cancel therefore reports
			// CANCELLED_LOADING through an error broadcast, even though loadPlaylist left the
			// status at LOADING.
			if (((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
			{
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// The loaded playlist becomes the one that later EXPAND and SAVE requests use.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory("android.intent.category.DEFAULT");
				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the open was cancelled.
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever the static playlist holds, so it fails with ERROR_EXPANDING
			// when nothing has been loaded or set.
			playlist = currentPlaylist;
			if (playlist != null);
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			// The four string-array resource ids default to 0 when their extras are absent.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set and a filename other than empty. A null filename passes
			// this test, but savePlaylist then ends with ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				
				Resources resources = getResources();
				if (resources != null)
				{
					
					// The expander takes over the id, title and other metadata of the current
					// playlist and builds a new playlist from the four parallel arrays.
					this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.playlistExpander != null)
					{
						
						
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.playlistExpander.description = playlist.description;
						this.playlistExpander.imageUrl = playlist.imageUrl;
						this.playlistExpander.author = playlist.author;
						this.playlistExpander.link = playlist.link;
						expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrived through onStartCommand while expand ran is caught here and
			// wins over a built result.
			if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);

				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory("android.intent.category.DEFAULT");
				// The expanded playlist replaces the current one before the optional save, which
				// writes it to filename.
				currentPlaylist = expandedPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(expandedIntent);
				

				
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		}
		else if (ACTION_SAVE.equals(action))
		 {
		// Saves whatever currentPlaylist holds; a null playlist or filename ends as ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles intents one at a time on its worker thread, so CANCEL is acted on
		// here, on the main thread, while earlier work may still be running. The intent is still
		// passed to super, so onHandleIntent receives it later and does nothing with it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
