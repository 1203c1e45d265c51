package com.mivorio.dev453956.app993467;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file and hands them to the callback on the main
 * thread, TrackInfo.empty() when they can't be read, unless the task was cancelled.
 */
class RemoteInfoLoader extends AsyncTask<String, Void, TrackInfo> implements Loadable
{
	private final MetadataCallback callback;

	RemoteInfoLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return MetadataTask.readTags(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}
}
