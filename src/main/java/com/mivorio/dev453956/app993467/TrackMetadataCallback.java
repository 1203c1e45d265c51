package com.mivorio.dev453956.app993467;

/**
 * Fills the track info fields from the metadata lookup and then opens the track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback {
    final Podcast37887 podcast;

    final AudioItem item;

    TrackMetadataCallback(Podcast37887 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(Podcast37887.DIALOG_GETTING_TRACK_INFO);

        podcast.finishTrackInfoRequest();

        podcast.trackInfoTitle = item.title;

        // Title and description always come from the item; with no trackInfo, artist, album and
        // year are blanked.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // The text is rebuilt and the flag is set before setShowNextTrackInfoButton, so the
        // controls see the new state.
        podcast.refreshTrackInfoViews();

        podcast.showingTrackInfo = true;

        podcast.setShowNextTrackInfoButton();

        podcast.showDialog(Podcast37887.DIALOG_SHOW_TRACK_INFO);
    }
}
