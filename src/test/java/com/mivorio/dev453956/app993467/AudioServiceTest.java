/*
 * Runs AudioService with a playlist built from the Podcast37883 resource arrays and drives it
 * through the same intents the app sends, delivered at once by Host.deliver. Every source opens as
 * 3000 ms media, so playback runs without real audio, and idling the main looper past that length
 * completes a track. A receiver records the state, track and error broadcasts; events() turns them
 * into short strings and clears them, so each assertion sees only what the last step caused. The
 * last test starts SoundboardService the same way.
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through AudioService's intents and broadcasts, and the soundboard's clips. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * No trailing dot: each action and extra key below adds its own.
	 */
	private static final String NS = "com.mivorio.dev453956.app993467";
	/**
	 * Length of every source under playableMedia; playToEnd idles 500 ms past it.
	 */
	private static final int LENGTH_MS = 3000;

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Playlist playlist;
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.playableMedia(LENGTH_MS);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(NS + ".broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The sample track arrays point at the stub server, so it must be up before the playlist
		// is used.
		Host.startStubServer();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Podcast37883_track_files,
				R.array.Podcast37883_track_titles, R.array.Podcast37883_track_descriptions, R.array.Podcast37883_track_types);
		// Set before build() so the playlist carries the id that PLAY intents and the loader name.
		expander.id = "Podcast37883/podcast_playlist_993467_453956_37883";
		playlist = expander.build();
		service = Host.service(AudioService.class);
		service.setPlaylist(playlist);
		// Matches the PLAYER_TYPE extra of 2 that send() adds, which the playing broadcast is
		// checked to carry.
		service.playerType = 2;
		service.setActive(true);
	}

	/**
	 * A trackIndex below zero sends the action with no extras, as PAUSE, SKIP, REWIND and STOP use
	 * it.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(NS + ".audio.action." + action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(NS + ".extra.TRACK_INDEX", trackIndex);
			intent.putExtra(NS + ".extra.PLAYER_TYPE", 2);
		}
		app.startService(intent);
		Host.deliver();
	}

	/** The states and track changes broadcast since the last call, e.g. "Preparing", "track 1". */
	private List<String> events() {
		// Errors become "error " plus their message, e.g. "error Unable to play" followed by the
		// title.
		List<String> events = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				events.add(intent.getStringExtra(NS + ".extra.STATE"));
			} else if (intent.getAction().endsWith("TRACK_CHANGED")) {
				events.add("track " + intent.getIntExtra(NS + ".extra.TRACK_INDEX", -1));
			} else {
				events.add("error " + intent.getStringExtra(NS + ".extra.ERROR_MESSAGE"));
			}
		}
		broadcasts.clear();
		return events;
	}

	private void playToEnd() {
		// 3000 + 500 = 3500 ms on the main looper, enough for the player to report completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 500));
	}

	@Test
	public void controlsChangeStateAndTrack() {
		send("PLAY", 1);
		// The last broadcast of a PLAY is the one that carries the current item and the player
		// type.
		Intent playing = broadcasts.get(broadcasts.size() - 1);
		assertTrue(playlist.getItem(1).isSameAs((AudioItem) playing.getParcelableExtra(NS + ".extra.CURRENT_ITEM")));
		assertEquals(2, playing.getIntExtra(NS + ".extra.PLAYER_TYPE", 0));
		// The track change is announced before the player prepares.
		assertEquals(Arrays.asList("track 1", "Preparing", "Playing"), events());
		assertTrue(service.isStreaming());
		send("PAUSE", -1);
		assertEquals(Arrays.asList("Paused"), events());
		// PLAY of the track already loaded while paused resumes it: no new track and no Preparing.
		send("PLAY", 1);
		assertEquals(Arrays.asList("Playing"), events());
		assertTrue(playlist.getItem(1).isSameAs(service.getCurrentItem()));
		assertEquals(playlist.getItem(1).title, service.getNowPlayingText());

		send("SKIP", -1);
		// SKIP moves from track 1 to 2 and REWIND back to 1, each preparing the new track.
		assertEquals(Arrays.asList("track 2", "Preparing", "Playing"), events());
		send("REWIND", -1);
		assertEquals(Arrays.asList("track 1", "Preparing", "Playing"), events());
		send("STOP", -1);
		assertEquals(Arrays.asList("Stopped"), events());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void stopAfterPauseRemovesTheNotification() {
		send("PLAY", 0);
		send("PAUSE", -1);
		send("STOP", -1);
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
	}

	@Test
	public void completedTrackFollowsRepeatMode() {
		send("PLAY", 0);
		// Discards the start of track 0, so only what completion causes is checked.
		events();
		playToEnd();
		assertEquals(Arrays.asList("track 1", "Preparing", "Playing"), events());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playToEnd();
		// With ONE_TRACK the finished track plays again without a track change or Preparing, and
		// the index stays 1.
		assertEquals(Arrays.asList("Playing"), events());
		assertEquals(1, service.currentIndex);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2);
		events();
		playToEnd();
		// With repeat off, the end of track 2 stops playback instead of moving on.
		assertEquals(Arrays.asList("Stopped"), events());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItThroughItsManager() throws Exception {
		new Playlist.PlaylistLoader(playlist).save(app, "Podcast37883_playlist.json");
		// The service now has no playlist, so the PLAY below can only succeed by loading the saved
		// one.
		service.setPlaylist(null);
		Intent intent = new Intent(NS + ".audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra(NS + ".extra.TRACK_INDEX", 2);
		intent.putExtra(NS + ".extra.PLAYER_TYPE", 2);
		intent.putExtra(NS + ".extra.PLAYLIST_ID", playlist.id);
		intent.putExtra(NS + ".extra.PLAYLIST_MANAGER_PREFIX", Podcast37883_PlaylistManager.getActionPrefix());
		intent.putExtra(NS + ".extra.TITLE", playlist.getItem(2).title);
		// The service runs this pending intent to have the playlist manager load the file saved
		// above.
		intent.putExtra(NS + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Podcast37883_PlaylistManager.createLoadIntent(app, "Podcast37883_playlist.json"), 0));
		app.startService(intent);
		Host.waitFor(() -> service.isPlaying());
		assertEquals(playlist.id, service.getPlaylist().id);
		assertTrue(playlist.getItem(2).isSameAs(service.getCurrentItem()));
		assertEquals(Arrays.asList("track 2", "Preparing", "Playing"), events());
	}

	@Test
	public void failingSourceBroadcastsError() {
		// Makes MediaPlayer throw on setting track 0's source, so the service must report the
		// failure.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).url), new IOException("unreachable"));
		send("PLAY", 0);
		// A failed source stops playback and then broadcasts the error with the track's title.
		assertEquals(Arrays.asList("track 0", "Stopped", "error Unable to play " + playlist.getItem(0).title), events());
		assertTrue(service.isStopped());
	}

	@Test
	public void soundboardPlaysItsUrlAndPausesWhenAudioBecomesNoisy() {
		SoundboardService soundboard = Host.service(SoundboardService.class);
		// The clip's URL is the intent's data, not an extra.
		app.startService(new Intent(NS + ".soundboard.action.PLAY", Uri.parse("http://localhost/soundboard/clip1.mp3"),
				app, SoundboardService.class));
		Host.deliver();
		assertTrue(soundboard.isPlaying());
		assertTrue(soundboard.getPosition() >= 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), events());

		// Sent through the application, not the local broadcast manager, as the system would send
		// it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.deliver();
		assertTrue(soundboard.isPaused());
	}
}
