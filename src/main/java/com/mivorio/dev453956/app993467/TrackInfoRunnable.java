/*
 * Shows track info for an item without looked-up metadata: it closes the progress dialog and ends
 * the pending request. It then takes the title and description from the item, blanks artist,
 * album, year and shoutcast fields, refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev453956.app993467;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;

    final Podcast37887 podcast;

    TrackInfoRunnable(Podcast37887 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast37887.DIALOG_GETTING_TRACK_INFO);
        podcast.finishTrackInfoRequest();
        podcast.setShowNextTrackInfoButton();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoViews();

        podcast.showingTrackInfo = true;

        podcast.showDialog(Podcast37887.DIALOG_SHOW_TRACK_INFO);
    }
}
