package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev453956.app993467.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by URL, kept in an app-private file. Every change is reported to
 * statusListener; a stored file replaced by a new path is deleted and reported to deleteListener.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	private static final int FILE_VERSION = 1;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public CacheStore.CacheListener statusListener;
	public DeleteListener deleteListener;

	public AudioCacheMap()
	{
	}

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	private CacheItem find(String key)
	{
		return key != null ? items.get(key) : null;
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item)
	{
		CacheStore.CacheListener listener = statusListener;
		if (listener != null)
			listener.onEntryLoaded(key, item.status);
	}

	public void setStatus(String key, CacheState status)
	{
		CacheItem item = obtain(key);
		item.status = status;
		changed(key, item);
	}

	public void setCached(String key, boolean cached)
	{
		CacheItem item = obtain(key);
		item.cached = cached;
		changed(key, item);
	}

	public void setProgress(String key, int position)
	{
		CacheItem item = obtain(key);
		item.position = position;
		changed(key, item);
	}

	public void setProgressAndStatus(String key, int position, CacheState status)
	{
		CacheItem item = obtain(key);
		item.position = position;
		item.status = status;
		changed(key, item);
	}

	/**
	 * A new path means a new file that is not stored yet; the file of the old path is deleted.
	 */
	public void setPath(String key, String path)
	{
		CacheItem item = obtain(key);
		String fileName = new File(path).getName();
		if (!fileName.equals(item.fileName))
		{
			if (item.fileName.length() > 0)
			{
				File oldFile = new File(getFolder(), item.fileName);
				if (oldFile.exists())
				{
					boolean deleted = oldFile.delete();
					if (deleteListener != null)
						deleteListener.onDeleteResult(key, oldFile.getPath(), deleted);
				}
			}
			item.fileName = fileName;
			item.cached = false;
		}
		changed(key, item);
	}

	/**
	 * The path of a key's stored file, or "" when it has none. Callers also pass a stored file
	 * name (CacheItem.fileName) instead of a key; its path in the cache folder is returned.
	 */
	public String getPath(String key)
	{
		CacheItem item = find(key);
		String fileName = item != null ? item.fileName : key;
		return fileName != null && fileName.length() > 0 ? new File(getFolder(), fileName).getPath() : "";
	}

	public boolean isCached(String key)
	{
		CacheItem item = find(key);
		return item != null && item.cached;
	}

	public boolean isTracked(String key)
	{
		return find(key) != null;
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = find(key);
		return item != null ? item : CacheItem.emptyItem();
	}

	public CacheState getStatus(String key)
	{
		CacheItem item = find(key);
		return item != null ? item.status : CacheState.NONE;
	}

	/**
	 * The saved playback position, -1 for an unknown key.
	 */
	public int indexOf(String key)
	{
		CacheItem item = find(key);
		return item != null ? item.position : -1;
	}

	public String getFolder()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	/**
	 * A new file path in the cache folder for each call, named after the URL's file.
	 */
	public String generatePath(String key)
	{
		String name = Integer.toHexString(key.hashCode()) + "-" + Long.toHexString(System.currentTimeMillis())
				+ "-" + URLUtil.guessFileName(key, null, null);
		return new File(getFolder(), name).getPath();
	}

	/**
	 * Takes over the other map's entries; where both have a key, the other map's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			items.put(entry.getKey(), entry.getValue());
			changed(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Writes a temporary file and renames it over the old one only when the save was not
	 * cancelled.
	 */
	public void save(Context context, String filename, Cancellable cancellable) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		File temp = context.getFileStreamPath(filename + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(temp.getName(), Context.MODE_PRIVATE))))
		{
			out.writeInt(FILE_VERSION);
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				if (cancellable.isCancelled())
					break;
				CacheItem item = entry.getValue();
				out.writeBoolean(true);
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.position);
			}
			out.writeBoolean(false);
		}
		if (cancellable.isCancelled())
			temp.delete();
		else if (!temp.renameTo(file))
			throw new IOException("Unable to replace " + file);
	}

	/**
	 * Adds the file's entries. A missing file throws FileNotFoundException; a cancelled load stops
	 * early and leaves the map partly filled.
	 */
	public void load(Context context, String filename, Cancellable cancellable) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			if (in.readInt() != FILE_VERSION)
				throw new IOException("Unknown cache file version: " + filename);
			while (!cancellable.isCancelled() && in.readBoolean())
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.status = CacheState.valueOf(in.readUTF());
				item.position = in.readInt();
				items.put(key, item);
			}
		}
	}
}
