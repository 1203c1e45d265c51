/*
 * Shows one podcast episode from a shared playlist and controls playback and offline caching for
 * it through two bound services: an audio service that plays tracks and a cache service that
 * downloads files and keeps a saved position per file. onStart picks up the playlist, shows the
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers, so audioService and cacheService are
 * set only between their connection callbacks and onStop or a disconnect. showTrack fills the
 * views for currentTrack. The connection callbacks and receivers then keep the seek bar,
 * play/pause buttons, status text and menu visibility in step with what the services report. Many
 * checks compare this screen's playlist and currentTrack with the service's playlist and index to
 * decide whether the service is playing the episode on screen.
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

/**
 * Only currentTrack survives recreation, saved under the key "Track"; the playlist itself is
 * fetched again from Podcast37889_PlaylistManager in onStart or onNewIntent rather than saved.
 */
public class Podcast37889_Episode extends MivorioActivity {

	/**
	 * Set true in cacheConnection's callback even when the binder's reference is already empty, so
	 * code that uses the service tests cacheService itself rather than this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Set when onStart calls bindService, so a second onStart before the connection arrives does
	 * not bind again; onStop unbinds when either this or cacheBound is set.
	 */
	private boolean cacheBindRequested;
	/**
	 * Flipped on each blinkTimer tick after being applied, so the current time view alternates
	 * between visible and invisible.
	 */
	private boolean blinkVisible;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Episodes this screen pages through. When the audio service holds an equal list, the
	 * connection callback replaces this with the service's own instance, so getCurrentIndex here
	 * follows the service.
	 */
	private Playlist playlist;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu is first built; every visibility
	 * update checks for null before touching them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The view fields below are looked up lazily by the first helper that needs them; statusView
	 * and seekBar are cleared in onStop so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;

