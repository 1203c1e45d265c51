package com.mivorio.dev453956.app993467;

import android.os.Environment;

/**
 * Whether the shared storage that holds cached episodes can be used.
 */
class StorageUtils
{
	/**
	 * Cached files can be read: the storage is mounted, writable or read-only.
	 */
	static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Queued downloads may be restarted: the storage is mounted and writable.
	 */
	static boolean isAutoDownloadEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
