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

/**
 * Runs load, expand, save and cancel requests for the playlist. Work runs one intent at a time on
 * the service's worker thread. Progress is stored as a PlaylistStatus in a private
 * SharedPreferences file so the static queries can read it from any ContextWrapper. Results go out
 * as local broadcasts.
 */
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

	public static String getActionPrefix()
	{
		// Shared by the ACTION_ and BROADCAST_ names. The EXTRA_ keys do not start with this
		// prefix.
		return "com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.";
	}

	/**
	 * Static so the playlist outlives each service instance. A successful load or expand replaces
	 * it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written from onStartCommand on the main thread and read from onHandleIntent
	 * on the worker thread, so they must stay volatile.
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
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored copy is
	 * accepted. Without the extra, onHandleIntent uses 24 h instead.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString)
	{
		Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Podcast37890_PlaylistManager.class);
		localIntent.putExtra(EXTRA_FILENAME, paramString);
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}

	/**
	 * Returns null on cancel, open failure, stale data, a missing file or an IO error. Only a
	 * successful read sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{

		Playlist localPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return localPlaylist;
		}
		try
		{
			long l = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled())
			{
				return localPlaylist;
			}
			if (playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return localPlaylist;
			}

			// With maxAge 86400000 (24 h), a file written 25 h ago is stale. A timestamp in the
			// future gives a negative age and is also treated as stale.
			if ((maxAge > 0L) && ((l - playlistLoader.timestamp < 0L) || (l - playlistLoader.timestamp > maxAge)))
			{

				setStatus(PlaylistStatus.STALE);
				return localPlaylist;
			}
			localPlaylist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(localPlaylist);
			return localPlaylist;			
		}
		catch (FileNotFoundException localFileNotFoundException)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return localPlaylist;
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return localPlaylist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if ((localSharedPreferences == null) || (!localSharedPreferences.contains("STATUS")))
		{
			
		}
		else
		{
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return localPlaylistStatus;
	}

	static void setCurrentPlaylist(Playlist currPlaylist)
	{
		currentPlaylist = currPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename ends in ERROR_SAVING and an error broadcast that carries the
		// same, possibly null, filename.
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
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences localSharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (localSharedPreferences == null)
		{
			return;
		}
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		if (localEditor == null)
		{
			return;
		}
		localEditor.putString("STATUS", status.name());
		localEditor.commit();
	}
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * EXTRA_STATUS reports the current status, so callers set the status before broadcasting. The
	 * filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper localContextWrapper)
	{
		return getStatus(localContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper localContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(localContextWrapper);
		// EXPANDING counts as both loading and saving.
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast depends on this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while SAVING so that destruction does not interrupt a write in
		// progress.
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
		
		String str1 = intent.getAction();
		Playlist localObject;
		int i;
		String str2;
		long l;
		int j;
		int k;
		boolean bool1;
		if (ACTION_LOAD.equals(str1))
		{
			
			setStatus(PlaylistStatus.LOADING);
			str2 = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 h when the extra is absent.
			l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((str2 == null) || ("".equals(str2)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(str2, null);
				return;
			}
			localObject = loadPlaylist(str2, l);
				
			
			// Checked after loading, so a cancel that arrives during the load is reported as
			// CANCELLED_LOADING instead of the result.
			if (((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
			{
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(str2, null);
				return;
			}
			if (localObject != null)
			{
				
				if (localObject != null)
				{
					Intent localIntent1 = new Intent();
					localIntent1.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent1.addCategory("android.intent.category.DEFAULT");
					// Set before the broadcast is sent, so receivers calling getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = localObject;
					localIntent1.putExtra(EXTRA_FILENAME, str2);
					localIntent1.putExtra(EXTRA_PLAYLIST_ID, localObject.id);
					
					this.broadcastManager.sendBroadcast(localIntent1);
				}
			}
			else
			{
				Intent localIntent2 = new Intent();
				localIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent2.addCategory("android.intent.category.DEFAULT");
				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the open was cancelled.
				localIntent2.putExtra(EXTRA_STATUS, this.status.name());
				localIntent2.putExtra(EXTRA_FILENAME, str2);
				this.broadcastManager.sendBroadcast(localIntent2);
			}
		}
		else if (ACTION_EXPAND.equals(str1))
		{
			
			setStatus(PlaylistStatus.EXPANDING);
			localObject = currentPlaylist;
			if (localObject != null);
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			str1 = ((Playlist)localObject).id;
			i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int l2 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			str2 = intent.getStringExtra(EXTRA_FILENAME);
			// A save happens only when it is requested and the filename is not empty. A null
			// filename passes this test and is rejected in savePlaylist.
			bool1 = (!"".equals(str2)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist localObject2 = null;
			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, localObject.id);
				return;
			}
			else if (localObject != null)
			{
				
				Resources localResources = getResources();
				if (localResources != null)
				{
					
					this.playlistExpander = new Playlist.PlaylistExpander(localObject.id, localObject.title);
					if (this.playlistExpander != null)
					{
						
						
						// All four array resource IDs must be supplied, because 0 is not a valid
						// resource ID.
						String[] arrayOfString1 = localResources.getStringArray(i);
						String[] arrayOfString2 = localResources.getStringArray(j);
						String[] arrayOfString3 = localResources.getStringArray(k);
						String[] arrayOfString4 = localResources.getStringArray(l2);
						this.playlistExpander.description = localObject.description;
						this.playlistExpander.imageUrl = localObject.imageUrl;
						this.playlistExpander.author = localObject.author;
						this.playlistExpander.link = localObject.link;
						localObject2 = this.playlistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
					}
				}
			}
			// Checked after expanding, so a cancel during expansion takes precedence over the
			// result.
			if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, str1);
				return;
			}
			if (localObject2 != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded((Playlist)localObject);

				Intent localIntent1 = new Intent();
				localIntent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent1.addCategory("android.intent.category.DEFAULT");
				// Replaced before the broadcast so receivers read the expanded playlist.
				currentPlaylist = localObject2;
				localIntent1.putExtra(EXTRA_PLAYLIST_ID, localObject2.id);
				this.broadcastManager.sendBroadcast(localIntent1);
				

				
				if (bool1)
				{
					savePlaylist(localObject2, str2);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, str1);
				return;
			}

		}
		else if (ACTION_SAVE.equals(str1))
		 {
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(str1))
		{
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent would reach it only
		// after the current work finishes. The flag is never cleared, so later intents on this
		// instance see it set.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				(this.playlistLoader).state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				(this.playlistExpander).cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
