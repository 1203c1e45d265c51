package com.mivorio.dev453956.app993467;

final class TrackInfoLoadedCallback implements MetadataCallback {
	final Podcast37886 podcast;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast37886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tags) {
		podcast.removeDialog(3);
		podcast.resetTrackInfoState();
		podcast.trackInfoTitle = item.c;
		// Without tags, artist, album and year are blank rather than stale from an earlier track.
		if (tags != null) {
			podcast.trackInfoArtist = tags.c;
			podcast.trackInfoAlbum = tags.d;
			podcast.trackInfoYear = tags.e;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.d;
		podcast.updateTrackInfoDisplay();
		podcast.showingTrackInfo = true;
		podcast.clearTrackInfoView();
		podcast.showDialog(2);
	}
}
