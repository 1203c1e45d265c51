/*
 * Gives a finished status-page download to its Podcast37885 screen, together with the item the
 * download was started for.
 */
package com.mivorio.dev453956.app993467;

final class Podcast37885_StatusPageCallback
	implements Downloader.DownloadCallback
{
	final Podcast37885 owner;
	final AudioItem item;
	
	Podcast37885_StatusPageCallback(final Podcast37885 podcast, final AudioItem audioItem)
	{
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the page in lastBadHtml. Other codes are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				// Each later matching error replaces the text kept from an earlier one.
				owner.lastBadHtml = html;
			}
		}
	}
}
