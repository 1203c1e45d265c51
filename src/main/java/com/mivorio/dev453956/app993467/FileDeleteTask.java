/*
 * Deletes each given file path off the main thread, then passes the combined outcome to the
 * listener on the main thread; a null listener is allowed.
 */
package com.mivorio.dev453956.app993467;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteListener
	{
		void onDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Starts true so that no paths counts as success, and &= never short-circuits, so every
		// path is tried even after a failed delete.
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (listener != null)
			listener.onDeleted(deleted);
	}
}
