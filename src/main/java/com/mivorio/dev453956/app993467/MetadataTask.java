/*
 * Reads audio tags off the UI thread: the task is given an AssetFileDescriptor, doInBackground
 * hands it to a MediaMetadataRetriever, and the resulting TrackInfo goes to the callback on the
 * main thread. Cancelling clears the callback, so a result that arrives late is dropped.
 */
package com.mivorio.dev453956.app993467;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask implements Loadable
{
	/**
	 * Cleared by onCancelled; onPostExecute checks both this and isCancelled before delivering.
	 */
	private MetadataCallback callback = null;

	public MetadataTask(MetadataCallback callback)
	{
		super();
		this.callback = callback;
	}

	/**
	 * The tags of the retriever's data source. Falls back to album artist when there is no
	 * artist tag.
	 */
	static TrackInfo readTags(MediaMetadataRetriever metaRetriever)
	{
		return new TrackInfo.TrackMetadataBuilder()
				.setTitle(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist((metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)))
				.setAlbum(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.setGenre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				.build();
	}

	/**
	 * Only the first descriptor is used. A null one, or any runtime failure while reading, yields
	 * TrackInfo.empty() instead of an exception.
	 */
	private static TrackInfo extractMetadata(AssetFileDescriptor... params)
	{
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		if (params[0] != null)
		{
			try
			{
				AssetFileDescriptor afd = params[0];
				metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// readTags is evaluated before the finally block runs, so every tag is read before
				// the retriever is released.
				return readTags(metaRetriever);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					metaRetriever.release();
				}
				catch (java.io.IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return TrackInfo.empty();
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return extractMetadata((AssetFileDescriptor[]) params);
	}


	@Override
	protected final void onPostExecute(Object result)
	{
		TrackInfo metadata = (TrackInfo)result;
		// Both checks are needed because a task cancelled after doInBackground finished still
		// reaches here with a result.
		if (!this.isCancelled() && this.callback != null)
		{
			this.callback.onMetadataLoaded(metadata);
		}
	}

	@Override
	protected final void onCancelled()
	{
		this.callback = null;
	}
}
