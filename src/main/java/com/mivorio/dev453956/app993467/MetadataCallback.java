package com.mivorio.dev453956.app993467;

/**
 * Receives the tags of a file on the main thread; TrackInfo.empty() when they could not be read.
 */
interface MetadataCallback
{
	void onMetadataLoaded(TrackInfo info);
}
