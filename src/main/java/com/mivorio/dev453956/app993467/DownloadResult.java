package com.mivorio.dev453956.app993467;

/**
 * A live stream's status as its SHOUTcast status page (7.html) gives it.
 */
class DownloadResult
{
	private static final DownloadResult EMPTY = new DownloadResult();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String streamTitle = "";

	/**
	 * The one "no stream data" result; callers compare with ==.
	 */
	static DownloadResult empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
