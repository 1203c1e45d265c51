package com.mivorio.dev453956.app993467;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Episode list screen. It binds to AudioService for playback and to AudioCacheService for
 * downloads and cache status. It listens for local broadcasts from both services and from
 * Podcast37886_PlaylistManager. It also handles taps and context menus for PlaylistAdapter
 * rows. The playlist is shared with the service and the detail activity by object, so changes made
 * here show up there too.
 */
public class Podcast37886
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives the cache service's local broadcasts. onStart registers it and onStop unregisters
	 * it, so it acts only while the activity is started. LocalBroadcastManager delivers on the
	 * main thread, so it can touch the adapter and show toasts directly.
	 */
	public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The broadcast names no row, so the whole list rebinds and each row re-reads its
            // state through the cache store the adapter was given.
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the list so that items show their new cache status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The adapter is null until updateAdapter first runs. For an expandable playlist
                // that happens only after the manager's load or expand broadcast.
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE share this branch; a missing or empty FROM_URI
                // is ignored.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only for a URI found in this screen's playlist. indexOfUri
                    // gives -1 for any other URI, so deletions of other cache entries stay silent.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast37886.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");

                if (fileName != null) {
                    // These two names are the ones cacheConnection and onStart pass to switchCache
                    // and loadCache. LOADED broadcasts for any other cache file are ignored here.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast37886_cache.dat")) {
                        // Read the cache status of the playlist items from the loaded cache
                        cacheSyncTask = new CacheSyncTask();

                        // execute() runs the sync off the main thread. The notify just below
                        // refreshes the list at once, and onPostExecute refreshes it again only
                        // when the sync changed a cache entry.
                        if (cacheSyncTask != null) {
                            //noinspection unchecked
                            cacheSyncTask.execute();
                        }

                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Not used
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");

                // An error broadcast without text shows nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37886.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests this screen sends to
	 * Podcast37886_PlaylistManager. The playlist itself comes back through the manager's static
	 * current playlist, not in the intent.
	 */
	public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before the field is replaced, because afterwards isSamePlaylist would
	            // compare against the new object. It is true when the service has no playlist at
	            // all, and false while audioService is null.
	            boolean playingOurPlaylist = (audioService != null &&
		            (audioService.getPlaylist() == null ||
			            audioService.getPlaylist().isSamePlaylist(playlist)));

	            // The loaded file's repeat mode and play order are overwritten: repeat is reset to
	            // OFF and the order comes from getShuffleMode.
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	            Playlist.PlayOrder shuffleMode = getShuffleMode();

	            // A null result leaves the old playlist, the adapter and the menu untouched.
	            Playlist newPlaylist = Podcast37886_PlaylistManager.getCurrentPlaylist();

	            if (newPlaylist != null) {
		            playlist = newPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.playOrder = shuffleMode;

                    // Attaching before updateAdapter copies the service's current index and
                    // playback state into the new object, so the first bind of the rows already
                    // shows the playing track.
                    attachPlaylistToService(playlist);

	                updateAdapter();

	                // Only this branch saves. The expand request already carries
	                // SAVE_AFTER_EXPANDING, so the PLAYLIST_EXPANDED branch below does not call
	                // savePlaylistFile.
	                savePlaylistFile();

	                // If the service held the old copy of this playlist, or none, it is moved onto
	                // the new object so both sides keep sharing one instance. The player type 2
	                // matches the PLAYER_TYPE value sent everywhere else in this class.
	                if (playingOurPlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
	                }

	                // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
	                // goto_current_track is visible for the new playlist.
	                supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No usable saved playlist came back, so the playlist is rebuilt from the resource
	            // arrays through an expand request, which also starts the refresh spinner.
	            expandPlaylist();
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the PLAYLIST_LOADED branch, except for the save.
                boolean playingOurPlaylist = (audioService != null &&
		            (audioService.getPlaylist() == null ||
			            audioService.getPlaylist().isSamePlaylist(playlist)));

	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	            Playlist.PlayOrder shuffleMode = getShuffleMode();

	            Playlist newPlaylist = Podcast37886_PlaylistManager.getCurrentPlaylist();

	            if (newPlaylist != null) {
		            playlist = newPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.playOrder = shuffleMode;

                    attachPlaylistToService(playlist);

	                updateAdapter();

	                if (playingOurPlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
	                }

	                supportInvalidateOptionsMenu();
                }

                // Runs whether or not a playlist was published, so the spinner started in
                // expandPlaylist stops on every EXPANDED broadcast.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing more
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        // Only an expand error has a visible effect here: it ends the spinner,
                        // which would otherwise keep running until onStop.
                        case ERROR_EXPANDING:
                            // Hide refresh progress
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Receives playback broadcasts from AudioService. Each one must first pass the
	 * isPlayingOurPlaylist check.
	 */
	public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
	        String action = intent.getAction();

	        // While the service plays another playlist, its state and position describe a track
	        // that is not in this list, so the rows and seek bar are left as they are.
	        if (!isPlayingOurPlaylist()) {
		        // Service is doing something else
		        return;
	        }

            // Rows rebind and read their play or pause look from the shared playlist and the cache
            // store.
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);

                // Update the list so that items show their new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null between onStop and the next onStart, so position updates in that
                // window do nothing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service on each update, since the duration can
                    // change when the track does.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);

                    // The time text comes from the broadcast position, not from a new query to the
                    // service.
                    String timeText = TimeFormatter.formatTime(seekPosition);

                    // The time view is found once and then kept for later updates.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // Not used here
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
	            // Not used here
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");

                // setStatusText also stores the message, so it is restored after recreation
                // through the StatusText key.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * These values serve both as runtime-permission request codes and as the pendingRequestType
     * that setTrackAsSound and onRequestPermissionsResult switch on, so the three must stay
     * distinct.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog fills or
     * starts it on every showDialog.
     */
    protected static final int AUDIO_INFO_DIALOG = 2;
    protected static final int GETTING_AUDIO_INFO_DIALOG = 3;

    /**
     * Gates the download and download-and-play context entries for every instance, since it is
     * static.
     */
    private static boolean allowDownloads = true;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again whenever the menu
	 * drops it. showRefreshProgress uses this to decide whether to defer.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means not yet set. onCreate fills it from AppResources, and the share fallback uses it to
	 * look up the app name.
	 */
	int accentColorIndex = -1;

    // Saved when showing track info dialog so that it can be shown again after a configuration change
    boolean showingTrackInfo;

    /**
     * True when the resource track types need the playlist manager. It decides whether onRestart
     * reloads and onStop saves, and it is kept across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; false removes it.
     */
    private boolean needRefreshAction;

    /**
     * The one playlist object this screen works on. It is handed by reference to the adapter, to
     * AudioService and to the manager's static current playlist, and may be swapped for the
     * service's instance on connect.
     */
    private Playlist playlist;

    private CacheStore cacheSnapshot;

	/**
	 * Text for the track info dialog, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can redraw the dialog after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved scroll offset of the dialog's description, as returned by getScrollY.
	 */
	int trackInfoScrollY;

    /**
     * Last text given to setStatusText, saved for recreation.
     */
    private String statusText;

    /**
     * The item whose info is being fetched. A non-null value means a fetch is in flight, and
     * onCreate treats a restored value the same way.
     */
    AudioItem trackInfoItem;

	// The last stream URL whose status page could not be read
    volatile String lastBadHtml;

    /**
     * -1 means nothing is pending. The type and track survive the rationale dialog, the permission
     * request and the system settings round trip, and each outcome resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One-shot request to play the first track once both the playlist and the service are ready;
     * onCreate sets it false.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;

    /**
     * Views are looked up lazily by id. onStop clears the title and seek bar so late broadcasts
     * don't write to a stopped screen, and playTrack clears the title to force a fresh lookup.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private int toolbarColor;

	private View trackInfoView;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so rapid repeat-mode taps replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;

    protected RecyclerView recyclerView;

	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in progress is undone too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * All three start false, so context groups 1 to 3 do nothing in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;

	/**
	 * shareAllowed adds the Share entry to each row's context menu; shareMenuVisible keeps the
	 * toolbar share item.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * The visibility the blink runnable applies next; it flips on each tick.
	 */
	private boolean blinkVisible = false;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted from showTrackInfo and
	 * onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

    protected LinearLayoutManager layoutManager;

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. updateAdapter
	 * or the audio connection consumes it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shared across instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	// Manage services
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

    // Service connection for managing connection to audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Connects the service to this screen's playlist. A service with an empty playlist takes
        // ours, a service on the same playlist makes us adopt its instance, and a service on
        // another playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
	        audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
	        serviceBound = true;

                // While the playlist is still loading, nothing is attached here;
                // PlaylistManagerReceiver attaches it once the manager broadcasts.
                if (playlist != null && audioService != null) {
	                Playlist servicePlaylist = audioService.getPlaylist();

	                if (servicePlaylist == null || servicePlaylist.size() == 0) {
		                // The service has no playlist yet, so attach ours
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
		                audioService.setActive(true);
	                }
	                else if (playlist.isSamePlaylist(servicePlaylist)) {
		                // Same playlist; switch to it
		                playlist = servicePlaylist;

                        audioService.playerType = 2;
		                audioService.setActive(true);

                        // The adapter must follow the field swap, or it would keep drawing the
                        // replaced object's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
	                }

                    // Fill out the adapter, get file sizes, etc.
                    cacheSyncTask = new CacheSyncTask();

                    // Runs after every connect, so entries marked PLAYING or STREAMING for a track
                    // the service no longer plays are corrected.
                    if (cacheSyncTask != null) {
                        //noinspection unchecked
                        cacheSyncTask.execute();
                    }

                    // A specific track wins over the first-track request, and both are cleared
                    // afterwards so a later reconnect does not start playback again. Example:
                    // AutoPlayTrack 4 in the intent plays index 4 and resets autoPlayTrack to -1.
                    if (autoPlayTrack >= 0) {
	                    playTrack(autoPlayTrack);

			            autoPlayTrack = -1;
			            autoPlayPending = false;
	                }
	                else if (autoPlayPending) {
                        playTrack(0); // play first track

			            // One-shot
			            autoPlayPending = false;
	                }
                }

	        // Rebuilds the menu so goto_current_track reflects the service that is now known.
	        supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
	        // Only the flag is cleared; audioService keeps its reference until onDestroy.
	        serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Service connection for managing connection to cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
	        // Receives the cache service; from here on the adapter and CacheSyncTask can read
	        // cache state.
	        audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
	        cacheServiceBound = true;

	        // Load cache files
	        audioCacheService.switchCache("audio_cache.dat");
	        audioCacheService.loadCache("Podcast37886_cache.dat");

	        // Marks the audio service active again when it is playing this playlist.
	        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())){
		    audioService.setActive(true);
		}

		    // Let the adapter use the cache service
		    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		    if (adapter != null) {
			    // Rows read download and position state from this store; onServiceDisconnected and
			    // onStop set it back to null.
			    adapter.setCacheStore(audioCacheService);
		    }

	        // Fill out the adapter, get file sizes, etc.
	        cacheSyncTask = new CacheSyncTask();

	        // First sync with whatever cache is loaded now; a second one follows the LOADED
	        // broadcast.
	        if (cacheSyncTask != null){
	            //noinspection unchecked
	            cacheSyncTask.execute();
	        }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
	        // Rows stop reading from a service that is gone.
	        cacheServiceBound = false;
	        cacheSnapshot = null;

	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

	        if (adapter != null) {
		        adapter.setCacheStore(null);
	        }
        }
    };

    // Blinks the current time view
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; nothing happens until the
        // view has been found.
        @Override
        public void run()
        {
	        if (currentTimeView != null) {
		        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

		        blinkVisible = !blinkVisible;
	        }
        }
    });

    private CacheSyncTask cacheSyncTask;
	Loadable pendingInfoTask;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// Updates the seek bar and time text from the service, then reposts itself one second
			// later while the service is playing. Once playback stops the chain ends, and it must
			// be posted again to resume.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					String timeText;

					// A position of -1 shows "0:00". The -1 is still passed to setProgress, which
					// the seek bar clamps to its minimum.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						timeText = TimeFormatter.formatTime(seekPosition);
					}
					else {
						seekBar.setProgress(seekPosition);

						timeText = "0:00";
					}

					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(timeText);
					}

					if (audioService.isPlaying()) {
						// Update the progress bar again in one second
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns a PendingIntent that starts AudioService with PLAY for track pos under player type
	 * 2. Under PLAYLIST_LOAD_INTENT, together with the manager's prefix, it carries a second
	 * PendingIntent that asks the playlist manager to load the playlist JSON, for the service to
	 * use when the first one fires.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int pos, String title, int requestCode)
	{
		// Create play intent for download item
		Intent playIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, context, AudioService.class); // Explicit intent means this must be for our service only
		playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", pos);
		playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);

		if (playlist != null){
			// Without a playlist the intent has no PLAYLIST_ID extra.
			playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX", Podcast37886_PlaylistManager.getPrefix());

		// A null or empty title adds no TITLE extra.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", title);
		}

		// Get service to reload serialized playlist
		Intent loadPlaylistIntent = Podcast37886_PlaylistManager.createLoadIntent(context, "Podcast37886_playlist.json");
		// Create a pending intent
		PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
		// The load intent also gets its own request code from RequestCodes, for the same reason as
		// the play intent below.
		playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

		// With flags 0, PendingIntent.getService returns an existing PendingIntent whenever the
		// intents match and the request code is the same. Extras are ignored in that match.
		// Callers pass a fresh request code from RequestCodes so that each track keeps its own
		// extras.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the share text, wrapped in listening_to. For title "Intro", album "Pilot", artist
	 * "Artist" and a year, it gives "Intro (Pilot, Artist, <abbreviated date>) <uri>". With only a
	 * year it gives "Intro (<date>) <uri>". With no title it gives just the uri. A null item, or
	 * one with no title and no uri, gives an empty string, so callers fall back to the app name.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				// A year counts only if DateParser can parse it, so an unparseable date is dropped
				// instead of printed raw.
				boolean hasYear = (year != null && year.length() > 0 && DateParser.parse(year) != null);

				// Parentheses are added only when at least one of album, artist or a parseable
				// year is present; otherwise the bare title is used.
				if (hasAlbum || hasArtist || hasYear) {
					String metadata = trackTitle + " (";

					if (hasAlbum) {
						metadata += album;

						// Example: album "Pilot" with no artist and a parseable year gives "Intro
						// (Pilot, <date>)". An artist without an album gives "Intro (Artist,
						// <date>)".
						if (hasArtist) {
							metadata += ", " + artist;
						}

						if (hasYear) {
							Date date = DateParser.parse(year);
							metadata += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else {
						if (hasArtist) {
							metadata += artist;

							if (hasYear) {
								Date date = DateParser.parse(year);
								metadata += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasYear) {
							Date date = DateParser.parse(year);
							// With only a year there is no leading comma, since nothing comes
							// before the date.
							metadata += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}

					metadata += ")";

					trackTitle = metadata;
				}

				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}

				description = trackTitle + item.url;
			}
			else {
				// With no title the text is the url alone, or empty when that is missing too.
				String filename = item.url;

				if (filename != null && filename.length() > 0) {
					description = item.url;
				}
			}
		}

		if (description.length() > 0) {
			// Only a non-empty description is wrapped, so callers can test for length 0 to use
			// their fallback.
			description = getString(R.string.listening_to, description);
		}

		return description;
	}

	/**
	 * Reached once write-settings access is granted. Without WRITE_EXTERNAL_STORAGE it requests
	 * that permission using the type as request code, and the work resumes in
	 * onRequestPermissionsResult. With the permission, it maps the type to a RingtoneManager type
	 * and calls setTrackAsRingtone.
	 */
	private void setTrackAsSound(int type, int index)
	{
		// See if we have write external storage permission
		pendingRequestType = type;
		pendingTrackIndex = index;

		boolean hasPermission;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

		if (!hasPermission) {
			// The rationale dialog comes first when the system reports an earlier refusal. OK then
			// requests the permission; Cancel or back clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write external storage
				String explanation = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ok
								ActivityCompat.requestPermissions(Podcast37886.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Show dialog
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					// Setup a listener so that we will clean up our pending values
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(explanation, permissionDialogListener, cancelListener);
			}
			else {
				// We can go directly to the permission request
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Convert request type to the matching ringtone type
			int ringtoneType;

			// Request type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
			// any other value sets nothing.
			switch (type) {
				case PERMISSION_REQUEST_CODE_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setTrackAsRingtone(index, ringtoneType);
					break;

				case PERMISSION_REQUEST_CODE_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setTrackAsRingtone(index, ringtoneType);
					break;

				case PERMISSION_REQUEST_CODE_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setTrackAsRingtone(index, ringtoneType);
					break;

				default:
					break;
			}

			// The synchronous path is done, so nothing stays pending.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON, passing the maximum age in milliseconds.
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgePlaylist)
	{
		// Request the service to load our playlist
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.action.LOAD", null, this, Podcast37886_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37886_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylist);
		startService(loadPlaylistIntent);
	}

	/**
	 * Clears the in-flight markers at once. Then, on the main thread, it turns the fetch result
	 * into dialog text, stores that text in the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		pendingInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					String description, title;

					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// a fresh one next time.
					removeDialog(GETTING_AUDIO_INFO_DIALOG); // Can happen after orientation change

					// A null result, or the empty() result used when the status page was not
					// fetched, gives a dialog with just the title.
					if (result != null && result != DownloadResult.empty()) {
						// Loaded from the web
						String lineSeparator = System.getProperty("line.separator");

						// Example: title "Live" and stream title "Song" give "Live", a blank line,
						// then "Song".
						if (result.getStreamTitle().length() > 0) {
							// Live track title if we have one
							title = item.title + lineSeparator + lineSeparator +
								result.getStreamTitle();
						}
						else {
							title = item.title;
						}

						// A nonzero online value shows as online. The listener, peak, maximum and
						// bitrate lines follow, one per line.
						description = getString((result.online != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						title = item.title;
						description = "";
					}

					// Display dialog with details
					trackInfoTitle = title;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the stream status text goes in the Shoutcast section.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New content starts scrolled to the top.
					refreshTrackInfoViews();

					// Set before showDialog, because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(AUDIO_INFO_DIALOG);

					hasNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Resets the saved scroll offset so the next display starts at the top.
	 */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Afterwards onSaveInstanceState stores no GettingTrackInfo item, so a recreated activity does
	 * not treat a fetch as running.
	 */
	void finishTrackInfoRequest()
	{
		pendingInfoTask = null;
		trackInfoItem = null;
	}

	void setShowNextTrackInfoButton()
	{
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file, with a synchronous commit. It shows
	 * text as a toast only when it is non-empty; menu callers pass null for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String text)
	{
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text); // Set toast to text
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True for a non-null url that differs from lastBadHtml. onPrepareDialog fetches a stream's
	 * status page only when this is true.
	 */
	private boolean hasNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Called from CacheSyncTask's worker thread, so the service field is copied to a local once.
	 * Returns false with no service or an empty name; otherwise it asks the service for the path
	 * and checks that the file exists.
	 */
	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService service = audioCacheService;

		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Updates the status area of the player to show track title or status text
	 */
	private void setStatusText(String text)
	{
		// Stored so onSaveInstanceState can keep it.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system write-settings screen for this
	 * package, and onActivityResult retries setTrackAsSound with the stored type and index if
	 * access was granted.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;

		// Explain to the user why we need this permission
		String explanation = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Ok - launch intent to request Manage Write Settings permission
						final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev453956.app993467"));

						startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		// Show dialog
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			// Setup a listener so that we will clean up our pending values
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(explanation, permissionDialogListener, cancelListener);
	}

	/**
	 * Makes the service play from the given object when it is the same playlist as the service's.
	 * The index is reconciled only when the service holds a different object than this.playlist. A
	 * service on a wholly different playlist is left untouched and is not given ours.
	 */
	private void attachPlaylistToService(Playlist playlist)
	{
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// The check uses the field, not the parameter. Callers here pass the field, so a
				// service that already holds it skips the index work.
				if (!servicePlaylist.isSameObject(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						// Two completely different playlists
						return;
					}

					// Set the current track to match the service's track; it may have moved position
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if our playlist's item at that index is
					// the service's current item. Otherwise the item is looked up in our playlist,
					// first by object and then by URI. An index of -1 leaves our current index
					// unchanged.
					if (index == -1 || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem())) {
						// Need to find new position
						AudioItem currentTrack = audioService.getCurrentItem();

						// Example: the service plays item X at its index 3, but in our copy X sits
						// at 5. Our item at 3 is not X, indexOfItem may miss a different object,
						// and indexOfUri finds 5, so our current index becomes 5.
						if (currentTrack != null) {
							// Try finding it by object
							index = playlist.indexOfItem(currentTrack);

							if (index == -1) {
								// Try finding it by its URI
								index = playlist.indexOfUri(currentTrack.url);
							}
						}
						else {
							// With no current item the index stays -1, which isValidIndex rejects,
							// so our current index stays as it was.
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The state is copied so rows and context menus can read it from the playlist.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Makes index current, then starts the service only if the adapter has an item there and the
	 * service is known; otherwise only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null) {
			// The item comes from the adapter, which holds the same playlist.
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", index);

			// Resume from the playback position stored in the cache, if any
			if (audioCacheService != null) {
				// A non-negative value from the cache for this url goes out as SEEK_TO; a negative
				// value sends no seek.
				int seekPosition = audioCacheService.indexOf(item.url);

				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			trackTitleView = null; // will trigger a lookup when we get updates from the service

			// Bind to service if we aren't yet
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the play intent itself and marks the bind as pending.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean hasPermission;
		// Before API 23 (M) there is no runtime write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		else {
			// Permission is true if before M
			hasPermission = true;
		}

		return hasPermission;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for TYPE_RINGTONE a phone radio. Each failure shows a toast and stops; otherwise the work
	 * passes to SetRingtoneService.
	 */
	private void setTrackAsRingtone(int position, int ringtoneType)
	{
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem trackItem = null;

				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

							return;
					}

					// Only allow ringtones to be set on devices that have a phone
					boolean isPhone = true;

					// A null TelephonyManager counts as a phone. Example: a tablet reporting
					// PHONE_TYPE_NONE gets the Wi-Fi toast for a ringtone but can still set a
					// notification or alarm sound.
					TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

					if (telephonyManager != null) {
						int phoneType = telephonyManager.getPhoneType();
						isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
					}

					if (!isPhone) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

							return;
						}
					}

					// Use a service to actually do the work of setting the ringtone
					Intent intent = new Intent(this, SetRingtoneService.class);

					// The item, the playlist's asset folder and the ringtone type are all the
					// service receives.
					intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than alarm, notification or ringtone;
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameResourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameResourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameResourceId);
	}

	/**
	 * "Podcast" lower-cased with "_event" appended gives "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		String prefix = "Podcast";

		// Make prefix lower-case and add _event
		prefix = prefix.toLowerCase();

		return prefix + "_event";
	}

	/**
	 * Builds a playlist shell with the same id, type, order and detail activity as onCreate's
	 * direct build. It publishes the shell as the manager's current playlist and sends EXPAND with
	 * the four resource array ids that supply the tracks. The local playlist does not replace the
	 * field; that happens when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist()
	{
			// Request the service to expand our playlist
			Intent expandPlaylistIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37886_PlaylistManager.class);

			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

			expander.id = "Podcast37886/podcast_playlist_993467_453956_37886";
			expander.type = Playlist.PlaylistType.MANUAL;
			expander.playOrder = getShuffleMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37886_Episode";

			Playlist playlist = expander.build();

			Podcast37886_PlaylistManager.setCurrentPlaylist(playlist);

			// The same four arrays onCreate passes to withTracks for a playlist that needs no
			// expanding.
			expandPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37886_track_files);
			expandPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37886_track_titles);
			expandPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37886_track_descriptions);
			expandPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37886_track_types);
			expandPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37886_playlist.json");
			expandPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandPlaylistIntent);

			// Start the refresh animation - it stops when we get the expanded or error broadcast from the service
			showRefreshProgress();
		}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist and cache
	 * store. It then restores the scroll position and runs any pending auto play.
	 */
	private void updateAdapter()
	{
		// Nothing happens before onCreate has found the list.
		if (recyclerView == null){
			return;
		}

		// Get adapter for display
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener. The
            // cache store may still be null here; cacheConnection sets it once the cache service
            // connects.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
			                this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast37886);

	        recyclerView.setAdapter(adapter);
        }
        else {
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

	        if (adapter != null) {
                adapter.setPlaylist(playlist);

		        if (audioCacheService != null) {
			        adapter.setCacheStore(audioCacheService);
		        }
	        }
        }

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// Restore the stored list position
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start auto play if a track or the first track was requested
		if (playlist != null && audioService != null) {
			// Plays only if the service is stopped, or paused on another playlist; a paused track
			// of this playlist stays paused. Example: autoPlayTrack 2 while the service is paused
			// on this playlist plays nothing but still clears autoPlayTrack.
			if (autoPlayTrack >= 0) {
				// Play track only if we aren't already playing it
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1; // ensure that we never get here again
			}
			else if (autoPlayPending) {
				// Play track only if we aren't already playing it
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// We don't want to play at the moment
				return;
			}

			// Reached only after one of the auto-play branches, so autoPlayPending is cleared
			// whether or not playback started.
			autoPlayPending = false;
		}
	}

	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder shuffleMode;

		// Starts at SEQUENTIAL, which is the value the method returns.
		shuffleMode = Playlist.PlayOrder.SEQUENTIAL;

		if (shuffleMode == null) {
			// Use the playlist shuffle state if we have it
			if (playlist != null) {
				shuffleMode = playlist.playOrder;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			}
			else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Runs from onPause and before a refresh, and saves nothing when the layout manager is
	 * missing. The position, the playback state name and the current index go to this activity's
	 * own preferences file.
	 */
	private void savePreferences()
	{
		// Save list position
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 if no items are completely visible
			if (listIndex == -1) {
				// Example: a row taller than the screen leaves no fully visible item, so 0 is
				// saved.
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						String playerState = playlist.playbackState.name();

						editor.putString("playerState", playerState);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False while unbound or before the playlist exists.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Replaces the refresh item's view with the progress layout, or defers to onCreateOptionsMenu
	 * when the item does not exist yet.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Cleared so a later onCreateOptionsMenu does not restart the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Publishes the field as the manager's current playlist, then sends SAVE for the playlist
	 * JSON.
	 */
	private void savePlaylistFile()
	{
		// Save our playlist
		Intent savePlaylistIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.action.SAVE", null, this, Podcast37886_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37886_playlist.json");
		Podcast37886_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	// Called when a list item is tapped
	@Override
	public void onItemClick(int position)
	{
		// RecyclerView reports -1 for a row that is no longer bound; such taps are ignored.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast37886_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and finishes
		// anything above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Set playlist so that it can be accessed by the detail activity
		Podcast37886_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityLauncher launcher = new ActivityLauncher(this, intent);

		// The launch is handed to AdManager.showInterstitial with an ActivityLauncher wrapping the
		// intent, not started here with startActivity.
		AdManager.showInterstitial(this, launcher);
	}

	/**
	 * Fills a row's menu. Every entry uses the row position as its item id and an action number as
	 * its group id, which onContextItemSelected switches on.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem = null;

        if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			// The first branch covers a downloadable remote item not yet in the cache. The second
			// covers everything else and offers play, pause, stop, rewind and delete. Without a
			// cache service only Share can be added.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isInCache(audioItem.url)) {
				if (allowDownloads) {
					// Only offer downloads when the item isn't already queued, downloading, downloaded or playing
					boolean showDownloadItems = true;

					String fromUri = audioItem.url;

					if (audioCacheService != null) {
						CacheItem.CacheState currentStatus = audioCacheService.getEntry(fromUri);

						// Example: QUEUED hides both download entries. STREAMING keeps them but
						// then drops download-and-play, leaving the plain download.
						showDownloadItems = (currentStatus != CacheItem.CacheState.QUEUED &&
								currentStatus != CacheItem.CacheState.DOWNLOADING &&
								currentStatus != CacheItem.CacheState.DOWNLOADED &&
								currentStatus != CacheItem.CacheState.PLAYING);
					}

					if (showDownloadItems) {
						CacheItem.CacheState status = audioCacheService.getEntry(audioItem.url);

						if (status != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel appears only while this url is downloading.
				boolean isDownloading = (audioCacheService != null && audioCacheService.getEntry(audioItem.url) == CacheItem.CacheState.DOWNLOADING);

				if (isDownloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean showPlayOnline = true;

				String fromUri = audioItem.url;

				if (audioCacheService != null) {
					CacheItem.CacheState currentStatus = audioCacheService.getEntry(fromUri);

					// Streaming is offered only when the url is not already streaming,
					// downloading, downloaded or playing.
					showPlayOnline = (currentStatus != CacheItem.CacheState.STREAMING &&
							currentStatus != CacheItem.CacheState.DOWNLOADING &&
							currentStatus != CacheItem.CacheState.DOWNLOADED &&
							currentStatus != CacheItem.CacheState.PLAYING);
				}

				if (showPlayOnline) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				boolean currentTrack = false;

				// Current-track entries apply only when the service holds this playlist.
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					currentTrack = playlist.isCurrentIndex(position);
				}

				if (currentTrack) {
					if (audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
				}

				// Stop comes with rewind when the position is past 0. For any other track, rewind
				// appears only if the cache holds a position above 0 for it.
				if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// Only allow menu if we have some playback position in the cache
					if (audioCacheService.indexOf(audioItem.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				boolean currentTrack = false;

				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					currentTrack = playlist.isCurrentIndex(position);
				}

				// This branch reads the state that attachPlaylistToService copied into the
				// playlist, rather than asking the service.
				AudioService.PlaybackState state = playlist.playbackState;

				// Play is offered unless this is the current track and it is already playing.
				if (!currentTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}

				if (currentTrack) {
					// Preparing counts as playing for the pause entry.
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// Only allow menu if we have some playback position in the cache
					if (audioCacheService.indexOf(audioItem.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Delete appears only for a url the cache reports as held.
				if (audioItem != null && audioCacheService.isInCache(audioItem.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added even when no cache service is bound.
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast37886_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings result is handled here. With access granted and both pending
		// values set, the ringtone flow restarts from setTrackAsSound; without access both values
		// are cleared.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Every result is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop do nothing while the service is unknown.
	 */
	@Override
	public void onClick(View view)
	{
		// Return immediately if we have no view
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or index 0 when there is no playlist.
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);

				startService(intent);

				String event;
				event = getAnalyticsEventName();

				String label = getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// Skip to previous track in the playlist
			if (isPlayingOurPlaylist()) {
				// Send the skip to service
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Move inside playlist to previous track
				if (playlist != null) {
					// When the service plays something else, only the current index moves, and the
					// list is redrawn to show it.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingOurPlaylist()) {
				// Send the skip to service
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Move inside playlist to next track in playlist
				if (playlist != null) {
					// MANUAL is passed as the advance reason.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Without a playlist the starting order comes from getShuffleMode. Only the playlist's
			// playOrder changes; nothing is sent to the service or saved.
			Playlist.PlayOrder shuffleMode = (playlist != null) ? playlist.playOrder : getShuffleMode();

			if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
				shuffleMode = Playlist.PlayOrder.SHUFFLE;

				getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
				String text = getString(R.string.audio_shuffle_is_off);
			}

			if (playlist != null) {
				playlist.playOrder = shuffleMode;
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it starts
			// from OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					// Show toast
					String text = getString(R.string.repeating_current_song);

					setRepeatMode(repeatMode, text);
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					// Show toast
					text = getString(R.string.repeating_all_songs);

					setRepeatMode(repeatMode, text);
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					text = getString(R.string.repeat_is_off);

					setRepeatMode(repeatMode, text);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Runs the action picked in a row's context menu: the item id is the row position and the
	 * group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Disregard things with negative IDs; these are usually submenu headings
		int menuItemId = item.getItemId();

		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 sets trackInfoItem and shows the progress dialog; onPrepareDialog starts the
		// fetch from that field.
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemId);

				if (audioItem != null) {
					boolean isIcy = audioItem.type.isLiveStream();

					trackInfoItem = audioItem;

					showDialog(GETTING_AUDIO_INFO_DIALOG);
				}
			}

			return true;
		}

		switch (groupId) {
			case 1: {
				// Set as ringtone
				if (ringtoneAllowed) {
					// Each of groups 1 to 3 works only when its allowed flag is set. With
					// write-settings access the sound flow starts now; otherwise the settings
					// request runs first.
					if (canWriteSettings()) {
						setTrackAsSound(PERMISSION_REQUEST_CODE_RINGTONE, menuItemId);

						return true;
					}

					requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, menuItemId);

					return true;
				}
			}
			break;

			case 2: {
				// Set as notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(PERMISSION_REQUEST_CODE_NOTIFICATION, menuItemId);

						return true;
					}

					requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, menuItemId);

					return true;
				}
			}
			break;

			case 3: {
				// Set as alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(PERMISSION_REQUEST_CODE_ALARM, menuItemId);

						return true;
					}

					requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, menuItemId);

					return true;
				}
			}
			break;

			case 4: {
				// Share
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null) {
							String shortDescription = describeTrack(audioItem);

							// An empty description falls back to listening_to with the app name.
							if (shortDescription.length() == 0) {
								shortDescription = getString(R.string.listening_to,
										AppResources.getAppName(this, accentColorIndex));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shortDescription);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);

						return true;
					}
				}
			}
			break;

			case 11: {
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this track's PendingIntent from matching an
						// earlier one and reusing its extras.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = createPlayIntent(this, playlist, menuItemId, audioItem.title, requestCode);

						if (autoPlayIntent != null) {
							// With the cache service bound it is called directly. Otherwise the
							// DOWNLOAD intent starts it with the url, the autoplay flag and the
							// play intent as extras.
							if (audioCacheService != null) {
								// Cache service is already running so we can call it directly
								audioCacheService.downloadWithAutoplay(audioItem.url, false, true, autoPlayIntent);
							}
							else {
								// Service is not running; we have to start it
								Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(intent);
							}

							String event;
							event = getAnalyticsEventName();

							String label = getActivityTitleForAnalytics();

							return true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
					}
				}
			}
			break;

			case 12: {
				// Download track if necessary
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);

					// Live streams and items that cannot be downloaded fall through to break,
					// which still returns true.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Cache service is already running so we can call it directly
							audioCacheService.download(audioItem.url, false);
						}
						else {
							// Service is not running; we have to start it
							Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);

							startService(intent);
						}

						return true;
					}
				}
			}
			break;

			case 13: {
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);

						return true;
					}
				}
			}
			break;

			case 14: // stream
			case 15: // play
			{
				// Stream and play both go through playTrack.
				playTrack(menuItemId);

				String event;
				event = getAnalyticsEventName();

				String label = getActivityTitleForAnalytics();

				return true;
			}

			case 16: {
				if (audioService != null && playlist != null) {
					// Pause only if we are playing this track
					boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the current track of this playlist in the
					// service; any other row falls through to break.
					boolean currentTrack = !differentPlaylist && playlist.isCurrentIndex(menuItemId);

					if (currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
			}
			break;

			case 17: {
				if (audioService != null && playlist != null) {
					// Stop only if we are playing this track
					boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentTrack = !differentPlaylist && playlist.isCurrentIndex(menuItemId);

					if (currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);

						return true;
					}
				}
			}
			break;

			case 18: {
				if (playlist != null) {
					// Rewind the playing track, or reset the position stored in the cache
					boolean differentPlaylist = audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentTrack = !differentPlaylist && playlist.isCurrentIndex(menuItemId);

					boolean newSeekPosition = false;

					if (currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
						}

						newSeekPosition = true;
					}
					else {
						// Not the currently playing track, so write changes directly to the cache service
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);

							newSeekPosition = true;
						}
					}

					// Rows are redrawn so the position they show updates.
					if (newSeekPosition) {
						RecyclerView.Adapter recyclerviewAdapter = recyclerView.getAdapter();

						if (recyclerviewAdapter != null) {
							recyclerviewAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: {
				// Delete downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);

					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deleting goes to the service directly when it is bound, or otherwise
							// through a DELETE intent that starts it. The resulting DELETED
							// broadcast reaches AudioCacheServiceReceiver.
							audioCacheService.deleteCachedFile(audioItem.url);

							return true;
						}
						else {
							// Service is not running; we have to start it
							Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);

							startService(intent);

							return true;
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		// Any recognised group ends here with true, including groups 1 to 3 when their allowed
		// flag is false.
		return true;
	}

	/**
	 * Sets up the list and restores saved state, and takes auto play from a fresh launch. Then it
	 * either waits for a running manager job, asks the manager to load the playlist, or builds the
	 * playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Get local broadcast manager so that we don't need to use a service or require permissions
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37886_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// The list and its layout manager must exist before updateAdapter is called below.
		recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (accentColorIndex == -1) {
			accentColorIndex = AppResources.getDefaultTitleResId(this);
		}

		// Assume we are not showing track info
		boolean gettingAudioItem = false;

		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");

			trackInfoItem = bundle.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				// We got a parcel so we were checking metadata
				gettingAudioItem = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Auto play is read only on a fresh start, so a recreated activity does not start the
		// track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent.
		if (!Podcast37886_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37886_track_types, R.array.Podcast37886_track_files);

			if (playlistIsExpandable) {
				// Need to load it first
				needRefreshAction = true;
				// One day, the same maximum age onRestart uses.
				long maxAgePlaylist = DateUtils.DAY_IN_MILLIS;

				// Reload immediately if track info is being shown or fetched
				if (showingTrackInfo || gettingAudioItem) {
					// A zero age is sent when the info dialog is showing or its data is being
					// fetched.
					maxAgePlaylist = 0;
				}

				loadPlaylist(maxAgePlaylist);
			}
			else {
				// No expandable playlist, so build it from the resources and make the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Podcast37886/podcast_playlist_993467_453956_37886";

                // Parse track data to create playlist
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Podcast37886_track_files, R.array.Podcast37886_track_titles, R.array.Podcast37886_track_descriptions, R.array.Podcast37886_track_types);

                trackExpander.type = Playlist.PlaylistType.MANUAL;
                trackExpander.playOrder = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37886_Episode";

                // Built synchronously, so the adapter is filled at once and no manager broadcast
                // is involved.
                playlist = trackExpander.build();

                updateAdapter();
			}
		}
		else {
			if (bundle == null) {
				// Computed only on a fresh start, since a restored bundle already holds both
				// values.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37886_track_types, R.array.Podcast37886_track_files);

				// We expand or load so that we will show refresh
				needRefreshAction = playlistIsExpandable;
			}

			if (Podcast37886_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ad
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// See what our display is set to
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			// The rotation is recorded at creation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case AUDIO_INFO_DIALOG:
				// Inflate the view
        		LayoutInflater factory = LayoutInflater.from(this);
        		// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
        		// child views.
        		trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        			.setView(trackInfoView)
	            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        			@Override
	                    public void onClick(DialogInterface dialog, int whichButton)
						{
	    					// OK and cancel both clear the flag, so a recreated activity does not
	    					// show the dialog again.
	    					showingTrackInfo = false;
	                    }
	    			})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

	    		return builder.create();

			case GETTING_AUDIO_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the running fetch with interruption allowed and removes
						// the dialog so a fresh one is built next time. With no task running,
						// nothing else happens.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;

							trackInfoItem = null;

							// Dismiss the progress dialog as well
							removeDialog(GETTING_AUDIO_INFO_DIALOG);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Shows share as a toolbar action with its icon, or removes it when shareMenuVisible is
		// false.
		if (shareMenuVisible) {
            // Always show share
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else {
			menu.removeItem(R.id.share);
		}

        // Find the MenuItem for controlling refresh progress (and store it in a field for later use)
        if (needRefreshAction) {
			// The refresh item is kept only when needRefreshAction is set. A spinner requested
			// earlier starts now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start refresh animating if it needs to be
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Show the menu
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad into the same layout used in onCreate.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (pendingInfoTask != null) {
			// Stops a running info fetch, allowing interruption.
			pendingInfoTask.cancel(true);

			pendingInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null; // release from use

		super.onDestroy();
	}

	/**
	 * Handles toolbar items. Unhandled ones go to the superclass, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				break;
			}

			case R.id.refresh:
				// Always a forced refresh
				savePreferences();
				expandPlaylist();

				String event;
				event = getAnalyticsEventName();

				String label = getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track: {
				// The same test as onPrepareOptionsMenu; when it fails, the toast below is shown
				// instead.
				if (playlist != null && audioService != null) {
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if (currentPlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast37886_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						// Set playlist so that it can be accessed by the detail activity
						Podcast37886_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);

						break;
					}
				}

				// If we got here, there is no current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.shuffle_mode_on:
				// Item is not supported
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				// Item is not supported
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Menu-driven repeat changes pass null text, so no toast appears.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					// Send to the service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.share: {
				// Example: with the service active, now-playing text "Ep 1" and current url U give
				// listening_to("Ep 1"), a space, then U. A now-playing text equal to no_track is
				// skipped, leaving U alone.
				String shortDescription = "";

				// Get description of playing song
				if (audioService != null && audioService.isActive()) {
					// Get now playing text
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							shortDescription = getString(R.string.listening_to, nowPlayingText);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (shortDescription.length() > 0) {
							shortDescription += " ";
						}

						shortDescription += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Fill in details if we have a playlist
					AudioItem audioItem = playlist.getCurrentItem();

					// Get description of song
					shortDescription = describeTrack(audioItem);
				}

				// Fill in summary text if we didn't find anything specific
				if (shortDescription.length() == 0) {
					// The app-name text covers the cases where neither source produced any text.
					shortDescription = getString(R.string.listening_to,
							AppResources.getAppName(this, accentColorIndex));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shortDescription);

				startActivity(shareIntent);

				break;
			}

			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and playback state each time the screen leaves the foreground.
		savePreferences();

		configurationChanging = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
	 * that suits the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case AUDIO_INFO_DIALOG:
				// Lookup views and set the values
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						// The title falls back to track_has_no_title when empty.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each section hides its heading, line and text together when its field is
					// empty, and shows all three when it has text.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast metadata
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// Posted so the scroll happens after layout, when the text has its
							// final height.
							if (scrollView != null) {
								// Delayed until the dialog has been laid out
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										// Scroll to last tracked location
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_AUDIO_INFO_DIALOG:
				if (trackInfoItem != null) {
					// This will have been set by the caller
					final AudioItem audioItem = trackInfoItem;

					// Live streams fetch a status page, assets read local metadata, and anything
					// else is fetched as remote metadata.
					boolean isStream = audioItem.type.isLiveStream();

					if (isStream) {
						// A url equal to lastBadHtml skips the download and shows an empty result.
						if (hasNewBadHtml(audioItem.url)) {
							trackInfoItem = audioItem;

							Downloader downloader = new Downloader(new TrackDownloadCallback(this, audioItem));
							// pendingInfoTask is set before execute so that cancelling the
							// progress dialog can reach it.
							pendingInfoTask = downloader;

							downloader.execute(new String[]{audioItem.url});
						}
						else {
							// Status could not be read before, so show empty metadata
							DownloadResult result = DownloadResult.empty();

							// Show the dialog
							showTrackInfo(audioItem, result);
						}
					}
					else {
						trackInfoItem = audioItem;

						MetadataCallback callback = new TrackInfoLoadedCallback(this, audioItem);

						if (audioItem.isAsset()) {
							// This is an asset file, so read its metadata
							MetadataTask metadataTask = new MetadataTask(callback);
							pendingInfoTask = metadataTask;

							try {
								String filename = audioItem.url;

								// Example: folder "audio" and url "ep1.mp3" open the asset
								// "audio/ep1.mp3"; a null or empty folder opens the url as it is.
								String folderName = (playlist != null) ? playlist.folder : null;

								if (folderName != null && !"".equals(folderName)) {
									filename = folderName + "/" + filename;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
								metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the markers are cleared and
								// ShowTrackInfoTask is posted for the item instead.
								e.printStackTrace();

								pendingInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new ShowTrackInfoTask(this, audioItem));
								}
							}
						}
						else {
							// Not a local asset, so get it from the web
							RemoteInfoLoader metadataTask = new RemoteInfoLoader(callback);
							pendingInfoTask = metadataTask;

							metadataTask.execute(new String[]{audioItem.url});
						}
					}
				}
				else {
					// With no item set, no fetch can start, so TrackInfoFailedTask is posted.
					if (handler != null) {
						handler.post(new TrackInfoFailedTask(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean haveCurrentTrack = false;

			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrack = playlist.getCurrentIndex();

				if (currentPlaylist && currentTrack != -1) {
					haveCurrentTrack = true;
				}
			}

			item.setVisible(haveCurrentTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		// Each granted code maps to its RingtoneManager type and the stored track index; a denial
		// does nothing.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every code.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED status re-expands from
		// resources, and SAVED reloads the saved file with a maximum age of 24 * 60 * 60 * 1000 =
		// 86,400,000 ms. Other statuses do nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Podcast37886_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day
				long maxMillisecs = 24 * 60 * 60 * 1000L;

				loadPlaylist(maxMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called on configuration changes
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Every key written here is read back in onCreate.
		super.onSaveInstanceState(bundle);

		// Save dialog state
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save current scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		// Save text in status bar
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Looked up on each start because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		this.playerType = PodcastPreferences.getPlayMode(this);

		// Connect to playback service for this activity if not connected yet
		if (!serviceBound && !serviceBinding) {
			// Marked as binding before bindService, so later onStart calls skip binding while it
			// is pending or connected.
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        if (!cacheServiceBound && !cacheServiceBinding) {
	        cacheServiceBinding = true;

            // Explicit intent means this must be for our service
            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        // Start the service (so that it will stay running after we unbind)
	        startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
	        // Load up cache files
	        audioCacheService.switchCache("audio_cache.dat");
	        // When already bound, both cache files are loaded again, and the LOADED broadcast then
	        // triggers a sync.
	        audioCacheService.loadCache("Podcast37886_cache.dat");
        }

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start registers it once.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver,
						filter);
			}
		}

		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
	            localBroadcastManager.registerReceiver(audioServiceReceiver,
		            filter);
            }
		}

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
	            localBroadcastManager.registerReceiver(setRingtoneReceiver,
		            filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save changed playlist
		if (playlistIsExpandable && !Podcast37886_PlaylistManager.isSavingOrExpanding(this)) {
			// Saved unless the manager is already saving or expanding.
			savePlaylistFile();
		}

        // Cancel cache state synchronization task
        if (cacheSyncTask != null) {
            // The running sync is cancelled before the services it reads are released.
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

		// Disconnect from audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
		}

        // Unlink cache from UI
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			// The adapter drops the cache store before the service is released.
			adapter.setCacheStore(null);
        }

		// Saves the cache through the static helper with the current service field, which is null
		// if the cache service never connected.
		AudioCacheService.saveCache(this, audioCacheService);

        // Disconnect from cache service
        if (cacheServiceBound || cacheServiceBinding) {
	        unbindService(cacheConnection);

            cacheServiceBound = false;
	        cacheServiceBinding = false;

	        audioCacheService = null;
        }

		// And for the broadcast receivers
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);

			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Prevent us from updating the track title after we are stopped
		trackTitleView = null;
		// Cleared so broadcasts that arrive late don't update views of a stopped screen.
		seekBar = null;

		// Remove any chance that the refresh progress will show when we restart
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no swatch colour, so the last known colour is kept.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries with the files on storage and with the service's playback, on a
	 * background thread. It returns a Boolean that tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
            boolean cacheUpdated = false;

			Playlist playlistSnapshot = playlist;
			// The cache service is read into a local once, so the loop keeps one service even if
			// onStop clears the field meanwhile.
			AudioCacheService audioCacheService = Podcast37886.this.audioCacheService;

			if (playlistSnapshot != null && audioCacheService != null) {
				boolean externalAvailable = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					// We have a service; check for playing state
					boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem current = null;

					if (alreadyPlaying) {
						current = audioService.getCurrentItem();
					}
					else {
						current = AudioItem.empty();
					}

					int count = playlist.size();

					// The loop checks isCancelled each step, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String fromUri = item.url;
							boolean currentItem = item.isSameAs(current);

							// Pull current status, if available
							if (audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								// Example: an entry marked cached whose file was deleted, or any
								// cached entry while external storage is unavailable, is set to
								// not cached.
								if (cacheItem.cached) {
									if (!(externalAvailable && cachedFileExists(cacheItem.fileName))) {
										// The external file is missing
										audioCacheService.setCached(fromUri, false);

										cacheUpdated = true;
									}
								}
								else {
									// A DOWNLOADED entry not yet marked cached becomes cached if
									// its file exists; otherwise it goes back to NONE.
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
									{
										if (externalAvailable && cachedFileExists(cacheItem.fileName)) {
											audioCacheService.setCached(fromUri, true);
										}
										else {
											audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}

										cacheUpdated = true;
									}
								}

								CacheItem.CacheState itemStatus = cacheItem.status;

								// With auto download on, queued downloads are sent to the service
								// again.
								if (autoDownload && (itemStatus == CacheItem.CacheState.QUEUED)) {
									// Restart queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.url, false);
									}
								}
								else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
									// Verify that this audio item is the current audio item
									if (!alreadyPlaying || !currentItem) {
										// A PLAYING or STREAMING status left on an item the
										// service is not playing becomes STOPPED.
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

										cacheUpdated = true;
									}
								}
							}

							// Update the status of the item the service is playing
							if (alreadyPlaying && currentItem) {
								// The service's current item then gets STREAMING, PLAYING or
								// PAUSED from its live state; a stopped service changes nothing
								// here.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}

									cacheUpdated = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

									cacheUpdated = true;
								}
							}
						}
					}
				}
				else {
					// No audio service yet, but we may still have to set the cache status for external tracks
					int count = playlist.size();

					// Without the audio service only the file checks run. continue skips entries
					// that need no change, so cacheUpdated is set only after a change.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String fromUri = item.url;

							// Pull current status, if available
							if (audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								if (cacheItem.cached) {
									if (externalAvailable && cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									// The external file is missing
									audioCacheService.setCached(fromUri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (externalAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setCached(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}

								cacheUpdated = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(cacheUpdated);
		}

		@Override
		protected void onPostExecute(Object resultObject)
		{
			// onPostExecute runs on the main thread, and a cancelled task does not redraw.
			Boolean result = (Boolean)resultObject;

			if (!isCancelled()) {
				if (result && recyclerView != null) {
					// Get adapter for display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
