/*
 * Ends a pending track-info lookup for one item and shows its details in dialog 2, after first
 * removing dialog 3.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37888_TrackInfoFallback implements Runnable {
    final Podcast37888 outer;
    final AudioItem item;

    Podcast37888_TrackInfoFallback(Podcast37888 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback path that shows only the item's own title and description; the metadata fields
        // are blank.
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        // This runs before the track fields are filled.
        outer.setShowNextTrackInfoButton();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All six fields are set before the views are refreshed, and showingTrackInfo is set
        // before showDialog(2), so the dialog shows this item and not the previous one.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
