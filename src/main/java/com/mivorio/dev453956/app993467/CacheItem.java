package com.mivorio.dev453956.app993467;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a URL, the name of its stored file and the saved
 * playback position.
 */
public class CacheItem
{
	/**
	 * The constant names travel in broadcasts and are parsed back with valueOf, so they must not
	 * change.
	 */
	public enum CacheState
	{
		NONE(R.string.cache_state_none),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		READY(R.string.cache_state_ready),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		STREAMING(R.string.cache_state_streaming),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped);

		private final int labelId;

		CacheState(int labelId)
		{
			this.labelId = labelId;
		}

		/**
		 * The text a status line shows for this state.
		 */
		public String getLabel(Context context)
		{
			return context.getString(labelId);
		}
	}

	public boolean cached;
	/**
	 * Name of the stored file inside the cache folder; empty when there is none.
	 */
	public String fileName = "";
	public CacheState status = CacheState.NONE;
	/**
	 * Saved playback position in milliseconds.
	 */
	public int position;

	public static CacheItem emptyItem()
	{
		return new CacheItem();
	}
}
