/*
 * Routes a download for one audio item back to the podcast: on success it shows track info from
 * the result, and errors of data type -3 or -1 store their text in lastBadHtml while other errors
 * are ignored.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37884_StatusPageCallback
	implements Downloader.DownloadCallback
{
	final Podcast37884 podcast;
	final AudioItem item;
	Podcast37884_StatusPageCallback(Podcast37884 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onDownloadError(String error, int dataType)
	{
		if (dataType == -3 || dataType == -1)
		{
			podcast.lastBadHtml = error;
		}
	}
	@Override
	public final void onDownloaded(DownloadResult dataDownloaded)
	{
		podcast.showTrackInfo(item, dataDownloaded);
	}
}
