/*
 * When fetching track info fails, removes dialog 3 from the podcast and shows a long toast saying
 * the track info could not be obtained.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class Podcast37884_TrackInfoFailure
	implements Runnable
{
	final Podcast37884 podcast;

	Podcast37884_TrackInfoFailure(Podcast37884 podcast)
	{
		this.podcast = podcast;
	}
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
