/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so the static helpers can read progress from any
 * Context without reaching the service instance. The last loaded or expanded playlist lives in the
 * static currentPlaylist, which expand and save operate on, so it must be set by a load or
 * setCurrentPlaylist first. Cancel requests are caught in onStartCommand on the main thread, and
 * onHandleIntent checks the flag and the loader or expander after its slow steps.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37887_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast action names that receivers filter on; error and not-loaded broadcasts carry the
	 * status name in EXTRA_STATUS to say why.
	 */
	private static final String MESSAGE_ERROR = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.ERROR";
	private static final String MESSAGE_PLAYLIST_LOADED = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String MESSAGE_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String MESSAGE_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String MESSAGE_PLAYLIST_SAVED = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the shared preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String SETTINGS = "com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Default maximum playlist age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60
	 * * 1000.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread to
	 * cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist by other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request; nothing in this class clears it, so it holds for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age, so loads started with this
	 * intent end FRESH rather than STALE when the file reads successfully.
	 */
	static Intent createLoadIntent( Context context, String filename) {
		Intent intent = new Intent(  ACTION_LOAD, null, context, Podcast37887_PlaylistManager.class);
		intent.putExtra( EXTRA_FILENAME, filename);
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from components
	 * that do not hold the service instance.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ( playlistStatus == PlaylistStatus.LOADING) || ( playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding( ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ( playlistStatus == PlaylistStatus.SAVING) || ( playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding( ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that names no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( SETTINGS, MODE_PRIVATE);
		if ( prefs != null) {
			if ( prefs.contains( STATUS)) {
				playlistStatus = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Podcast37887_PlaylistManager() {
		super("Podcast37887_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers depend on this, so it must be set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance( this);
	}

	@Override
	public void onDestroy() {
		// If we're not currently saving a playlist and the loader is still loading or saving,
		// ask it to stop so it doesn't keep burning cycles.
		if ( ( status != PlaylistStatus.SAVING) && ( loader != null) && ( loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Do the same with the expander...
		if ( ( expander != null) && ( expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one queued intent at a time, so load, expand and save requests
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent( Intent intent) {
		if ( intent != null) {
			String action = intent.getAction();

			// Handle action to load playlist
			if ( ACTION_LOAD.equals( action)) {
				// Declare we're loading
				setStatus( PlaylistStatus.LOADING);

				// Handle param(s) and load playlist
				String filename = intent.getStringExtra( EXTRA_FILENAME);
				// Intents from createLoadIntent always carry 0 here, so the one-day default
				// applies only to intents built elsewhere.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				if (( filename != null) && ( ! "".equals( filename))) {
					Playlist playlist = loadPlaylist( filename, maxAge);
					
					// The loadPlaylist() call has taken some time, so it may have been cancelled in the meantime,
					// either through the "cancel" flag or by the loader or expander themselves.
					if ( cancelled || ( ( loader != null) && loader.isCancelled()) || 
							( ( expander != null) && expander.isCancelled())) {
						// Cancellation overrides whatever status loadPlaylist recorded, so a load
						// cancelled midway reports CANCELLED_LOADING even if it had reached FRESH.
						setStatus( PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null);
					} else {
						// Inform the UI if we got the playlist
						// Otherwise inform them what went wrong
						if ( playlist != null) {
							sendPlaylistLoadedMessage( filename, playlist);	
						} else {
							// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the
							// status extra in the broadcast tells which.
							sendPlaylistNotLoadedMessage( filename);
						}
					}
					
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null);
				}
			// Handle action to expand playlist
			} else if ( ACTION_EXPAND.equals( action)) {
				// Declare we're expanding & get the playlist to expand
				setStatus( PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist, so without an earlier load or
				// setCurrentPlaylist this ends in ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				if ( playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					boolean savePlaylist = false;
					// Kept separately so error broadcasts after expansion can still name the
					// playlist.
					String playlistId = playlistToExpand.id;

					// Handle param(s) and expand playlist
					int filesResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra( EXTRA_FILENAME);
					// Ensure filename is not blank
					if (( ! "".equals( filename)) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false))) {
						savePlaylist = true;
					}

					// Check we haven't cancelled expanding before we started!
					if ( cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if ( getResources() != null) {
						// The expander is built from id and title only, so the remaining metadata
						// is copied over before expanding.
						expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title);
						if ( expander != null)  {
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.link = playlistToExpand.link;

							expandedPlaylist = 
								expander.expand( 
										getResources().getStringArray( filesResourceId), 
										getResources().getStringArray( titlesResourceId), 
										getResources().getStringArray( descriptionsResourceId), 
										getResources().getStringArray( trackTypesResourceId)).build();
						}
					}

					// Inform the UI if we got the expanded playlist
					if ( status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before starting has already been reported
					} else if ((expander != null) && expander.isCancelled()) {
						// The expander was cancelled while running, for example by onStartCommand
						// or onDestroy, so the partial result is discarded.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else	
					// Inform the UI callback we're all ready
					if ( expandedPlaylist != null) {
						// AudioService is given playlistToExpand, while currentPlaylist and the
						// broadcast get the newly built expandedPlaylist.
						setStatus( PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded( playlistToExpand);
						
						if ( expandedPlaylist != null) {
							sendPlaylistExpandedMessage( expandedPlaylist);
						} 
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED does not remain the stored status.
						if ( savePlaylist) {
							savePlaylist( expandedPlaylist, filename);
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING);

						// Broadcast an error message
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand; the error broadcast carries neither filename nor
					// playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// Handle action to save playlist
			} else if ( ACTION_SAVE.equals( action)) {
				// Declare we're saving
				setStatus( PlaylistStatus.SAVING);

				// Handle param(s) and save playlist
				String filename = intent.getStringExtra( EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports its own success or failure.
				savePlaylist( currentPlaylist, filename);
			} else if ( ACTION_CANCEL.equals( action)) {
				// Nothing to do here
			}
		}
	}

	/**
	 * Validates its inputs, then saves through a PlaylistLoader that it stores in the loader
	 * field, where onStartCommand can see it; onDestroy leaves it alone while the status is
	 * SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename) {
		// Just return if we don't have a playlist...
		if (( playlist == null) || ( filename == null) || ( "".equals( filename))) {
			setStatus( PlaylistStatus.ERROR_SAVING);

			// Broadcast an error message
			broadcastError( filename, null);
		} else {
			setStatus( PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader( playlist);
			if ( loader != null)  {
				try {
					loader.save( this, filename);
					setStatus( PlaylistStatus.SAVED);
					sendPlaylistSavedMessage(filename);
				} catch ( IOException e) { 
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING);
					broadcastError( filename, null);
				} 
			}
		}
	}

	/**
	 * The current status travels with every error, so receivers read the reason from EXTRA_STATUS;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError( String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction( MESSAGE_ERROR);
		notifyIntent.addCategory( Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra( EXTRA_STATUS, status.name());
		if ( filename != null) {
			notifyIntent.putExtra( EXTRA_FILENAME, filename);
		}
		if ( playlistId != null) {
			notifyIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast( notifyIntent);
	}

	private void sendPlaylistLoadedMessage( String filename, Playlist playlist) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction( MESSAGE_PLAYLIST_LOADED);
		notifyIntent.addCategory( Intent.CATEGORY_DEFAULT);
		// Store a reference to the current playlist, for easy access later
		currentPlaylist = playlist;
		notifyIntent.putExtra( EXTRA_FILENAME, filename);
		notifyIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast( notifyIntent);
	}

	private void sendPlaylistNotLoadedMessage( String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction( MESSAGE_PLAYLIST_NOT_LOADED);
		notifyIntent.addCategory( Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra( EXTRA_STATUS, status.name());
		notifyIntent.putExtra( EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast( notifyIntent);
	}

	private void sendPlaylistExpandedMessage( Playlist playlist) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction( MESSAGE_PLAYLIST_EXPANDED);
		notifyIntent.addCategory( Intent.CATEGORY_DEFAULT);
		// Store a reference to the current playlist, for easy access later
		currentPlaylist = playlist;
		notifyIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast( notifyIntent);
	}

	private void sendPlaylistSavedMessage( String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction( MESSAGE_PLAYLIST_SAVED);
		notifyIntent.addCategory( Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra( EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast( notifyIntent);
	}

	/**
	 * commit writes synchronously, so the stored status matches the field before any broadcast
	 * that follows.
	 */
	private void setStatus( PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences( SETTINGS, MODE_PRIVATE);
		if ( prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null) {
				editor.putString( STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only if it loaded without failure or cancellation and is young enough;
	 * every other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null) {
			try {
				// Sampled before loading, so the time the load itself takes does not count towards
				// the age.
				long currentTime = System.currentTimeMillis();
				
				loader.load( this, filename);
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					// For example, with a timestamp of 1000 and a currentTime of 3000 the age is
					// 2000 ms, accepted under the one-day default; a timestamp later than
					// currentTime gives a negative age, which is rejected unless maxAgeMillis is 0
					// or less.
					long millisecsSinceLastLoadTimestamp = currentTime - loader.timestamp;
	
					// A max age of zero or less accepts a playlist of any age
					if ( maxAgeMillis <= 0 || ( millisecsSinceLastLoadTimestamp >= 0 && millisecsSinceLastLoadTimestamp <= maxAgeMillis)) {
						playlist = loader.readPlaylist( this);
						setStatus( PlaylistStatus.FRESH);

						// Connect the playlist with the service ...
						AudioService.onPlaylistLoaded( playlist);
					} else {
						setStatus( PlaylistStatus.STALE);
					}
				} else if ( loader.hasFailed()) {
					setStatus( PlaylistStatus.ERROR_LOADING);
				}
			} catch ( FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND);
			} catch ( IOException e) { 
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		if (( intent != null) && ACTION_CANCEL.equals( intent.getAction())) {
			cancelled = true;
			if ( loader != null) {
				// Ask the loader to stop whatever it is doing
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			
			// Do too with the expander
			if ( expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to the queue, where onHandleIntent treats it as a no-op.
		return super.onStartCommand( intent, flags, startId);
	}
}
