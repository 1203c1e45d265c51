/*
 * Runnable that fills outer's track-info fields from the audio item alone, keeping its title and
 * description and blanking the artist, album, year and shoutcast fields, then closes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev453956.app993467;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast37889 outer;
    final AudioItem currItem;

    ShowTrackInfoRunnable(final Podcast37889 outer, final AudioItem item) {
        this.outer = outer;
        currItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.setShowNextTrackInfoButton();
        this.outer.trackInfoTitle = this.currItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.currItem.description;
        this.outer.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true while the dialog is created.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
