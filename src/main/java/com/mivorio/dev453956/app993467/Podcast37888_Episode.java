/*
 * Shows one podcast episode from the current playlist and drives its playback and its local
 * download cache. onStart binds to two services, a player and a cache manager, and onStop unbinds
 * both; bound and connecting flags keep each bind from being issued twice. Three local broadcast
 * receivers, registered in onStart, feed playback state, position, download progress and cache
 * status back into the seek bar, status text, play and pause buttons and menu items. loadTrack is
 * the central refresh: it sets trackIndex, fills the header and re-derives the controls from the
 * services. Commands go to a bound service directly, or as startService intents when no binding
 * exists.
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

import com.mivorio.dev453956.app993467.AudioService.PlaybackState;
import com.mivorio.dev453956.app993467.CacheItem.CacheState;

import java.util.Date;

public class Podcast37888_Episode extends MivorioActivity 
{
	/**
	 * Starts at -1 so onCreate looks the analytics id up only once per instance.
	 */
	int analyticsId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded yet. loadTrack changes
	 * it only when the playlist has an item at the new index. It is saved under "Track" and read
	 * back in onCreate, and onStart reloads it whenever it is not -1.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean showShareItem = true;
	/**
	 * Filled from Podcast37888_PlaylistManager in onStart and onNewIntent. audioConnection swaps
	 * it for the service's own instance when both describe the same playlist, so current index and
	 * playback state are read from one shared object.
	 */
	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences in each onStart. The play button and the context menu's
	 * Play entry pass it to playTrack, which streams or downloads based on it.
	 */
	private PlayerType playMode = PlayerType.STREAM; 
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * each updater checks for null before toggling visibility.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Set in onCreate. All three receivers register through it in onStart and unregister through
	 * it in onStop.
	 */
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Used only by the DELETED branch of the cache receiver, to restore the normal status text
	 * after a delay.
	 */
	private final Handler handler = new Handler();
	private int iconColor = -536870913;
	
	//////////////////////
	// Variables used by service binding
	//////////////////////
	
	private boolean serviceBound;
	/**
	 * Set just before bindService and cleared only in onStop. onStop unbinds when it is true even
	 * though serviceBound is still false, covering a bind whose callback has not arrived yet.
	 */
	private boolean serviceConnecting;
	/**
	 * Null until audioConnection connects, and reset to null on disconnect and in onStop. Most
	 * methods test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * cacheBound, cacheConnecting and audioCacheService follow the same life cycle as the player
	 * fields above, driven by cacheConnection.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	//////////////////////
	// Variables used by PlayerControls
	//////////////////////
	
	private View controlsView;
	/**
	 * Views below are looked up lazily on first use. seekBar and statusText are cleared in onStop,
	 * so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Built by the instance initializer near the end of the class, after blinkTask has been
	 * assigned.
	 */
	private BlinkTimer statusBlinker;
	/**
	 * Flipped by every blinkTask run, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean statusVisible;
	/**
	 * Both listeners are shared instances. updateControlButtons hands one or the other to the
	 * controls view, depending on whether this track is playing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Looks the view up once and then reuses the field. Callers that get a non-null result go on
	 * to use the seekBar field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Returns where the user left the seek bar, or 0 with no bar. playTrack sends this as the
	 * SEEK_TO extra, so playback starts at the dragged position.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * The cache entry takes priority over defaultValue unless it is NONE or the cache service is
	 * unbound. For example, a DOWNLOADED entry is shown as DOWNLOADED while playing, but a NONE
	 * entry falls back to the PLAYING default the caller passed.
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState defaultValue)
	{
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getEntry(fileName);
		if (status != CacheState.NONE)
			return status;
		return defaultValue;
	}
	
	//////////////////////
	// Variables used by Swatcher
	//////////////////////
	
	private int swatchColor;
	
	/**
	 * A primaryColor of -1 means no swatch colour was found, so both backgrounds keep their theme
	 * colours. The text and icon colours are applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
	{
		if (primaryColor != -1)
		{
			swatchColor = primaryColor;
	    	// The controls bar and the episode header get the same colour, so they read as one
	    	// band.
	    	LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	    	if (layout != null)
	    		layout.setBackgroundColor(swatchColor);
	    	layout = (LinearLayout) findViewById(R.id.episode_header);
	    	if (layout != null)
	    		layout.setBackgroundColor(swatchColor);
		}
		applyToolbarColor(titleTextColor);
	}
	
	/**
	 * Resolves the colour used on the play and pause icons and the five text views. A
	 * titleTextColor of -1 means the colour comes from the theme's toolbar_theme attribute. When
	 * that attribute resolves to 0, iconColor keeps its previous value.
	 */
	private void applyToolbarColor(int titleTextColor)
	{
    	if (titleTextColor == -1)
    	{
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				titleTextColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, toolbarThemeId));
				iconColor = titleTextColor;
			}
    	}
    	else
    		iconColor = titleTextColor;
    	
	    ImageView iv = (ImageView) findViewById(R.id.play);
	    if (iv != null)
	    	iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    iv = (ImageView) findViewById(R.id.pause);
	    if (iv != null)
	    	iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(iconColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Static, so all instances of this activity share one helper.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	// Return the local Activity name that was shown.
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast37888_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}


	/**
	 * Inflates the player controls, wires the play and pause click listeners, and registers the
	 * controls for long-press context menus. It also loads ads and applies the theme colours
	 * before any swatch arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Podcast37888_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the episode_controls layout. NO_ID lets the inflated root
			// keep the ID given in that layout.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			stub.setVisibility(View.GONE);
		}
	    // Registering the play button, pause button and button area for context menus makes a long
	    // press on any of them open onCreateContextMenu.
	    if (playButton == null)
	    	playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	    {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
	    }
	    if (pauseButton == null)
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
	    	pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
	    }
	    if (controlsView == null)
	    	controlsView = findViewById(R.id.buttons);
	    if (controlsView != null)
	    	registerForContextMenu(controlsView);
		if (analyticsId == -1)
			analyticsId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467" + ".Podcast37888");
	    // Only trackIndex is restored here. onStart then reloads that track, because it calls
	    // loadTrack whenever trackIndex is not -1.
	    if (savedInstanceState != null)
		{
			// Get previously saved data
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
	    if (playlist != null && trackIndex == -1)
	    {
	    	Intent intent = getIntent();
	    	if (intent != null)
	    	{
	    		int index = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast37888_PlaylistManager.getCurrentPlaylist();
	    		loadTrack(index);
	    	}
	    }
	    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Lets the hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 takes the colour from the theme. onToolbarSwatchReady later overrides it when
		// a swatch arrives.
		applyToolbarColor(-1);
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void showCacheStatus(CacheState newStatus)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			String text;
			if (newStatus == CacheState.STOPPED || newStatus == CacheState.READY)
				text = "";
			else
				text = newStatus.getLabel(this);
			statusText.setText(text);
		}
	}
	
	/**
	 * Used for free text that has no CacheState label, such as buffering, deleted, error messages
	 * and download progress.
	 */
	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, but only calls
	 * supportInvalidateOptionsMenu when an item actually changed. For example, an uncached
	 * downloadable track whose entry is DOWNLOADING gets download hidden, cancel shown and delete
	 * hidden.
	 */
	private void updateCacheMenuItems()
	{
		boolean redrawMenu = false;
		if (audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			boolean streamable = false;
			AudioItem ai = playlist.getItem(trackIndex);
			// "streamable" here means a streamable track that is not yet in the cache. Download
			// and cancel require it.
			if (ai != null && ai.isDownloadable() && !audioCacheService.isInCache(fileName))
				streamable = true;
			
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				// isDownloadable is false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING entries,
				// so Download is offered only for idle, cancelled or failed files.
				boolean visible = (streamable && isDownloadable(fileName));
				if (oldVisible != visible)
				{
					redrawMenu = true;
					downloadItem.setVisible(visible);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean visible = (streamable && isDownloading(fileName));
				if (oldVisible != visible)
				{
					redrawMenu = true;
					cancelDownloadItem.setVisible(visible);
				}
				
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				// Delete depends only on the file being in the cache, not on the streamable flag.
				boolean visible = audioCacheService.isInCache(getCurrentFile());
				if (oldVisible != visible)
				{
					redrawMenu = true;
					deleteItem.setVisible(visible);
				}
			}
		}
		else
		{
			// Without a bound cache service or a playlist, all three cache items are hidden.
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					redrawMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					redrawMenu = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					redrawMenu = true;
				}
			}
		}
		// The progress receiver calls this on every PROGRESS broadcast. Invalidating only on a
		// change keeps the menu from being rebuilt for each progress update.
		if (redrawMenu)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Shows "go to current track" only when the service is playing this playlist at a different
	 * index. For example, the service on track 3 while track 5 is shown makes the item visible,
	 * and choosing it loads track 3.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && 
					(playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (oldVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}
	
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	/**
	 * Only the progress and the time text are reset. The bar's maximum stays as it was.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void startStatusBlink()
	{
		if (statusBlinker != null)
			statusBlinker.start();
	}
	
	/**
	 * Forces the time text visible on stop, because the last blink may have left it invisible.
	 * Nothing happens unless both the blinker and the text view exist.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null && currentTimeText != null)
		{
			statusBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Polls the service once a second through seekBar.postDelayed. It moves the bar only while the
	 * service is on this playlist and track. It reposts itself only while playing, so the chain
	 * ends by itself after a pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable() 
	{
		public void run() 
		{
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playbackSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean trackPlaying = (playbackSamePlaylist && audioService.currentIndex == trackIndex);
				if (trackPlaying)
				{				
					int seekPos = audioService.getPosition();
					if (seekPos > 0) 
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatTime(seekPos));
					}
					else
					{
						seekBar.setProgress(0);					
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
	};

	/**
	 * Null and empty names never match, so the "" that getCurrentFile returns with no track cannot
	 * match an empty extra.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
	}
	
	/**
	 * The shown item's url is the key for every cache lookup and every broadcast filter in this
	 * activity. It is "" when no playlist or item exists.
	 */
	private String getCurrentFile()
	{
		String fileName = "";
		if (playlist != null)
		{
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null)
				fileName = ai.url;
		}
		return fileName;
	}
	
	/**
	 * True when the bound service holds this same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Loads the item at newTrackIndex into the header, then rebuilds the seek bar, status text,
	 * menu items and buttons from the cache and player services. An index with no item returns
	 * before anything changes, so trackIndex keeps its old value. Any part that needs an unbound
	 * service is skipped; the service-connection callbacks cover that part once they run.
	 */
	private void loadTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem ai = playlist.getItem(newTrackIndex);
			if (ai == null)
				return;
			trackIndex = newTrackIndex;
			String title = ai.title;
			String description = ai.description;
			String date = "";
			// An unparseable date is shown as the raw string. A parsed one becomes a relative span
			// with one-minute resolution, abbreviated.
			if (ai.date != null && ai.date.length() > 0)
			{
				// For example, a date about two hours in the past comes out as an abbreviated
				// hours-ago phrase, not as a calendar date.
				Date parsedDate = DateParser.parse(ai.date);
				Date now = new Date();
				if (parsedDate != null)
					date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					date = ai.date;
			}
			String artist = ai.artist != null ? ai.artist : "";
			
			TextView tv = (TextView) findViewById(R.id.title_text);
			if (tv != null)
				tv.setText(title);
			tv = (TextView) findViewById(R.id.track_text);
			// The counter is 1-based: trackIndex 0 in a 12-item playlist is formatted as x_of_y
			// with 1 and 12.
			if (trackIndex != -1 && playlist != null)
			{
				String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (tv != null)
				{
					tv.setText(trackText);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			tv = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0)
			{
				if (tv != null)
				{
					tv.setText(date);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			tv = (TextView) findViewById(R.id.description_text);
			if (tv != null)
				tv.setText(description == null ? getString(R.string.no_description) : description);
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			tv = (TextView) findViewById(R.id.artist_text);
			// Without an artist, the artist heading, line and text are hidden.
			if (artist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(artist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			refreshCacheStatus(ai.url);
			// Hide download progress unless this file is downloading
			CacheState status = CacheState.NONE;
			// A file that is still downloading keeps its progress bar, which the next PROGRESS
			// broadcast updates.
			if (audioCacheService != null)
				status = audioCacheService.getEntry(ai.url);
			if (status != CacheState.DOWNLOADING)
				hideDownloadProgress();
			// Restore saved progress into seek bar and current time text
			resetSeekBar();
			// A positive saved position from the cache service replaces the zero just set by
			// resetSeekBar.
			restoreSavedProgress(ai.url);
			// The bar's maximum is the item's duration times 1000. A zero duration leaves the
			// total time text and the maximum unchanged.
			if (ai.duration > 0)
			{
				setTotalTimeText(TimeFormatter.formatDuration(ai.duration));
				if (getSeekBar() != null)
					seekBar.setMax(ai.duration * 1000);
			}
			updateGotoTrackItem();
			updateCacheMenuItems();
			// The playback-state branches match AudioServiceReceiver's STATE_CHANGED handling, so
			// a newly loaded track shows the service's state without waiting for the next
			// broadcast.
			if (audioService != null)
			{
				updateControlButtons(audioService.isPlaying());
				CacheState newStatus;
				PlaybackState ps = audioService.getPlaybackState();
				if (ps == PlaybackState.Playing)
				{
					syncSeekBar();
					stopStatusBlink();
					newStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
					showCacheStatus(newStatus);
				}
				else if (ps == PlaybackState.Paused)
				{
					// Paused state is shown by blinking the current time.
					startStatusBlink();
					newStatus = CacheState.PAUSED;
					showCacheStatus(newStatus);
				}
				else if (ps == PlaybackState.Stopped)
				{
					resetSeekBar();
					stopStatusBlink();
					newStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
					showCacheStatus(newStatus);
				}
				else if (ps == PlaybackState.Preparing)
				{
					stopStatusBlink(); // Don't blink
					boolean streaming = false;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						// Buffering text appears only when the track is fetched over the network:
						// downloadable, and not cached or with no cache service to ask.
						if (trackItem != null && trackItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isInCache(trackItem.url)))
							streaming = true;
					}
					if (streaming)
						setStatusText(getString(R.string.buffering));
				}
			}
			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(AppResources.getResourceName(this, analyticsId)).append(")");
		}
	}
	
	/**
	 * The cache service's indexOf result is used as the saved position for the file. Only values
	 * above 0 move the bar and the time text; 0 or less leaves the current display.
	 */
	private void restoreSavedProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			int savedProgress = audioCacheService.indexOf(fileName);
			if (savedProgress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedProgress);
					setCurrentTimeText(TimeFormatter.formatTime(savedProgress));
				}
			}
		}
	}
	
	/**
	 * Hides the download progress bar, looking it up first if needed.
	 */
	private void hideDownloadProgress()
	{
		// Hide download progress bar
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	// Redraw status text based on the current status for the given fileName
	private void refreshCacheStatus(String fileName)
	{
		// Does nothing while the cache service is unbound.
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getEntry(fileName);
			showCacheStatus(status);
		}
	}
	
	/**
	 * True whenever the service is positioned on this playlist and track, whether it is playing,
	 * paused or stopped. Callers add isPlaying or isPaused checks when they need the actual state.
	 */
	private boolean isPlayingThisTrack()
	{
		return ((audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex));
	}
	
	/**
	 * Hands the playlist to the service, then picks one of four paths: local or asset files play
	 * directly; cached files play from the cache; streaming mode plays from the network; any other
	 * mode downloads the file. Each path stores the current seek position with setProgress2 first,
	 * so playback resumes where the bar stands. Player type 2 marks this player in intents and
	 * broadcasts.
	 */
	private void playTrack(PlayerType pt)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai == null)
				return;
			// Local files and bundled assets skip all cache checks.
			if (ai.isLocalFile() || ai.isAsset())
			{
				// Local audio: play it directly
				Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY");
				intent.setClass(getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPos);
				if (audioCacheService != null)
					audioCacheService.setProgress2(ai.url, seekPos);
				showCacheStatus(CacheState.PLAYING);
				startAndBindService(intent);
			}
			else if (!ai.isLiveStream() && ai.isDownloadable())
			{
				// Downloadable items need the cache service to decide between cached playback,
				// streaming and downloading. Without it, the user gets a toast and nothing starts.
				if (audioCacheService == null)
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				if (audioCacheService.isInCache(ai.url))
				{
					// Already cached: play the cached file
					Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY");
					intent.setClass(getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress2(ai.url, seekPos);
					// Shows STREAMING only when the service is already on this file and reports
					// streaming; otherwise it shows PLAYING.
					showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
							? CacheState.STREAMING : CacheState.PLAYING);
					startAndBindService(intent);
					return;
				}
				if (pt == PlayerType.STREAM)
				{
					Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY");
					intent.setClass(getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress2(ai.url, seekPos);
					// The reverse case: PLAYING when the service already plays this file from the
					// cache, STREAMING otherwise.
					showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
							? CacheState.PLAYING : CacheState.STREAMING);
					startAndBindService(intent);
					return;
				}
				// Otherwise download the file and play it when done
				if (isDownloadable(ai.url))
				{
					String uri = ai.url;
					// An empty url leaves the method without any message.
					if (uri != null && uri.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							// Storing the position before the download starts keeps it available
							// when the downloaded file is played later.
							audioCacheService.setProgress2(ai.url, getSeekPosition());
							if (!audioCacheService.download(uri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							return;
						}
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Pauses only when the service is on this playlist and track, so the pause button cannot pause
	 * another episode. The cache entry is marked PAUSED before the PAUSE intent is sent.
	 */
	private void pauseTrack()
	{
		if (audioService != null && playlist != null && 
				(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex))
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE");
			intent.setClass(getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Queued and active downloads both count as downloading, which is when a cancel action is
	 * offered.
	 */
	private boolean isDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getEntry(fileName);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			return true;
		else
		{
			return false;
		}
	}
	
	/**
	 * For example, NONE, CANCELLED and ERROR entries return true, as does any call while the cache
	 * service is bound but the entry is in another state not listed. An unbound cache service
	 * returns false.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getEntry(fileName);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || 
			status == CacheState.DOWNLOADED || status == CacheState.PLAYING)
			return false;
		else
		{
			return true;
		}
	}
	
	/**
	 * Builds the long-press menu from item IDs 11 to 19, which onContextItemSelected handles. Only
	 * the header is set unless both the cache service and a playlist are present. Downloadable
	 * uncached tracks get download, cancel, stream, pause and stop entries by state; other tracks
	 * get play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null)
		{
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null && ai.isDownloadable() && !audioCacheService.isInCache(getCurrentFile()))
			{
				// Can download
				if (allowDownload && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
				CacheState status = CacheState.NONE;
				if (audioCacheService != null)
					status = audioCacheService.getEntry(getCurrentFile());
				// We don't let the user ask to stream a file that is already streaming, playing, paused, downloading or downloaded
				if (audioCacheService != null && status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
						status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				
				// Pause needs the service to be actively playing this track. Stop below also
				// accepts a paused track.
				if (isPlayingThisTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Cannot download; show Play, plus Pause and Stop when the service is available
				if (audioService == null)
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the bar is past its start, whether or not the service is
			// on this track.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isInCache(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * An ID that is already present is not added again, so an entry appears only once even if this
	 * is called for a menu that already holds it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int title)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, title);
		}
	}

	/**
	 * Static, so the value is shared by all instances. It gates the context menu's download
	 * entries and all three cache items in onPrepareOptionsMenu.
	 */
	private static boolean allowDownload = true;
	
	/**
	 * Each case returns true after handling its ID. Unknown IDs go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		Intent intent;
			switch (item.getItemId()) { 
			case 11 : 
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(trackIndex);
					{
						if (ai != null)
						{
							// A fresh request code from RequestCodes.next() keeps this
							// PendingIntent from matching an earlier one with the same intent,
							// which the system would otherwise reuse.
							int requestCode = RequestCodes.next();
							PendingIntent playAction = Podcast37888.buildPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);
							if (audioCacheService != null)
								audioCacheService.downloadWithAutoplay(getCurrentFile(), false, true, playAction);
							else
							{
								// Without a bound cache service, the same request is sent as a
								// DOWNLOAD intent carrying the URI, the autoplay flag and the
								// PendingIntent that plays the track when the download finishes.
								intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD");
								intent.setClass(getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
								intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", playAction);
								startService(intent);
							}
							this.getActivityTitleForAnalytics();
						}
					}
				}
				return true; 
			case 12 : 
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD");
					intent.setClass(getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true; 
			// Cancel only acts while the cache service is bound; there is no intent fallback.
			case 13 : // Cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case 14 : // Stream
				playTrack(PlayerType.STREAM);
				this.getActivityTitleForAnalytics();
				return true;
			case 15 : // Play
				playTrack(playMode);
			    this.getActivityTitleForAnalytics();
				return true;
			case 16 : // Pause
				if (isPlayingThisTrack())
					pauseTrack();
				return true;
			case 17 : // Stop
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP");
					intent.setClass(getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Seeks the service to 0 and clears the saved progress of the playlist's current item,
			// which can differ from the shown track. The bar itself is reset only when the shown
			// track is the one being played.
			case 18 : // Rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null)
						{
							audioCacheService.setProgress2(ai.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19 : // Delete
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFile());
				else
				{
					intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE");
					intent.setClass(getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			return super.onContextItemSelected(item); 
	}
	
	/**
	 * Keeps references to the cache and goto items so later updates can toggle them without a
	 * rebuild. The share item is pinned to the action bar with its own icon, or removed when
	 * showShareItem is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp); 
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on each menu redraw. Goto needs the service to be on this playlist with a current index
	 * other than trackIndex. The cache items follow updateCacheMenuItems' rules, but all three are
	 * hidden unless allowDownload is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		if (allowDownload && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			boolean streamable = false;
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null && ai.isDownloadable() && !audioCacheService.isInCache(fileName))
				streamable = true;
			
			if (downloadItem != null)
				downloadItem.setVisible(streamable && isDownloadable(fileName));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(streamable && isDownloading(fileName));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isInCache(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share and preferences build an intent and break to the startActivity call at the end. Every
	 * other case returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
		case R.id.share:
			// The share text is the title, then artist, album and date in parentheses where
			// present, then the url. For example, an item with an artist and album but no date
			// yields "Title (Artist, Album) url". A date is added only if DateParser can read it.
			String message = "";
			String activityTitle = "";
		    activityTitle = getTitle().toString();
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(trackIndex);
				if (ai != null)
				{
					String title = ai.title;
					String artist = ai.artist;
					String album = ai.album;
					String date = ai.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate)
					{
						title += " (";
						if (hasArtist)
						{
							title += artist;
							if (hasAlbum)
								title += ", " + album;
							if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
		        	message += title + " ";
					message += ai.url;
					// With no item, the activity title is shared instead, and in either case it is
					// wrapped in the listening_to string.
					activityTitle = message;
				}
				
			}
		    intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		// Jumps to the playlist's current track. An index of -1 or a missing playlist gives a
		// toast instead.
		case R.id.goto_current_track:
			String errorMsg;
			if (playlist != null)
			{
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1)
				{
					loadTrack(currentTrackIndex);
					return true;
				}
				errorMsg = getString(R.string.no_current_track);
			}
			else
				errorMsg = getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return true;
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFile(), false);
			else
			{
				intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD");
				intent.setClass(getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFile());
			else
			{
				intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE");
				intent.setClass(getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive())
			{
				intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP");
				intent.setClass(getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem ai = playlist.getCurrentItem();
					if (ai != null)
					{
						audioCacheService.setProgress2(ai.url, 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * The order matters. The track is reloaded before the services reconnect, so the
	 * service-dependent parts of loadTrack are skipped here and rerun in the connection callbacks.
	 * Then both services are bound, the three receivers registered, and the seek bar synced.
	 */
	@Override
	protected void onStart()
	{
	    super.onStart();
		if (playlist == null)
			playlist = Podcast37888_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// A track already set in this instance or restored from saved state wins over the
			// launching intent's TRACK_INDEX.
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}
	    playMode = PodcastPreferences.getPlayMode(this);
	    // The connecting flag stops a second bind while the first callback is pending. onStop
	    // clears both flags.
	    if (!serviceBound && !serviceConnecting)
	    {
			serviceConnecting = true;
			Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START");
			intent.setClass(getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
	   		bindService(intent, audioConnection, BIND_AUTO_CREATE);
	    }
	    if (!cacheBound && !cacheConnecting)
	    {
			cacheConnecting = true;
			// Start the cache, and bind to it
			Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START");
			intent.setClass(getApplicationContext(), AudioCacheService.class);
	   		// Starting the cache service as well as binding keeps it running after this activity
	   		// unbinds. BIND_IMPORTANT raises the bound service's priority.
	   		startService(intent);
	   		bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
	    }
	    else if (cacheBound && audioCacheService != null)
	    {
	    	// Already bound; just switch to proper cache
	    	audioCacheService.switchCache("audio_cache.dat");
	    	// Same two calls, in the same order, as the cache connection's callback. The resulting
	    	// LOADED broadcast for either file name refreshes the menu items.
	    	audioCacheService.loadCache("Podcast37888_cache.dat");
	    }
	    // Each receiver field is nulled in onStop, so every start registers a fresh receiver
	    // exactly once.
	    if (audioReceiver == null)
	    {
	        IntentFilter audioFilter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
	    }
	    if (downloaderReceiver == null)
	    {
	        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, cacheFilter);
	    }
	    if (cacheReceiver == null)
	    {
	        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
	        cacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
	    }
	    syncSeekBar();
	}
	
	/**
	 * Re-finds the seek bar on every call, then sets it from the service when that service is
	 * prepared on this track, or from the saved cache position otherwise. It also installs the
	 * drag listener and updates the buttons. Nothing happens while the player service is unbound,
	 * so the drag listener first appears after audioConnection connects.
	 */
	private void syncSeekBar()
	{
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null && audioService != null)
        {
        	boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    		boolean trackPlaying = (samePlaylist && audioService.currentIndex== trackIndex);;
        	// With the service prepared on this track, the bar's maximum is the service duration,
        	// replacing the item-based maximum from loadTrack.
        	if (audioService.isPrepared() && trackPlaying)
        	{
	    		seekBar.setMax(audioService.getDuration());
				String currentTime = "0:00";
				int seekPos = audioService.getPosition();
				if (seekPos > 0) 
				{
					seekBar.setProgress(seekPos);
					currentTime = TimeFormatter.formatTime(seekPos);
				}
				else
					seekBar.setProgress(0);
            	setCurrentTimeText(currentTime);
				int duration = audioService.getDuration();
				String totalTime = "0:00";
				if (duration > 0)
				{
					totalTime = TimeFormatter.formatTime(duration);
				}
            	setTotalTimeText(totalTime);
    			// The once-a-second updater is started only while playing.
    			if (audioService.isPlaying())
    				seekBar.postDelayed(seekBarUpdater, 1000);
        	}
        	else
        	{
        		// For a track the service is not playing, the bar shows the saved position, or 0
        		// when none is stored.
        		AudioItem ai = null;
        		if (playlist != null)
        			ai = playlist.getItem(trackIndex);
        		if (audioCacheService != null && ai != null)
				{
					int savedProgress = audioCacheService.indexOf(ai.url);
					if (savedProgress > 0)
					{
						seekBar.setProgress(savedProgress);
		            	setCurrentTimeText(TimeFormatter.formatTime(savedProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
        	}
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStartTrackingTouch(SeekBar sb) 
				{
				}
		
				public void onStopTrackingTouch(SeekBar sb) 
				{
				}
		
				public void onProgressChanged(SeekBar sb, int seekPos, boolean fromUser)
				{
					// Only user drags count. Programmatic setProgress calls from the updater and
					// the receivers do not echo back as seeks.
					if (fromUser && audioService != null)
            		{
    					boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    		    		boolean trackPlaying = (samePlaylist && audioService.currentIndex== trackIndex);;
	           			if (trackPlaying)
	           				audioService.seekTo(seekPos);
						// The time text and the saved position follow the drag even when this
						// track is not playing, so a later play starts from the dragged point.
						setCurrentTimeText(TimeFormatter.formatTime(seekPos));
						if (audioCacheService != null)
							audioCacheService.setProgress2(getCurrentFile(), seekPos);
	           		}
				}
			});
			// Pause is shown only when the service is playing this very track.
			updateControlButtons(audioService.isPlaying() && trackPlaying);
        }
	}

	/**
	 * Tears down everything onStart set up: blinking, service bindings and receivers. The cache is
	 * saved before unbinding, because audioCacheService is set to null further down in this
	 * method.
	 */
	@Override
    protected void onStop()
    {
        super.onStop();
        // onServiceConnected starts the blink again after the next onStart binds.
        stopStatusBlink();
        AudioCacheService.saveCache(this, audioCacheService);
	    if (serviceBound || serviceConnecting)
		{
	   		unbindService(audioConnection);
	   		serviceBound = false;
			serviceConnecting = false;
	   		audioService = null;
		}
	    if (cacheBound || cacheConnecting)
		{
	   		unbindService(cacheConnection);
	   		cacheBound = false;
			cacheConnecting = false;
	   		audioCacheService = null;
		}
        if (audioReceiver != null)
        {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
        }
		// Dropping these cached views makes the lazy getters find them again after the next start.
		statusText = null;
		seekBar = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

	/**
	 * Handles player broadcasts. A state change for another player type, another playlist position
	 * or another item resets the controls as not playing. Otherwise the state is applied the same
	 * way loadTrack does. Position updates for the shown file move the bar and are stored as
	 * progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action))
	        {
	    		String stateString = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
	    		int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
			    AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");
			    // The broadcast counts for this screen only when it comes from player type 2, the
			    // playlist's current index equals trackIndex, and the broadcast item matches the
			    // playlist's current item.
			    if (playerType != 2 || (playlist == null || (
			        currentItem == null || (
			            playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())))))
	    		{
					resetSeekBar();
					updateControlButtons(false);
					stopStatusBlink();
	    		}
	    		else
	    		{
	    			// The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for
	    			// a missing or unknown name.
	    			PlaybackState ps = PlaybackState.valueOf(stateString);
	    			updateControlButtons(ps == PlaybackState.Playing);
	    			CacheState newStatus;
					if (ps == PlaybackState.Playing)
					{
						syncSeekBar();
						stopStatusBlink();
						newStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
						showCacheStatus(newStatus);
					}
					else if (ps == PlaybackState.Paused)
					{
						startStatusBlink();
						newStatus = CacheState.PAUSED;
						showCacheStatus(newStatus);
					}
					else if (ps == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopStatusBlink();
						newStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
						showCacheStatus(newStatus);
					}
					else if (ps == PlaybackState.Preparing)
					{
						stopStatusBlink(); // Don't blink
						boolean streaming = false;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isInCache(trackItem.url)))
								streaming = true;
						}
						if (streaming)
							setStatusText(getString(R.string.buffering));
					}
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
					{
						// Update the goto-track menu item
						updateGotoTrackItem();
					}
	    		}
	        }
	      	else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action))
	        {
	      		// Only the shown file's position is applied, so a position update from another
	      		// track does not move this bar.
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
	      		if (isCurrentFile(fileName))
	      		{
		      		int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress2(fileName, seekPosition);
	      		}
	        }
	      	else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	        }
	      	else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action))
	        {
	          	// A missing index arrives as -1, and loadTrack leaves the screen as it is when the
	          	// playlist has no item there.
	          	int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
	          	if (newTrackIndex != trackIndex)
	          		loadTrack(newTrackIndex);
	        }
	      	else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action))
	        {
	      		if (audioService != null)
	      			showCacheStatus(CacheState.ERROR);
	        }
	    }
	};

	// Get messages from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    /**
	     * Applies cache service broadcasts to the shown file only, matching the FROM_URI extra
	     * (FILE for status changes) against getCurrentFile. LOADED is accepted for either of the
	     * two cache files that switchCache and loadCache name. Download finished, cancel, error
	     * and status changes each update the status text and the menu items.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action))
	        {
	    		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
	    		if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37888_cache.dat")))
	    		{
	    			updateCacheMenuItems();
	    		}
	        }
	    	else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action))
	        {
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	    		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	    			updateCacheMenuItems();
	        }
	    	else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	    			"com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	        {
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
		    		// A finished download, or a file already in the cache, hides the progress bar
		    		// and switches the menu from download to delete.
		    		hideDownloadProgress();
		    		updateCacheMenuItems();
		    		showCacheStatus(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null)
					{
						// -1 means no position is known (the service is not on this track), so only
						// the status is stored.
						int seekPosition = -1;
						if (isPlayingThisTrack())
							seekPosition = audioService.getPosition();
						if (seekPosition != -1) // Update cached file with new status and position
							audioCacheService.setProgressStatus(fileName, seekPosition, CacheState.DOWNLOADED);
						else // Just update cached file with new status
							audioCacheService.setStatus(fileName, CacheState.DOWNLOADED);
					}
	      		}
	        }
	    	else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action))
	    	{
	    		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	    		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	    		{
	    			// The deleted text stays for 4500 ms. After that the runnable shows the player
	    			// state, or the cache entry when the player is neither playing nor paused or
	    			// is unbound.
	    			setStatusText(context.getString(R.string.status_deleted));
	    			if (handler != null)
	    			{
	    				handler.postDelayed(new Runnable() 
	    				{
	    					public void run() 
	    					{
	    						CacheState newStatus;
	    						if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										newStatus = CacheState.PLAYING;
										showCacheStatus(newStatus);
									}
									else if (audioService.isPaused())
									{
										newStatus = CacheState.PAUSED;
										showCacheStatus(newStatus);
									}
									else
									{
										if (audioCacheService != null)
											showCacheStatus(audioCacheService.getEntry(getCurrentFile()));
									}
								}
	    						else
	    						{
	    							if (audioCacheService != null)
	    							{
				    					showCacheStatus(audioCacheService.getEntry(getCurrentFile()));
	    							}
	    						}
	    						updateCacheMenuItems();
	    					}
	    				}, 4500);
	    			}
	    			Toast.makeText(Podcast37888_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
	      			showCacheStatus(CacheState.CANCELLED);
	    			updateCacheMenuItems();
	      		}
	    	}
	    	else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action))
	    	{
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
	      			// Update status text with the error message, if any
	      			String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
	      			// A non-empty error message from the service is shown verbatim inside
	      			// error_message. Otherwise the generic ERROR label is used.
	      			if (errorMessage != null && errorMessage.length() > 0)
	      				setStatusText(context.getString(R.string.error_message, errorMessage));
	      			else
	      				showCacheStatus(CacheState.ERROR);
	    			updateCacheMenuItems();
	      		}
	    	}
	    	else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
	      			String statusString = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
	      			if (statusString != null)
	      			{
	      				// The STATUS extra must be an exact CacheState name for valueOf to
	      				// succeed.
	      				CacheState newStatus = CacheState.valueOf(statusString);
		      			showCacheStatus(newStatus);
			    		updateCacheMenuItems();
	      			}
	      		}
	    	}
	    }
	}
    
	// Get messages from FileDownloader
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    /**
	     * Applies downloader broadcasts for the shown file only. Progress updates show a
	     * bytes-of-total text and the progress bar when the total is known, or just the bytes
	     * downloaded so far. Cancel and error hide the bar and refresh the menu.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
		            long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
		            long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
		            if (totalBytes > 0)
		            {
		            	setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		            	// Both byte counts pass through TimeFormatter.toProgressUnits before
		            	// reaching the int-based ProgressBar.
		            	int progress = TimeFormatter.toProgressUnits(progressBytes);
		            	int max = TimeFormatter.toProgressUnits(totalBytes);
				    	
				    	
				    	if (downloadProgress == null)
				    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				    	if (downloadProgress != null)
				    	{
				    		downloadProgress.setMax(max);
				    		downloadProgress.setProgress(progress);
				    		// The bar hides itself once progress reaches max; for example,
				    		// progress equal to the total byte count hides it.
				    		downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
				    	}
		            }
		            else
		            {
		            	// A total of 0 or less means the size is unknown, so only the bytes-so-far
		            	// text is shown and the bar is left alone.
		            	setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
		            }
		      		updateCacheMenuItems();
	      		}
	        }
	    	else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
	      			showCacheStatus(CacheState.CANCELLED);
	      			hideDownloadProgress();
	    			updateCacheMenuItems();
	      		}
	        }
	    	else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action))
	    	{
	      		String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
	      		if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
	      		{
		            // Show error status
		      		String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
		      		if (message != null && message.length() > 0)
		            	setStatusText(context.getString(R.string.error_message, message));
		            else
		            	showCacheStatus(CacheState.ERROR);
		      		hideDownloadProgress();
		    		updateCacheMenuItems();
	    		}
	    	}
	    }
	}

//////////////////////////////////////////////////////////////////////////
// AudioService functions and code
//////////////////////////////////////////////////////////////////////////

	private final class PlayClickListener implements android.view.View.OnClickListener
	{
		/**
		 * Plays with the mode read from preferences in onStart.
		 */
		@Override
		public void onClick(View v)
		{
			playTrack(playMode);
		    getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * pauseTrack ignores the click unless the service is on this track.
	 */
	private final class PauseClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pauseTrack();
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. A tap anywhere on the controls area
	 * runs the matching action: pause while playing, play otherwise.
	 */
	private void updateControlButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);
		if (controlsView != null)
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * On connect, the service is taken from the binder's reference; a null result leaves
     * serviceBound false. The method then decides who owns playback. An empty service playlist or
     * an idle different playlist gets this playlist. The same playlist is adopted from the
     * service. A different playlist that is preparing, playing or paused is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
		public void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been established, 
            // giving us the service object we can use to interact with the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
    		// Syncing first shows the service's position for this track before any playlist
    		// handover below.
    		syncSeekBar();
    		if (playlist != null)
    		{
    			// If current Playlist is already being played, attach Audio Service to it.
    			// Otherwise, start or resume playing the current Playlist.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0)
				{
					// Start the service with this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSamePlaylist(activePlaylist))
						playlist = activePlaylist;
					else if (activePlaylist.playbackState == PlaybackState.Preparing ||
							activePlaylist.playbackState == PlaybackState.Playing ||
									activePlaylist.playbackState == PlaybackState.Paused)
					{
						// Leave service as is -- the user's next click will tell us what to do
					}
					else
					{
						// Start the service with this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}		        
				supportInvalidateOptionsMenu();
				if (audioService != null)
				{
					// Restore pause state, if applicable
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.playbackState == PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							{
								startStatusBlink();
							}
						}
					}
				}
	            return;
		    }
    		// Update display if service is playing the current track
    		Playlist activePlaylist = audioService.getPlaylist();
			// With no playlist of its own, the screen adopts the service's active playlist, but
			// only for player type 2 and when the playlist records this activity's class name or a
			// fragment of it. It then shows the playing track.
			if (activePlaylist != null && activePlaylist.size() > 0 && 
					audioService.getPlayerType() == 2)
			{
				String className = Podcast37888_Episode.this.getClass().getName();
				if (className.equals(activePlaylist.className) || className.contains(activePlaylist.classNameFragment))
				{
					playlist = activePlaylist;
		    		loadTrack(playlist.getCurrentIndex());
				}
			}
       }

		public void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been unexpectedly disconnected-
            // that is, its process crashed.
            serviceBound = false;
            // Bindings made with BIND_AUTO_CREATE reconnect when the service restarts, and
            // onServiceConnected then sets these fields again.
            audioService = null;
        }
    };

//////////////////////////////////////////////////////////////////////////
// AudioCacheService functions and code
//////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		// Selects the cache files, shows the shown track's cache status, and refreshes the menu
		// items. The saved position is restored only when the player is not on this track, so a
		// live position from the player is not overwritten.
		public void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been established, 
            // giving us the service object we can use to interact with the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null)
            {
            	audioCacheService.switchCache("audio_cache.dat");
            	audioCacheService.loadCache("Podcast37888_cache.dat");
            	if (playlist != null)
            	{
        			AudioItem ai = playlist.getItem(trackIndex);
        			if (ai != null)
        			{
        				refreshCacheStatus(ai.url);
            			
            			// See if current playlist is playing this track
            			boolean trackPlaying = (audioService != null && 
            					(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex));
        				if (!trackPlaying)
            				restoreSavedProgress(ai.url);	
        			}
            		updateCacheMenuItems();
            	}
            }
       }

		public void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been unexpectedly disconnected-
            // that is, its process crashed.
            cacheBound = false;
            audioCacheService = null;
        }
    };

	// Start the service, then bind to it if not bound yet so we can send commands to it.
	private void startAndBindService(Intent intent)
	{
		// startService delivers the PLAY command. Binding follows only when not bound yet, and the
		// connection callback then syncs the seek bar; when already bound, the sync happens right
		// away.
		startService(intent);
		if (!serviceBound)
		{
			serviceConnecting = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// We have already bound, so we can update UI immediately
			syncSeekBar();
		}
	}

//////////////////////////////////////////////////////////////////////////
// Blinking Timer code
//////////////////////////////////////////////////////////////////////////

    private final Runnable blinkTask = new Runnable()
	{
		// Each tick from BlinkTimer shows or hides the current-time text, then flips
		// statusVisible.
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	};

	{
		// This initializer sits after the blinkTask field, so blinkTask is already assigned here;
		// placed above it, the timer would receive null.
		statusBlinker = new BlinkTimer(blinkTask);
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Save current Track index so onCreate() can restore it after the activity is re-created
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * A new launch intent replaces the playlist only when the manager has one. A TRACK_INDEX of -1
	 * keeps the current track on screen.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{	
		if (intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast37888_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads ads into the same layout that onCreate used.
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
