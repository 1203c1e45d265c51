/*
 * Copies a track's metadata onto the Podcast37888 track-info fields, then replaces dialog 3 with
 * dialog 2 showing them.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37888_TrackInfoCallback implements MetadataCallback {
    final Podcast37888 outer;
    final AudioItem item;

    Podcast37888_TrackInfoCallback(Podcast37888 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.setShowNextTrackInfoButton();
        outer.showDialog(2);
    }
}
