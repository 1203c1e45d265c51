package com.mivorio.dev453956.app993467;

/**
 * Forwards a finished download to the podcast screen together with the track it was started for.
 */
final class Podcast37887_StatusPageCallback implements Downloader.DownloadCallback {
    final Podcast37887 podcast;
    final AudioItem item;

    Podcast37887_StatusPageCallback(Podcast37887 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        podcast.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // The stream URL is kept only for these two codes; any other error is ignored.
        if ((code == Downloader.ERROR_NO_STATUS_PAGE) || (code == Downloader.ERROR_BAD_PAGE)) podcast.lastBadHtml = url;
    }
}
