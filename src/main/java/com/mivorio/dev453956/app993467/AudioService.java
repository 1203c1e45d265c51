package com.mivorio.dev453956.app993467;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service, for now only the part the playlist managers call: they hand over each list
 * they load or expand, and a running service takes it when it has none. Playback comes with the
 * full service.
 */
public class AudioService extends Service
{
	/** Player state; Playlist keeps the last one it knew. */
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static volatile AudioService running;

	private volatile Playlist playlist;

	/** A manager loaded this list from its file. */
	static void onPlaylistLoaded(Playlist loaded) {
		offer(loaded);
	}

	/** A manager expanded this list (the one it had before expanding). */
	static void onPlaylistExpanded(Playlist expanded) {
		offer(expanded);
	}

	private static void offer(Playlist offered) {
		AudioService service = running;
		if (service != null && service.playlist == null && offered != null) {
			service.playlist = offered;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
