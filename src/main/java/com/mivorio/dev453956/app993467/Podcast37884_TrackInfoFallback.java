/*
 * Ends a pending track-info request and opens dialog 2 after removing dialog 3. The dialog shows
 * only the item's own title and description; artist, album, year and Shoutcast are blank.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37884_TrackInfoFallback
	implements Runnable
{
	final Podcast37884 podcast;
	final AudioItem item;
	Podcast37884_TrackInfoFallback(Podcast37884 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.finishTrackInfoRequest();
		podcast.setShowNextTrackInfoButton();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Every field is set before the views are refreshed, so no value from a previous track
		// remains.
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
