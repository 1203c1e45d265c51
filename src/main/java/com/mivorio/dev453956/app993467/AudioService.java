package com.mivorio.dev453956.app993467;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist (player type 2, the podcast screens) or a single URL (the
 * soundboard subclass) with one MediaPlayer. It is started with the PLAY, PAUSE, STOP, SKIP and
 * REWIND actions, bound with START, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	private static final String NS = "com.mivorio.dev453956.app993467";

	static final String EXTRA_TRACK_INDEX = NS + ".extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = NS + ".extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = NS + ".extra.SEEK_TO";
	static final String EXTRA_PLAYLIST_ID = NS + ".extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = NS + ".extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = NS + ".extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = NS + ".extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = NS + ".extra.STATE";
	static final String EXTRA_CURRENT_ITEM = NS + ".extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = NS + ".extra.SEEK_POSITION";
	static final String EXTRA_FILE = NS + ".extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = NS + ".extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = NS + ".broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = NS + ".broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = NS + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = NS + ".broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = NS + ".broadcast.ERROR";

	/** The audio cache file every screen switches the cache service to. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int POSITION_INTERVAL_MS = 1000;

	/**
	 * Running instances, for the managers' static hooks. Read and written on the main thread
	 * only: the hooks, called on a manager's worker thread, post there.
	 */
	private static final List<AudioService> instances = new ArrayList<>();

	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	enum FocusState
	{
		FOCUSED, UNFOCUSED
	}

	/**
	 * Control over the prepared media, made when the player is prepared and dropped when it is
	 * released.
	 */
	static class PlaybackControl
	{
		enum PlaybackCommand
		{
			SEEK_TO
		}

		private final AudioService service;

		PlaybackControl(AudioService service)
		{
			this.service = service;
		}

		/** Seeking needs media of a known length (not a live stream). */
		boolean isCommandSupported(PlaybackCommand command)
		{
			return command == PlaybackCommand.SEEK_TO && service.isPrepared() && service.getDuration() > 0;
		}

		void seekTo(int ms)
		{
			service.seekTo(ms);
		}
	}

	/** Asks the AudioManager for focus and follows its changes. */
	class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener
	{
		private AudioManager getAudioManager()
		{
			return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		boolean requestFocus(AudioFocusRequest request)
		{
			return getAudioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int durationHint)
		{
			return getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request)
		{
			return getAudioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus()
		{
			return getAudioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * A lasting loss pauses as the user would; a passing loss pauses and playback resumes when
		 * focus comes back.
		 */
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				focusState = FocusState.FOCUSED;
				if (resumeOnFocusGain && playbackState == PlaybackState.Paused)
				{
					resume();
				}
				resumeOnFocusGain = false;
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				focusState = FocusState.UNFOCUSED;
				pause(true);
			}
			else if (playbackState == PlaybackState.Playing)
			{
				pause(false);
			}
		}
	}

	/** Owner tag: 2 = podcast playlist player (the screens write it), 1 = soundboard. */
	int playerType;
	/** Index of the playing track in the service playlist, -1 = none. */
	int currentIndex = -1;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.UNFOCUSED;
	FocusChangeListener focusChangeListener;
	PlaybackControl controls;

	private Playlist playlist;
	/** Set when a manager reported that this very list was expanded: the next PLAY for its id reloads it. */
	private boolean playlistOutdated;
	private boolean active;
	private AudioItem currentItem;
	private String currentUrl;
	/** TITLE of the last PLAY, shown while its playlist is still loading. */
	private String title;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private boolean fromCache;
	private boolean streaming;
	private int pendingSeek = -1;
	private boolean resumeOnFocusGain;
	private AudioFocusRequest audioFocusRequest;

	/** A PLAY that waits for the manager to hand over its playlist. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeekTo;
	private BroadcastReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private boolean foreground;
	private Handler handler;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playbackState == PlaybackState.Playing && isPrepared())
			{
				broadcastPosition();
				onPlaybackProgress(currentUrl, getPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/**
	 * A manager loaded a playlist: a service whose PLAY waits for a playlist of that id takes it
	 * and plays the waiting track; a service without a playlist takes it.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				for (AudioService service : new ArrayList<>(instances))
				{
					service.takePlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A manager expanded a playlist (it passes the list as it was before): a service without a
	 * playlist takes it and a service holding that very list keeps it, both marked outdated, so
	 * that a PLAY for its id fetches the new one through the load intent.
	 */
	static void onPlaylistExpanded(final Playlist original)
	{
		postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				for (AudioService service : instances)
				{
					if (original != null && service.playlist == null)
					{
						service.setPlaylist(original);
						service.playlistOutdated = true;
					}
					else if (original != null && service.playlist == original)
					{
						service.playlistOutdated = true;
					}
				}
			}
		});
	}

	private static void postToMain(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	int getServiceType()
	{
		return 2;
	}

	int getStickyMode()
	{
		return START_STICKY;
	}

	public String getPlayAction()
	{
		return NS + ".audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return NS + ".audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return NS + ".audio.action.STOP";
	}

	/** Next track. */
	public String getSkipAction()
	{
		return NS + ".audio.action.SKIP";
	}

	/** Previous track. */
	public String getRewindAction()
	{
		return NS + ".audio.action.REWIND";
	}

	protected void onPlayStarted()
	{
	}

	protected void onPlayPaused()
	{
	}

	protected void onPlayStopped()
	{
	}

	protected void onPlayCompleted()
	{
	}

	protected void onSourceChanged(String mediaUrl)
	{
	}

	protected void onPlaybackProgress(String mediaUrl, long position)
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instances.add(this);
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		playerType = getServiceType();
		focusChangeListener = new FocusChangeListener();
	}

	@Override
	public void onDestroy()
	{
		instances.remove(this);
		dropPendingPlay();
		releasePlayer();
		abandonAudioFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (getPlayAction().equals(action))
			{
				play(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getSkipAction().equals(action))
			{
				skip();
			}
			else if (getRewindAction().equals(action))
			{
				rewind();
			}
		}
		return getStickyMode();
	}

	/**
	 * An intent with a data URL plays that URL (resuming it when it is the paused source).
	 * Otherwise TRACK_INDEX of the service playlist plays; a PLAYLIST_ID the service does not hold
	 * (or holds outdated) fires PLAYLIST_LOAD_INTENT first and waits for the manager's list.
	 */
	void play(Intent intent)
	{
		String url = intent.getDataString();
		if (url != null)
		{
			if (url.equals(currentUrl) && currentItem == null && mediaPlayer != null && playbackState != PlaybackState.Stopped)
			{
				if (playbackState == PlaybackState.Paused)
				{
					resume();
				}
			}
			else
			{
				loadUrl(intent);
			}
			return;
		}

		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		String newTitle = intent.getStringExtra(EXTRA_TITLE);
		if (newTitle != null && !newTitle.equals(title))
		{
			title = newTitle;
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}

		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null
				&& (playlist == null || playlistOutdated || !playlistId.equals(playlist.id)))
		{
			dropPendingPlay();
			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			pendingSeekTo = seekTo;
			String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			if (prefix != null)
			{
				listenForLoadFailure(prefix);
			}
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				dropPendingPlay();
				broadcastError(getString(R.string.audio_error_playlist_not_loaded));
			}
			return;
		}

		playTrack(trackIndex, seekTo);
	}

	private void listenForLoadFailure(String prefix)
	{
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				dropPendingPlay();
				broadcastError(getString(R.string.audio_error_playlist_not_loaded));
			}
		};
		broadcastManager.registerReceiver(playlistReceiver, filter);
	}

	private void dropPendingPlay()
	{
		pendingPlaylistId = null;
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	private void takePlaylist(Playlist loaded)
	{
		if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
		{
			setPlaylist(loaded);
			startPendingPlay();
		}
		else if (loaded != null && playlist == null)
		{
			setPlaylist(loaded);
		}
	}

	private void startPendingPlay()
	{
		int trackIndex = pendingTrackIndex;
		int seekTo = pendingSeekTo;
		dropPendingPlay();
		playTrack(trackIndex, seekTo);
	}

	/**
	 * Plays a track of the service playlist: an invalid index means the playlist's cursor, else
	 * the first track. The track already loaded is resumed (and sought) rather than restarted.
	 */
	private void playTrack(int trackIndex, int seekTo)
	{
		if (playlist == null)
		{
			if (playbackState == PlaybackState.Paused)
			{
				resume();
			}
			else
			{
				broadcastError(getString(R.string.no_track));
			}
			return;
		}
		if (!playlist.isValidIndex(trackIndex))
		{
			trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			broadcastError(getString(R.string.no_track));
			return;
		}
		if (mediaPlayer != null && playbackState != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem))
		{
			setTrackIndex(trackIndex);
			if (seekTo >= 0)
			{
				seekTo(seekTo);
			}
			if (playbackState == PlaybackState.Paused)
			{
				resume();
			}
			return;
		}
		startTrack(trackIndex, seekTo);
	}

	private void setTrackIndex(int trackIndex)
	{
		playlist.setCurrentIndex(trackIndex);
		if (currentIndex != trackIndex)
		{
			currentIndex = trackIndex;
			Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			broadcast(intent);
		}
	}

	private void startTrack(int trackIndex, int seekTo)
	{
		AudioItem item = playlist.getItem(trackIndex);
		currentItem = item;
		setTrackIndex(trackIndex);
		String cachedFile = getCachedFile(item.url);
		fromCache = cachedFile != null;
		streaming = !fromCache && (item.isDownloadable() || item.isLiveStream());
		if (item.isAsset())
		{
			startSource(item.url, null, playlist.folder + "/" + item.url, seekTo);
		}
		else
		{
			startSource(item.url, fromCache ? cachedFile : item.url, null, seekTo);
		}
	}

	/** The downloaded copy of url, from the cache service's shared map, or null. */
	static String getCachedFile(String url)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		if (map != null && url != null && map.isCached(url))
		{
			String path = map.getPath(url);
			if (path != null && new File(path).exists())
			{
				return path;
			}
		}
		return null;
	}

	/** URL action: plays the intent's data URL as a single clip. */
	void loadUrl(Intent intent)
	{
		String url = intent.getDataString();
		if (url != null)
		{
			currentItem = null;
			currentIndex = -1;
			fromCache = false;
			streaming = url.startsWith("http");
			startSource(url, url, null, -1);
		}
	}

	/**
	 * Prepares a new player for url (the key of the source: item url or clip url), reading
	 * dataSource, or the APK asset when asset is set. onPrepared follows asynchronously.
	 */
	private void startSource(String url, String dataSource, String asset, int seekTo)
	{
		releasePlayer();
		currentUrl = url;
		pendingSeek = seekTo;
		onSourceChanged(url);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(getAudioAttributes());
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				prepared = true;
				controls = new PlaybackControl(AudioService.this);
				if (pendingSeek > 0)
				{
					mp.seekTo(pendingSeek);
				}
				pendingSeek = -1;
				// A pause that came while preparing holds the prepared player until PLAY.
				if (playbackState == PlaybackState.Preparing)
				{
					AudioService.this.onPrepared(mp);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				onTrackCompleted();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				failPlayback(getString(R.string.audio_error_playing, getTrackTitle()));
				return true;
			}
		});
		try
		{
			if (asset != null)
			{
				AssetFileDescriptor descriptor = getAssets().openFd(asset);
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else
			{
				mediaPlayer.setDataSource(dataSource);
			}
			setPlaybackState(PlaybackState.Preparing);
			mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			failPlayback(getString(R.string.audio_error_playing, getTrackTitle()));
		}
	}

	private void failPlayback(String message)
	{
		stop();
		broadcastError(message);
	}

	/**
	 * ONE_TRACK plays the track again; otherwise the next track plays (in shuffle order, a random
	 * other one), wrapping round with ALL_TRACKS and stopping after the last with OFF. A clip
	 * without playlist stops.
	 */
	private void onTrackCompleted()
	{
		onPlayCompleted();
		if (currentItem == null || playlist == null || playlist.indexOfItem(currentItem) != currentIndex)
		{
			stop();
			return;
		}
		if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
		{
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
			setPlaybackState(PlaybackState.Playing);
			return;
		}
		boolean shuffled = playlist.playOrder == Playlist.PlayOrder.SHUFFLE && playlist.size() > 1;
		if (!shuffled && currentIndex >= playlist.size() - 1 && repeatMode != Playlist.RepeatMode.ALL_TRACKS)
		{
			stop();
			return;
		}
		playlist.setCurrentIndex(currentIndex);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		startTrack(playlist.getCurrentIndex(), 0);
	}

	/**
	 * PAUSE. byUser: the user paused, so focus is given up and not waited for; otherwise (a
	 * passing focus loss) playback resumes when focus returns.
	 */
	void pause(boolean byUser)
	{
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
		{
			if (mediaPlayer != null && prepared && mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
			}
			handler.removeCallbacks(positionUpdater);
			resumeOnFocusGain = !byUser;
			if (byUser)
			{
				abandonAudioFocus();
			}
			setPlaybackState(PlaybackState.Paused);
			onPlayPaused();
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
			if (foreground)
			{
				stopForeground(false);
				foreground = false;
			}
		}
	}

	private void resume()
	{
		if (prepared)
		{
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			showNotification();
		}
		else
		{
			setPlaybackState(PlaybackState.Preparing);
		}
	}

	void pauseIfPlaying()
	{
		if (playbackState == PlaybackState.Playing)
		{
			pause(true);
		}
	}

	void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused)
		{
			resume();
		}
	}

	void stop()
	{
		dropPendingPlay();
		releasePlayer();
		abandonAudioFocus();
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
		notificationManager.cancel(R.id.audio_playback_notification);
		setPlaybackState(PlaybackState.Stopped);
		onPlayStopped();
	}

	/** Next track: moves the playlist cursor; plays it unless the service is stopped. */
	void skip()
	{
		if (playlist != null && playlist.size() > 0)
		{
			if (playlist.isValidIndex(currentIndex))
			{
				playlist.setCurrentIndex(currentIndex);
			}
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			moveTo(playlist.getCurrentIndex());
		}
	}

	/** Previous track: moves the playlist cursor; plays it unless the service is stopped. */
	void rewind()
	{
		if (playlist != null && playlist.size() > 0)
		{
			if (playlist.isValidIndex(currentIndex))
			{
				playlist.setCurrentIndex(currentIndex);
			}
			playlist.previous();
			moveTo(playlist.getCurrentIndex());
		}
	}

	private void moveTo(int trackIndex)
	{
		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}
		if (playbackState == PlaybackState.Stopped)
		{
			currentItem = playlist.getItem(trackIndex);
			setTrackIndex(trackIndex);
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
		else
		{
			startTrack(trackIndex, 0);
		}
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		controls = null;
	}

	/**
	 * Sets the state and broadcasts it. Playing starts the prepared player (after asking for
	 * focus) and the position updates; the other states are set by the code that acts on the player.
	 */
	void setPlaybackState(PlaybackState state)
	{
		if (state == PlaybackState.Playing && mediaPlayer != null && prepared && !mediaPlayer.isPlaying())
		{
			requestAudioFocus();
			mediaPlayer.start();
			onPlayStarted();
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
		playbackState = state;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	void requestAudioFocus()
	{
		if (focusState != FocusState.FOCUSED && focusChangeListener != null)
		{
			boolean granted;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				granted = focusChangeListener.requestFocus(buildAudioFocusRequest());
			}
			else
			{
				granted = focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
			}
			if (granted)
			{
				focusState = FocusState.FOCUSED;
			}
		}
	}

	AudioFocusRequest buildAudioFocusRequest()
	{
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusChangeListener)
					.build();
		}
		return audioFocusRequest;
	}

	void abandonAudioFocus()
	{
		if (focusState == FocusState.FOCUSED && focusChangeListener != null)
		{
			boolean abandoned;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				abandoned = focusChangeListener.abandonFocus(buildAudioFocusRequest());
			}
			else
			{
				abandoned = focusChangeListener.abandonFocus();
			}
			if (abandoned)
			{
				focusState = FocusState.UNFOCUSED;
			}
		}
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	void updateNotification(String text)
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
					.setSmallIcon(R.drawable.audio_notification_icon)
					.setContentTitle(getString(R.string.app_name))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setOnlyAlertOnce(true);
		}
		notificationBuilder.setContentText(text);
		if (foreground)
		{
			notificationManager.notify(R.id.audio_playback_notification, notificationBuilder.build());
		}
	}

	/** Puts the service in the foreground with the playback notification. */
	void showNotification()
	{
		if (notificationBuilder == null)
		{
			updateNotification(getTrackTitle());
		}
		startForeground(R.id.audio_playback_notification, notificationBuilder.build());
		foreground = true;
	}

	private void broadcastPosition()
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		intent.putExtra(EXTRA_FILE, currentUrl);
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the list over; later TRACK_INDEX values refer to it. The current track keeps playing,
	 * at its index in the new list (-1 when it is not there).
	 */
	void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		playlistOutdated = false;
		if (newPlaylist != null)
		{
			if (newPlaylist.repeatMode != null)
			{
				repeatMode = newPlaylist.repeatMode;
			}
			currentIndex = currentItem != null ? newPlaylist.indexOfItem(currentItem) : -1;
		}
		else
		{
			currentIndex = -1;
		}
	}

	int getPlayerType()
	{
		return playerType;
	}

	/**
	 * The screens call this after handing over their list: a PLAY waiting for a list of that id
	 * then plays from it.
	 */
	void setActive(boolean active)
	{
		this.active = active;
		if (active && pendingPlaylistId != null && playlist != null && pendingPlaylistId.equals(playlist.id))
		{
			startPendingPlay();
		}
	}

	/** A track or clip is current. */
	boolean isActive()
	{
		return currentItem != null || currentUrl != null;
	}

	String getTrackTitle()
	{
		if (currentItem != null && currentItem.title != null)
		{
			return currentItem.title;
		}
		if (title != null)
		{
			return title;
		}
		if (currentUrl != null)
		{
			return currentUrl.substring(currentUrl.lastIndexOf('/') + 1);
		}
		return getString(R.string.no_track);
	}

	String getNowPlayingText()
	{
		return isActive() || pendingPlaylistId != null ? getTrackTitle() : getString(R.string.no_track);
	}

	/** The item being played; AudioItem.empty() when none (the episode screens read its url unchecked). */
	AudioItem getCurrentItem()
	{
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	/** Milliseconds, -1 when nothing is prepared. */
	int getPosition()
	{
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	int getDuration()
	{
		return isPrepared() ? mediaPlayer.getDuration() : 0;
	}

	boolean isPrepared()
	{
		return prepared && mediaPlayer != null;
	}

	boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	boolean isStreaming()
	{
		return mediaPlayer != null && streaming;
	}

	boolean isPlayingFromCache()
	{
		return mediaPlayer != null && fromCache;
	}

	void seekTo(int ms)
	{
		if (isPrepared())
		{
			mediaPlayer.seekTo(ms);
			broadcastPosition();
		}
		else
		{
			pendingSeek = ms;
		}
	}

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	Playlist.PlayOrder getPlayOrder()
	{
		return playlist != null && playlist.playOrder != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}
}
