/*
 * Metadata callback that fills outer's track-info fields from the loaded TrackInfo and the
 * captured item, then refreshes the views and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev453956.app993467;

final class TrackInfoReadyCallback implements MetadataCallback {
    final AudioItem currItem;
    final Podcast37889 outer;

    TrackInfoReadyCallback(final Podcast37889 outer, final AudioItem item) {
        this.outer = outer;
        currItem = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        this.outer.trackInfoTitle = this.currItem.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left blank and only
        // the item's title and description shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, so no value from an earlier track carries
        // over.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.currItem.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // The button is set after the views are refreshed and before showDialog(2), so it is in
        // place when the dialog appears.
        this.outer.setShowNextTrackInfoButton();
        this.outer.showDialog(2);
    }
}
