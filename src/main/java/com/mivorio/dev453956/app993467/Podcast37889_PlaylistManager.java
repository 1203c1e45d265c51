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
 * IntentService runs queued intents one at a time on a worker thread. The status is mirrored to
 * SharedPreferences so other components can poll it through the static getters.
 */
public class Podcast37889_PlaylistManager extends IntentService
{
	// Intents
	static final String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Extra keys use a different prefix from the actions, so callers must use these constants
	 * rather than build names from getActionPrefix().
	 */
	static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME";
	static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID";
	static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID";
	static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID";
	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String INTENT_EXTRA_STATUS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS";
	
	/**
	 * Set in onCreate(), so broadcasts are possible only after the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// The loading status of the current playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loader used to load a playlist in a background thread
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander used to expand a playlist in a background thread
	private volatile Playlist.PlaylistExpander expander;
	
	// Has loading been cancelled?
	private volatile boolean cancelled;
	
	// Static methods
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.";
	}
	
	/**
	 * An explicit max age of 0 overrides the one-day default that onHandleIntent applies when the
	 * extra is absent.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( INTENT_ACTION_LOAD, null, context, Podcast37889_PlaylistManager.class );
		intent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME, filename );
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 0L );
    	return intent;
	}
	
	/**
	 * Returns UNKNOWN when setStatus() has never stored a value. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		// This preference file name and the "STATUS" key must match those used in setStatus().
		SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager", Context.MODE_PRIVATE );
		if ((prefs != null) && prefs.contains( "STATUS" ))
		{
			String preference = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			returnStatus = PlaylistStatus.valueOf( preference );
		}
		return returnStatus;
	} //getStatus()
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDED and SAVED count as finished here.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	// Constructor
	
	public Podcast37889_PlaylistManager()
	{
		super( "Podcast37889_PlaylistManager" );
	}
	
	// Services
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * The loader field also holds the saver created by savePlaylist(). While status is SAVING it
	 * is left alone, so an in-progress save is not marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any ongoing loading/expansion background tasks
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * CANCEL is acted on here, on the calling thread, because onHandleIntent would only reach it
	 * after the current job ends. It is still passed to super, so it is also queued and ignored
	 * later in onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Handle actions that must be executed immediately
		if ((intent != null) && INTENT_ACTION_CANCEL.equals( intent.getAction() ))
		{
			// Mark loading or expansion as cancelled
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stopping the service makes onDestroy() cancel anything still pending or running.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	} //onStartCommand()
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Action must match a known Intent.
			// Cancel requests are handled in onStartCommand(), for immediate execution.
			if (INTENT_ACTION_LOAD.equals( action ))
			{
				// Set status
				setStatus( PlaylistStatus.LOADING );
				
				// Get parameters (default max age is one day)
				String playlistName = intent.getStringExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME );
				// Without the extra, a saved playlist older than 86400000 ms (24 * 60 * 60 * 1000)
				// is treated as stale.
				long maxAgeMillis = intent.getLongExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L );
				
				// Load playlist
				if ((playlistName == null) || "".equals( playlistName ))
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistName, null );
				}
				else
				{
					// loadPlaylist() sets STALE, NOT_FOUND, ERROR_LOADING or FRESH. If the loader
					// was cancelled, it returns null and status stays LOADING.
					Playlist playlist = loadPlaylist( playlistName, maxAgeMillis );
					
					// Handle cancellation
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( playlistName, null );
						return;
					}
					
					// Update app
					if (playlist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						notLoadedIntent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_STATUS, status.name() );
						notLoadedIntent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME, playlistName );
						broadcastManager.sendBroadcast( notLoadedIntent );
					}
					else if (playlist != null)
					{
						// Broadcast completion
						Intent loadedIntent = new Intent();
						loadedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Save playlist internally
						currentPlaylist = playlist;
						
						// Add extras to indicate the name of the file that was loaded, and the ID of the playlist that was loaded
						loadedIntent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME, playlistName );
						loadedIntent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id );
						
						broadcastManager.sendBroadcast( loadedIntent );
					}
				} //if (playlistName)
			}
			else if (INTENT_ACTION_SAVE.equals( action ))
			{
				// Set status
				setStatus( PlaylistStatus.SAVING );
				
				// Get parameters
				String playlistName = intent.getStringExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME );
				
				// Save playlist
				savePlaylist( currentPlaylist, playlistName );
			}
			else if (INTENT_ACTION_EXPAND.equals( action ))
			{
				// Set status
				setStatus( PlaylistStatus.EXPANDING );
				
				// Check that current playlist has been loaded
				Playlist playlist = currentPlaylist;
				// The ID is captured up front so error broadcasts can name the playlist even after
				// playlist is set to null.
				String playlistId = (playlist != null ? playlist.id : null);
				if (playlist != null)
				{
					boolean saveAfterExpanding = false;
					
					// Get parameters
					int filesResId = intent.getIntExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME );
					// An empty filename disables save-after-expanding. A null filename is passed
					// on, and savePlaylist() then reports ERROR_SAVING.
					saveAfterExpanding = (("".equals( filename )) ? false : intent.getBooleanExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, false ));
					
					// Expand playlist
					if (cancelled)
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
					else
					{
						playlist = expandCurrentPlaylist( filesResId, titlesResId, descriptionsResId, trackTypesResId );
					}
					
					// Handle cancellation
					if ((expander != null) && expander.isCancelled())
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
					
					// Handle completion
					if (playlist == null)
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
					else
					{
						setStatus( PlaylistStatus.EXPANDED );
						
						// Notify AudioService of the expanded playlist
						AudioService.onPlaylistExpanded( currentPlaylist );
						
						// Broadcast completion
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Save playlist internally
							currentPlaylist = playlist;
							
							// Add extra to indicate the ID of the playlist that was expanded
							expandedIntent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id );
							
							broadcastManager.sendBroadcast( expandedIntent );
						}
						
						// Save playlist to file
						if (saveAfterExpanding)
						{
							// Saving moves status from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist( playlist, filename );
						}
					} //if (playlist)
				}
				else
				{
					// No playlist has been loaded yet, so the error carries neither a filename nor
					// a playlist ID.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if (INTENT_ACTION_CANCEL.equals( action ))
			{
				// Already handled in onStartCommand()
			} //if ACTION
		} //if (intent)
	} //onHandleIntent()
	
	// Internal
	
	private Playlist loadPlaylist( String playlistName, long maxAgeMillis )
	{
		// Load a playlist from a file
		Playlist playlist = null;
		// Stored in a volatile field so CANCEL and onDestroy() can cancel it from another thread.
		// Each load replaces the previous loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load( this, playlistName );
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = timestamp - loader.timestamp;
					// A maxAgeMillis of 0 or less disables the check. A negative age, meaning a
					// saved timestamp in the future, counts as stale. Example: with a max of
					// 86400000, a playlist saved 90000000 ms ago is STALE and null is returned.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						// Ignore stale playlist
						setStatus( PlaylistStatus.STALE );
						return null;
					}
					playlist = loader.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					
					// Notify AudioService of the newly loaded playlist
					AudioService.onPlaylistLoaded( playlist );
				}
				else if (loader.hasFailed())
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		} //if (loader)
		return playlist;
	} //loadPlaylist()
	
	/**
	 * Builds a new playlist from four string-array resources. It returns null when no playlist is
	 * loaded and does not modify currentPlaylist itself.
	 */
	private Playlist expandCurrentPlaylist( int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId )
	{
		// Expand the contents of a loaded playlist
		Playlist expandedPlaylist = null;
		
		Resources resources = getResources();
		if ((currentPlaylist != null) && (resources != null))
		{
			// Stored in a volatile field so CANCEL and onDestroy() can cancel the expansion from
			// another thread.
			expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
			if (expander != null)
			{
				// A resource ID of 0, the default when an extra is missing, makes getStringArray
				// throw Resources.NotFoundException.
				String[] files = resources.getStringArray( filesResId );
				String[] titles = resources.getStringArray( titlesResId );
				String[] descriptions = resources.getStringArray( descriptionsResId );
				String[] trackTypes = resources.getStringArray( trackTypesResId );
				
				// Carry over the playlist's own details
				expander.author = currentPlaylist.author;
				expander.description = currentPlaylist.description;
				expander.category = currentPlaylist.category;
				expander.imageUrl = currentPlaylist.imageUrl;
				
				// Expand playlist and return the completed playlist
				expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
			}
		}
		return expandedPlaylist;
	} //expandCurrentPlaylist()
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String playlistName )
	{
		// Save a playlist to a file
		boolean success = false;
		if ((playlist != null) && (playlistName != null) && !"".equals( playlistName ))
		{
			setStatus( PlaylistStatus.SAVING );
			// This reuses the loader field, which onDestroy() skips cancelling while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if (loader != null)
			{
				try
				{
					loader.save( this, playlistName );
					success = true;
					setStatus( PlaylistStatus.SAVED );
					
					// Broadcast completion
					Intent intent = new Intent();
					intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					
					// Add extra to indicate the name of the file that was saved
					intent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME, playlistName );
					
					broadcastManager.sendBroadcast( intent );
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!success)
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistName, null );
		}
	} //savePlaylist()
	
	/**
	 * commit() writes synchronously, so getStatus() sees the new value once this returns.
	 * broadcastError() reads the in-memory copy.
	 */
	private void setStatus( PlaylistStatus status )
	{
		// Store internally
		this.status = status;
		
		// Store in SharedPreferences, where getStatus() reads it
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager", Context.MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	} //setStatus()
	
	/**
	 * The STATUS extra reflects the current status field, so setStatus() must be called before
	 * this. Null filename or ID extras are omitted.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_STATUS, status.name() );
		
		// Add extras to indicate the name of the file that was being loaded, and the playlist ID
		if (filename != null)
		{
			intent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_FILENAME, filename );
		}
		if (playlistId != null)
		{
			intent.putExtra( Podcast37889_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlistId );
		}
		
		broadcastManager.sendBroadcast( intent );
	} //broadcastError()
	
} //Podcast37889_PlaylistManager
