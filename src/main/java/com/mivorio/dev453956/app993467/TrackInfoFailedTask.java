/*
 * Closes the progress dialog and shows a long toast saying the track information could not be
 * fetched.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Podcast37886 podcast;
	
	TrackInfoFailedTask(Podcast37886 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(Podcast37886.GETTING_AUDIO_INFO_DIALOG);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
