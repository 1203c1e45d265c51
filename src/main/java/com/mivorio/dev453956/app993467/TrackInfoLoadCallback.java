package com.mivorio.dev453956.app993467;

final class TrackInfoLoadCallback implements MetadataCallback
{
	// Members

	final Podcast37890 podcast;
	final AudioItem item;

	// Constructor

	TrackInfoLoadCallback( Podcast37890 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}

	// Loading complete

	@Override
	public final void onMetadataLoaded( TrackInfo trackInfo )
	{
		// Hide loading dialog
		podcast.removeDialog( 3 );

		// Update UI
		podcast.finishTrackInfoRequest();
		// Title and description always come from item. Artist, album and year come from trackInfo,
		// or are empty when it is null.
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();

		// Here showingTrackInfo is set before setShowNextTrackInfoButton(), while
		// TrackInfoFallbackRunnable calls setShowNextTrackInfoButton() first.
		podcast.showingTrackInfo = true;
		podcast.setShowNextTrackInfoButton();

		// Show info dialog
		podcast.showDialog( 2 );
	}

} //TrackInfoLoadCallback
