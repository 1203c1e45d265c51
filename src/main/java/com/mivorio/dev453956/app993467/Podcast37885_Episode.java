/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. On start the activity binds two services: an audio
 * service that plays the playlist, and a cache service that stores downloads and saved playback
 * positions. It unbinds both on stop. Three local broadcast receivers carry the services' state,
 * position, track, download and cache events back into the status text, seek bar, play/pause
 * buttons and menus. Most checks compare this playlist and trackIndex with the audio service's
 * playlist and current index to decide whether an event belongs to the episode shown.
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

/**
 * Lifecycle order matters: onCreate builds views, onStart binds the services and registers
 * receivers, and onStop saves the cache, unbinds and unregisters. Service references are therefore
 * non-null only between a connection callback and the next onStop.
 */
public class Podcast37885_Episode extends MivorioActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Static flag read by the context menu and by onPrepareOptionsMenu; while false, the download
	 * entries stay hidden there. Nothing in this class changes it.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Visibility the blink runnable applies next. It flips after each run, so starting from false
	 * the first run hides the current-time text and the second shows it again.
	 */
	private boolean statusBlinkVisible;
	
	/**
	 * Playlist whose item at trackIndex is displayed. It comes from Podcast37885_PlaylistManager,
	 * or is replaced by the audio service's own playlist object when isSamePlaylist matches.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, -1 while none is shown. showTrack sets it only after
	 * getItem returns an item, and it is saved under the key "Track" across recreation.
	 */
	private int trackIndex = -1;
	
	/**
	 * Obtained in onCreate and used for every receiver registration and unregistration.
	 */
	private LocalBroadcastManager broadcastManager;

	private boolean showShareOption = true;
	/**
	 * Options menu entries captured in onCreateOptionsMenu; they are null until the menu exists,
	 * which every update method checks before use.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * Looked up lazily and hidden again when a download completes, fails or is cancelled.
	 */
	private ProgressBar downloadProgress;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * serviceBound is set once onServiceConnected obtains the service; serviceBinding is set as
	 * soon as bindService is requested. onStart checks both so a bind already in flight is not
	 * repeated, and onStop unbinds when either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheStartRequested; // true once the cache service start has been requested, until it is bound
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Play mode read from PodcastPreferences in onStart. In playEpisode, a downloadable episode
	 * not yet cached is streamed when this is STREAM and downloaded otherwise.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Main-thread handler used to restore the status text a fixed delay after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggles the current-time text between visible and invisible each time the timer runs this
	 * callback. startTimer starts it and forces the text visible, and stopTimer stops it; the null
	 * check covers runs before the view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	
	/**
	 * Colour applied to the play/pause icons and the episode texts; it keeps this default if
	 * applyToolbarColor finds no toolbar theme colour.
	 */
	private int tintColor = 0xdfffffff;
	private int toolbarSwatchColor;
	/**
	 * Looked up in onCreate from the Podcast37885 name while still -1, then used to build an
	 * analytics label in showTrack.
	 */
	int analyticsId = -1;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Reconciles this screen's playlist with the service's once bound. With a playlist of its own,
	 * the activity hands it to a service that has none and adopts the service's object when both
	 * are the same playlist. A different service playlist is replaced only while the service is
	 * not preparing, playing or paused, so active playback of another list is not cut off. With no
	 * playlist of its own, the activity adopts the service's list if that list belongs to this
	 * activity's class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {		
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder holds the service in a reference that may already be cleared; in that
			// case the connection is ignored and serviceBound stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Runs before the playlists are reconciled, so the seek bar and buttons first reflect
			// the service as found.
			refreshSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type value set with every playlist handed over here; the state-change
					// receiver only reacts to broadcasts carrying this value.
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The service's playlist may now be the shown one, which changes whether the goto
				// entry should appear.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// When the service sits paused on the shown episode, the blink timer is
					// stopped.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
								stopTimer();
							}
						}
					}
				}
			}
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Only a non-empty service playlist with player type 2 is considered. It is
				// adopted when this activity's class name equals its className or contains its
				// classNameFragment, and the service's current track is then shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClass = Podcast37885_Episode.this.getClass().getName();
					if (activityClass.equals(servicePlaylist.className)
							|| activityClass.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service connection is lost; the null checks elsewhere then skip every
		// call on the service.
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Once connected, the cache service loads the shared cache and this podcast's cache, then the
	 * shown episode's status and menu items are refreshed. The saved position is applied to the
	 * seek bar only when the audio service is not on this same episode, because then the live
	 * position from the service is shown instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {		
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Set even when the reference is empty, so onStart will not request the service again
			// until onStop clears it.
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// These are the same two calls, in the same order, that onStart makes when the
				// binding already exists.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.loadCache("Podcast37885_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheState(item.url);
						if (audioService == null
								|| !playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.currentIndex != trackIndex) {
							restoreProgress(item.url);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Looks the seek bar up once and caches it; onStop clears the cache so the next call finds the
	 * view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar); 
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's state for the URI and falls back when the service is absent or
	 * reports NONE. Example: DOWNLOADED is returned as it is, while NONE with fallback PLAYING
	 * gives PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback) {
		CacheState state = audioCacheService != null
				? audioCacheService.getEntry(uri)
				: CacheState.NONE;
		return state != CacheState.NONE ? state : fallback;
	}

	/**
	 * A toolbarColor of -1 means the colour is resolved from the theme's toolbar_theme attribute;
	 * if that attribute is 0, tintColor keeps its previous value. Any other value becomes the tint
	 * directly. The tint goes to both button images with SRC_IN, which keeps each icon's shape but
	 * replaces its colour, and to the time, status, track and date texts.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int colorResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (colorResource != 0) {
				int resolvedResource = ThemeUtils.resolveAttr(this, colorResource);
				tintColor = toolbarColor = ThemeUtils.resolveColor(resolvedResource);
			}
		}
		else {
			tintColor = toolbarColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		TextView trackTotalTextView = (TextView) findViewById(R.id.track_text);
		if (trackTotalTextView != null) {
			trackTotalTextView.setTextColor(tintColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * startService is sent first so the play action reaches the service whether or not it is
	 * bound. A bind follows only when none exists, and an already bound service just gets a seek
	 * bar refresh. Setting serviceBinding here keeps onStart from binding a second time.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}
	}
	
	/**
	 * Adds the entry only if no item with this id is present, so repeated calls cannot duplicate
	 * it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int itemTextId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(Menu.NONE,
					id,
					Menu.NONE,
					itemTextId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label from getLabel.
	 * The view is looked up once and cached until onStop clears it.
	 */
	private void setStatusState(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}
	
	/**
	 * Starts the shown episode according to its kind. Local files and live streams go straight to
	 * the audio service. Other available, downloadable items need the cache service: a cached copy
	 * is played, and an uncached one is streamed when playerType is STREAM and queued for download
	 * otherwise. Before playing, the seek bar position is stored through setProgress2 and passed
	 * as SEEK_TO, so playback begins where the bar shows. Nothing happens when the playlist is
	 * missing or trackIndex is not valid for it.
	 */
	private void playEpisode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {	
				// Handing the playlist to a bound service before the intent is sent makes
				// TRACK_INDEX refer to this playlist; without a bound service, onServiceConnected
				// does the handover later.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isLiveStream()) {
					Intent playIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
					
					int seekValue = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekValue);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(item.url, seekValue);
					}
					
					setStatusState(CacheState.PLAYING);
					startAudioService(playIntent);
				}
				else if (!item.isUnavailable() && item.isDownloadable()) {
					if (audioCacheService == null) {
						// Without the cache service it cannot be known whether a copy exists, so
						// the user is told and nothing is played.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else {
						if (audioCacheService.isInCache(item.url)) {
							Intent playIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
							
							int seekValue = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekValue);
							audioCacheService.setProgress2(item.url, seekValue);
							
							// STREAMING is shown only when the service is already streaming this
							// same file; otherwise the label is PLAYING.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(playIntent);
						}
						else {
							if (playerType == PlayerType.STREAM) {
								Intent playIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
								
								int seekValue = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekValue);
								audioCacheService.setProgress2(item.url, seekValue);
								
								// The reverse of the cached case: PLAYING only when the service is
								// already playing this file from the cache, otherwise STREAMING.
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(playIntent);
							}
							else {
								// canDownload rejects entries that are queued, downloading,
								// downloaded or playing, so a second download is not started for
								// them.
								if (canDownload(item.url)) {
									String uri = item.url;
									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The position is saved before the download so the
											// episode can resume from it once the file is cached.
											audioCacheService.setProgress2(item.url, getSeekPosition());
											if (!audioCacheService.download(uri, true)) {
												Toast.makeText(Podcast37885_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(Podcast37885_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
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
	 * Shows exactly one of play and pause. It also points the surrounding buttons area at the
	 * matching listener, so a tap anywhere there toggles as well.
	 */
	private void updatePlayButtons(boolean isPlaying) {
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
			if (isPlaying) {
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE
	 * for an unknown URI; false while the cache service is not bound.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState state = audioCacheService.getEntry(uri);
		return !(state == CacheState.QUEUED
				|| state == CacheState.DOWNLOADING
				|| state == CacheState.DOWNLOADED
				|| state == CacheState.PLAYING);
	}
	
	/**
	 * Displays the playlist item at index and makes it the shown track. An index for which getItem
	 * returns null changes nothing, and trackIndex keeps its old value. After filling the texts it
	 * resets the seek bar and restores the saved position from the cache. It then updates the
	 * menus and, when the audio service is bound, matches the buttons, timer and status to the
	 * service's playback state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;

				// Dates that DateParser understands are shown as abbreviated text relative to now
				// at minute resolution. Unparseable dates are shown as the raw string, and an
				// empty date hides the date line.
				String pubDate = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
								currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						pubDate = item.date;
					}
				}

				TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null) {
					title_text.setText(title);
				}

				TextView track_text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The count is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
					// the x_of_y string.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track_text != null) {
						track_text.setText(trackText);
						track_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (track_text != null) {
						track_text.setVisibility(View.GONE);
					}
				}

				TextView date_text = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (date_text != null) {
						date_text.setText(pubDate);
						date_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (date_text != null) {
						date_text.setVisibility(View.GONE);
					}
				}

				TextView description_text = (TextView) findViewById(R.id.description_text);
				if (description_text != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					description_text.setText(description);
				}

				TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				TextView artist_text = (TextView) findViewById(R.id.artist_text);

				// A missing artist is treated as empty, which hides the heading, divider and text
				// together.
				String artist_name = item.artist != null ? item.artist : "";

				if (artist_name.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText(artist_name);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}
				
				updateCacheState(item.url);
				String uri = item.url;
				// The download bar stays visible only while the cache reports DOWNLOADING for this
				// URI; progress broadcasts show it again.
				CacheState state = audioCacheService != null
						? audioCacheService.getEntry(uri)
						: CacheState.NONE;
				if (state != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Resetting first means an episode with no saved position shows 0:00 instead of
				// the previous episode's position.
				resetSeekBar();
				restoreProgress(item.url);

				// duration is multiplied by 1000 for the seek bar maximum, so a duration of 90
				// gives a maximum of 90000. A duration of 0 or less leaves the maximum and total
				// time as they were.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				updateGotoMenuItem();
				updateDownloadMenuItems();

				// Maps the playback state the same way the state-change receiver does: Playing
				// refreshes the bar and starts blinking, Paused stops blinking, and Stopped resets
				// the bar. Preparing shows buffering only for downloadable items that are not
				// cached.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						startTimer();
						CacheState playState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						setStatusState(playState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						stopTimer();
						setStatusState(CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startTimer();
						CacheState stopState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
						setStatusState(stopState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						startTimer();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if (currentAudioItem != null && currentAudioItem.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isInCache(currentAudioItem.url)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String activityTitle = getActivityTitleForAnalytics();
				String eventLabel = "Podcast (" + AppResources.getResourceName(this, analyticsId) + ")";
			}
		}
	}
	
	/**
	 * True when the audio service is bound and holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState state = audioCacheService.getEntry(uri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}
	
	/**
	 * Stricter than isPlaylistActive, because the service's current index must also be the shown
	 * track. It does not check whether the service is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
	}
	
	/**
	 * A null or empty name never matches, so an empty result from getCurrentFileUri cannot match
	 * an empty extra.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0
				&& filename.equals(getCurrentFileUri());
	}

	private class PlayClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			// Plays with the mode last read from preferences in onStart.
			playEpisode(playerType);

			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Pauses only when the service holds this playlist and is on the shown track. The cache entry
	 * is marked PAUSED before the pause action is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentIndex == trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void updateCacheState(String uri) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getEntry(uri);
			setStatusState(state);
		}
	}
	
	/**
	 * URL of the shown item, or an empty string when there is no playlist or item. Receivers
	 * compare broadcast URIs with it to ignore events for other episodes.
	 */
	private String getCurrentFileUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null) {
				uri = currentAudioItem.url;
			}
		}
		return uri;
	}

	/**
	 * Treats the value indexOf returns for the URI as a saved position. Only positive values are
	 * applied, so 0 or a negative value leaves the seek bar as it is.
	 */
	private void restoreProgress(String currentFileUri) {
		if (audioCacheService != null) {
			int index = audioCacheService.indexOf(currentFileUri);
			if (index > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(index);
					setCurrentTime(TimeFormatter.formatTime(index));
				}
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
	
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * The goto entry is visible when the service holds this playlist and the playlist's current
	 * index differs from the shown track. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackMenuItem != null) {
			boolean menuVisible = gotoTrackMenuItem.isVisible();
			boolean newMenuVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& (playlist == null
						|| playlist.getCurrentIndex() != trackIndex);
			if (menuVisible != newMenuVisible) {
				gotoTrackMenuItem.setVisible(newMenuVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Keeps the download, cancel and delete entries in step with the cache. Download shows when
	 * the item is downloadable, not cached and canDownload allows it; cancel shows when it is
	 * queued or downloading; delete shows when it is cached. Without a cache service or playlist
	 * all three are hidden. The menu is invalidated at most once, and only if some visibility
	 * changed.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateOptionsMenu = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			boolean allowDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isInCache(uri)) {
				allowDownload = true;
			}
			
			if (downloadMenuItem != null) {
				boolean menuVisible = downloadMenuItem.isVisible();
				boolean newVisible = allowDownload && canDownload(uri);
				if (menuVisible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean menuVisible = cancelDownloadMenuItem.isVisible();
				boolean newVisible = allowDownload && isQueuedOrDownloading(uri);
				if (menuVisible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean menuVisible = deleteMenuItem.isVisible();
				boolean newMenuVisible = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFileUri());
				if (menuVisible != newMenuVisible) {
					deleteMenuItem.setVisible(newMenuVisible);
					invalidateOptionsMenu = true;
				}
			}
		}
		else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}
		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Zeroes the bar and the time text without touching the position saved in the cache.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Finds the seek bar again on each call and, while the audio service is bound, syncs it. When
	 * the service is prepared on the shown track, the maximum, position and total time come from
	 * the service, and a 1000 ms update loop starts if it is playing. Otherwise the position saved
	 * in the cache is shown. A fresh change listener is installed each time, and the buttons show
	 * pause only when the service is playing this track.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar); 
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrackSource = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
										&& audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrackSource) {
				seekBar.setMax(audioService.getDuration());
				
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				String totalTime = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTime(totalTime);
				if (audioService.isPlaying()) {
					// seekUpdater posts itself again while playback continues, so this starts the
					// once-per-second refresh.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && selectedItem != null) {
					int index = audioCacheService.indexOf(selectedItem.url);
					if (index > 0) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.formatTime(index));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// The time text is left as it is in this branch.
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				// Only drags by the user count. The service seeks only when it is on the shown
				// track; otherwise the new position is just displayed and saved to the cache, so a
				// later play starts from it.
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				   	if (fromTouch && audioService != null) {
				   		boolean isCurrentTrackSource = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex;
				   		if (isCurrentTrackSource) {
				   			audioService.seekTo(progress);
				   		}
				   		setCurrentTime(TimeFormatter.formatTime(progress));
				   		
				   		if (audioCacheService != null) {
				   			audioCacheService.setProgress2(getCurrentFileUri(), progress);
						}
				   	}
				}
				public final void onStartTrackingTouch(SeekBar seekBar) {}
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			updatePlayButtons(audioService.isPlaying() && isCurrentTrackSource);
		}
	}
	
	private void stopTimer() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	/**
	 * Requires the time text view, so it does nothing before that view has been looked up.
	 */
	private void startTimer() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes the bar and time text from the service every second. It posts itself again only
	 * while playing, so after a pause it makes one last update and the loop ends. Positions are
	 * applied only while the service is on the shown track.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentTrackSource = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentIndex == trackIndex;
					if (isCurrentTrackSource) {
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
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Handles cache broadcasts. Apart from LOADED, each event is applied only when its URI equals
	 * the shown episode's URI, so events for other files in the cache are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A reload of either cache file used by this screen can change whether the episode
			// counts as cached.
			if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast37885_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					
					setStatusState(CacheState.DOWNLOADED);
					
					// Stores the download result together with the service's current position. If
					// the audio service is not on this episode, the position is passed as -1 and
					// only the status is written.
					if (audioCacheService != null && playlist != null) {
						int currentPosition = isCurrentTrackPlaying()
								? audioService.getPosition()
								: -1;
						if (currentPosition != -1) {
							audioCacheService.setProgressStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					// The deleted message stays for 4500 ms. The delayed task then restores the
					// status from the audio service when it is playing or paused, otherwise from
					// the cache entry, and refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										CacheState state = audioCacheService.getEntry(getCurrentFileUri());
										setStatusState(state);
									}
								}
								else if (audioCacheService != null) {
									CacheState state = audioCacheService.getEntry(getCurrentFileUri());
									setStatusState(state);
								}
								
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast37885_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty error text from the broadcast is shown inside the
						// error_message string; otherwise the generic ERROR label is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file under FILE rather than FROM_URI. valueOf throws if
				// STATUS is not the name of a CacheState constant.
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
					if (statusName != null) {
						CacheState status = CacheState.valueOf(statusName);
						setStatusState(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");

				// State changes are applied only for player type 2, and only when the playlist's
				// current item is both the shown track and the item the service reports. In any
				// other case this screen is reset to a not-playing display.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					updatePlayButtons(newState == AudioService.PlaybackState.Playing);
					
					if (newState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						startTimer();
						CacheState playingState = resolveCacheState(getCurrentFileUri(),
								CacheState.PLAYING);
						setStatusState(playingState);
					}
					else if (newState == AudioService.PlaybackState.Paused) {
						stopTimer();
						setStatusState(CacheState.PAUSED);
					}
					else if (newState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startTimer();
						CacheState stoppedState = resolveCacheState(getCurrentFileUri(),
								CacheState.STOPPED);
						setStatusState(stoppedState);
					}
					else if (newState == AudioService.PlaybackState.Preparing) {
						startTimer();
						
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if(currentAudioItem != null && currentAudioItem.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isInCache(currentAudioItem.url)) {
									setStatusMessage(context.getString(R.string.buffering));
								}
							}
						}
					}
					
					// The goto entry is checked again only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayButtons(false);
					startTimer();
				}
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
				// Only positions for the shown file are applied. Each one is also saved to the
				// cache, so the last broadcast position becomes the resume point.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(filename, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 stands in when the extra is missing; showTrack changes nothing when the
				// playlist returns no item for the index.
				int newPlayingIndex = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
				if (newPlayingIndex != trackIndex) {
					showTrack(newPlayingIndex);
				}
			}
			else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {}
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles download progress, cancel and error broadcasts, in each case only for the
			// shown episode.
			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					long currentBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
					
					// With a known total, the text shows current of total and the progress bar is
					// scaled through toProgressUnits, hiding once progress reaches max. With no
					// total only the byte count is shown, and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context,
										currentBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormatter.toProgressUnits(currentBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max
									? View.VISIBLE
									: View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatProgress(context,
										currentBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37885_activity_title);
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu entries built in onCreateContextMenu: 11 download and autoplay, 12
	 * download, 13 cancel, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind,
	 * 19 delete. Download and delete fall back to an intent that starts the cache service when it
	 * is not bound; cancel, pause, stop and rewind act only with a bound service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A request code from RequestCodes.next is passed to the play intent
						// builder; distinct request codes keep separate PendingIntents from being
						// merged by the system.
						int requestCode = RequestCodes.next();
						
						PendingIntent contentIntent = Podcast37885.buildPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						
						if (audioCacheService != null) {
							audioCacheService.downloadWithAutoplay(getCurrentFileUri(),
									false,
									true,
									contentIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFileUri());
							downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", contentIntent);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(),
							false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case 14:
				playEpisode(PlayerType.STREAM);
				break;
			case 15:
				playEpisode(playerType);
				break;
			case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			case 17:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			// Rewind resets the saved position of the playlist's current item, which is the track
			// the service is on, and zeroes the bar only if that track is the shown one.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress2(audioItem.url,
									0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		String activityTitle = getActivityTitleForAnalytics();
		
		return true;
	}
	
	/**
	 * Sets up the views and listeners, and leaves binding and receivers to onStart. The controls
	 * come from a ViewStub inflated with episode_controls; an inflated id of -1 keeps the ids from
	 * that layout, which the later findViewById calls rely on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast37885_activity_title);

		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
			musicControlsViewStub.setInflatedId(-1);
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu lets a long press open the episode menu.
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
			analyticsId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467.Podcast37885");
		}
		
		// The saved track index is restored here. The track is shown at once only if a playlist is
		// already set; otherwise onStart shows it after loading the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37885_PlaylistManager.getCurrentPlaylist();
				
				showTrack(newTrackIndex);
			}
		}
		
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyToolbarColor to take the colour from the theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor(-1);
	}
	
	/**
	 * Builds the long-press menu for the play controls. Without a cache service or playlist, only
	 * the header is set. For a downloadable, uncached episode it offers download, cancel, stream,
	 * pause and stop as the cache and service states allow; otherwise it offers play, pause and
	 * stop. Rewind appears when the bar is past 0, and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem != null && currentItem.isDownloadable()
				&& !audioCacheService.isInCache(getCurrentFileUri())) {
			if (downloadEnabled && canDownload(getCurrentFileUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			String currentFileUri = getCurrentFileUri();
			// Streaming is offered only when the cache entry is not already streaming,
			// downloading, downloaded, playing or paused.
			boolean canStream = true;
			if (audioCacheService != null) {
				CacheState cacheState = audioCacheService.getEntry(currentFileUri);
				if (cacheState == CacheState.STREAMING
						|| cacheState == CacheState.DOWNLOADING
						|| cacheState == CacheState.DOWNLOADED
						|| cacheState == CacheState.PLAYING
						|| cacheState == CacheState.PAUSED)
					canStream = false;
			}
			if (canStream) {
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
			// With no service, isCurrentTrackPlaying is false, so the condition always holds and
			// play is offered without calling the service.
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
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
		
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// audioCacheService is non-null here because of the early return above.
		if (audioCacheService.isInCache(getCurrentFileUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Keeps references to the goto, download, cancel and delete entries so later updates can
	 * change their visibility without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
			
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
	}
	
	/**
	 * Reuses this instance for a new launch: it takes the manager's current playlist when there is
	 * one and shows the requested track. Without a TRACK_INDEX extra the displayed track stays.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast37885_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		int itemId = item.getItemId();
		if (itemId == R.id.stop) {
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		}
		else if (itemId == R.id.share) {
			// Builds text of the form title (author, source, date) url. Example: title Ep 5,
			// author A, no source and a parseable date give Ep 5 (A, short date) followed by a
			// space and the URL. A date DateParser cannot parse is left out, and without a
			// playlist item the activity title alone is used.
			String title = "";
			title = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					title = currentItem.title;

					String itemAuthor = currentItem.artist;
					String itemSource = currentItem.album;
					String itemPubDate = currentItem.date;

					boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
					boolean hasPubSource = itemSource != null && itemSource.length() > 0;
					boolean hasPubDate = itemPubDate != null && itemPubDate.length() > 0;

					if (hasAuthor || hasPubSource || hasPubDate) {
						title += " (";
						Date date;

						if (hasAuthor) {
							title += itemAuthor;
							if (hasPubSource) {
								title += ", " + itemSource;
							}
							if (hasPubDate) {
								date = DateParser.parse(itemPubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasPubSource) {
							title += itemSource;
							if (hasPubDate) {
								date = DateParser.parse(itemPubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasPubDate) {
							date = DateParser.parse(itemPubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}

					title += " ";

					title += currentItem.url;
				}
			}
			
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			
			startActivity(intent);
			return true;
		}
		else if (itemId == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		}
		else if (itemId == R.id.rewind) {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress2(audioItem.url,
								0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		}
		else if (itemId == R.id.download) {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(),
						false);
			}
			else {
				Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
		}
		else if (itemId == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
		}
		else if (itemId == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			}
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
		}
		else if (itemId == R.id.goto_current_track) {
			// Shows the playlist's current track; a toast explains when there is no current index
			// or no playlist.
			int currentIndex = -1;
			boolean showToast = true;
			if (playlist != null) {
				currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
					showToast = false;
				}
				else {
					showToast = true;
				}
			}
			
			if (showToast) {
				int msgId;
				
				if (playlist != null) {
					msgId = R.string.no_current_track;
				}
				else {
					msgId = R.string.error_no_playlist;
				}
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		// Preferences, rewind, download, cancel and delete all end here and report the item as
		// handled.
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Recomputes the same visibility rules as updateGotoMenuItem and updateDownloadMenuItems, but
	 * without change detection. It also hides the download entries while downloadEnabled is false,
	 * and goto additionally needs a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int currentIndex = playlist.getCurrentIndex();
				boolean showGoto = isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex;
				
				gotoTrackMenuItem.setVisible(showGoto);
			}
			else {
				gotoTrackMenuItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			boolean allowDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isInCache(uri)) {
				allowDownload = true;
			}
			
			if (downloadMenuItem != null) {
				boolean menuVisible = allowDownload && canDownload(uri);
				downloadMenuItem.setVisible(menuVisible);
			}
			if (cancelDownloadMenuItem != null) {
				boolean menuVisible = allowDownload && isQueuedOrDownloading(uri);
				cancelDownloadMenuItem.setVisible(menuVisible);
			}
			if (deleteMenuItem != null) {
				boolean menuVisible = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFileUri());
				deleteMenuItem.setVisible(menuVisible);
			}
		}
		else {
			if (downloadMenuItem != null) downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist and shows the track, reads the play mode, binds the audio service, starts
	 * and binds the cache service, registers the three receivers, and then syncs the seek bar.
	 * Flags and null checks keep each bind and registration to one per start-stop cycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast37885_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int newTrackIndex = -1;
			
			// An index already set, for instance one restored from saved state, takes precedence
			// over the launch intent's TRACK_INDEX.
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
			// Bound without startService here, so BIND_AUTO_CREATE keeps the service alive only
			// for this binding until a play action starts it.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT marks the binding as important to this client.
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.loadCache("Podcast37885_cache.dat");
			}
		}
		
		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
		// process reach them; each is registered once here and unregistered in onStop.
		if (audioReceiver == null) {
			IntentFilter generalFilter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
			generalFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, generalFilter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter generalFilter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
			generalFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
			generalFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, generalFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter generalFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
			generalFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
			generalFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, generalFilter);
			}
		}
		
		// With no service bound yet, this only finds the seek bar; onServiceConnected calls it
		// again once the service arrives.
		refreshSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saved before audioCacheService is cleared below, so the save receives the live service.
		AudioCacheService.saveCache(this,
				audioCacheService);
		
		// Unbinding clears both flags, so the next onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the activity restarts.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		// A statusBarColor of -1 leaves the controls and header backgrounds unchanged. The toolbar
		// colour is applied as the tint either way, with -1 again meaning the theme colour.
		if (statusBarColor != -1) {
			toolbarSwatchColor = statusBarColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that contains the music_controls stub inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}
}
