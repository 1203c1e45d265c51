/*
 * Closes dialog 3 on podcast, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	// Members

	final Podcast37890 podcast;

	// Constructor

	TrackInfoErrorRunnable( Podcast37890 podcast )
	{
		this.podcast = podcast;
	}

	// Action

	@Override
	public final void run()
	{
		// removeDialog also drops the cached dialog, so a later showDialog(3) builds it anew.
		podcast.removeDialog( 3 );
		Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

} //TrackInfoErrorRunnable
