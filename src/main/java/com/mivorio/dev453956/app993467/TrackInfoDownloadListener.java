/*
 * Download callback for a track-info request: on success it passes the result and the captured
 * item to outer.showTrackInfo, and on error it shows nothing to the user.
 */
package com.mivorio.dev453956.app993467;

final class TrackInfoDownloadListener implements Downloader.DownloadCallback {
    final Podcast37889 outer;
    final AudioItem currItem;

    TrackInfoDownloadListener(final Podcast37889 outer, final AudioItem item) {
        this.outer = outer;
        currItem = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        this.outer.showTrackInfo(this.currItem, downloadResult);
    }

    @Override
    public final void onDownloadError(final String url, final int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE record the stream URL in lastBadHtml. All
        // other codes are ignored.
        switch (code) {
            case Downloader.ERROR_NO_STATUS_PAGE:
            case Downloader.ERROR_BAD_PAGE: {
                this.outer.lastBadHtml = url;
                break;
            }
        }
    }
}
