/*
 * Fills the podcast's track-info fields once metadata for an item arrives, after removing dialog 3
 * and finishing the request. The title and description always come from the item; artist, album
 * and year come from the metadata, or become empty strings if it is null. The views are refreshed
 * before dialog 2 is shown.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37884_TrackInfoCallback
	implements MetadataCallback
{
	final Podcast37884 podcast;
	final AudioItem item;
	Podcast37884_TrackInfoCallback(Podcast37884 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackInfo info)
	{
		podcast.removeDialog(3);
		podcast.finishTrackInfoRequest();
		podcast.trackInfoTitle = item.title;
		if (info != null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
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
		podcast.showingTrackInfo = true;
		podcast.setShowNextTrackInfoButton();
		podcast.showDialog(2);
	}
}
