package com.mivorio.dev453956.app993467;

final class TrackDownloadListener implements Downloader.DownloadCallback
{
	// Members

	final Podcast37890 podcast;
	final AudioItem item;

	// Constructor

	TrackDownloadListener( Podcast37890 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}

	// Download complete

	@Override
	public final void onDownloaded( DownloadResult result )
	{
		podcast.showTrackInfo( item, result );
	}

	// Download error

	@Override
	public final void onDownloadError( String url, int code )
	{
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE record the failing URL in lastBadHtml. All
		// other codes are ignored.
		switch (code)
		{
			case Downloader.ERROR_NO_STATUS_PAGE:
			case Downloader.ERROR_BAD_PAGE:
				// Store the URL that failed
				podcast.lastBadHtml = url;
				break;
		}
	}

} //TrackDownloadListener
