/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. In onStart it takes the playlist from
 * Podcast37883_PlaylistManager, shows the episode at currentIndex or at the intent's TRACK_INDEX,
 * binds AudioService and AudioCacheService, and registers three local broadcast receivers. onStop
 * undoes all of this. Playback and cache changes come back only through those receivers and the
 * two ServiceConnections, which update the seek bar, status label, play/pause buttons and menu
 * items. All of them judge whether an event concerns this screen by comparing the event's file or
 * index with getCurrentFile() and currentIndex, so those two fields are the shared state
 * everything else keys on.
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

import com.mivorio.dev453956.app993467.CacheItem.CacheState;

import java.util.Date;

public class Podcast37883_Episode extends MivorioActivity {

	/**
	 * Gates the download, download-and-play and cancel context entries and, in
	 * onPrepareOptionsMenu, all three cache menu items; when false those items are hidden whatever
	 * the cache holds. It is static, so one value is shared by every instance of this screen.
	 */
	private static boolean canDownload = true;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These four stay null until onCreateOptionsMenu finds them in the inflated menu, so every
	 * updater that touches them checks for null first and does nothing before the menu exists.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    /**
     * Applies AudioCacheService events to this screen. Every branch except LOADED first compares
     * the event's URI with getCurrentFile(), so events about other episodes are ignored. Because
     * getCurrentFile() returns "" when nothing is shown and each check also requires a non-empty
     * extra, a missing or empty extra never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is matched by cache file name, not by episode URI: only the two cache files
            // this screen opens (audio_cache.dat through switchCache and Podcast37883_cache.dat
            // through loadCache) refresh the menu, because only they can change what it offers.
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                if (filename != null &&
                		(filename.equals("audio_cache.dat") ||
                		filename.equals("Podcast37883_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // On completion the progress bar is hidden before the label is set to
                    // DOWNLOADED, so a last PROGRESS event cannot leave a full bar on screen.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheState(CacheState.DOWNLOADED);

                    // The new status is stored with the current playback position when the service
                    // reports one for this track. A position of -1 means none is known, so only the
                    // status is stored.
                    String filename = fromUri;
                    // isCurrentTrackActive() is false when audioService is null, so getPosition()
                    // is reached only with a bound service whose current track is this one.
                    if (filename != null && cacheService != null && playlist != null) {
                        int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressStatus(filename, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(filename, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            	   	// The "deleted" message shows at once. The runnable below replaces it after
            	   	// 4500 ms with a label worked out again from the playback state or the cache
            	   	// entry, so the message stays for about 4.5 seconds.
            	   	setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                    	// The runnable can run after onStop has cleared both services, so it reads
                    	// audioService and cacheService again when it runs instead of capturing
                    	// them. showCacheState looks the label view up again if onStop cleared it.
                    	uiHandler.postDelayed(new Runnable() {
                			@Override
                			public void run() {
                				// Order of precedence: a playing or paused service wins over the
                				// cache entry. The entry is used only when the service is bound
                				// but idle, or not bound.
                				if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getEntry(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheState(cacheService.getEntry(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                			}
                    	}, 4500);
                    }

                    Toast.makeText(Podcast37883_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                    // A non-empty error text from the service is shown in place of the generic
                    // ERROR label. An empty or missing text falls back to the label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String s = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
                    if (s != null) {
                        // valueOf throws IllegalArgumentException for a string that is not a
                        // CacheState constant, so senders must use the exact enum names.
                        CacheState status = CacheState.valueOf(s);
                        showCacheState(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
    /**
     * Applies FileDownloader progress, cancel and error events to this screen. Like the cache
     * receiver, it handles an event only when its FROM_URI is non-empty and equals
     * getCurrentFile().
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String from = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // Both extras default to 0, so a sender that omits TOTAL_BYTES lands in the
                    // size-unknown branch below.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
                    // With a known size the text shows "x of y" and the bar is set. Both byte
                    // counts go through toProgressUnits, so max and progress share one scale.
                    // Without a size only the downloaded amount is shown and the bar is left as it
                    // is.
                    if (totalBytes > 0) {
                    	setStatusMessage(TimeFormatter.formatProgress(context,
                    			progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        // The bar reference is looked up lazily and cached, because the controls
                        // are inflated from a ViewStub in onCreate.
                        if (downloadProgress == null) {
                        	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible only while progress < max. For example, 5 MB
                            // of 20 MB keeps it shown, and the event where progress equals total
                            // hides it even before DOWNLOADED arrives.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                    	setStatusMessage(TimeFormatter.formatProgress(context,
                    			progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheState.CANCELLED);
                    // Unlike the cache service's CANCELLED, this branch also hides the progress
                    // bar, because only the downloader showed it.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }

    }
    /**
     * -1 means the analytics id has not been looked up yet. onCreate resolves it once, and
     * showEpisode uses it to build the analytics title.
     */
    int activityTitleId = -1;

    /**
     * Index of the episode shown, or -1 when none is shown yet. Only showEpisode changes it, and
     * only after the playlist has an item at the new index. onSaveInstanceState stores it under
     * "Track".
     */
    private int currentIndex = -1;
    /**
     * May be replaced in onServiceConnected by the service's own instance when isSamePlaylist
     * holds, so this screen and the service then read one shared current index and playback state.
     */
    private Playlist playlist;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareEnabled = true;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences.getPlayMode in every onStart. In
     * playEpisode it decides whether an uncached downloadable episode is streamed or downloaded
     * first.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;

