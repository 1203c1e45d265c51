/*
 * Hands a completed status-page download to the Podcast37888 screen, together with the item it was
 * requested for.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37888_StatusPageCallback implements Downloader.DownloadCallback {
    final Podcast37888 outer;
    final AudioItem item;

    Podcast37888_StatusPageCallback(Podcast37888 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult dl) {
        outer.showTrackInfo(item, dl);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only these two error codes keep the returned text
        if (i == -3 || i == -1) {
            // A later matching error overwrites any text kept before.
            outer.lastBadHtml = s;
        }
    }
}
