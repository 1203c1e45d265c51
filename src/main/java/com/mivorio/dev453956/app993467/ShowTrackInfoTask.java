/*
 * Replaces the progress dialog with the track info dialog, filled only from the item's title and
 * description. Artist, album, year and shoutcast are cleared, so values from an earlier track
 * never show.
 */
package com.mivorio.dev453956.app993467;

final class ShowTrackInfoTask implements Runnable {
	final Podcast37886 podcast;
	final AudioItem item;
	
	ShowTrackInfoTask(Podcast37886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(Podcast37886.GETTING_AUDIO_INFO_DIALOG);
		podcast.finishTrackInfoRequest();
		podcast.setShowNextTrackInfoButton();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The fields are set before the refresh so the views show this item, and before the dialog
		// is shown.
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast37886.AUDIO_INFO_DIALOG);
	}
}
