/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, stream, download or
 * delete it. The shown episode is fixed by `playlist` plus `trackIndex`, and `getCurrentUrl` turns
 * that pair into the URL used for every cache lookup and broadcast match. Playback goes to
 * `AudioService` and file storage to `AudioCacheService`, either through direct calls on the bound
 * instances or through action intents to `startService` when a service is not bound. `onStart`
 * fetches the playlist, binds both services and registers three local broadcast receivers;
 * `onStop` saves the cache, unbinds, unregisters and drops the cached views. The broadcasts, the
 * service callbacks and the user's clicks all feed the same helpers that redraw the status text,
 * seek bar, buttons and menu items.
 */
package com.mivorio.dev453956.app993467;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37890_Episode extends MivorioActivity {
	/**
	 * Per-activity cache file. Both connection paths call `switchCache` on the shared audio cache
	 * first and then load this file, and a LOADED broadcast for either file name refreshes the
	 * menu items.
	 */
	private final static String CACHE_FILE_NAME = "Podcast37890_cache.dat";	
	/**
	 * -1 means the analytics id has not been looked up yet. `onCreate` fills it only while it is
	 * still -1.
	 */
	int analyticsId = -1;
    /**
     * Null whenever the audio service is unbound or disconnected, so every use of it is guarded by
     * a null check or by `isPlaylistActive` or `isCurrentTrackActive`.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
	/**
	 * Index of the shown episode in `playlist`, or -1 when none is shown. It is saved across
	 * recreation under the key "Track".
	 */
	private int trackIndex = -1;	
	private boolean showShareAction = true;
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * Set before `bindService` so that `onStart` does not bind a second time while the connection
     * callback is still outstanding, and so that `onStop` still unbinds a connection that has not
     * reported yet.
     */
    private boolean serviceBindPending;
    /**
     * Plays the same role for the cache service connection as `serviceBindPending` does for the
     * audio connection.
     */
    private boolean cacheBindRequested;
    /**
     * Overwritten from the preferences in each `onStart`. In `playWithType`, STREAM plays a
     * remote, uncached track directly, and any other value starts a download instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Main-thread handler, used only to delay the status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();    
    /**
     * Tint applied to the controls and texts when no explicit colour is given and the theme
     * supplies no toolbar theme attribute.
     */
    private int tintColor = ~0x20000000;
    /**
     * Flipped on every tick of `blinkTimer`, so the current-time label alternates between visible
     * and invisible.
     */
    private boolean blinkVisible;    
	private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;    
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * These menu item references stay null until `onCreateOptionsMenu` runs, so `updateMenuItems`
     * and `updateGotoTrackItem` do nothing to them before then.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Single listener instances. `updateControlButtons` swaps them on `buttonsView` so that a tap
     * on the whole area pauses while playing and plays otherwise.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    private int toolbarColor;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
    
    /**
     * Static switch that, when false, hides every download entry in both the context menu and the
     * options menu.
     */
    private static boolean downloadsEnabled = true;
    
    /**
     * Looks the view up only while the field is still null. Callers then use the `seekBar` field
     * directly after a non-null result.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /**
     * Ids for the context menu entries built in `onCreateContextMenu` and handled in
     * `onContextItemSelected`.
     */
    private final static int MENU_ITEM_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_ITEM_CONTEXT_DOWNLOAD = 12;
    private final static int MENU_ITEM_CONTEXT_CANCEL_DOWNLOAD = 13;
    private final static int MENU_ITEM_CONTEXT_STREAM = 14;
    private final static int MENU_ITEM_CONTEXT_PLAY = 15;
    private final static int MENU_ITEM_CONTEXT_PAUSE = 16;
    private final static int MENU_ITEM_CONTEXT_STOP = 17;
    private final static int MENU_ITEM_CONTEXT_REWIND = 18;
    private final static int MENU_ITEM_CONTEXT_DELETE = 19;
    
    /**
     * Prefers the cache's own state for the URL over the caller's default. For example, with a
     * DOWNLOADED entry and a PLAYING default the result is DOWNLOADED; with no cache service, or
     * an entry of NONE, the default PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultStatus) {
    	CacheItem.CacheState status = cacheService != null ? cacheService.getEntry(url) : CacheItem.CacheState.NONE;
    	return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }
    
    /**
     * Picks a tint colour and then applies it to the play and pause icons and to the five text
     * views, skipping any view that the current layout lacks.
     */
    private void applyColorTheme(int playColor) {
        // `~0` (all bits set, i.e. -1) asks for the colour from the theme. Any caller that passes
        // -1, including `onToolbarSwatchReady`, therefore takes this path.
        if (playColor == ~0) {
			int screenColorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// A zero attribute means the theme defines no toolbar theme, and `tintColor` keeps its
			// previous value.
			if (screenColorTheme != 0) {
				tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, screenColorTheme));
			}
		} else {
			tintColor = playColor;
		}                

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			// SRC_IN replaces the icon's colour with the tint and keeps its shape, because only
			// the icon's alpha survives.
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
		txt = (TextView)findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
		txt = (TextView)findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
		txt = (TextView)findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
    }
    
	/**
	 * Receives the audio service broadcasts and keeps the controls in step with playback, but only
	 * for the episode shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");
				
				// The broadcast counts for this screen only when it comes from player type 2, the
				// service's current index equals `trackIndex`, and the broadcast item is the same
				// as the playlist's current item. Otherwise the playback belongs to some other
				// track or screen.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// `valueOf` throws if the state extra is null or names no `PlaybackState`
					// constant.
					updatePlaybackState(AudioService.PlaybackState.valueOf(state));

		            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// When the playing track is not the shown one, the progress is cleared, the
					// play button is shown and the time label blinks, so that no foreign position
					// is displayed.
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
				// `isCurrentFile` rejects null and empty names, so a broadcast without a file
				// extra is ignored even when `getCurrentUrl` returns "".
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// The `seekBar` field is set here because `getSeekBar` just returned
						// non-null.
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						// Stores the position per file in the cache, so that
						// `restoreSavedProgress` can later show it when the episode is reopened.
						cacheService.setProgress2(file, position);
					}
				}
		    } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	// nothing to update for the now-playing text
		    } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
				// Redraws only when the service has moved to a different index from the one
				// already shown.
				if (track != trackIndex) {
					showTrack(track);
				}
		    } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
		    	// The error state is shown only while the audio service is bound.
		    	if (audioService != null) {
		    		showCacheStatus(CacheItem.CacheState.ERROR);
		    	}
			}
		}    	
    }
    
	/**
	 * Reflects the downloader's progress, cancellation and errors for the shown episode's URL
	 * only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action)) {
				
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				// The non-empty check matters because `getCurrentUrl` returns "" when no episode
				// is shown, so an empty URL extra never matches.
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					long bytesRead = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
					// With a known total, both text and bar are shown. When the total is 0 or
					// unknown, only a byte count is shown and the bar is left as it was.
					if (bytesTotal > 0) {
						setStatusText(TimeFormatter.formatProgress(context, bytesRead, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through `toProgressUnits` before reaching the bar,
						// so its max and progress share one scale.
						showDownloadProgress(TimeFormatter.toProgressUnits(bytesRead), TimeFormatter.toProgressUnits(bytesTotal));
					} else {
						setStatusText(TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// A non-empty message from the downloader is shown in place of the generic
						// error label.
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}			
		}    	
    }
    
	/**
	 * Follows the cache service's lifecycle events for the shown URL and keeps the status text and
	 * the download menu items in step with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				// Either cache file finishing its load can change which entries are cached, so the
				// menu items are recomputed.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE_NAME))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// Stores DOWNLOADED, together with the playback position when the shown track
					// is the one playing.
					saveCacheStatus(uri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" text stays on screen for 4500 ms. After that, the status
						// is recomputed: from the audio service if it is playing or paused,
						// otherwise from the cache entry.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getEntry(getCurrentUrl()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getEntry(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, independent of the delayed status refresh above.
					Toast.makeText(Podcast37890_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show(); 
				}
			} else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {					
					String statusStr = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
					if (statusStr != null) {
						// `valueOf` throws if the status string names no `CacheState` constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}			
		}    	
    }
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}    

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}    
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only when the shared helper reports it reachable for this
		// activity under the key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Fetched here because `onStart`, which registers every receiver with it, always runs
    	// after `onCreate`.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
		setToolbarTitle(R.string.Podcast37890_activity_title);

		ViewStub stubButtons = (ViewStub)findViewById(R.id.music_controls);
		if (stubButtons != null) {
			stubButtons.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID lets the inflated root keep the id from episode_controls instead of taking
			// a new one.
			stubButtons.setInflatedId(View.NO_ID);
			View view = stubButtons.inflate();
			if (view == null) {
				// If inflation yields no view, the stub is hidden so it takes no space.
				stubButtons.setVisibility(View.GONE);
			}
		}
		
		// play
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play button, the pause button and the button area means a long press
			// on any of them opens the menu built in `onCreateContextMenu`.
			registerForContextMenu(playButton);
		}
		
		// pause
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// buttons
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

       	if (analyticsId == -1) {
       		// The lookup runs once per instance, with the fully qualified screen key.
       		analyticsId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467.Podcast37890");
		}
		
        // The restored index stays in `trackIndex`, and `onStart` shows that track once it has
        // fetched the playlist.
        if (savedInstanceState != null) {
        	// Restore the index of the current track
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }        
        	
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37890_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
        // Loads the content ad into the layout slot. `onDelayedAdLoad` repeats this later.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// Resolves the tint from the theme, because no swatch colour is known yet.
    	applyColorTheme(~0);
    }

    
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist p = Podcast37890_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu has only its header. This return also
		// ensures that `cacheService` is non-null at the final "in cache" check.
		if (cacheService == null || playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		// A downloadable episode that is not cached yet gets the download, cancel and stream
		// choices, depending on its cache state.
		if (item != null && item.isDownloadable() && !cacheService.isInCache(getCurrentUrl())) {
			if (downloadsEnabled && canDownload(getCurrentUrl())) {
				addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			
			String uri = getCurrentUrl();
			CacheItem.CacheState status = cacheService != null ? cacheService.getEntry(uri) : CacheItem.CacheState.NONE;
			// Streaming is offered only when the entry is in none of these five busy or finished
			// states. For example, QUEUED and NONE allow it, while DOWNLOADING does not.
			boolean canStream = status != CacheItem.CacheState.STREAMING
            && status != CacheItem.CacheState.DOWNLOADING
            && status != CacheItem.CacheState.DOWNLOADED
            && status != CacheItem.CacheState.PLAYING
            && status != CacheItem.CacheState.PAUSED;	
			if (canStream) {
				addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_STREAM, R.string.audio_context_menu_stream);
			}
			
			// `isCurrentTrackActive` is true only with a non-null `audioService`, so the
			// `isPlaying` call is reached only when the service is bound.
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
			
		} else {
	        
			// With no audio service, `isCurrentTrackActive` is false, so Play is always added here
			// and Pause and Stop never are.
			if (audioService == null) {
				if (!(isCurrentTrackActive() && audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
			} else {

				if (!(isCurrentTrackActive() && audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
				
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind is offered only once the bar shows progress. The field, not `getSeekBar`, is
		// read, so a view not looked up yet hides the entry.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_REWIND, R.string.audio_context_menu_rewind);
		}

		if (cacheService.isInCache(getCurrentUrl())) {
			addMenuItemIfAbsent(menu, MENU_ITEM_CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
	}
    
    /**
     * Adds the entry only when no item with that id is already in the menu, so the same id never
     * appears twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
    	if (menu.findItem(itemId) == null) {
    		menu.add(0, itemId, 0, titleId);
    	}
    }   

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
    	switch (item.getItemId()) {
    	case MENU_ITEM_CONTEXT_DOWNLOAD_AND_PLAY:
    		if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(trackIndex);
    			if (audioItem != null) {
    				// A fresh request code keeps this PendingIntent from matching, and replacing,
    				// an earlier one built from an equal intent.
    				int code = RequestCodes.next();
    				PendingIntent autoplayIntent = Podcast37890.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, code);
			        if (cacheService != null) {
		            	// With the service bound, it is called directly. Otherwise an action
		            	// intent carrying the same URL, autoplay flag and PendingIntent starts it.
		            	cacheService.downloadWithAutoplay(getCurrentUrl(), false, true, autoplayIntent);
			        } else {
		            	intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentUrl());
		    			intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
		    			intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", autoplayIntent);
		    			startService(intent);
			        }
			        getActivityTitleForAnalytics();
    			}
    		}
    		return true;

    	case MENU_ITEM_CONTEXT_DOWNLOAD:
            if (cacheService != null) {
            	cacheService.download(getCurrentUrl(), false);
            } else {
            	intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentUrl());
    			intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
    			startService(intent);
            }
            return true;

    	case MENU_ITEM_CONTEXT_CANCEL_DOWNLOAD:
            if (cacheService != null) {
            	// Cancelling needs the bound service. When it is not bound, the choice does
            	// nothing.
            	cacheService.cancelDownload(getCurrentUrl());
            }
            return true;

    	case MENU_ITEM_CONTEXT_STREAM:
			// Streams even when the preferred play mode is download.
			playWithType(PlayerType.STREAM);
			getActivityTitleForAnalytics();
    		return true;
    		
    	case MENU_ITEM_CONTEXT_PLAY:
    		playWithType(playerType);
    		getActivityTitleForAnalytics();
    		return true;

    	case MENU_ITEM_CONTEXT_PAUSE:
    		// Pauses only when the service is playing this playlist at the shown index.
    		if (isCurrentTrackActive()) {
    			pausePlayback();
    		}
    		return true;

    	case MENU_ITEM_CONTEXT_STOP:
    		// Stop applies when the service holds this playlist, whichever track of it is playing.
    		if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
    		}
    		return true;

    	case MENU_ITEM_CONTEXT_REWIND:
			if (isPlaylistActive()) {
				// `isPlaylistActive` ensures `audioService` is non-null. The stored position is
				// zeroed for the playlist's current item, while the bar is cleared only if that
				// item is also the shown one.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						cacheService.setProgress2(track.url, 0);
					}
				}
	        	if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	        	}
			}
    		return true;

    	case MENU_ITEM_CONTEXT_DELETE:
            if (cacheService != null) {
            	cacheService.deleteCachedFile(getCurrentUrl());
            } else {
            	intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentUrl());
    			startService(intent);
            }
            return true;

    	default:
    		return super.onContextItemSelected(item);
    	}
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save current track index
		savedInstanceState.putInt("Track", trackIndex);
	}
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	
	/**
	 * Writes the label for a cache state. STOPPED and READY clear the text instead, so an idle
	 * episode shows no status.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showDownloadProgress(int progress, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			// The bar hides itself once the download completes. For example, 40 of 100 stays
			// visible, while 100 of 100 is hidden.
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a playback state onto the buttons, the blinking time label, the seek bar and the status
	 * text.
	 */
	private void updatePlaybackState(AudioService.PlaybackState playbackState) {
		updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
		
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			// While playing, a cache state such as DOWNLOADED wins over the plain PLAYING label.
			CacheItem.CacheState status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			showCacheStatus(status);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			// Blinking stops while paused. The label's visibility is left as the last tick set it.
			stopBlinking();
			showCacheStatus(CacheItem.CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			CacheItem.CacheState status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			showCacheStatus(status);
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem currentAudioItem = playlist.getItem(trackIndex);
				// "Buffering" is shown only for a downloadable episode that is not cached, since a
				// cached file needs no network fill.
				if (currentAudioItem != null && currentAudioItem.isDownloadable() && (cacheService == null || !cacheService.isInCache(currentAudioItem.url))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * With the audio service on the shown track, the status is stored together with its position.
	 * Otherwise -1 stands for "no position" and only the status is stored.
	 */
	private void saveCacheStatus(String url, CacheItem.CacheState status) {
		if (url != null && cacheService != null && playlist != null) {
			// A position is taken from the service only while it plays the shown track.
			int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
			if (position != -1) {
				cacheService.setProgressStatus(url, position, status);
			} else {
				cacheService.setStatus(url, status);
			}
		}
	}
    
	@Override
    protected void onStart() {
		// Acquires everything that `onStop` releases: playlist, services and receivers.
		super.onStart();
		
		if (playlist == null) {
			// Only a missing playlist is fetched, so one adopted from the audio service survives
			// the restart.
			playlist = Podcast37890_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int index;
			// A track already shown, or restored from saved state, takes precedence over the
			// launching intent's index.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getPlayMode(this);
		
        // Binds only when neither bound nor pending, so repeated `onStart` calls do not stack
        // bindings.
        if (!serviceBound && !serviceBindPending) {
        	bindAudioService();
        }
        
        if (!cacheServiceBound && !cacheBindRequested) {
        	bindCacheService();
        } else if (cacheServiceBound && cacheService != null) {
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadCache(CACHE_FILE_NAME);
		}
		
		// Each receiver is created and registered only while its field is null. `onStop` nulls
		// them again, so registrations stay paired with unregistrations.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Brings the bar in line with the service if it is already bound. Otherwise the method
		// returns early, and the connection callback calls it later.
		updateSeekBar();
    }
    
	
    @Override
    protected void onStop() {
    	// Releases everything `onStart` acquired, in the same groups.
    	super.onStop();
    	
		// The cache is saved before the connection is dropped and the field is nulled.
		AudioCacheService.saveCache(this, cacheService);
		
        // The pending flag lets a binding that has not called back yet still be unbound.
        if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
        }
        if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
        if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
        if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Nulling the cached views makes the lazy getters look them up again after a restart.
		statusText = null;
		seekBar = null;
    }
    
	@Override
	protected void onDestroy() {
		// Stops the blink timer before the activity is torn down.
		stopBlinking();
		super.onDestroy();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}
    
    
	/**
	 * Returns "" when no playlist is loaded or the index has no item. The receivers rely on that
	 * by also requiring a non-empty URL.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}
	
	/**
	 * True only when the cache service is bound and the entry is not QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. For example, NONE or CANCELLED allow a download.
	 */
	private boolean canDownload(String url) {
		boolean canDownload = true;
		if (cacheService == null) {
			canDownload = false;
		} else {
			CacheItem.CacheState status = cacheService.getEntry(url);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
				canDownload = false;
			}
		}
		
		return canDownload;
	}

	private boolean isQueuedOrDownloading(String url) {
		boolean isQueuedOrDownloading = false;
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getEntry(url);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				isQueuedOrDownloading = true;
			}
		}
		return isQueuedOrDownloading;
	}
	
	private boolean isCurrentFile(String filename) {
		if (filename == null || filename.length() == 0) {
			return false;
		}
		return filename.equals(getCurrentUrl());
	}

	/**
	 * True when the service holds this playlist, at any index.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than `isPlaylistActive`: the service's current index must also equal the shown
	 * index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	private int getSeekPosition() {
		// Falls back to 0 when the seek bar is absent, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
    
	private void updateCacheStatus(String url) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getEntry(url));
		}
	}

	/**
	 * Fills the screen for the episode at the given index. Null playlists and missing items are
	 * ignored, and `trackIndex` is left unchanged in those cases.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Progress is cleared only when switching episodes, so redrawing the same one keeps its
		// position.
		if (index != trackIndex) {
			resetProgress();
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				// Turns a parseable date into relative text at minute resolution, with abbreviated
				// units and months.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				// An unparseable date string is shown exactly as given.
				dateText = item.date;
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shows a one-based position. For example, index 0 in a playlist of 12 passes 1 and 12
			// to the `x_of_y` string.
			String trackInfo = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
			if (trackText != null) {
				trackText.setText(trackInfo);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}
		
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}
		
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// A null artist is treated as empty, which hides the heading, the divider line and the
		// text together.
		String artist = item.artist != null ? item.artist : "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		updateCacheStatus(item.url);
		String url = item.url;
		// The download bar stays visible only while this URL is still downloading.
		if ((cacheService != null ? cacheService.getEntry(url) : CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The stored position is shown first; if this track is playing, the state-based updates
		// that follow replace it.
		restoreSavedProgress(item.url);
		// A duration of 0 or less leaves the total text and the bar maximum as they were.
		// Otherwise the maximum is the duration times 1000, so 90 gives 90000.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoTrackItem();
		updateMenuItems();
		
		// Repeats the `updatePlaybackState` branches against the service's current state, so a
		// newly shown track immediately reflects live playback.
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null && currentAudioItem.isDownloadable() && (cacheService == null || !cacheService.isInCache(currentAudioItem.url))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppResources.getResourceName(this, analyticsId)).append(")");
	}

	/**
	 * Receives the audio service binding and decides which playlist the service and this screen
	 * share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// A null reference leaves `serviceBound` false, and `serviceBindPending` stays true
			// for `onStop` to clear.
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				// The service takes this playlist when it holds none or an empty one. If its
				// playlist is the same as this one, this screen adopts the service's instance. A
				// different playlist is replaced only when it is not preparing, playing or paused.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
				} else if (p.playbackState != AudioService.PlaybackState.Preparing && p.playbackState != AudioService.PlaybackState.Playing && p.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt so that the "go to current track" item can react to
				// the new service.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the shown track, the time label stops blinking to
				// show the held position.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem pausedTrack = playlist.getCurrentItem();
					if (pausedTrack != null && pausedTrack.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
    			
			} else {
				// Attach the current playback service to this activity
				Playlist p = audioService.getPlaylist();
				// A playlist is adopted only if it is non-empty, is played by player type 2, and
				// names this class exactly or through its class name fragment.
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast37890_Episode.this.getClass().getName();
					if (className.equals(p.className) || className.contains(p.classNameFragment)) {
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}

		}

		// Only the bound flag is cleared. `serviceBindPending` stays set, so `onStop` still
		// unbinds.
		public void onServiceDisconnected(ComponentName cn) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Receives the cache service binding, loads this screen's cache file and then refreshes the
	 * status, progress and menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			if (cacheService != null) {
				// The switch to the shared audio cache comes before loading this screen's file,
				// which is the same order used in `onStart`.
				cacheService.switchCache("audio_cache.dat");
				cacheService.loadCache(CACHE_FILE_NAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.url);
						// The stored position is restored only when the service is not playing the
						// shown track; otherwise `updateSeekBar` owns the bar.
						boolean canRestorePosition = false;
						if (audioService != null) {
							Playlist p = audioService.getPlaylist();
							if (playlist.isSamePlaylist(p) && audioService.currentIndex == trackIndex) {
								canRestorePosition = true;
							}
						}
						if (!canRestorePosition) {
							restoreSavedProgress(item.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName cn) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};
    
	private void bindAudioService() {
		// Binds without starting. `startAndBindAudioService` is the path that also starts playback
		// work.
		serviceBindPending = true;
		Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, getApplicationContext(), AudioService.class);
		intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void bindCacheService() {
		cacheBindRequested = true;
		Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		// Starting before binding keeps the cache service alive after `onStop` unbinds, so
		// downloads can continue off-screen.
		startService(intent);
		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}

	private void startAndBindAudioService(Intent intent) {
		// The play intent always goes to `startService`. It also binds when not bound; if already
		// bound, it syncs the bar at once.
		startService(intent);
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These references are kept so that `updateMenuItems` and `updateGotoTrackItem` can change
		// visibility outside menu callbacks.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

    	if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
    	} else {
    		// When sharing is off, the share item is removed from the inflated menu.
    		menu.removeItem(R.id.share);
    	}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible = false;
    	if (gotoTrackItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
    			int track = playlist.getCurrentIndex();
    			// Visible only when the service holds this playlist and its current track differs
    			// from the shown one. For example, current 4 while showing 2 is visible; current 2
    			// is hidden.
    			visible = isCurrent && track != -1 && track != trackIndex;
    			gotoTrackItem.setVisible(visible);
    		} else {
    			gotoTrackItem.setVisible(false);
    		}
    	}
    	
    	if (downloadsEnabled && cacheService != null && playlist != null) {
    		String url = getCurrentUrl();
    		
    		AudioItem item = playlist.getItem(trackIndex);
    		// Download and cancel both need a downloadable, uncached episode. Delete needs a
    		// downloadable episode that is cached.
    		boolean canDownload = item != null && item.isDownloadable() && !cacheService.isInCache(url);

    		if (downloadItem != null) {
    			downloadItem.setVisible(canDownload && canDownload(url));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isInCache(getCurrentUrl()));
    		}
    		
    	} else {
    		if (downloadItem != null) {
    			downloadItem.setVisible(false);
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(false);
    		}
    	}

		return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					// Jumps to the playlist's current track, or shows a toast when it has none.
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.download:
            if (cacheService != null) {
            	cacheService.download(getCurrentUrl(), false);
            } else {
              	intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentUrl());
    			intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
    			startService(intent);
            }
			return true;

		case R.id.cancel_download:
            if (cacheService != null) {
            	cacheService.cancelDownload(getCurrentUrl());
            }
			return true;

		case R.id.delete:
            if (cacheService != null) {
            	cacheService.deleteCachedFile(getCurrentUrl());
            } else {
            	intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentUrl());
    			startService(intent);
            }
			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
	        startActivity(intent);
			return true;

		case R.id.stop:
    		if (isPlaylistActive()) {
        		startService(new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class));
    		}
			return true;

		case R.id.rewind:
			if (isPlaylistActive()) {
				// Same rewind steps as the context menu entry.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						cacheService.setProgress2(currentTrack.url, 0);
					}
				}
	        	if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	        	}
			}
			return true;

		case R.id.share:
			// Get current title
			String currentTitle = "";
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem episode = playlist.getItem(trackIndex);
				if (episode != null) {
					String title = episode.title;
					String author = episode.artist;
					String network = episode.album;
					String date = episode.date;
					
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasNetwork = network != null && network.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					
					// Appends details in parentheses. For example, title "Ep 5" with an author, a
					// network and a parseable date becomes "Ep 5 (author, network, formatted
					// date)". A date that will not parse is dropped.
					if (hasAuthor || hasNetwork || hasDate) {
						title += " (";
						if (hasAuthor) {
							title += author;
							if (hasNetwork) {
								title += ", " + network;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(Podcast37890_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else {
							if (hasNetwork) {
								title += network;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(Podcast37890_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime(Podcast37890_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						title += ")";
					}
					
					// The episode URL follows after a space. With no episode, the activity title
					// is shared instead.
					title += " ";
					title += episode.url;

					currentTitle = title;
					activityTitle = currentTitle;
				}
			}
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
			String text = getString(R.string.listening_to, activityTitle);

			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
	/**
	 * Uses the value `indexOf` returns for the URL as a saved position. Only values above 0 move
	 * the bar; 0 or less leaves it untouched.
	 */
	private void restoreSavedProgress(String url) {
		if (cacheService != null) {
			int saved = cacheService.indexOf(url);
			if (saved > 0 && getSeekBar() != null) {
				seekBar.setProgress(saved);
				setCurrentTimeText(TimeFormatter.formatTime(saved));
			}
		}
	}
	
	/**
	 * Starts the shown track according to where its audio is: local or asset, cached, streamed, or
	 * downloaded first. An invalid index does nothing.
	 */
	private void playWithType(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		if (audioService != null) {
			// The service is handed this playlist and marked active before the play intent is
			// sent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem track = playlist.getItem(trackIndex);

		if (track != null) {
			Intent intent;
			if (track.isLocalFile() || track.isAsset()) {
				intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
				// Playback resumes from the bar's position, and that same position is stored in
				// the cache.
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekTo);
				if (cacheService != null) {
					cacheService.setProgress2(track.url, seekTo);
				}
				showCacheStatus(CacheItem.CacheState.PLAYING);
				startAndBindAudioService(intent);
			} else if (track.isLiveStream() || !track.isDownloadable()) {
			} else {
				// Remote track - stream, download, or play from cache if available
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				} else {
					String url = track.url;
					if (cacheService.isInCache(url)) {
						intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekTo);
						cacheService.setProgress2(track.url, seekTo);
						// If the service is already streaming this same file, STREAMING is shown;
						// otherwise PLAYING is shown.
						CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						showCacheStatus(status);
						startAndBindAudioService(intent);
					} else {
						if (playerType == PlayerType.STREAM) {
							intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekTo);
							cacheService.setProgress2(track.url, seekTo);
							// If the service already plays this file from the cache, PLAYING is
							// shown; otherwise STREAMING is shown.
							CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							showCacheStatus(status);
							startAndBindAudioService(intent);
						} else {
							// In the download mode, a download starts only when `canDownload`
							// allows it, the URL is non-empty and external storage is available. A
							// false result from `download` shows a toast.
							if (canDownload(url)) {
								if (url != null && url.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										// The position is stored before downloading, so a later
										// play can resume from it.
										cacheService.setProgress2(track.url, getSeekPosition());
										boolean result = cacheService.download(url, true);
										if (result == false) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();											
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only when the service plays the shown track. It stores the PAUSED state in the cache
	 * before sending the pause action.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
			
			Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	
	/**
	 * Shows exactly one of play or pause and points the whole button area at the matching
	 * listener.
	 */
	private void updateControlButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	private void startBlinking() {
		// Blinking starts only once the time label has been looked up, and the label is made
		// visible at the moment it starts.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each of these three setters looks its view up lazily and silently skips a layout that lacks
	 * it.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete visibility with the same rules as
	 * `onPrepareOptionsMenu`, and rebuilds the menu only when a visibility actually changed.
	 * Without the cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		if (cacheService != null && playlist != null) {
			
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable() && !cacheService.isInCache(url);
			boolean changed = false;

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean newVisible = canDownload && canDownload(url);
				if (wasVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean newVisible = canDownload && isQueuedOrDownloading(url);
				if (wasVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isDownloadable() && cacheService.isInCache(getCurrentUrl());
				if (wasVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			if (changed) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
			if (changed) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			// Visible when the service plays this playlist and its current index differs from the
			// shown one, with the shown index not -1.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (wasVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void resetProgress() {
    	// Unlike `updateSeekBar`, this reuses the cached seek bar, so it may act on the view
    	// looked up before.
    	if (seekBar == null) { 
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	if (seekBar != null) {
			seekBar.setProgress(0);
    	}
    	
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Syncs the bar with the service for the shown track, falls back to the stored position
	 * otherwise, and reinstalls the drag listener.
	 */
	private void updateSeekBar() {

		// Get the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// Returns early without a service; the connection callback calls this method again once
		// the service is bound.
		if (audioService == null) {
			return;
		}
		
    	boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
		if (audioService.isPrepared() && isCurrent) {

			// The bar's max follows the service's duration, so progress and seeks use the
			// service's position units.
			seekBar.setMax(audioService.getDuration());
			
			int position = audioService.getPosition();
			String time;
			if (position > 0) {
				seekBar.setProgress(position);
				time = TimeFormatter.formatTime(position);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTimeText(time);

			int duration = audioService.getDuration();
			if (duration > 0) {
				time = TimeFormatter.formatTime(duration);
			} else {
				time = "0:00";
			}
			setTotalTimeText(time);

			if (audioService.isPlaying()) {
				// Starts the one-second polling loop only while the service is playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// For a track that is not playing, the bar shows the cache's stored value, or 0 when
			// there is none.
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && item != null) {
				int saved = cacheService.indexOf(item.url);
				String time;
				if (saved > 0) {
					seekBar.setProgress(saved);
					time = TimeFormatter.formatTime(saved);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// A new listener replaces the previous one on each call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled. They seek the service only while it plays the shown
				// track, but the text and the stored position are always updated.
				if (fromUser && audioService != null) {
			    	boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
					if (isCurrent) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
	            		cacheService.setProgress2(getCurrentUrl(), progress);
	            	}
				}
			}
			
            @Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
            @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});	
		
		// The buttons show pause only if the service is playing the shown track.
		boolean playing = audioService.isPlaying() && isCurrent;
		updateControlButtons(playing);
		
	}
	
	/**
	 * Polls the service once a second and moves the bar and the time text while the shown track
	 * plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			// Neither playing nor paused ends the loop without touching the bar.
			if (!audioService.isPlaying() && !audioService.isPaused()) {
				return;
			}
			
	    	boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
			if (isCurrent) {
				int position = audioService.getPosition();
				String time = "0:00";
				if (position > 0) {
					seekBar.setProgress(position);
					time = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(time);
			}
				
			// Reposts itself only while playing, so pausing ends the loop after one more tick.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Each tick toggles the time label's visibility through `blinkVisible`.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private final class PlayClickListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
    		// A tap plays with the player type from the preferences.
    		playWithType(playerType);
			getActivityTitleForAnalytics();
        }
	}
	
	private final class PauseClickListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
			pausePlayback();
        }
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37890_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch: the background colours are kept, but the text colour is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
	        LinearLayout musicControlsHolder = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControlsHolder != null) {
	        	musicControlsHolder.setBackgroundColor(toolbarColor);
	        }
	        LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
	        if (header != null) {
	        	header.setBackgroundColor(toolbarColor);
	        }
		}
		// A `textColor` of -1 makes `applyColorTheme` resolve the tint from the theme.
		applyColorTheme(textColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Repeats the ad load from `onCreate` when the base activity reports the delayed load.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
}
