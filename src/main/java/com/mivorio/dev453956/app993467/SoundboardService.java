/*
 * Soundboard flavour of AudioService: intents carrying its action strings arrive in onStartCommand
 * and go to the inherited play, pause, skip, stop, rewind and load methods. Play restarts a sound
 * that is already playing, and audio focus is requested as transient with ducking. A receiver
 * registered for the life of the service pauses playback when audio becomes noisy. The service is
 * not sticky and binds through a ServiceBinder.
 */
package com.mivorio.dev453956.app993467;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built once and reused, so on Android O and later abandonFocus receives the same request
	 * object that requestFocus was given.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final int getServiceType()
	{
		return 1;
	}

	@Override
	final int getStickyMode()
	{
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlayStarted()
	{

	}

	@Override
	protected final void onPlayPaused()
	{

	}

	@Override
	protected final void onPlayStopped()
	{

	}

	@Override
	protected final void onPlayCompleted()
	{

	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev453956.app993467.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev453956.app993467.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev453956.app993467.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev453956.app993467.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev453956.app993467.soundboard.action.REWIND";
	}

	@Override
	final void play(Intent intent)
	{
		// If we're already playing, jump back to the beginning of the audio before the regular play handling.
		if (playbackState == PlaybackState.Playing && controls != null && controls.isCommandSupported(PlaybackControl.PlaybackCommand.SEEK_TO))
		{
			controls.seekTo(0);
		}

		super.play(intent);
	}

	@Override
	protected final void onSourceChanged(String mediaUrl)
	{
	}

	@Override
	protected final void onPlaybackProgress(String mediaUrl, long position)
	{
	}

	@Override
	final void requestAudioFocus()
	{
		// Android O and later use an AudioFocusRequest; older versions pass the gain constant
		// directly. focusState becomes FOCUSED only when the request succeeds, so a refused
		// request is tried again on the next call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState != FocusState.FOCUSED && focusChangeListener != null && focusChangeListener.requestFocus(buildAudioFocusRequest()))
			{
				focusState = FocusState.FOCUSED;
			}
		}
		else
		{
			if (focusState != FocusState.FOCUSED && focusChangeListener != null && focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	@Override
	final AudioFocusRequest buildAudioFocusRequest()
	{
		// focusChangeListener is captured when the request is first built; a listener set later is
		// not reflected in it.
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusChangeListener)
					.build();
		}

		return audioFocusRequest;
	}

	@Override
	final void abandonAudioFocus()
	{
		// Mirrors requestAudioFocus: the state returns to UNFOCUSED only when abandoning succeeds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState == FocusState.FOCUSED && focusChangeListener != null && focusChangeListener.abandonFocus(buildAudioFocusRequest()))
			{
				focusState = FocusState.UNFOCUSED;
			}
		}
		else
		{
			if (focusState == FocusState.FOCUSED && focusChangeListener != null && focusChangeListener.abandonFocus()) {
				focusState = FocusState.UNFOCUSED;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// A registration failure is swallowed so that service creation still completes.
		try
		{
			IntentFilter intentFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
			getApplicationContext().registerReceiver(noisyReceiver, intentFilter);
		}
		catch (Exception ignore)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Unregistering a receiver that was never registered throws; that is ignored here,
			// which covers a failed registration in onCreate.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ignore)
		{
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
			{
				// The pause intent goes straight to this service's own onStartCommand instead of
				// through startService, so it is handled synchronously on the receiver's call.
				final Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.soundboard.action.PAUSE", null, context, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(serviceIntent, 0, 0);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
			// A null intent, or an action matching none of the strings below, does nothing.
			if (intent != null)
			{
				final String action = intent.getAction();
				if ("com.mivorio.dev453956.app993467.soundboard.action.PLAY".equals(action)) {
					play(intent);
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.PAUSE".equals(action)) {
					pause(true);
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.SKIP".equals(action)) {
					skip();
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.STOP".equals(action)) {
					stop();
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.REWIND".equals(action)) {
					rewind();
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.URL".equals(action)) {
					loadUrl(intent);
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
					pauseIfPlaying();
				} else if ("com.mivorio.dev453956.app993467.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
					playIfPaused(intent);
				}
			}

		// Matches getStickyMode: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}
}