	/**
	 * When false, onPrepareOptionsMenu hides download, cancel and delete, and the context menu
	 * offers no download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Resolved once in onCreate while still -1, then used when building the analytics name in
	 * showTrack.
	 */
	int analyticsId = -1;
	/**
	 * Index in playlist of the episode on screen, -1 until one is shown; only showTrack and
	 * onCreate's restore assign it, and showTrack does so only after the item lookup succeeds.
	 */
	private int currentTrack = -1;
	private boolean showShareItem = true;
	/**
	 * Decides what the play button does for a downloadable episode that is not cached: STREAM
	 * streams it, any other value downloads it. Reloaded from the play mode preference on each
	 * onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioBindRequested;
	private static ActivityHelper parentResolver = new ActivityHelper();
	/**
	 * Tint for the control icons and texts; it keeps this default when applyColors finds no
	 * toolbar theme attribute.
	 */
	private int tintColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Plays the shown episode with the preferred player type; setPlayPauseVisible also installs it
	 * on the buttons container whenever nothing is playing.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithType(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses, but pausePlayback does nothing unless the service is on this very episode.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, reconciles this screen's playlist with the one the audio service already holds,
	 * so returning to the screen neither interrupts other playback nor loses sync with a running
	 * track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through a reference; if that reference is already
			// empty the callback returns and audioBound stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's list and player
				// type 2.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
				}
				else if (serviceList.playbackState != PlaybackState.Preparing && serviceList.playbackState != PlaybackState.Playing && serviceList.playbackState != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the service is paused on exactly the shown episode, the time label
					// stops blinking so the paused position stays readable.
					if (playlist.getCurrentIndex() == currentTrack && audioService.playbackState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}

			}
			else { // We weren't expecting a playlist, but see if we can reconnect, anyway
				// With no list of our own, the service's list is adopted only if it has items, its
				// player type is 2 and its recorded class name equals this class or this class's
				// name contains the recorded fragment.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String currentClassName = getClass().getName();
						if (currentClassName.equals(serviceList.className) || currentClassName.contains(serviceList.classNameFragment)) {
							playlist = serviceList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing audioService makes every "is this episode current" check false until the
			// next connection.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Callers that test getSeekBar() != null and then use the seekBar field directly depend on
	 * this assignment having been made.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * On connect, selects the cache files and then refreshes the status, saved position and menu
	 * items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// switchCache then loadCache with the same two names onStart uses on a rebind;
				// AudioCacheServiceReceiver refreshes menus when either name is reported as
				// loaded.
				cacheService.switchCache("audio_cache.dat");
				cacheService.loadCache("Podcast37889_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						updateCacheStatus(item.url);
						// If the audio service is already on this episode of the same list, the
						// seek bar is showing its live position, so the saved position is not
						// loaded over it.
						boolean alreadyInSeekBar = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
						if (!alreadyInSeekBar) {
							restoreProgress(item.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick of BlinkTimer runs this and flips the current time view; startBlinking and
	 * stopBlinking turn the ticks on and off.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 * Prefers the cache's own state for the file over the given default.
	 */
	private CacheState resolveCacheState(String fileName, CacheState defaultState) {
		// No cache service counts as NONE, so the default wins. With the cache reporting
		// DOWNLOADED and a default of PLAYING, the result is DOWNLOADED; with the cache reporting
		// NONE, it is PLAYING.
		CacheState newState = cacheService != null ? cacheService.getEntry(fileName) : CacheState.NONE;
		if (newState == CacheState.NONE) {
			newState = defaultState;
		}
		return newState;
	}

	/**
	 * A linkColor of -1 asks the toolbar theme for a color: resolveThemeAttr gives a style, and
	 * its resolved attribute becomes the tint; a 0 from resolveThemeAttr leaves tintColor as it
	 * was. Any other value is used as the tint directly. SRC_IN keeps each icon's shape and
	 * replaces its color.
	 */
	private void applyColors(int linkColor) {
		if (linkColor == -1) {
			linkColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (linkColor != 0) {
				tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, linkColor));
			}
		}
		else {
			tintColor = linkColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * startService keeps the service started after this screen unbinds. If not yet bound, it binds
	 * and the connection callback refreshes the seek bar; if already bound no callback will come,
	 * so the seek bar is refreshed here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the item only if no item with that id exists yet, so repeated calls for one menu do not
	 * duplicate entries; group and order are both 0.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int menuTitleResourceId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, menuTitleResourceId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; any other state shows its own label.
	 */
	private void setStatusText(CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			boolean clear = (state == CacheState.STOPPED || state == CacheState.READY);
			if (clear) {
				statusView.setText("");
			}
			else {
				String status = state.getLabel(this);
				statusView.setText(status);
			}
		}
	}

	/**
	 * Starts the shown episode in one of three ways. Assets, local files and downloadable episodes
	 * already in the cache play through the audio service from the seek bar's position. Uncached
	 * downloadable episodes stream when type is STREAM; otherwise a download is started. Live
	 * streams and non-downloadable remote items do nothing, and so does a missing playlist or an
	 * invalid currentTrack.
	 */
	private void playWithType(PlayerType type) {
		Intent intent;
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			// A connected service gets this list, player type 2 and setActive(true) before the
			// play intent is sent; without a connection only the intent goes out.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isAsset() || item.isLocalFile()) {
					intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
					// The seek bar's progress goes out as SEEK_TO and is also recorded for the
					// file through setProgress2, so the cache holds the position playback starts
					// from.
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
					if (cacheService != null) {
						cacheService.setProgress2(item.url, position);
					}
					setStatusText(CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!item.isLiveStream() && item.isDownloadable()) {
					// A downloadable item needs the cache service to tell whether a copy exists,
					// so without it only a toast is shown.
					if (cacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else {
						if (cacheService.isInCache(item.url)) {
							intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
							cacheService.setProgress2(item.url, position);
							CacheState state = CacheState.PLAYING;
							// If the service's current item is this file, the label follows what
							// the service is doing: STREAMING when it reports streaming, otherwise
							// PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
								state = audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
							}
							setStatusText(state);
							startAudioService(intent);
						}
						else {
							if (type == PlayerType.STREAM) {
								intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
								cacheService.setProgress2(item.url, position);
								// Streaming is the default label here; it becomes PLAYING only if
								// the service is on this file and reports playing from the cache.
								CacheState state = CacheState.STREAMING;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
									state = audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING;
								}
								setStatusText(state);
								startAudioService(intent);
							}
							else if (isDownloadable(item.url)) {
								String fromUri = item.url;
								// An empty or null url returns silently, with no toast.
								if (fromUri == null || fromUri.length() <= 0) {
									return;
								}
								// External storage must be available before a download is
								// requested; otherwise a toast explains why nothing started.
								boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
								if (storageAvailable) {
									cacheService.setProgress2(item.url, getSeekPosition());
									boolean downloading = cacheService.download(fromUri, true);
									if (!downloading) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The whole buttons container also switches to the
	 * opposite listener, so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isDownloadable(String fileFrom) {
		// We can only download the file if it's not already queued or downloading etc.
		if (cacheService == null)
			return false;

		// Any other state, including NONE for a file the cache has no entry for, counts as
		// downloadable.
		CacheItem.CacheState state = cacheService.getEntry(fileFrom);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Makes track the shown episode and refreshes every view for it. A missing playlist or an
	 * index with no item returns before anything changes, so currentTrack keeps its old value.
	 */
	private void showTrack(int track) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(track);
		if (item == null)
			return;

		currentTrack = track;
		String title = item.title;
		String description = item.description;
		String pubDate = "";
		if (item.date != null && item.date.length() > 0) {
			// A parsable date is shown relative to now at minute resolution with abbreviated units
			// and month; unparsable text is shown as given, and an empty date hides the date view.
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				pubDate = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// x_of_y gets a 1-based position: currentTrack 0 in a list of 5 gives the arguments 1
			// and 5.
			String trackDescription = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackDescription);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(pubDate);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descTV = (TextView) findViewById(R.id.description_text);
		if (descTV != null) {
			descTV.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistHeadingDivider = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// The artist heading, its divider and the artist text are shown or hidden together,
		// depending only on whether the artist is non-empty.
		String artistName = item.artist != null ? item.artist : "";

		if (artistName.length() > 0) {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.VISIBLE);
			if (artistHeadingDivider != null)
				artistHeadingDivider.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.GONE);
			if (artistHeadingDivider != null)
				artistHeadingDivider.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		updateCacheStatus(item.url);

		// The download bar is hidden unless the cache reports this file as DOWNLOADING, so a bar
		// left over from another episode disappears.
		boolean isDownloading = false;

		if (cacheService != null) {
			isDownloading = cacheService.getEntry(item.url) == CacheState.DOWNLOADING;
		}

		if (!isDownloading) {
			hideDownloadProgress();
		}

		// The bar is reset to 0 first and then restoreProgress applies the cache's saved position
		// if it is positive, so an episode with nothing saved shows 0:00.
		resetSeekBar();
		restoreProgress(item.url);

		int duration = item.duration;
		// The maximum is duration times 1000: an item duration of 90 gives a maximum of 90000.
		// With a duration of 0 or less, the maximum and total time keep whatever the previous
		// episode or the service set.
		if (duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(duration));
			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}

		updateGotoTrackItem();
		updateMenuItems();

		// Copies the service's playback state onto the controls with the same branches as the
		// STATE_CHANGED handler, but without checking that the service is on this episode.
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());

			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				// While playing, a more specific cache state such as DOWNLOADED or STREAMING is
				// preferred over the plain PLAYING label.
				CacheState newState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
				setStatusText(newState);
			}
			else if (state == PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				CacheState newState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
				setStatusText(newState);
			}
			else if (state == PlaybackState.Preparing) {
				// Buffering is shown only for downloadable items with no cached copy; other items
				// keep their current status text while preparing.
				startBlinking();
				if (playlist != null) {
					AudioItem showItem = playlist.getItem(currentTrack);
					if (showItem != null) {
						if (showItem.isDownloadable()) {
							if (cacheService == null || !cacheService.isInCache(showItem.url)) {
								showStatus(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppResources.getResourceName(this, analyticsId)).append(")");
	}

	/**
	 * Reads audioService once into a local, so the null check and the call use the same reference.
	 */
	private boolean isPlaylistActive() {
		AudioService svc = audioService;
		return svc != null && playlist != null && playlist.isSamePlaylist(svc.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String fileFrom) {
		// We can only cancel the download if it's queued or downloading
		if (cacheService == null)
			return false;

		CacheItem.CacheState state = cacheService.getEntry(fileFrom);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds an equal list and its index equals currentTrack, whatever its
	 * playback state; callers add isPlaying or isPaused themselves when that matters.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
	}

	/**
	 * A null or empty name never matches, so a missing FILE extra cannot match the empty name
	 * getCurrentFile returns when no episode is shown.
	 */
	private boolean isCurrentFile(String fileFrom) {
		if (fileFrom == null || fileFrom.length() <= 0) {
			return false;
		}
		return fileFrom.equals(getCurrentFile());
	}

	/**
	 * Acts only when the service is on the shown episode. PAUSED is recorded in the cache first,
	 * then the service is paused by an intent rather than a direct call.
	 */
	private void pausePlayback() {
		boolean isPlayingThis = false;
		if (audioService != null && playlist != null) {
			isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
		}
		if (isPlayingThis) {
			AudioCacheService cache = cacheService;
			if (cache != null) {
				cache.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent intent;
			intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void showStatus(String text) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Returns 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		final SeekBar sb = getSeekBar();
		if (sb != null) {
			seekPosition = sb.getProgress();
		}
		return seekPosition;
	}

	private void updateCacheStatus(String fileName) {
		if (cacheService == null)
			return;

		CacheState cacheState = cacheService.getEntry(fileName);
		setStatusText(cacheState);
	}

	/**
	 * Returns the empty string, never null, when there is no playlist or no item at currentTrack.
	 */
	private String getCurrentFile() {
		String fileName = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				fileName = item.url;
			}
		}
		return fileName;
	}

	/**
	 * Reads the cache's position for the file through indexOf; a value of 0 or less leaves the
	 * seek bar and time label untouched.
	 */
	private void restoreProgress(String fileName) {
		if (cacheService == null)
			return;

		int progress = cacheService.indexOf(fileName);
		if (progress > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(progress);
				String positionText = TimeFormatter.formatTime(progress);
				setCurrentTime(positionText);
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * The item is shown only while the service is connected, a track is shown, the service holds
	 * this list and the list's current index differs from the shown track. For example, the
	 * service on index 3 while the user reads index 5 shows it. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visibleWas = gotoTrackItem.isVisible();
			boolean visibleNow = audioService != null && currentTrack != -1;
			if (visibleNow) {
				visibleNow = isPlaylistActive();
				if (visibleNow) {
					visibleNow = playlist == null || playlist.getCurrentIndex() != currentTrack;
				}
			}

			if (visibleWas != visibleNow) {
				gotoTrackItem.setVisible(visibleNow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the three download items,
	 * changes only items whose visibility differs, and invalidates the menu once if any changed.
	 * Without the cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean needsUpdate = false;

		if (cacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Download and cancel apply only to downloadable items not yet in the cache;
				// delete applies only to downloadable items that are in it.
				isDownloadable = item.isDownloadable() && !cacheService.isInCache(fileName);
			}

			if (downloadItem != null) {
				// Download also needs the cache entry to be outside the queued, downloading,
				// downloaded and playing states.
				boolean visibleNow = isDownloadable && isDownloadable(fileName);
				boolean visibleWas = downloadItem.isVisible();
				if (visibleWas != visibleNow) {
					downloadItem.setVisible(visibleNow);
					needsUpdate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visibleWas = cancelDownloadItem.isVisible();
				boolean visibleNow = false;
				if (isDownloadable && cacheService != null) {
					visibleNow = isQueuedOrDownloading(fileName);
				}
				if (visibleWas != visibleNow) {
					cancelDownloadItem.setVisible(visibleNow);
					needsUpdate = true;
				}
			}

			if (deleteItem != null) {
				boolean visibleWas = deleteItem.isVisible();
				boolean visibleNow = item != null && item.isDownloadable() ? cacheService.isInCache(getCurrentFile()) : false;
				if (visibleWas != visibleNow) {
					deleteItem.setVisible(visibleNow);
					needsUpdate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsUpdate = true;
			}
		}

		if (needsUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void resetSeekBar() {
		SeekBar sb = getSeekBar();
		if (sb != null) {
			sb.setProgress(0);
		}
		// The label is set even when the seek bar is missing from the layout.
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up afresh and returns without it or without the service. When the service
	 * is prepared on this episode, the bar takes the service's duration and position; otherwise it
	 * shows the cache's saved position. It also installs the drag listener and sets play/pause
	 * from whether this episode is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isCurrent = false;
		if (playlist != null) {
			isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
		}

		boolean isCurrentPrepared = audioService.isPrepared() && isCurrent;
		if (isCurrentPrepared) {
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				String positionText = TimeFormatter.formatTime(position);
				setCurrentTime(positionText);
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

			if (audioService.isPlaying()) {
				// Starts the once-a-second refresh in progressUpdater, which keeps reposting
				// itself only while the service plays.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
			if (cacheService != null && null != item) {
				int position = cacheService.indexOf(item.url);
				if (position > 0) {
					seekBar.setProgress(position);
					String positionText = TimeFormatter.formatTime(position);
					setCurrentTime(positionText);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				// Without the cache service or an item, the bar returns to 0 but the time label
				// keeps its text.
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act here; setProgress calls from code also fire this callback,
				// with fromUser false, and are ignored. The service seeks only if it is on this
				// episode; otherwise only the time label and the saved position change, and a
				// later play starts from there through getSeekPosition.
				if (fromUser && audioService != null) {
					boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
					if (isCurrent) {
						audioService.seekTo(progress);
					}
					String positionText = TimeFormatter.formatTime(progress);
					setCurrentTime(positionText);
					if (cacheService != null) {
						String fileName = getCurrentFile();
						cacheService.setProgress2(fileName, progress);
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

		setPlayPauseVisible(audioService.isPlaying() && isCurrent);
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Needs currentTimeView, which only setCurrentTime looks up, so a call before any time has
	 * been set is ignored. The view is made visible so blinking starts from a shown state.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs once a second while playing, copying the service position to the seek bar when the
	 * service is on this episode. It reposts itself only while playing, so pausing or stopping
	 * ends the loop. onStop clears seekBar, which makes the next run return at once.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
				if (isCurrent) {
					int seekPosition = audioService.getPosition();

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else {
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

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37889_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A toolbar color of -1 leaves both backgrounds unchanged. textColor goes to applyColors
	 * either way, where -1 again means the tint comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
			controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37889_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and their container each get a long-press context menu; only the two buttons
		// get click listeners here, and setPlayPauseVisible gives the container its listener
		// later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (analyticsId == -1) {
			analyticsId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467.Podcast37889");
		}

		// The restored index is kept in currentTrack, and onStart shows it once the playlist has
		// been fetched.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37889_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 picks the text color from the toolbar theme
		applyColors(-1);
	}

	/**
	 * Order matters: the playlist and track come first so the connection callbacks can compare
	 * lists. updateSeekBar runs last and returns early until the audio service has connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast37889_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex;
			// A track already shown or restored takes precedence over the intent's TRACK_INDEX; -1
			// from the intent leaves the screen empty.
			if (currentTrack != -1) {
				trackIndex = currentTrack;
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the audio service without starting it;
		// startService is called only when play or pause is pressed.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound. If it is already bound, the same two
		// cache files are selected again instead.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadCache("Podcast37889_cache.dat");
		}

		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it back to null, so every start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The cache is saved first, while cacheService is still set. Clearing statusView and seekBar
	 * makes the next start look up fresh views and makes a pending progressUpdater run return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, cacheService);
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusView = null;
		seekBar = null;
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
		// Saves -1 when no episode was shown, which onStart treats as "use the intent's index".
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Goto-track is visible when the service holds an equal list whose current index is set and
	 * differs from the shown track. The three download items follow the same rules as
	 * updateMenuItems, but are all hidden when downloadEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean visible;
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistCurrentTrack = playlist.getCurrentIndex();
				visible = sameList && playlistCurrentTrack != -1 && playlistCurrentTrack != currentTrack;
			}
			else {
				visible = false;
			}
			gotoTrackItem.setVisible(visible);
		}
		if (downloadEnabled) {
			if (cacheService != null && playlist != null) {
				String fileName = getCurrentFile();
				boolean isDownloadable = false;
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null) {
					isDownloadable = item.isDownloadable() && !cacheService.isInCache(fileName);
				}
				if (downloadItem != null) {
					downloadItem.setVisible(isDownloadable && isDownloadable(fileName));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
				}
				if (deleteItem != null) {
					deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isInCache(getCurrentFile()));
				}
			}
			else {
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
		}
		else {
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
		final int id = item.getItemId();

		switch (id) {
			// Stops only when the service holds this list; otherwise the item does nothing.
			case R.id.stop: {
				AudioService audio = isPlaylistActive() ? audioService : null;
				if (audio != null) {
					Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;
			// Seeks the service to 0 and clears the saved position of the list's current item. The
			// seek bar resets only when the service is on the shown episode, because otherwise it
			// is showing another file's saved position.
			case R.id.rewind: {
				AudioService audio = isPlaylistActive() ? audioService : null;
				if (audio != null) {
					audio.seekTo(0);
					AudioCacheService cache = cacheService;
					if (cache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cache.setProgress2(currentItem.url, 0);
						}
					}
					SeekBar sb = getSeekBar();
					if (sb != null && isCurrentTrackPlaying()) {
						sb.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

			// Unlike download and delete, cancelling has no intent fallback when the cache service
			// is not bound.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Without a bound cache service, the delete request goes to the service by intent with
			// the file in FROM_URI.
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;

			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// Shows the list's current index; -1 gives the no_current_track toast and a missing
			// list gives error_no_playlist.
			case R.id.goto_current_track: {
				int messageId;
				if (playlist != null) {
					int playlistCurrentTrack = playlist.getCurrentIndex();
					if (playlistCurrentTrack != -1) {
						showTrack(playlistCurrentTrack);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
			return true;

			case R.id.preferences: {
				Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesActivity);
			}
			return true;

			case R.id.share: {
				// Builds "title (artist, album, date) url". Parts that are missing, and dates that
				// fail to parse, are dropped, so title T with artist A alone gives "T (A) url".
				// Without a playlist or a shown episode the activity title is used.
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem episode = playlist.getItem(currentTrack);
					if (episode != null) {
						title = episode.title;
						String artist = episode.artist;
						String album = episode.album;
						String date = episode.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title = title + " (";
							if (hasArtist) {
								title = title + artist;
								if (hasAlbum) {
									title = title + ", " + album;
								}
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								title = title + album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title +=  ")";
						}
						title += " ";
						title += episode.url;
					}
				}
				// The built text goes through the listening_to format and is offered to any app
				// that accepts plain text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps references to four items for later visibility updates. Share is pinned to the toolbar
	 * with an icon, or removed when showShareItem is false. The base class's three-argument
	 * onCreateOptionsMenu gives the result.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A reused activity takes the manager's current list if there is one and shows the intent's
	 * index; an index of -1 keeps the shown episode.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist sourceList = Podcast37889_PlaylistManager.getCurrentPlaylist();
			if (sourceList != null) {
				playlist = sourceList;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Entries are built only when both the cache service and a playlist exist. The first branch
	 * covers downloadable episodes not yet cached; the second covers cached or non-downloadable
	 * ones. Rewind and delete are then added for either.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null && item.isDownloadable() && !cacheService.isInCache(getCurrentFile())) {
				// Download and play (11) and download only (12) need downloadEnabled and a cache
				// state outside queued, downloading, downloaded and playing.
				boolean downloadable = downloadEnabled && isDownloadable(getCurrentFile());
				if (downloadable) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String fileName = getCurrentFile();
				boolean streamable = false;
				CacheState cacheState;
				if (cacheService != null) {
					cacheState = cacheService.getEntry(fileName);
					// Stream (14) is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					streamable = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
				}
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					boolean hideElement = isCurrentTrackPlaying() && audioService.isPlaying();
					if (!hideElement) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					// Play (15) is offered unless this episode is playing right now; pause (16)
					// and stop (17) follow the same rules as in the first branch.
					boolean hideElement = isCurrentTrackPlaying() && audioService.isPlaying();
					if (!hideElement) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind (18) needs the seek bar past 0, and delete (19) needs a cached copy of the
			// shown file.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isInCache(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the ids added by onCreateContextMenu. Cases 14 and 15, and case 11 when an item
	 * exists, break out of the switch to the final return; every other handled id returns at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem currentItem;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						int requestCode = RequestCodes.next();
						// The pending intent plays the current track of this playlist and is
						// handed to the cache service, directly or through the AUTOPLAY_INTENT
						// extra, for use once the download completes.
						PendingIntent pendingIntent = Podcast37889.createPlayPendingIntent(this, playlist, currentTrack, currentItem.title, requestCode);
						AudioCacheService cache = cacheService;
						if (cache != null) {
							cache.downloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
				}
				else {
					intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
			case 14:
				playWithType(PlayerType.STREAM);
				break;
			case 15:
				playWithType(playerType);
				break;
			case 16:
				// Pause repeats pausePlayback's own check, so a stale menu does nothing when the
				// service has moved on.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: {
				AudioService audio = isPlaylistActive() ? audioService : null;
				if (audio != null) {
					audio.seekTo(0);
					AudioCacheService cache = cacheService;
					if (cache != null && playlist != null) {
						currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cache.setProgress2(currentItem.url, 0);
						}
					}
					SeekBar sb = getSeekBar();
					if (sb != null && isCurrentTrackPlaying()) {
						sb.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
	protected void onDestroy() {
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reacts to audio service broadcasts. STATE_CHANGED drives controls and status,
	 * POSITION_CHANGED moves the seek bar, and TRACK_CHANGED shows the new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");

				// A state change counts as ours only for player type 2 when the list's current
				// index is the shown track and the broadcast item matches the list's current item.
				// Any other change resets the controls to idle with the time blinking.
				boolean isOurItem = type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrack && item.isSameAs(playlist.getCurrentItem());
				if (!isOurItem) {
					resetSeekBar();
					setPlayPauseVisible(false);
					startBlinking();
				}
				else {
					PlaybackState state;
					// stateName must be the exact name of a PlaybackState constant; valueOf throws
					// for any other string or for null.
					state = PlaybackState.valueOf(stateName);
					setPlayPauseVisible(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						CacheState newState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
						setStatusText(newState);
					}
					else if (state == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						CacheState newState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
						setStatusText(newState);
					}
					else if (state == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem showItem = playlist.getItem(currentTrack);
							if (showItem != null) {
								if (showItem.isDownloadable()) {
									if (cacheService == null || !cacheService.isInCache(showItem.url)) {
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// The goto-track item is recomputed only when playback starts, since that is
					// when the service's current index can move away from the shown track.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
				if (isCurrentFile(fileName)) {
					// The seek bar, time label and cached position all take the broadcast
					// position, but only when it is for the file on screen.
					int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null)
						cacheService.setProgress2(fileName, seekPosition);
				}
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update here
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
				// Only a different index triggers the full showTrack refresh.
				if (trackIndex != currentTrack) {
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
				// Errors show only while the audio service is connected.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Updates status text, the download bar and menus from downloader broadcasts, ignoring any
	 * broadcast whose FROM_URI is not the file on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
					// With a known total, shows "x of y" text and a bar whose values are converted
					// by toProgressUnits. The bar hides once progress reaches the total, so 50 of
					// 100 units stays visible and 100 of 100 disappears. With a total of 0, only
					// the byte count is shown.
					if (total > 0) {
						String progressDesc = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(progressDesc);

						int displayProgress = TimeFormatter.toProgressUnits(progress);
						int displayTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(displayTotal);
							downloadProgress.setProgress(displayProgress);
							downloadProgress.setVisibility(displayProgress < displayTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String progressDesc = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatus(progressDesc);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown inside error_message; otherwise the
					// generic ERROR label is used.
					if (message != null && message.length() > 0) {
						String statusText = context.getString(R.string.error_message, message);
						showStatus(statusText);
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps status and menus in step with cache service broadcasts. Every broadcast except LOADED
	 * is ignored unless its file is the one on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				if (name != null) {
					// Only the two cache files this screen selects trigger a menu refresh.
					if (name.equals("audio_cache.dat") || name.equals("Podcast37889_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheState.DOWNLOADED);
						// Marks the file DOWNLOADED in the cache as well as on screen, saving the
						// live position along with it when the service is playing this file.
						if (fileName != null && cacheService != null && playlist != null) {
							AudioService svc = audioService;
							// -1 marks that the service is not prepared on this track: only the
							// status is recorded. Otherwise the service's current position is
							// saved with it.
							int seekPosition = svc != null && svc.isPrepared() && isCurrentTrackPlaying() ? svc.getPosition() : -1;
							if (seekPosition != -1) {
								cacheService.setProgressStatus(fileName, seekPosition, CacheState.DOWNLOADED);
							}
							else {
								cacheService.setStatus(fileName, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						showStatus(context.getString(R.string.status_deleted));
						// The deleted notice stays up for 4.5 seconds, then the status returns to
						// PLAYING or PAUSED from the service, or to the cache's entry for the
						// file, and the menus are refreshed.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheState.PAUSED);
										}
										else if (cacheService != null) {
											setStatusText(cacheService.getEntry(getCurrentFile()));
										}
									}
									else {
										if (cacheService != null) {
											setStatusText(cacheService.getEntry(getCurrentFile()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast37889_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						setStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatus(context.getString(R.string.error_message, message));
						}
						else {
							setStatusText(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
						if (status != null) {
							// STATUS must be the exact name of a CacheState constant, since
							// valueOf throws for any other string; a null STATUS is skipped.
							setStatusText(CacheItem.CacheState.valueOf(status));
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
