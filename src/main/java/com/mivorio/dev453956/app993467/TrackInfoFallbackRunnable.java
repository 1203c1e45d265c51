package com.mivorio.dev453956.app993467;

/**
 * Shows the same dialog as TrackInfoLoadCallback, but with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	// Members

	final Podcast37890 podcast;
	final AudioItem item;

	// Constructor

	TrackInfoFallbackRunnable( Podcast37890 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}

	// Action

	@Override
	public final void run()
	{
		// Hide loading dialog
		podcast.removeDialog( 3 );
		podcast.finishTrackInfoRequest();
		// setShowNextTrackInfoButton() runs before the fields below are filled, unlike in
		// TrackInfoLoadCallback.
		podcast.setShowNextTrackInfoButton();

		// Set basic track info
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();

		// Show info dialog
		podcast.showingTrackInfo = true;
		podcast.showDialog( 2 );
	}

} //TrackInfoFallbackRunnable
