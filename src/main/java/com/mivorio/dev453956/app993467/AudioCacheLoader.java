package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new AudioCacheMap on the worker thread and
 * registers it with AudioCacheService. The outcome goes out as LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private volatile Cancellable cancellable;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a load still running on the worker thread.
		Cancellable running = cancellable;
		if (running != null)
			running.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
		String result = "ERROR";
		if (filename != null && filename.length() > 0)
		{
			AudioCacheMap map = new AudioCacheMap();
			Cancellable flag = new CancelFlag();
			cancellable = flag;
			try
			{
				map.load(this, filename, flag);
				if (flag.isCancelled())
				{
					result = "CANCELLED";
				}
				else
				{
					AudioCacheService.registerCacheMap(filename, map);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			cancellable = null;
		}

		Intent broadcastIntent = new Intent("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
