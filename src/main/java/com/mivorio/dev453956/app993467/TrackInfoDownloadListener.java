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
        // Only codes -3 and -1 record the stream URL in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = url;
                break;
            }
        }
    }
}
