/*
 * Runs the audio cache as an Android service: it keeps the map of cached audio entries for the
 * current cache file and handles download, delete, load and save requests. Requests arrive through
 * onStartCommand actions or direct calls on a bound instance. Each request starts another service
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater), and those report back
 * through local broadcasts caught by the inner receivers. The receivers update the map, the
 * pending-key set and the active-download count, then re-broadcast AudioCache.* events.
 * lastChangeTime against lastSaveTime decides whether a save is due, and when the active-download
 * count drops to zero the service saves and leaves the foreground. Receivers are registered in
 * onCreate and unregistered in onDestroy.
 */
package com.mivorio.dev453956.app993467;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev453956.app993467.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service and as a bound one, since onBind hands out a ServiceBinder around
 * this instance. Once onDestroy has set the cache to null, the public getters fall back to an
 * empty item, NONE, -1, false or "".
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * A static registry of maps keyed by cache filename, shared by every instance of the service
	 * and created lazily in registerCacheMap. setCurrentFilename uses it to take over a map that
	 * is already in memory instead of loading the file again.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Holds keys whose downloads this service started, or for which it has seen a DOWNLOADING
	 * broadcast. Every removal site sets it back to null once it is empty, so null and empty both
	 * mean nothing is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Set on each entry status change and after each load or merge. hasUnsavedChanges compares it
	 * with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set when the saver reports SAVED for the file named in savingFilename.
	 */
	private long lastSaveTime;
	/**
	 * Holds the file whose plain load is running. startLoader ignores a second request for the
	 * same name, and loader results are matched against this value.
	 */
	private String loadingFilename;
	/**
	 * A load held back until the running save ends. The saver receiver starts it after SAVED,
	 * CANCELLED or ERROR, and startLoader clears it when it starts that same file.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Holds the file whose save is running. startSaver skips a new save for the same name, and
	 * saver broadcasts for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * Names the file backing `cache`. Download and cancel intents are tagged with it, so the
	 * receivers can tell whether a result belongs to the current map.
	 */
	private String currentFilename = "";
	/**
	 * Turns the outcome of a map-side delete into a DELETED broadcast or an ERROR broadcast
	 * carrying a message.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(String key, String path, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The map in use. switchCache and the loader receiver replace it, and onDestroy sets it to
	 * null.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts download requests that hold the foreground notification. It rises once for each new
	 * request and falls on completion, cancel or error, and on reaching zero it is clamped to
	 * zero, the cache is saved and the foreground is dropped.
	 */
	private int activeDownloads;
	private CacheListener listener;
	/**
	 * Installed as the statusListener of every map this service uses. Each change marks the cache
	 * as changed and broadcasts STATUS_CHANGE with the state name and key, then forwards to
	 * `listener` if one is set.
	 */
	private CacheListener statusListener = new CacheListener()
	{
		@Override
		public void onEntryLoaded(String key, CacheState state)
		{
			// Pushing lastChangeTime past lastSaveTime makes the next saveIfChanged actually save.
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcastIntent);

			if (listener != null)
				listener.onEntryLoaded(key, state);
		}
	};

	/**
	 * With a live instance, this saves directly. Without one, it starts the service with
	 * SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand saves the current file only when it has
	 * unsaved changes. A null context does nothing.
	 */
	static void saveCache(Context context, AudioCacheService service)
	{
		if (context != null)
		{
			if (service != null)
			{
				service.saveIfChanged();
				return;
			}
			Intent saveIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev453956.app993467.extra.ONLY_IF_CHANGED", true);
			context.startService(saveIntent);
		}
	}

	/**
	 * A null or empty filename is ignored. A null map removes the entry, which matters because
	 * ConcurrentHashMap rejects null values.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Records the flag "notfound_<filename>" in the private "AudioCacheService" preferences, which
	 * loadCache checks before merge-loading that file again. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Sends an ERROR broadcast with no message and an empty FILE extra, so listeners cannot tie it
	 * to a key or file.
	 */
	void broadcastError()
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends an ERROR broadcast that carries the message and the affected key under FROM_URI.
	 */
	void broadcastErrorFor(String key, String errorMsg)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE", errorMsg);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastDeleted(String key, String path)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastDownloaded(String key, String path)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save counts as
	 * saved. For example, a change at 1000 and a save at 1000 give false, while a change at 1001
	 * gives true.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFilename. startSaver ignores an empty name, so nothing is
	 * saved before a cache file has been chosen.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Builds one builder lazily on the "audio_cache" channel and reuses it, so progress updates
	 * rewrite the same notification. setOnlyAlertOnce keeps those repeated updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this same service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26 (O). The channel is low importance, hidden
		// on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			NotificationChannel mChannel = new NotificationChannel("audio_cache",
					name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			notificationManager.createNotificationChannel(mChannel);
		}

		// The field initializer already made a map; this replaces it only if it is null or the
		// EMPTY sentinel.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(cacheListener);

		// Without this listener, status changes would neither broadcast nor mark the cache as
		// changed.
		cache.statusListener = statusListener;

		// Each receiver is registered at most once. The null checks pair with onDestroy setting
		// the receivers back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starting from "" means the first save of any file name is not blocked.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Starting from "" means the first load of any file name is not blocked.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string. START_NOT_STICKY means the system does not recreate the
		// service after killing it unless new start intents are pending.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev453956.app993467.AudioCache.action.START"))
		{
			// nothing needs to be done
		}
		else if (action.equals("com.mivorio.dev453956.app993467.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
			// If no FILENAME extra is given, the current cache file is used. startLoader and
			// startSaver ignore a name that is still empty.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.ONLY_IF_CHANGED", false);
			// A plain SAVE_CACHE always saves. With ONLY_IF_CHANGED, it saves only when
			// hasUnsavedChanges is true.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveFile(filename);
		}
		else if (action.equals("com.mivorio.dev453956.app993467.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			startLoader(filename);
		}
		else if (action.equals("com.mivorio.dev453956.app993467.AudioCache.action.SET_ITEM"))
		{
			// nothing needs to be done
		}
		else if (action.equals("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD"))
		{
			// Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
			// AUTOPLAY_INTENT arrives as null.
			String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT");
			downloadWithAutoplay(key, overwrite, autoplay, autoplayIntent);

		}
		else if (action.equals("com.mivorio.dev453956.app993467.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
			deleteCachedFile(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * These setters pass straight through to the current map and do nothing when the cache is
	 * null, as it is after onDestroy.
	 */
	public void setCached(String key, boolean cached)
	{
		if (cache != null)
			cache.setCached(key, cached);
	}

	public void setStatus(String key, CacheState status)
	{
		if (cache != null)
			cache.setStatus(key, status);
	}

	public void setProgressStatus(String key, int percent, CacheState status)
	{
		if (cache != null)
			cache.setProgressAndStatus(key, percent, status);
	}

	public void setProgress2(String key, int percent)
	{
		if (cache != null)
			cache.setProgress(key, percent);
	}

	/**
	 * Falls back to CacheItem.emptyItem() when there is no map, so callers never receive null from
	 * this path.
	 */
	public CacheItem getCacheItem(String key)
	{
		CacheItem item;
		if (cache != null)
			item = cache.getItem(key);
		else
			item = CacheItem.emptyItem();

		return item;
	}

	/**
	 * Reports NONE when there is no map, just as indexOf reports -1 and the other queries report
	 * false or "".
	 */
	@Override
	public CacheState getEntry(String key)
	{
		CacheState status;
		if (cache != null)
			status = cache.getStatus(key);
		else
			status = CacheState.NONE;

		return status;
	}

	@Override
	public int indexOf(String key)
	{
		int index;
		if (cache != null)
			index = cache.indexOf(key);
		else
			index = -1;

		return index;
	}

	public boolean isTracked(String key)
	{
		boolean tracked;
		if (cache != null)
			tracked = cache.isTracked(key);
		else
			tracked = false;

		return tracked;
	}

	public boolean isInCache(String key)
	{
		boolean inCache;
		if (cache != null)
			inCache = cache.isCached(key);
		else
			inCache = false;

		return inCache;
	}

	public String getFilePath(String key)
	{
		String filePath;
		if (cache != null)
			filePath = cache.getPath(key);
		else
			filePath = "";

		return filePath;
	}

	/**
	 * Returns null for an empty name, when the registry has not been created yet, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			map = cacheMaps.get(filename);

		return map;
	}

	/**
	 * filename must not be null. An empty name, or the name already in use, changes nothing. When
	 * a current file exists, its map stays registered under the old name and is saved before the
	 * switch.
	 */
	public void switchCache(String filename)
	{
		if (filename.length() > 0)
		{
			boolean requireMergingSavedCache = false;
			if (cache != null)
			{
				if (filename.equals(currentFilename))
					return;

				if (currentFilename != null && currentFilename.length() > 0)
				{
					// register current cache for later use
					registerCacheMap(currentFilename, cache);

					// save current cache
					saveFile(currentFilename);
				}
				else
				{
					// A map that exists but has no file name holds entries recorded before any
					// file was chosen. Merging keeps those entries when a registered map replaces
					// it.
					requireMergingSavedCache = true;
				}
			}

			setCurrentFilename(filename, requireMergingSavedCache);
		}
	}

	/**
	 * Merge-loads another cache file into the current one; filename must not be null. The load is
	 * skipped for a file already flagged not found and for the current file. MERGE_AND_DELETE
	 * tells the loader receiver to merge and then delete that file.
	 */
	public void loadCache(String filename)
	{
		if (filename.length() > 0)
		{
			boolean isNotFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					isNotFound = prefs.getBoolean("notfound_" + filename, false);
			}

			if (!isNotFound && !filename.equals(currentFilename))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILENAME", filename);
				loaderIntent.putExtra("com.mivorio.dev453956.app993467.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * With no registered map, this starts a fresh map, registers it and loads the file. When that
	 * load reports LOADED, the loader receiver calls this method again with merge set. With a
	 * registered map, the map is adopted, its listeners are pointed at this service, and on merge
	 * it absorbs the current map's entries.
	 */
	private void setCurrentFilename(String filename, boolean merge)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			cache = new AudioCacheMap(cacheListener);
			cache.statusListener = statusListener;

			// register cache for later use
			registerCacheMap(filename, cache);

			// load file
			startLoader(filename);
		}
		else
		{
			// change listeners for this cache
			map.deleteListener = cacheListener;
			map.statusListener = statusListener;

			// Merging a map into itself is avoided by the identity check.
			if (merge && cache != null && map != cache)
			{
				// merge current map into this one
				map.mergeFrom(cache);
			}

			cache = map;
		}
		currentFilename = filename;
	}

	/**
	 * loadingFilename is set before the service starts, so a repeat request for the same file
	 * while the load runs is dropped rather than queued.
	 */
	void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILENAME", filename);
				loadingFilename = filename;

				startService(loaderIntent);
				if (filename.equals(pendingLoadFilename))
					pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename, as it
	 * does during switchCache.
	 */
	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * The map is registered under the name before the saver starts, so getCacheMap(filename)
	 * returns it during the save. On API 26 and later, ContextCompat.startForegroundService
	 * requires the saver to call startForeground soon after it starts.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (map != null)
			{
				if (!filename.equals(savingFilename))
				{
					Intent saverIntent = new Intent(this, AudioCacheSaver.class);

					// register cache for later use
					registerCacheMap(filename, map);

					saverIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILENAME", filename);
					savingFilename = filename;

					ContextCompat.startForegroundService(this, saverIntent);
				}
			}
		}
	}

	/**
	 * The set is created lazily. Adding a key that is already pending leaves a single entry.
	 */
	private void addPending(String key)
	{
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();

		pendingUrls.add(key);
	}

	/**
	 * Sends CANCEL only while the key is QUEUED or DOWNLOADING. The status itself changes later,
	 * when the downloader broadcasts CANCELLED.
	 */
	public void cancelDownload(String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			CacheState status = cache.getStatus(key);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev453956.app993467.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev453956.app993467.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev453956.app993467.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	public boolean download(String key, boolean autoplay)
	{
		// A download that does not overwrite and has no autoplay PendingIntent.
		return downloadWithAutoplay(key, false, autoplay, null);
	}

	/**
	 * Returns true when the key is already pending, is already cached with its file present, or
	 * has a download started. It returns false for a null or empty key, a null cache, or no
	 * connectivity. Every non-pending call adds to the count and enters the foreground first, then
	 * gives the count back if nothing became pending. For example, 0 active with the key cached on
	 * disk goes to 1, sends ALREADY_IN_CACHE, drops back to 0, saves and stops the foreground.
	 */
	public boolean downloadWithAutoplay(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean success = false;
		if (isPending(key))
		{
			success = true;
		}
		else
		{
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			activeDownloads++;
			// Uses the same notification id as the progress updates, so later calls replace this
			// notification instead of adding new ones.
			startForeground(R.id.audio_download_notification, notification);

			if (cache != null && key != null && key.length() > 0)
			{
				boolean alreadyInCache = false;

				// overwrite skips this check. A key marked cached whose file is missing on disk
				// falls through and is downloaded again.
				if (!overwrite && cache.isCached(key))
				{
					String path = cache.getPath(key);
					File file = new File(path);
					if (file.exists())
					{
						// already in cache
						alreadyInCache = true;
						cache.setStatus(key, CacheState.READY);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
						broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcastIntent);

						success = true;
					}
				}

				// Without connectivity no download starts and the key's status is left unchanged.
				if (!alreadyInCache && ConnectivityChecker.isAvailable())
				{
					cache.setStatus(key, CacheState.QUEUED);

					// mkdirs creates the cache folder when it is missing; an existing folder is
					// fine.
					File folder = new File(cache.getFolder());
					folder.mkdirs();

					// A new path is generated and stored for each download, and TO_PATH reads it
					// back from the map.
					String path = cache.generatePath(key);
					cache.setPath(key, path);

					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.TO_PATH", cache.getPath(key));
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", autoplay);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", autoplayIntent);
					downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.mivorio.dev453956.app993467.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(downloadIntent);

					// The key is marked pending right after the service starts, and the isPending
					// check below relies on this.
					addPending(key);

					success = true;
				}
			}

			// No download was started, so the count taken above is given back here.
			if (!isPending(key))
			{
				activeDownloads--;
				// When the last active request is given back, the cache is saved and
				// stopForeground(true) removes the download notification.
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}

		return success;
	}

	/**
	 * Returns false for a null key and when nothing is pending.
	 */
	boolean isPending(String key)
	{
		boolean pending;
		if (pendingUrls != null)
		{
			if (key != null)
				pending = pendingUrls.contains(key);
			else
				pending = false;
		}
		else
		{
			pending = false;
		}

		return pending;
	}

	/**
	 * Returns true when the request was accepted, meaning connectivity is available and the key is
	 * cached, even if the stored path is empty. A file that exists is deleted by an asynchronous
	 * FileDeleteTask, and its callback updates the map and broadcasts. A missing file is marked
	 * uncached directly.
	 */
	public boolean deleteCachedFile(String key)
	{
		boolean queued;
		if (cache != null && key != null && key.length() > 0)
		{
			if (ConnectivityChecker.isAvailable() && cache.isCached(key))
			{
				String path = cache.getPath(key);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
						{
							@Override
							public void onDeleted(boolean success)
							{
								if (success)
								{
									// Only after a successful delete is the entry marked uncached
									// and READY, followed by a DELETED broadcast. On failure the
									// map is left unchanged and an ERROR with a message is sent.
									cache.setCached(key, false);
									cache.setStatus(key, CacheState.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else
					{
						// The file is already gone, so only the map is updated and no broadcast is
						// sent.
						cache.setCached(key, false);
						cache.setStatus(key, CacheState.READY);
					}
				}
				queued = true;
			}
			else
			{
				queued = false;
			}
		}
		else
		{
			queued = false;
		}
		return queued;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no download, save or load result can reach a
		// service that is being torn down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This save starts after the saver receiver is gone, so its SAVED result will not update
		// lastSaveTime here.
		saveIfChanged();

		// The listeners are anonymous inner classes that hold this service. Detaching them keeps a
		// map still held in the static cacheMaps from keeping the service alive.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Applies downloader broadcasts to the current map when they are tagged with currentFilename
	 * or when the key is tracked by that map. It also keeps pendingUrls and activeDownloads in
	 * step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.AUDIO_CACHE_FILENAME");
			// A missing tag counts as not current, and the isTracked check then decides.
			boolean isCurrentDownload = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentDownload || cache.isTracked(key)))
				{
					String path = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.TO_PATH");
					cache.setStatus(key, CacheState.DOWNLOADING);
					// The key is added to pending, so later DOWNLOADED, CANCELLED and ERROR
					// broadcasts for it adjust the active count.
					addPending(key);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// The count is given back when the result is tagged with the current file or
					// the key is pending. A tracked key from another file that is not pending
					// changes the map but not the count.
					boolean decrementActiveDownloads = isCurrentDownload;

					if (isCurrentDownload || cache.isTracked(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.TO_PATH");
						// Each of the two calls goes through the map's statusListener and so marks
						// the cache as changed.
						cache.setCached(key, true);
						cache.setStatus(key, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent playerIntent = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT");
							if (playerIntent != null)
							{
								try
								{
									// Fires the caller's playback intent. A PendingIntent that was
									// cancelled in the meantime is ignored.
									playerIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						if (!decrementActiveDownloads && isPending(key))
							decrementActiveDownloads = true;

						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						broadcastDownloaded(key, path);

						if (decrementActiveDownloads)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged with another cache file is passed to AudioCacheUpdater
					// with all original extras plus the filename, KEY and PATH. This happens even
					// if the current map also tracked the key, and only when the key, the filename
					// and the path are all non-empty.
					if (!isCurrentDownload)
					{
						// the download belongs to another cache file, so let the updater record it there
						String path = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.TO_PATH");
						if (key != null && !key.isEmpty() && audioCacheFilename != null && !audioCacheFilename.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.mivorio.dev453956.app993467.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.mivorio.dev453956.app993467.extra.KEY", key);
							updaterIntent.putExtra("com.mivorio.dev453956.app993467.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentDownload || cache.isTracked(key)))
				{
					long progress = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.TO_PATH");
					String fileName = "";
					if (path != null)
					{
						// Takes the part after the last '/' or, failing that, the last '\\'. For
						// example, "/cache/a1.mp3" gives "a1.mp3", and a path with neither
						// separator is used whole.
						int i = path.lastIndexOf('/');
						if (i < 0)
							i = path.lastIndexOf('\\');
						if (i >= 0)
							fileName = path.substring(i + 1);
						else
							fileName = path;
					}

					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) max, (int) progress, false)
							.build();
					// Reusing the foreground notification's id updates the visible download
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentDownload || cache.isTracked(key)))
				{
					// Status is set for any relevant key, but the pending set and the count change
					// only for current or pending downloads.
					cache.setStatus(key, CacheState.CANCELLED);

					if (isCurrentDownload || isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentDownload || cache.isTracked(key)))
				{
					cache.setStatus(key, CacheState.ERROR);

					String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
					// The downloader's message is passed on when present. Otherwise the generic
					// ERROR goes out with no key.
					if (errorMsg != null && errorMsg.length() > 0)
					{
						broadcastErrorFor(key, errorMsg);
					}
					else
					{
						broadcastError();
					}

					if (isCurrentDownload || isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for the file named in savingFilename. Each of the three outcomes
	 * clears savingFilename and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// lastSaveTime is stamped when SAVED is received, not when the save started.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev453956.app993467.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// The load held back during the save now starts, and the pending name is
					// cleared.
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. With MERGE_AND_DELETE, another file's entries are folded into the
	 * current cache and that file is removed. Without it, a finished load of the current file is
	 * adopted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.MERGE_AND_DELETE", false))
					{
						boolean removedFile = false;
						// Merging needs a file other than the current one and a map registered
						// under its name. The current map's entries are merged into that map,
						// which then becomes the current cache and is registered under
						// currentFilename.
						if (filename.length() > 0 && !filename.equals(currentFilename))
						{
							// get registered map for this file
							AudioCacheMap oldCache = getCacheMap(filename);
							if (oldCache != null)
							{
								if (oldCache != null)
								{
									// set same listeners
									oldCache.deleteListener = cacheListener;
									oldCache.statusListener = statusListener;

									if (oldCache != cache && cache != null)
									{
										// merge current cache into old cache
										oldCache.mergeFrom(cache);
									}
									// replace the current cache with the old cache
									cache = oldCache;

									// register the old cache under the current filename
									registerCacheMap(currentFilename, cache);
								}

								// delete old file
								File oldFile = AudioCacheService.this.getFileStreamPath(filename);
								final String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
									{
										@Override
										public void onDeleted(boolean success)
										{
										}
									});
									task.execute(oldPath);
								}
								removedFile = true;

								// The not-found flag makes loadCache skip this file from now on,
								// and the registry entry under its old name is dropped.
								markNotFound(AudioCacheService.this, filename);

								if (cacheMaps != null)
									cacheMaps.remove(filename);
							}
						}
						if (removedFile)
						{
							// Marks the merged cache as changed so the next saveIfChanged writes
							// it, then broadcasts LOADED for the merged file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load that finishes after a switch to another file is not applied here.
						if (filename.equals(currentFilename))
						{
							// merge is true so entries recorded while the file was loading move
							// into the loaded map.
							setCurrentFilename(filename, true);
							if (filename.equals(pendingLoadFilename))
								pendingLoadFilename = "";

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				// A cancel is reported only for the load that is currently running.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				// In merge mode a missing file is only flagged not found and nothing is broadcast.
				// A plain load that is running sends the generic ERROR instead.
				if (intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
				// Errors from merge loads are ignored, and only the running plain load reports
				// them.
				if (!intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results for downloads that were forwarded to the updater because they belonged to
	 * another cache file. SAVED always fires autoplay and broadcasts DOWNLOADED. The pending set
	 * and the count change only for keys this service still has pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent playerIntent = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT");
						if (playerIntent != null)
						{
							try
							{
								playerIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Pending keys are removed and the count given back before the next step.
					// Other keys only get the DOWNLOADED broadcast.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// A cancelled update broadcasts nothing and only releases a pending key's
					// share of the active count.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// An update error likewise only releases a pending key's share of the count
					// and sends no ERROR broadcast.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
