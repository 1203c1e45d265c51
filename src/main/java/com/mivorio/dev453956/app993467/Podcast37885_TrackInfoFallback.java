/*
 * Shows the track-info dialog with only the AudioItem's own title and description, blanking
 * artist, album, year and shoutcast; unlike the metadata callback's null-TrackInfo path, it
 * updates the next-track button before the fields are filled.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37885_TrackInfoFallback
	implements Runnable
{
	final Podcast37885 owner;
	final AudioItem item;
	
	Podcast37885_TrackInfoFallback(final Podcast37885 podcast, final AudioItem audioItem)
	{
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.setShowNextTrackInfoButton();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
