package com.mivorio.dev453956.app993467;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast37889 outer;
    final AudioItem currItem;

    TrackInfoDownloadListener(final Podcast37889 outer, final AudioItem item) {
        this.outer = outer;
        currItem = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        Podcast37889.access$2700(this.outer, this.currItem, downloadResult);
    }

    @Override
    public final void onStatus(final String s, final int n) {
        // Only codes -3 and -1 record the text in lastBadHtml. All other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = s;
                break;
            }
        }
    }
}
