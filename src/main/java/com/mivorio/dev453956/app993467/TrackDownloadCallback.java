package com.mivorio.dev453956.app993467;

final class TrackDownloadCallback implements Downloader.DownloadCallback {
	final Podcast37886 podcast;
	final AudioItem item;
	
	TrackDownloadCallback(Podcast37886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int code) {
		// The stream URL is kept only when no status page, or no readable one, came back. Other
		// error codes are dropped.
		if (code == Downloader.ERROR_NO_STATUS_PAGE
				|| code == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = url;
		}
	}
	
}
