/*
 * Finishes a track-metadata request for the owning Podcast37885: removes dialog 3, ends the
 * request, fills the owner's track-info fields from the AudioItem and the TrackInfo, refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37885_TrackInfoCallback
	implements MetadataCallback
{
	final Podcast37885 owner;
	final AudioItem item;
	
	Podcast37885_TrackInfoCallback(final Podcast37885 podcast, final AudioItem audioItem)
	{
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.setShowNextTrackInfoButton();
		owner.showDialog(2);
	}
}