    /**
     * Created with the activity, so its callbacks run on the main thread that builds the views. It
     * is used for the delayed label refresh after a delete.
     */
    private final Handler uiHandler = new Handler();
    /**
     * "Bound" is set only in onServiceConnected, while "requested" is set just before bindService.
     * Together they stop onStart and startAndBind from binding twice while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Semi-opaque white used for control icons and texts until applyTint resolves a theme or
     * swatch colour.
     */
    private int tintColor = 0xDFFFFFFF;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private int toolbarColor;
	/**
	 * Next visibility for the current-time text. The blink runnable flips it on every tick, so the
	 * text alternates between visible and invisible.
	 */
	private boolean blinkOn;

	/**
	 * Applies AudioService playback events. State changes are shown as active only for this
	 * screen's track. Position events are matched by file URI, and track changes move the screen
	 * to the service's new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");
                // This screen sends player type 2 in every play and start intent, so only events
                // from that player, for this playlist's current index and item, count as active.
                // For example, if the service plays track 3 while track 1 is shown, the UI shows
                // the idle state: zeroed bar, play button, blinking time.
                boolean showActiveState =
                		playerType == 2 &&
                		playlist != null &&
                		item != null &&
                		playlist.getCurrentIndex() == currentIndex &&
                		item.isSameAs(playlist.getCurrentItem());
            	if (!showActiveState) {
            		resetSeekBar();
                	updatePlayPauseButtons(false);
                    startBlink();
            	} else {
            		// Change state of PlayButton <-> PauseButton
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                		// Set max to duration and start SeekBar thread
                    	updateSeekBar();
                        startBlink();

                    	// Update cache label
                        CacheState status = CacheState.PLAYING;
                    	// resolveStatus prefers any non-NONE cache entry. For example, a
                    	// DOWNLOADED entry shows the downloaded label while playing, and PLAYING
                    	// shows only when the cache has no entry for the file.
                    	status = resolveStatus(getCurrentFile(), status);
                    	showCacheState(status);
                	} else if (state == AudioService.PlaybackState.Paused){
                		stopBlink();
                		showCacheState(CacheState.PAUSED);
                	} else if (state == AudioService.PlaybackState.Stopped){
                		resetSeekBar();
                        startBlink();

                		// Update cache label
                    	CacheState status = CacheState.STOPPED;
                    	status = resolveStatus(getCurrentFile(), status);
                    	showCacheState(status);
                	} else if (state == AudioService.PlaybackState.Preparing){
                        startBlink();

                		// "Buffering" is shown only for a downloadable episode that is not in the
                		// cache. Local files, live streams and cached files keep their current
                		// label while preparing.
                		if (playlist != null) {
            	    		AudioItem episode = playlist.getItem(currentIndex);
            	    		if (episode == null || !episode.isDownloadable() ||
            	    				(cacheService != null && cacheService.isInCache(episode.url))) {
                    	    	// Do nothing
            	    		} else {
                            	setStatusMessage(getString(R.string.buffering));
            	    		}
                		}
                	}
                	// The "go to playing track" item is re-evaluated only on Playing; other states
                	// leave it unchanged.
                	if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                		// Enable or disable 'Go to playing track' menu item
                		updateGotoTrackItem();
            	}
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
                // Position events are matched by file URI rather than index, so a position for
                // another episode never moves this bar.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // getSeekBar() stores the found view in the seekBar field, which is why the
                    // field can be used directly once the check passes.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
		      			// The position is also passed to the cache service, so it is kept with the
		      			// file's entry while playback advances.
		      			cacheService.setProgress2(file, position);
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
                // The same index is ignored, to avoid rebuilding the screen. A different index
                // moves the screen to the service's new track, as long as the playlist has an item
                // there.
                if (trackIndex != currentIndex) {
                	showEpisode(trackIndex);
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
            	// Service errors are shown only while the service is bound, so a late broadcast
            	// after onStop cannot change the label.
            	if (audioService != null) {
                    showCacheState(CacheState.ERROR);
            	}
            }
        }
    }

    /**
     * Context menus are rebuilt each time, and several branches in onCreateContextMenu can ask for
     * the same id (15, 16, 17). The lookup keeps each id to one entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
        }
    }

	/**
	 * Lazy lookup. onStop sets seekBar to null, so the view is found again after a restart instead
	 * of keeping a stale reference.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
		return seekBar;
	}

	/**
	 * -1 means "use the theme": the toolbar_theme attribute is resolved to a colour, and if it
	 * resolves to 0 the previous tintColor is kept. Because -1 is also opaque white (0xFFFFFFFF),
	 * passing that exact colour takes the theme path.
	 */
	private void applyTint(int tintColor) {
        if (tintColor == -1) {
        	int tintAttribute = ThemeUtils.resolveThemeAttr(Podcast37883_Episode.this, R.attr.toolbar_theme);
        	if (tintAttribute != 0) {
        		this.tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(Podcast37883_Episode.this, tintAttribute));
        	}
        } else {
            this.tintColor = tintColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
        	// SRC_IN keeps each icon's shape and replaces all its pixels with the tint, so play
        	// and pause always match the text colour.
        	play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
        	currentTime.setTextColor(this.tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
        	status.setTextColor(this.tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
        	totalTime.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
        	trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
        	dateText.setTextColor(this.tintColor);
        }
	}

	/**
	 * startService keeps the service running beyond this binding, so playback can continue after
	 * onStop unbinds. If already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent intent) {
    	startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
	}

	/**
	 * True whenever the bound service holds this same playlist, whichever track it is on and
	 * whether or not it is playing. isCurrentTrackActive additionally needs the service's index to
	 * equal currentIndex.
	 */
	private boolean isPlaylistPlaying() {
    	return  (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * The view is looked up lazily because onStop clears the reference. STOPPED and READY clear
	 * the label, and every other state shows its own text from getLabel.
	 */
	private void showCacheState(CacheState status) {
    	if (statusTextView == null) {
    		statusTextView = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusTextView != null) {
    		if (status == CacheState.STOPPED || status == CacheState.READY) {
    			statusTextView.setText("");
    		} else {
    			statusTextView.setText(status.getLabel(this));
    		}
    	}
    }

    /**
     * Chooses how to start the shown episode. Local files and live streams play directly.
     * Unavailable items do nothing. Downloadable items need the cache service, then play from
     * cache if present, stream in STREAM mode, or else start a background download if
     * canStartDownload allows. Other items fall through without action.
     */
    private void playEpisode(PlayerType playerType) {
    	if (playlist == null || ! playlist.isValidIndex(currentIndex)) {
    		return;
    	}
    	// The service is given this playlist and player type 2 before any PLAY intent, so the
    	// TRACK_INDEX sent next refers to this playlist and the service's STATE_CHANGED events
    	// pass this screen's type-2 check.
    	if (audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);
    	}
		AudioItem item = playlist.getItem(currentIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isLiveStream()) {
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            // Playback starts where the bar shows. For example, a bar at 90000 after a restored
            // position sends SEEK_TO 90000, and the same value is passed to setProgress2 so the
            // cache entry agrees.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setProgress2(item.url, position);
			}
			showCacheState(CacheState.PLAYING);
            startAndBind(intent);
    		return;
		} else if (item.isUnavailable()) {
    		return;
		}
		if (item.isDownloadable()) {
	        // Every downloadable path below reads the cache, so without a bound cache service a
	        // toast is shown and nothing starts.
	        if (cacheService == null) {
	        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	        	return;
	        }
			if (cacheService.isInCache(item.url)) {
	            final Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentIndex);
	            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
	            int position = getSeekPosition();
	            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
				cacheService.setProgress2(item.url, position);
				// The file is cached, but if the service is already on this file and streaming it,
				// the label says STREAMING to match what is actually playing.
				CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ?
						CacheState.STREAMING : CacheState.PLAYING;
				showCacheState(status);
	            startAndBind(intent);
	    		return;
			} else if (playerType == PlayerType.STREAM) {
				// Start an intent to begin streaming
	            final Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentIndex);
	            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
	            int position = getSeekPosition();
	            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
				cacheService.setProgress2(item.url, position);
				// The reverse of the cached case: an uncached file is labelled STREAMING unless
				// the service is on this file and reports playing from cache.
				CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ?
						CacheState.PLAYING : CacheState.STREAMING;
				showCacheState(status);
	            startAndBind(intent);
	    		return;
			} else if (canStartDownload(item.url)) {
				// Start a background download
	    		String filename = item.url;
	    		if (filename != null && filename.length() > 0) {
		        	// The download needs external storage. A false result from download() means
		        	// the cache service did not start it, and is reported with a toast.
		        	if (StorageUtils.isExternalStorageAvailable()) {
						int position = getSeekPosition();
						cacheService.setProgress2(item.url, position);
		        		boolean result = cacheService.download(filename, true);
		        		if (!result) {
				        	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		        		}
		        	} else {
		        		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		        	}
	    		}
	    		return;
			}
		}
    }

    /**
     * Without a cache service nothing can start. Otherwise a download is refused only for QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR, PAUSED and the rest allow a
     * new or repeated download.
     */
    private boolean canStartDownload(String filename) {
		if (cacheService == null)
			return false;
    	CacheItem.CacheState status = cacheService.getEntry(filename);
		return !(status == CacheState.QUEUED ||
				status == CacheState.DOWNLOADING ||
				status == CacheState.DOWNLOADED ||
				status == CacheState.PLAYING);
	}

	/**
	 * Returns the shown episode's URL, or "" when there is no playlist or no item at currentIndex.
	 * Receivers and isCurrentFile require a non-empty value, so "" never matches an event.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null)
				return item.url;
		}
		return "";
	}

	/**
	 * Falls back to 0 when the bar is not inflated, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
		return 0;
	}

	private void hideDownloadProgress() {
    	if (downloadProgress == null) {
        	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
        	downloadProgress.setVisibility(View.GONE);
        }
	}

	private boolean isCurrentFile(String file) {
		if (file != null && file.length() > 0)
			return file.equals(getCurrentFile());
		return false;
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must hold this playlist and be positioned on
	 * the shown index. Used to decide whether pause, stop and seek apply to this screen.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == currentIndex;
	}

	/**
	 * Offers cancel only while the cache reports the file as QUEUED or DOWNLOADING. Without a
	 * cache service it returns false.
	 */
	private boolean isDownloadingOrQueued(String filename) {
		if (cacheService == null)
			return false;
    	CacheState status = cacheService.getEntry(filename);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}

	/**
	 * Acts only when this track is the service's active one, so pausing from a screen showing
	 * another episode leaves playback alone. The cache entry is marked PAUSED before the PAUSE
	 * intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == currentIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
		}
	}

	private void refreshCacheState(String file) {
		if (cacheService != null)
    		showCacheState(cacheService.getEntry(file));
	}

	private void resetSeekBar() {
    	// Reset seekbar to zero
		if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
    	setCurrentTime("0:00");
	}

	/**
	 * Lets a known cache state override a playback-derived label. For example, (file, STOPPED)
	 * returns DOWNLOADED if the cache has that entry, and STOPPED when the entry is NONE or no
	 * cache service is bound.
	 */
	private CacheState resolveStatus(String file, CacheState status) {
		if (cacheService != null) {
			CacheState entryState = cacheService.getEntry(file);
			if (entryState != CacheState.NONE)
				return entryState;
		}
		return status;
	}

	/**
	 * The value indexOf returns for the file is used as a saved position. Only values above 0 move
	 * the bar, so 0 or negative keeps the zero set just before by resetSeekBar.
	 */
	private void restoreCachedProgress(String file) {
		if (cacheService != null) {
			int position = cacheService.indexOf(file);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setStatusMessage(String message) {
    	if (statusTextView == null) {
    		statusTextView = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusTextView != null) {
    		statusTextView.setText(message);
    	}

	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Switches the screen to the given track. The item is checked before currentIndex changes, so
	 * an index with no item leaves the screen as it was. It then fills the texts, sets the cache
	 * label, prepares the seek bar, refreshes the menus, and lets the service's playback state
	 * replace the label.
	 */
	private void showEpisode(int trackIndex) {
    	if (playlist == null) {
    		return;
    	}
    	AudioItem item = playlist.getItem(trackIndex);
    	if (item == null) {
    		return;
    	}
    	currentIndex = trackIndex;

    	String title = item.title;
        String description = item.description;
        String date = "";
    	String artist = item.artist != null ? item.artist : "";

        // A parsable date is shown relative to now with abbreviated units and months, at minute
        // resolution. An unparsable date is shown as the raw string, and a missing one hides the
        // date view.
        if (item.date != null && item.date.length() > 0) {
   			Date publishDate = DateParser.parse(item.date);
   			Date now = new Date();
   			if (publishDate != null) {
   				date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
   						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
   			} else {
   				date = item.date;
   			}
    	}
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (currentIndex != -1 && playlist != null) {
            // Track position is 1-based for display. For example, currentIndex 2 in a playlist of
            // 10 gives the x_of_y text with 3 and 10.
            String s = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(s);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descView = (TextView) findViewById(R.id.description_text);
        if (descView != null) {
            descView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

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

		// refreshCacheState sets the label from the cache entry first. The playback branch further
		// down may overwrite it when the service is bound.
		refreshCacheState(item.url);
    	CacheState status = CacheState.NONE;
    	if (cacheService != null) {
    		status = cacheService.getEntry(item.url);
    	}
    	// The progress bar is left alone only while this episode is downloading, so a bar from the
    	// previously shown episode does not carry over.
    	if (status != CacheState.DOWNLOADING) {
    		hideDownloadProgress();	
    	}

        // The bar is zeroed before the saved position is applied, so an episode with no saved
        // position never shows the previous episode's position.
        resetSeekBar();
        restoreCachedProgress(item.url);
        // Durations are in seconds and the bar works in milliseconds. For example, duration 1800
        // gives max 1,800,000, matching the millisecond positions from the service. Items with
        // duration 0 keep the previous max and total text.
        if (item.duration > 0) {
        	setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

    	updateGotoTrackItem();
        updateCacheMenuItems();

        // The branch below reads the service's overall playback state, not whether that state
        // belongs to this track.
        if (audioService != null) {
        	updatePlayPauseButtons(audioService.isPlaying());

            final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
        		// Set max to duration and start SeekBar thread
            	updateSeekBar();
            	startBlink();

            	// Update cache label
            	CacheState labelState = CacheState.PLAYING;
            	labelState = resolveStatus(getCurrentFile(), labelState);
            	showCacheState(labelState);
        	} else if (state == AudioService.PlaybackState.Paused){
        		stopBlink();

            	// Update cache label
        		showCacheState(CacheState.PAUSED);
        	} else if (state == AudioService.PlaybackState.Stopped){
        		resetSeekBar();
                startBlink();

                // Update cache label
            	CacheState labelState = CacheState.STOPPED;
            	labelState = resolveStatus(getCurrentFile(), labelState);
            	showCacheState(labelState);
        	} else if (state == AudioService.PlaybackState.Preparing){
                startBlink();

        		if (playlist != null) {
    	    		AudioItem episode = playlist.getItem(currentIndex);
    	    		if (episode == null || !episode.isDownloadable() ||
    	    				(cacheService != null && cacheService.isInCache(episode.url))) {
            	    	// Do nothing
    	    		} else {
                    	setStatusMessage(getString(R.string.buffering));
    	    		}
        		}
        	}

        }
    	String currentActivityTitle = getActivityTitleForAnalytics();
        String analyticsTitle = "Podcast (" + AppResources.getResourceName(this, activityTitleId ) + ")";
	}

	/**
	 * Runs only once both the timer and the cached time view exist. The time is made visible
	 * before blinking starts.
	 */
	private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
	}

    /**
     * Shows or hides the download, cancel and delete items to match the cache. setVisible and
     * supportInvalidateOptionsMenu are called only when a value differs, so repeated events cause
     * no menu rebuild. Without a cache service or playlist all three are hidden.
     */
    private void updateCacheMenuItems() {
        if (cacheService == null || playlist == null) {
	        boolean optionsMenuInvalidated = false;
        		
	        if (downloadItem != null) {
	            boolean visible = downloadItem.isVisible();
	            if (visible) {
		            visible = false;
		            downloadItem.setVisible(false);
	            	optionsMenuInvalidated = true;
	            }
	        }

	        if (cancelDownloadItem != null) {
	            boolean visible = cancelDownloadItem.isVisible();
	            if (visible) {
		            visible = false;
		            cancelDownloadItem.setVisible(false);
	            	optionsMenuInvalidated = true;
	            }
	        }
	    	
	        if (deleteItem != null) {
	            boolean visible = deleteItem.isVisible();
	            if (visible) {
		        	visible = false;
		        	deleteItem.setVisible(visible);
	            	optionsMenuInvalidated = true;
	            }
	        }
        		
	        if (optionsMenuInvalidated) {
	        	supportInvalidateOptionsMenu();
	        }
        } else {
	        boolean optionsMenuInvalidated = false;
        	
	        String file = getCurrentFile();
	    	AudioItem item = playlist.getItem(currentIndex);
	    	// "Downloadable" here means a downloadable item that is not yet cached. Both the
	    	// download and cancel items depend on it, while delete needs the opposite.
	    	boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isInCache(file));
	        
	        if (downloadItem != null) {
	            boolean visible = downloadItem.isVisible();
	            // This local canDownload hides the static field of the same name, so this method
	            // does not consult the static flag. onPrepareOptionsMenu applies that flag when
	            // the invalidated menu is prepared again.
	            boolean canDownload = isDownloadable && canStartDownload(file);
	            if (visible != canDownload) {
		            visible = canDownload;
		            downloadItem.setVisible(visible);
	            	optionsMenuInvalidated = true;
	            }
	        }

	        if (cancelDownloadItem != null) {
	            boolean visible = cancelDownloadItem.isVisible();
	            boolean canCancel = isDownloadable && isDownloadingOrQueued(file);
	            if (visible != canCancel) {
		            visible = canCancel;
		            cancelDownloadItem.setVisible(visible);
	            	optionsMenuInvalidated = true;
	            }
	        }
	    	
	        if (deleteItem != null) {
	            boolean visible = deleteItem.isVisible();
	            boolean canDelete = item != null && item.isDownloadable() && cacheService.isInCache(getCurrentFile());
	            if (visible != canDelete) {
		            visible = canDelete;
		            deleteItem.setVisible(visible);
	            	optionsMenuInvalidated = true;
	            }
	        }
        		
	        if (optionsMenuInvalidated) {
	        	supportInvalidateOptionsMenu();
	        }
        }
    }

    /**
     * Shown when the service is on this playlist but on a different track than the one displayed.
     * For example, the service on index 4 while index 2 is shown makes it visible, and viewing
     * index 4 hides it.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean gotoVisible =
            		audioService != null &&
            		currentIndex != -1 &&
            		isPlaylistPlaying() &&
            		!(playlist != null && playlist.getCurrentIndex() == currentIndex);
            if (visible != gotoVisible) {
            	gotoTrackItem.setVisible(gotoVisible);
            	supportInvalidateOptionsMenu();
            }
        }
	}

	/**
	 * Exactly one of play and pause is visible. The surrounding buttons view gets whichever
	 * listener matches the visible button, so a tap anywhere on it does the same as the visible
	 * button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Looks the bar up again each call. If the service is prepared and on this track, bar, times
	 * and max come from the service and progressUpdater is scheduled one second later while
	 * playing. Otherwise the bar shows the cache's saved position. Without a bound service nothing
	 * changes, not even the listener.
	 */
	private void updateSeekBar() {
    	// Set current position and restart SeekBar thread
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
        	boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	samePlaylist = samePlaylist && audioService.currentIndex == currentIndex;
        	int position = 0;
    		String time = "0:00";
        	if (audioService.isPrepared() && samePlaylist) {
        		seekBar.setMax(audioService.getDuration());
                position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                   	time = "0:00";
                }
                setCurrentTime(time);

	        	// time is reused for the total: for example, a duration of 0 leaves it at "0:00".
	        	time = "0:00";
	            int duration = audioService.getDuration();
	            if (duration > 0) {
	            	time = TimeFormatter.formatTime(duration);
	            }
	            setTotalTime(time);
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
        	} else {
        		AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        		if (cacheService != null && item != null) {
                    int cachedPosition = cacheService.indexOf(item.url);
	                if (cachedPosition > 0) {
	                    seekBar.setProgress(cachedPosition);
	                    time = TimeFormatter.formatTime(cachedPosition);
	                } else {
	                    seekBar.setProgress(0);
	                   	time = "0:00";
	                }
	                setCurrentTime(time);
        		} else {
	                seekBar.setProgress(0);
        		}
        	}
        	// Only drags by the user are handled. The service seeks only when it is on this track,
        	// but the time text and the cache position are updated either way, so a seek made
        	// while idle becomes the start point of the next play.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				if (fromUser && audioService != null) {
                    	boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    	samePlaylist = samePlaylist && audioService.currentIndex == currentIndex;
                    	if (samePlaylist) {
                        	audioService.seekTo(progress);
                    	}
        	            setCurrentTime(TimeFormatter.formatTime(progress));
        	            if (cacheService != null) {
        	            	cacheService.setProgress2(getCurrentFile(), progress);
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
        	
        	// The buttons show "playing" only when the service is playing this same playlist and
        	// track.
        	boolean isPlaying = audioService.isPlaying();
        	isPlaying = isPlaying && samePlaylist;
        	updatePlayPauseButtons(isPlaying);
    	}

	}

	/**
	 * The runnable given to BlinkTimer toggles the current-time text between visible and invisible
	 * on each run. It does nothing until the time view has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
    	    if (currentTimeView != null) {
    	    	currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
    	    	blinkOn = !blinkOn;
    	    }
		}
	});
	/**
	 * Once connected, the service and this screen are brought onto one playlist. A null reference
	 * from the binder returns early without marking the service bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	if (audioService == null)
        		return;

            audioServiceBound = true;
            
            updateSeekBar();
            if (playlist != null) {
            	Playlist p = audioService.getPlaylist();
            	// An empty service gets this playlist. The same playlist is adopted from the
            	// service so both share one instance. A different playlist is replaced only when
            	// it is not Preparing, Playing or Paused, so an active playlist from elsewhere is
            	// never interrupted.
            	if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
            	} else {
            		if (playlist.isSamePlaylist(p)) {
            			// We can safely swap playlists
                		playlist = p;
            		} else {
            			// Only replace the current playlist if the state is right
                    	AudioService.PlaybackState state = p.playbackState;
                		if (state != AudioService.PlaybackState.Preparing &&
                				state != AudioService.PlaybackState.Playing &&
                				state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                		}
            		}
            	}

        		supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the time text stops blinking and
                // stays steady.
                if (audioService != null && playlist.getCurrentIndex() == currentIndex &&
                		audioService.playbackState == AudioService.PlaybackState.Paused) {
                	AudioItem playlistItem = playlist.getCurrentItem();
                	if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                    	// We're paused and on the same track
                    	stopBlink();
                	}
                }
            } else {
                // With no playlist of its own yet, the screen adopts the service's type-2 playlist
                // if it was started from this activity class (exact name or containing
                // classNameFragment), and shows its current track.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(p.className) || activityClassName.contains(p.classNameFragment)) {
                    	playlist = p;
                        showEpisode(playlist.getCurrentIndex());
                    }
                }
            }
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
            // audioServiceBindRequested stays true here, so onStart does not bind again until
            // onStop has reset the flags.
            audioServiceBound = false;
            audioService = null;
		}
	};
	/**
	 * On connect, the shared cache file is selected and this podcast's cache is loaded, in that
	 * order, before the label and menus are refreshed. cacheBound is set before the null check, so
	 * a null reference still counts as bound for onStop and onStart.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService == null)
            	return;

        	cacheService.switchCache("audio_cache.dat");
        	cacheService.loadCache("Podcast37883_cache.dat");
        	if (playlist != null) {
	    		AudioItem item = playlist.getItem(currentIndex);
	    		if (item != null) {
	    			refreshCacheState(item.url);
	    			boolean isCurrentFileOnCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    							audioService.currentIndex == currentIndex);
	    			// A saved position is restored only when the service is not on this track,
	    			// because an active track's position comes from the service through
	    			// updateSeekBar and POSITION_CHANGED.
	    			if (audioService == null || !isCurrentFileOnCurrentTrack) {
	    				restoreCachedProgress(item.url);
	    			}
	    		}
    			updateCacheMenuItems();
        	}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
		}
	};
	/**
	 * Reposts itself every 1000 ms while the service is playing. A paused service gets one final
	 * refresh without reposting. The chain ends once onStop sets seekBar to null or playback
	 * stops. The bar moves only when the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
	        	boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	        	samePlaylist = samePlaylist && audioService.currentIndex == currentIndex;
	        	if (samePlaylist) {
		            int seekPosition = audioService.getPosition();
		            if (seekPosition > 0) {
		                seekBar.setProgress(seekPosition);
			            setCurrentTime(TimeFormatter.formatTime(seekPosition));
		            } else {
		                seekBar.setProgress(0);
			            setCurrentTime("0:00");
		            }
	        	}
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
			}
		}
	};

	private final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Delegates to pausePlayback, which ignores the tap unless the shown track is the one
			// playing.
			pausePlayback();
		}
	}
	
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
    		// Uses the mode loaded from preferences in onStart, so a tap streams or downloads an
    		// uncached episode according to the user's setting.
    		playEpisode(playerType);
        	String currentActivityTitle = getActivityTitleForAnalytics();
		}
		
	}

    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37883_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
    /**
     * Whether the parent screen can be reached is decided by the shared helper for the "material"
     * variant.
     */
    @Override
    protected boolean isParentReachable() {
    	return activityHelper.isReachable(this, "material");
    }
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public void onBackPressed() {
		// finish() is called before the default handling, so the screen closes whatever the
		// superclass would otherwise do with the back press.
		finish();
		super.onBackPressed();
	}
	/**
	 * Handles the numeric ids 11 to 19 that onCreateContextMenu adds. Cases that break fall
	 * through to the analytics call and then return true, the same result as the cases that return
	 * directly. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 11:
            if (playlist != null) {
                final AudioItem episode = playlist.getItem(currentIndex);
                if (episode != null) {
                    // A fresh id from RequestCodes.next() is used for each download-and-play
                    // request and passed to createPlayIntent together with the playlist, index and
                    // title.
                    final int notificationId = RequestCodes.next();
                    final PendingIntent pendingIntent =
                            Podcast37883.createPlayIntent(this, playlist, currentIndex, episode.title, notificationId);

                    if (cacheService != null) {
                        cacheService.downloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
                    } else {
                        final Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    break;
                }
            }
            return true;
        case 12:
            if (cacheService != null) {
            	cacheService.download(getCurrentFile(), false);
            } else {
                final Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
    			startService(intent);
            }
			return true;
		case 13:
            if (cacheService != null) {
            	cacheService.cancelDownload(getCurrentFile());
            }
			return true;
		// Id 14 forces streaming whatever the preference, while id 15 uses the preferred mode.
		case 14:
			// Stream episode
			playEpisode(PlayerType.STREAM);
			break;
		case 15:
			// Play episode
			playEpisode(playerType);
			break;
		case 16:
    		// Pause episode
    		if (isCurrentTrackActive()) {
	    		pausePlayback();
    		}
			return true;
		case 17:
    		// Stop episode
			if (isPlaylistPlaying()) {
	            final Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(intent);
			}
			return true;
		case 18:
    		// Rewind episode
    		if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress2(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
    		}
			return true;
		case 19:
			// Delete episode
            if (cacheService != null) {
            	cacheService.deleteCachedFile(getCurrentFile());
            } else {
                Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
			return true;
		default:
			return super.onContextItemSelected(item);
		}
       	getActivityTitleForAnalytics();
	    return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast37883_activity_title);
        // The controls are inflated from a ViewStub into episode_controls. NO_ID lets the inflated
        // root keep the id from its own layout. If nothing is inflated the stub is hidden so it
        // takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
        }
    	// Play, pause and the buttons container are all registered for the context menu, so a long
    	// press on any of them opens the episode actions.
    	if (playButton != null) {
    		playButton.setOnClickListener(playListener);
    		registerForContextMenu(playButton);
    	}
        if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(pauseListener);
    		registerForContextMenu(pauseButton);
    	}
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null) {
    		registerForContextMenu(buttonsView);
    	}

        if (activityTitleId == -1) {
            activityTitleId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467.Podcast37883");
        }

		if (savedInstanceState != null) {
		    // The saved index is restored here. The episode is redrawn in onStart, once the
		    // playlist has been fetched.
		    currentIndex = savedInstanceState.getInt("Track");
		    if (playlist != null && currentIndex != -1) {
		    	showEpisode(currentIndex);
		    }
		}

		if (playlist != null) {
			if (playlist != null && currentIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
				    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				    playlist = Podcast37883_PlaylistManager.getLastPlaylist();
				    showEpisode(trackIndex);
				}
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, contentAdLayout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tinting runs after the controls are inflated, so the views it colours exist. -1 makes it
        // take the colour from the theme until a toolbar swatch arrives.
        applyTint(-1);
	}
	/**
	 * Builds the episode actions for the current state. The header is set before the early return,
	 * so a menu without a cache service or playlist still has its title. Cached or
	 * non-downloadable items get play, pause and stop. Uncached downloadable items get download,
	 * cancel, stream, pause and stop. Rewind and delete are added last for both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

    	if (cacheService == null || playlist == null) {
    		return;
    	}
		AudioItem item = playlist.getItem(currentIndex);
    	if (item == null || !item.isDownloadable() || cacheService.isInCache(getCurrentFile())) {
    		if (audioService == null) {
                // With no bound service isCurrentTrackActive() is false, so the condition holds
                // without reaching audioService and "play" is the only playback entry offered.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
    		} else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                	addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                		(audioService.isPlaying() || audioService.isPaused())) {
                	addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
    		}
    	} else {
            // Both download entries need the static flag and a state that canStartDownload
            // accepts. For example, an ERROR entry offers them again, and a QUEUED entry offers
            // only cancel.
            if (canDownload && canStartDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isDownloadingOrQueued(getCurrentFile())) {
            	addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String file = getCurrentFile();
        	CacheState status = CacheState.NONE;
        	if (cacheService != null) {
        		status = cacheService.getEntry(file);
        	}
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused. For example, NONE or CANCELLED show "stream".
            boolean canStream =
            		status != CacheState.STREAMING &&
            		status != CacheState.DOWNLOADING &&
            		status != CacheState.DOWNLOADED &&
            		status != CacheState.PLAYING &&
            		status != CacheState.PAUSED;
            if (canStream) {
            	addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
            	addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() &&
            		(audioService.isPlaying() || audioService.isPaused())) {
            	addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
    	}
        // Rewind appears whenever the bar is past 0, even if the service is on another track. The
        // handler then checks isPlaylistPlaying.
        if (seekBar != null && seekBar.getProgress() > 0) {
        	addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }
        // cacheService is known to be non-null here because of the early return above.
        if (cacheService.isInCache(getCurrentFile())) {
        	addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
	}
	/**
	 * Keeps references to the four items that later updaters change. Share is pinned to the action
	 * bar with its icon when enabled, and removed from the menu otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
        	menu.removeItem(R.id.share);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	@Override
    public void onDelayedAdLoad() {
		// After the delayed load in the superclass, the content ad is loaded into the same layout
		// used in onCreate.
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentAdLayout);
    }
	@Override
	protected void onDestroy() {
		// The blink timer is stopped before teardown so it does not keep toggling a destroyed
		// view.
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast37883_PlaylistManager.getLastPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Shares "Title (artist, album, date) URL", leaving out empty parts and the commas before
	    // them. For example, only an album gives "Title (Album) URL". A date that DateParser
	    // cannot parse is dropped, but the brackets stay. Without an episode, the activity title
	    // is shared instead.
	    case R.id.share:{
        	String episodeTitle = "";
            String activityTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem episode = playlist.getItem(currentIndex);
                if (episode != null) {
                	episodeTitle = episode.title;
                	String artist = episode.artist;
                	String album = episode.album;
                    String date = episode.date;

                    boolean showArtist = artist != null && artist.length() > 0;
                    boolean showAlbum = album != null && album.length() > 0;
                    boolean showDate = date != null && date.length() > 0;

                    if (showArtist || showAlbum || showDate) {
                    	episodeTitle += " (";
                    	if (showArtist) {
                        	episodeTitle += artist;
                        	if (showAlbum) {
                            	episodeTitle += ", " + album;
                        	}
                        	if (showDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                	episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                        	}
                    	} else if (showAlbum) {
                        	episodeTitle += album;
                        	if (showDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                	episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                        	}
                    	} else if (showDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) {
                            	episodeTitle += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                    	}
                    	episodeTitle += ")";
                    }
                    episodeTitle += " ";
                    episodeTitle += episode.url;
                    activityTitle = episodeTitle;
                }
            }
            
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
            startActivity(i);
	    }
        	break;
		case R.id.stop:
			if (isPlaylistPlaying()) {
		    	Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index. -1 means no current track and a toast is
				// shown. A missing playlist gets its own toast.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showEpisode(trackIndex);
					break;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
		case R.id.preferences:
	    	Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
	    	startActivity(preferencesIntent);
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
                Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                startService(intent);
			}
			break;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
                Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.rewind:
    		// Rewind episode
    		if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress2(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
    		}
			break;
		default:
            return super.onOptionsItemSelected(item);
		}
        return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Runs each time the menu is prepared and recomputes visibility from scratch, unlike the
	 * change-only updaters. "Go to track" needs the service on this playlist with a current index
	 * other than the shown one. The cache items follow the same rules as updateCacheMenuItems, and
	 * are hidden when the static flag is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
        	if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
        	} else {
	        	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int index = playlist.getCurrentIndex();
	        	boolean gotoTrackVisible = samePlaylist && index != -1 && index != currentIndex;
    	        gotoTrackItem.setVisible(gotoTrackVisible);
        	}
        }
        if (canDownload) {
	    	if (cacheService == null || playlist == null) {
		        if (downloadItem != null) {
		            downloadItem.setVisible(false);
		        }
		        if (cancelDownloadItem != null) {
		            cancelDownloadItem.setVisible(false);
		        }
		        if (deleteItem != null) {
		            deleteItem.setVisible(false);
		        }
	    	} else {
		    	String file = getCurrentFile();
		        
		    	AudioItem item = playlist.getItem(currentIndex);
		    	boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isInCache(file));
		        
		    	// visible is reused for the three items, and each is assigned before use, so no
		    	// value leaks from one item to the next.
		    	boolean visible = false;
		        if (downloadItem != null) {
		            visible = isDownloadable && canStartDownload(file);
		            downloadItem.setVisible(visible);
		        }
		        if (cancelDownloadItem != null) {
		            visible = isDownloadable && isDownloadingOrQueued(file);
		            cancelDownloadItem.setVisible(visible);
		        }
		        if (deleteItem != null) {
		            visible = item != null && item.isDownloadable() && cacheService.isInCache(getCurrentFile());
		            deleteItem.setVisible(visible);
		        }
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Stored under "Track", the key onCreate reads back, so rotation or process recreation
	    // reopens the same episode.
	    outState.putInt("Track", currentIndex);
	}
	/**
	 * The order matters: the playlist is fetched before showEpisode can find items, and the play
	 * mode is read before any play action. The audio service is bound without startService, while
	 * the cache service is also started and bound as important. An existing cache binding reloads
	 * its two cache files, because another screen may have switched them. Receivers are registered
	 * once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        if (playlist == null) {
        	playlist = Podcast37883_PlaylistManager.getLastPlaylist();
        }
        
        if (playlist != null) {
        	if (currentIndex != -1) {
        		showEpisode(currentIndex);
        	} else {
		    	Intent intent = getIntent();
		    	if (intent != null) {
		            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		            if (trackIndex != -1) {
		                showEpisode(trackIndex);
		            }
		    	}
        	}
        }

    	playerType = PodcastPreferences.getPlayMode(this);
        
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested  = true;
        	Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        	// The audio service is only bound here. Playback keeps it started through startAndBind
        	// when the user presses play.
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
          	bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound) {
	        if (cacheService != null) {
	        	cacheService.switchCache("audio_cache.dat");
	        	cacheService.loadCache("Podcast37883_cache.dat");
	        }
        }

        
        // Each receiver is created only when its field is null. onStop unregisters and nulls all
        // three, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

		// Without a bound service this leaves the bar unchanged. The full refresh happens again in
		// onServiceConnected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
        // The cache is saved before unbinding, while cacheService still holds the reference.
        AudioCacheService.saveCache(this, cacheService);
		// The connection is unbound even if binding was only requested, so a pending bindService
		// is also cancelled. Both flags and the reference are then cleared for the next onStart.
		if (audioServiceBound || audioServiceBindRequested){
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
	        unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
		}
		if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
		if (fileDownloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
		if (cacheServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
        	cacheServiceReceiver = null;
        }
		// Cached view references are dropped, so lazy lookups find the views again after a
		// restart. A null seekBar also ends any pending progressUpdater chain.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int tintColor) {
		// rgb -1 means no swatch colour: the backgrounds keep their colours, but the tint is still
		// applied. A tint of -1 falls back to the theme colour in applyTint.
		if (rgb != -1) {
			this.toolbarColor = rgb;
	        LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
	        if (buttons != null) {
	        	buttons.setBackgroundColor(toolbarColor);
	        }
	        LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
	        if (header != null) {
	        	header.setBackgroundColor(toolbarColor);
	        }
		}

        applyTint(tintColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
