/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast on the owner.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class Podcast37885_TrackInfoFailure
	implements Runnable
{
	final Podcast37885 owner;
	
	Podcast37885_TrackInfoFailure(final Podcast37885 podcast)
	{
		owner = podcast;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
