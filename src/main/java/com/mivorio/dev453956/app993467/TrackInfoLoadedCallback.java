/*
 * Fills the track info fields from the loaded tags and the item's title and description, then
 * replaces the progress dialog with the info dialog.
 */
package com.mivorio.dev453956.app993467;

final class TrackInfoLoadedCallback implements MetadataCallback {
	final Podcast37886 podcast;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast37886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo tags) {
		podcast.removeDialog(Podcast37886.GETTING_AUDIO_INFO_DIALOG);
		podcast.finishTrackInfoRequest();
		podcast.trackInfoTitle = item.title;
		// With no tags, artist, album and year are blanked so that values from an earlier track
		// are not shown.
		if (tags != null) {
			podcast.trackInfoArtist = tags.artist;
			podcast.trackInfoAlbum = tags.album;
			podcast.trackInfoYear = tags.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.setShowNextTrackInfoButton();
		podcast.showDialog(Podcast37886.AUDIO_INFO_DIALOG);
	}
}
